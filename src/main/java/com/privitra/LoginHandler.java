/*
 * Authenticates a websocket handshake and either changes a user's password or logs the user in,
 * sending back the user's JSON. processHandShake resolves a User through the list from
 * UserDataManager and keeps it in the user field. A later text message starting with "A1" sets
 * that user's agent, and any text message ends the handler through exit(). Failures go out through
 * sendError, and showMessage wraps notices as Message JSON.
 */
package com.privitra;

import com.privitra.gateway.client.Information;
import com.privitra.gateway.connection.AbstractUserList;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListEnhInterface;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.websocket.Message;
import com.privitra.websocket.handler.AbstractHandler;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handshake handler for user login and password change
 */
public class LoginHandler extends AbstractHandler {
    /**
     * Null until processHandShake finds a user, and set back to null when a session check fails;
     * onText only writes the agent when it is set.
     */
    private User user;
    private static final Logger logger = Logger.getLogger(LoginHandler.class.getName());

    public LoginHandler() {
    }

    /**
     * Binary frames are ignored by this handler.
     */
    @Override
    public void onBinaryReceived(byte[] bytes) {
    }

    @Override
    public void onText(String str) {
        // The two-character prefix is stripped, so "A1xyz" stores "xyz" as the agent.
        if (user != null && str.startsWith("A1")) {
            user.agent = str.substring(2);
        }
        // Every text message ends the handler, with or without the prefix.
        exit();
    }

    @Override
    public void processHandShake(String path, Map<String, String> header) throws Exception {

        // Password change: the user is looked up by name and current password, and the branch
        // returns without sending the user JSON.
        if ("put".equals(header.get("action"))) {
            String oldPwd = header.get("currPwd");
            String newPwd = header.get("newPwd");
            String userName = header.get("user");
            UserListInterface userList = UserDataManager.getUserList();
            user = userList.getUserByName(userName, oldPwd);

            // A wrong name or current password gives an authentication error.
            if (user == null) {
                sendError(Information.ERROR_AUTH, null);
            } else {
                user.password = newPwd;
                // Only an AbstractUserList can store the change; any other list type gets an
                // access-right error.
                if (userList instanceof AbstractUserList) {
                    ((AbstractUserList) userList).update(user);
                } else {
                    sendError(Information.ERROR_ACCESS_RIGHT, null);
                }
            }
            return;
        }
        String userName = header.get("user");
        String userPwd = header.get("pwd");

        // credentials from the request header take precedence
        String creds[] = null;
        // this.header is the inherited field, not the parameter named header that shadows it; a
        // parsed pair holds the user at index 0 and the password at index 1.
        if ((creds = parseCredentials(this.header)) != null) {
            userName = creds[0];
            userPwd = creds[1];
        }
        logger.info("Login: user=" + userName);

        String session = header.get("svSession");
        String email = header.get("svEmail");
        String code = header.get("sharedSecret");
        // Auto-login needs both svSession and svEmail to be non-empty; then a missing name or
        // password is accepted, because the user is found by email.
        boolean autoLogin = ((session != null) && (email != null) && (session.length() > 0) && (email.length() > 0));
        if (!autoLogin && (userName == null || userPwd == null || userName.length() <= 0 || userPwd.length() <= 0)) {
            sendError(Information.ERROR_INVALID_USER, null);
            return;
        }
        UserListInterface userList = UserDataManager.getUserList();
        // An empty user list rejects every login with the same error as missing credentials.
        if (!userList.hasUsers()) {
            sendError(Information.ERROR_INVALID_USER, null);
            return;
        }
        if (!autoLogin) {
            // An enhanced list also receives the sharedSecret value and this handler, which the
            // plain lookup does not take.
            if (userList instanceof UserListEnhInterface) {
                user = ((UserListEnhInterface) userList).getUserByName(userName, userPwd, code, this);
            } else {
                user = userList.getUserByName(userName, userPwd);
            }
        } else {
            // login with an existing session after redirection
            user = userList.getUserByName(email);
            if (user != null) {
                String ip = header.get("__ip");
                long diff = System.currentTimeMillis() - user.startTime;
                // The stored session must match and the user's startTime must be at most 20000 ms
                // old; a correct session started 25 seconds ago still fails.
                boolean ok = session.equals(user.session) && diff <= 20000;
                if (!ok) {
                    logger.warning("User session doesn't match, probably attack from " + ip + ", expected ip:"
                            + user.ip + " actual:" + ip + " expected session:" + user.session + " actual:" + session +
                            ", duration for redirection:" + diff);
                    user = null;
                }
            }
        }
        if (user == null) {
            logger.warning("Invalid user:" + user);
            sendError(Information.ERROR_AUTH, null);
            return;
        } else if (!autoLogin) {
            user.ip = header.get("__ip");
            user.startSession();
        }
        String json = user.toJson();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(json);
        }
        // The JSON is sent before the list's onLogin callback runs.
        out.send(json);
        userList.onLogin(user);
    }

    @Override
    public void showMessage(Message message) throws IOException {
        out.send(message.toJSON());
    }

    @Override
    public void showMessage(String message) throws IOException {
        // Plain text is wrapped in a Message with id 0 and type INFO_NOTIFY.
        out.send(new Message(0, Information.INFO_NOTIFY, message, null).toJSON());
    }
}
