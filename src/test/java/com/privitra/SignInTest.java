package com.privitra;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.http.WebServer;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.stubs.SignInProvider;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sign-in through OAuth2 / OpenID Connect and SAML, from the gateway through the stand-in provider and back. */
class SignInTest {
	static final String EMAIL = "alice@example.com";

	@TempDir
	static Path dir;
	static SignInProvider idp;
	static WebServer svr;
	static String gw;
	static SSLSocketFactory defaultFactory;

	@BeforeAll
	static void start() throws Exception {
		idp = new SignInProvider(dir.toFile(), EMAIL, 0);
		defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(idp.clientContext().getSocketFactory());
		File cert = dir.resolve("idp.der").toFile();
		idp.writeCertificate(cert);
		HttpHandlerManager.register("OPENID", OpenIdHandler.class);
		HttpHandlerManager.register("oauth2callback", OAuth2CallbackHandler.class);
		HttpHandlerManager.register("SAML", SamlHandler.class);
		HttpHandlerManager.register("samlcallback", SamlCallbackHandler.class);
		TestGateway.register("LOGIN", LoginHandler.class);
		svr = new WebServer(0);
		svr.setRootDir(new File("www"));
		gw = "http://127.0.0.1:" + TestGateway.serve(svr);

		String provider = "{\"client_id\":\"" + SignInProvider.CLIENT_ID + "\",\"client_secret\":\"" + SignInProvider.CLIENT_SECRET
				+ "\",\"auth_uri\":\"" + idp.address() + "/authorize\",\"access_token_uri\":\"" + idp.address()
				+ "/token\",\"redirect_uri\":\"" + gw + "/oauth2callback\",";
		Properties p = new Properties();
		p.setProperty("openIdProviders", "[" + provider + "\"name\":\"Oidc\",\"scope\":\"openid email\"}," + provider
				+ "\"name\":\"Plain\",\"scope\":\"email\",\"profile_uri\":\"" + idp.address() + "/profile\"}]");
		p.setProperty("samlIdp", idp.address() + "/saml");
		p.setProperty("samlCertificate", cert.getPath());
		p.setProperty("samlIssuer", "gateway");
		p.setProperty("samlCallback", gw + "/samlcallback");
		users(p);
	}

	/** Makes the config current, with a user list of alice and bob. */
	static void users(Properties p) throws Exception {
		Path users = dir.resolve("users.json");
		Files.writeString(users, "[{\"name\":\"" + EMAIL + "\"},{\"name\":\"bob@example.com\"}]");
		p.setProperty("userFile", users.toString());
		p.setProperty("serverFile", dir.resolve("servers.json").toString());
		p.setProperty("symlinkFile", dir.resolve("symlinks.json").toString());
		Config.getInstance(p);
		UserDataManager.init();
	}

	@AfterAll
	static void stop() throws Exception {
		TestGateway.Browser.closeAll();
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		svr.stop();
		idp.stop();
	}

	@Test
	void openIdSignsInThroughTheProvider() throws Exception {
		for (String provider : new String[] { "Oidc", "Plain" }) { // e-mail from the ID token; from the profile address
			String r = gateway("GET", "/OPENID?provider=" + provider, null);
			String back = fetch(location(r), true);
			assertTrue(back.startsWith(gw + "/oauth2callback?code="), back);
			r = gateway("GET", back.substring(gw.length()), null);
			assertSignedIn(r, provider);
			// the state is used up: the same callback again is refused
			assertTrue(gateway("GET", back.substring(gw.length()), null).startsWith("HTTP/1.1 500"), provider);
		}
		assertTrue(gateway("GET", "/oauth2callback?code=x&state=unknown%40Oidc", null).endsWith("Session is invalid has expired"));
		assertTrue(gateway("GET", "/OPENID?provider=Nope", null).startsWith("HTTP/1.1 500"));
		String r = gateway("GET", "/oauth2callback?error=access_denied&state=x%40Oidc", null);
		assertTrue(r.startsWith("HTTP/1.1 302") && r.contains("Location: /login.html\r\n") && !r.contains("Set-Cookie"), r);
	}

	@Test
	void samlSignsInWithASignedResponseOnly() throws Exception {
		String form = fetch(location(gateway("GET", "/SAML", null)), false);
		Matcher m = Pattern.compile("action=\"([^\"]+)\".*name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(form);
		assertTrue(m.find() && m.group(1).equals(gw + "/samlcallback"), form);
		assertSignedIn(gateway("POST", "/samlcallback", "SAMLResponse=" + URLEncoder.encode(m.group(2), UTF_8)), "SAML");

		String xml = new String(Base64.getDecoder().decode(m.group(2)), UTF_8);
		String other = xml.replace(EMAIL, "bob@example.com");
		String unsigned = other.replaceAll("(?s)<(\\w+:)?Signature[ >].*</(\\w+:)?Signature>", "");
		assertFalse(unsigned.contains("Signature"));
		for (String bad : new String[] { other, unsigned }) { // changed after signing; signature taken away
			String r = gateway("POST", "/samlcallback", "SAMLResponse=" + URLEncoder.encode(Base64.getEncoder().encodeToString(bad.getBytes(UTF_8)), UTF_8));
			assertTrue(r.startsWith("HTTP/1.1 500") && r.endsWith("Invalid SAML response"), r);
		}
		assertNull(UserDataManager.getUserList().getUserByName("bob@example.com").session);
	}

	static void assertSignedIn(String r, String what) throws Exception {
		User user = UserDataManager.getUserList().getUserByName(EMAIL);
		assertTrue(r.startsWith("HTTP/1.1 302") && r.contains("Location: /login.html\r\n"), what + ": " + r);
		assertTrue(r.contains("Set-Cookie: svSession=" + user.session + "; Path=/; Max-Age=30\r\n"), what + ": " + r);
		assertTrue(r.contains("Set-Cookie: svEmail=" + EMAIL + "; Path=/"), what);
		assertTrue(System.currentTimeMillis() - user.startTime < 5000 && "127.0.0.1".equals(user.ip), what);
		// the page the browser lands on signs in with the cookies
		assertTrue(gateway("GET", "/login.html", null).startsWith("HTTP/1.1 200"), what);
		String login = "/LOGIN?svSession=" + user.session + "&svEmail=" + URLEncoder.encode(EMAIL, UTF_8);
		assertTrue(((String) new TestGateway.Browser(URI.create("ws" + gw.substring(4) + login)).next()).contains("\"name\":\"" + EMAIL), what);
		user.session = null;
	}

	/** A request to the gateway as the browser sends it; the whole answer. */
	static String gateway(String method, String path, String form) throws IOException {
		try (Socket s = new Socket("127.0.0.1", ((TcpServer) svr).serverSocket.getLocalPort())) {
			s.setSoTimeout(10000);
			String body = form == null ? "" : form;
			String head = method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + (form == null ? ""
					: "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n");
			s.getOutputStream().write((head + "\r\n" + body).getBytes(UTF_8));
			return new String(s.getInputStream().readAllBytes(), UTF_8);
		}
	}

	static String location(String response) {
		Matcher m = Pattern.compile("Location: (\\S+)\r\n").matcher(response);
		assertTrue(m.find() && m.group(1).startsWith(idp.address()), response);
		return m.group(1);
	}

	/** A request to the stand-in: its redirect address, or its page. */
	static String fetch(String url, boolean redirect) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		try {
			assertEquals(redirect ? 302 : 200, c.getResponseCode(), url);
			return redirect ? c.getHeaderField("Location") : new String(c.getInputStream().readAllBytes(), UTF_8);
		} finally {
			c.disconnect();
		}
	}

	@Test
	void openIdRefusesADisplayNameAndAFailedTokenExchange() throws Exception {
		idp.nameOnly = EMAIL; // a profile with no e-mail whose display name is alice's user name
		try {
			String back = fetch(location(gateway("GET", "/OPENID?provider=Plain", null)), true);
			String r = gateway("GET", back.substring(gw.length()), null);
			assertTrue(r.startsWith("HTTP/1.1 500") && r.endsWith("No such user."), r);
		} finally {
			idp.nameOnly = null;
		}
		assertNull(UserDataManager.getUserList().getUserByName(EMAIL).session);
		// a code the provider does not know: the token exchange fails
		String back = fetch(location(gateway("GET", "/OPENID?provider=Oidc", null)), true);
		String r = gateway("GET", back.substring(gw.length()).replaceFirst("code=[^&]+", "code=unknown"), null);
		assertTrue(r.startsWith("HTTP/1.1 500") && r.endsWith("Can not get id from OAuth"), r);
	}
}
