package com.privitra.gateway.connection;

/**
 * The gateway's users.
 */
public interface UserListInterface {
	User getUserByName(String name);

	/** The user when the password is right, otherwise null. */
	User getUserByName(String name, String password);

	boolean hasUsers();

	void onLogin(User user);
}
