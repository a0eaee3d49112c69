/*
 * Serves a reporting protocol over text messages. The first two characters give a hex command
 * code, the rest are its argument, and replies begin with a two-character status code. A password
 * command sets the per-connection authorized flag, which the session list and license command 20
 * require; command 170 returns license data without it. Unlisted codes are ignored.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SparkGateway;
import com.privitra.gateway.client.ClientManager;
import com.privitra.license.License;
import com.privitra.tools.Hex;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.handler.AbstractHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

public class ReportHandler extends AbstractHandler {

	/**
	 * Per connection only. Each password attempt first resets it to false, so a failed retry
	 * revokes an earlier success.
	 */
	private boolean authorized = false;

	@Override
	public void onBinaryReceived(byte[] data) {
	}

	@Override
	public void processHandShake(String path, Map<String, String> params)
			throws Exception {
	}

	/**
	 * For status "13" and message "Wrong password.", this sends 13{"error":"Wrong password."}.
	 */
	private void sendError(String status, String errorMsg) throws IOException {
		out.send(status + "{\"error\":\"" + errorMsg + "\"}");
	}

	/**
	 * Builds the license reply from the license fields and the gateway version. The callback
	 * member is added only when the argument is non-empty, and any load failure is reported as a
	 * "15" error carrying the exception message.
	 */
	private void sendLicense(String callback, boolean requiresAuth)
			throws IOException {

		if (requiresAuth && !authorized) {
			sendError("15", "not authorised");
			return;
		}

		try {
			License license = LicenseManager.loadLicense();

			String version = SparkGateway.VER;

			String meta = "{\"total\":" + license.arg1 + ",\"expire\": "
					+ license.expire.getTime() + ", \"licensor\": \""
					+ license.licensor + "\", \"licensee\": \""
					+ license.licensee + "\", \"ver\": \"" + version
					+ "\", \"sn\":" + license.arg3;

			if (callback.length() > 0) {
				meta += ", \"callback\": \"" + callback + "\"";
			}
			meta += "}";

			out.send("15" + meta);

		} catch (Exception e) {
			sendError("15", e.getMessage());
		}
	}

	@Override
	public void onText(String text) throws Exception {

		// The first two characters are the command code in hex.
		int command = NumberUtil.parseHexInt(text.substring(0, 2));
		// For text "12secret", the command is 0x12 = 18 and args is "secret".
		String args = text.substring(2);

		switch (command) {
		case 18: // plain password check
			String pwd = Config.getInstance().getPassword();
			authorized = false;
			if (pwd == null || pwd.length() == 0) {
				sendError("13", "No password. reporting API is disabled.");
			} else {
				if (MessageDigest.isEqual(pwd.getBytes(StandardCharsets.UTF_8),
						args.getBytes(StandardCharsets.UTF_8))) {
					out.send("13{}");
					this.authorized = true;
				} else {
					sendError("13", "Wrong password.");
				}
			}
			break;
		case 22: // MD5 password check
			pwd = Config.getInstance().getPassword();
			authorized = false;
			if (pwd == null || pwd.length() == 0) {
				sendError("13", "No password. reporting API is disabled.");
			} else {

				try {

					MessageDigest md5Handler = MessageDigest.getInstance("MD5");
					// The stored password is digested with the platform default charset and
					// compared with the hex-decoded argument; 32 hex characters decode to the 16
					// digest bytes.
					byte[] digest = md5Handler.digest(pwd.getBytes());

					if (MessageDigest.isEqual(digest, Hex.decodeHex(args.toCharArray()))) {
						out.send("13{}");
						authorized = true;
					} else {
						sendError("13", "Wrong password.");
					}

				} catch (NoSuchAlgorithmException e) {
					sendError("13", "MD5 init error");
				}
			}
			break;
		case 16: // session list
			String callback = args;
			if (!authorized) {
				sendError("11", "not authorised");
				break;
			}
			// The session list is sent with status "11", and the argument is used as the callback
			// for ClientManager's JSON.
			out.send("11" + ClientManager.getInstance().toJson(callback));
			break;
		case 20: // license info, authorisation required
			sendLicense(args, true);
			break;
		case 170: // license info, no authorisation required
			sendLicense(args, false);
			break;
		}
	}
}
