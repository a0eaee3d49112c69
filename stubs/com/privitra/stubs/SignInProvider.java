/*
 * Stand-in for the outside sign-in providers, for the tests only: one HTTPS server on loopback
 * that plays an OAuth2 / OpenID Connect provider (/authorize, /token, /profile) and a SAML
 * identity provider (/saml, HTTP-Redirect in, HTTP-POST out) for the one user it signs in.
 * Its TLS and SAML signing key is a throwaway RSA key that keytool makes at start.
 * With scope "openid" the token answer carries an ID token; otherwise the user's e-mail comes
 * from /profile. SAML assertions are signed (RSA-SHA256, enveloped, exclusive c14n).
 * main starts it on its own, for a try by hand (README, Stand-ins).
 */
package com.privitra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignInProvider {
	public static final String CLIENT_ID = "gateway-client";
	public static final String CLIENT_SECRET = "gateway-secret";

	private final String email;
	private final HttpsServer server;
	private final SSLContext ssl;
	private final X509Certificate cert;
	private final PrivateKey key;
	/** Issued code to its scope; issued access tokens. */
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, Boolean> tokens = new ConcurrentHashMap<>();
	/** When set, /profile answers the user's id and this display name, with no e-mail. */
	public volatile String nameOnly;

	/** Starts the provider: a folder, the e-mail it signs in, and a port; prints its address and runs until stopped. */
	public static void main(String[] args) throws Exception {
		SignInProvider idp = new SignInProvider(new File(args[0]), args[1], Integer.parseInt(args[2]));
		idp.writeCertificate(new File(args[0], "idp.der"));
		System.out.println(idp.address());
	}

	/** Port 0: one of the system's choosing. */
	public SignInProvider(File dir, String email, int port) throws Exception {
		this.email = email;
		File ks = new File(dir, "idp.p12");
		Files.deleteIfExists(ks.toPath());
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "idp",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
				.inheritIO().start();
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
			throw new IOException("keytool failed");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, "secret".toCharArray());
		}
		cert = (X509Certificate) store.getCertificate("idp");
		key = (PrivateKey) store.getKey("idp", "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/authorize", this::authorize);
		server.createContext("/token", this::token);
		server.createContext("/profile", this::profile);
		server.createContext("/saml", this::saml);
		server.start();
	}

	/** The server's address, "https://127.0.0.1:port". */
	public String address() {
		return "https://127.0.0.1:" + server.getAddress().getPort();
	}

	/** A client context that trusts this server. */
	public SSLContext clientContext() {
		return ssl;
	}

	/** Writes the SAML signing certificate (DER) to the file. */
	public void writeCertificate(File file) throws Exception {
		Files.write(file.toPath(), cert.getEncoded());
	}

	public void stop() {
		server.stop(0);
	}

	private void authorize(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		if (!CLIENT_ID.equals(q.get("client_id")) || !"code".equals(q.get("response_type"))) {
			send(ex, 400, "invalid_request", null);
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, String.valueOf(q.get("scope")));
		String to = q.get("redirect_uri") + "?code=" + code + "&state=" + encode(q.get("state"));
		ex.getResponseHeaders().set("Location", to);
		send(ex, 302, "", null);
	}

	private void token(HttpExchange ex) throws IOException {
		Map<String, String> f = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String scope = f.get("code") == null ? null : codes.remove(f.get("code"));
		if (scope == null || !CLIENT_ID.equals(f.get("client_id")) || !CLIENT_SECRET.equals(f.get("client_secret"))
				|| !"authorization_code".equals(f.get("grant_type"))) {
			send(ex, 400, "{\"error\":\"invalid_grant\"}", "application/json");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, true);
		String json = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\"";
		if (scope.contains("openid")) {
			Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
			String payload = "{\"sub\":\"1\",\"email\":\"" + email + "\",\"email_verified\":true}";
			json += ",\"id_token\":\"" + b.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
					+ b.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".\"";
		}
		send(ex, 200, json + "}", "application/json");
	}

	private void profile(HttpExchange ex) throws IOException {
		String token = query(ex.getRequestURI().getRawQuery()).get("access_token");
		if (token == null || tokens.remove(token) == null)
			send(ex, 401, "{\"error\":\"invalid_token\"}", "application/json");
		else
			send(ex, 200, nameOnly != null ? "{\"id\":\"1\",\"name\":\"" + nameOnly + "\"}" : "{\"email\":\"" + email + "\"}", "application/json");
	}

	private void saml(HttpExchange ex) throws IOException {
		try {
			byte[] raw = Base64.getDecoder().decode(query(ex.getRequestURI().getRawQuery()).get("SAMLRequest"));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element req = dbf.newDocumentBuilder()
					.parse(new InflaterInputStream(new ByteArrayInputStream(raw), new Inflater(true))).getDocumentElement();
			String acs = req.getAttribute("AssertionConsumerServiceURL");
			String now = Instant.now().toString();
			String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
					+ " ID=\"_r" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" InResponseTo=\"" + req.getAttribute("ID")
					+ "\" Destination=\"" + acs + "\"><saml:Issuer>" + address() + "</saml:Issuer><samlp:Status><samlp:StatusCode"
					+ " Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status><saml:Assertion ID=\"_a" + UUID.randomUUID()
					+ "\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + address() + "</saml:Issuer><saml:Subject><saml:NameID>"
					+ email + "</saml:NameID></saml:Subject></saml:Assertion></samlp:Response>";
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			Element assertion = (Element) doc.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion").item(0);
			assertion.setIdAttribute("ID", true);
			XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
			String c14n = CanonicalizationMethod.EXCLUSIVE;
			Reference ref = f.newReference("#" + assertion.getAttribute("ID"),
					f.newDigestMethod(DigestMethod.SHA256, null), List.of(
							f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
							f.newTransform(c14n, (TransformParameterSpec) null)), null, null);
			f.newXMLSignature(f.newSignedInfo(f.newCanonicalizationMethod(c14n, (C14NMethodParameterSpec) null),
					f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref)), null)
					.sign(new DOMSignContext(key, assertion, assertion.getElementsByTagNameNS(
							"urn:oasis:names:tc:SAML:2.0:assertion", "Subject").item(0)));
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			String value = Base64.getEncoder().encodeToString(out.toString().getBytes(StandardCharsets.UTF_8));
			send(ex, 200, "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + acs
					+ "\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + value + "\"/></form></body></html>", "text/html");
		} catch (Exception e) {
			send(ex, 400, String.valueOf(e), null);
		}
	}

	private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	private static Map<String, String> query(String q) {
		Map<String, String> map = new HashMap<>();
		for (String pair : q == null ? new String[0] : q.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
