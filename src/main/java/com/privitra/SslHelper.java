package com.privitra;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS for the RDP transport. RDP servers present self-signed certificates, so every server
 * certificate is accepted; NLA binds the session to the key the server shows.
 */
public final class SslHelper {

	private static SSLSocketFactory factory;

	public static synchronized SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
		if (factory == null) {
			TrustManager[] trustAll = { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}

				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}
			} };
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trustAll, new SecureRandom());
			factory = context.getSocketFactory();
		}
		return factory;
	}
}
