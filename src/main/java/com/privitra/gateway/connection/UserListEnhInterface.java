package com.privitra.gateway.connection;

import com.privitra.LoginHandler;

/**
 * A user list whose sign-in also takes a second factor (the sharedSecret code) and may talk to the
 * client through the login handler.
 */
public interface UserListEnhInterface {
	User getUserByName(String name, String password, String sharedSecret, LoginHandler handler);
}
