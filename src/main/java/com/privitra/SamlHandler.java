package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.tools.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * /SAML sends the browser to the configured SAML identity provider (samlIdp) with an
 * AuthnRequest (HTTP-Redirect binding); the provider posts its response to samlcallback.
 */
public class SamlHandler extends AbstractGetHandler {
	private static final Logger logger = Logger.getLogger(SamlHandler.class.getName());

	@Override
	protected void doGet(HttpRequest request, HttpResponse response) throws HandlerException {
		Config cfg = Config.getInstance();
		String idp = cfg == null ? null : cfg.getSamlIdp();
		String issuer = cfg == null ? null : cfg.getSamlIssuer();
		if (idp == null || issuer == null) {
			logger.warning("No samlIdp or samlIssuer in the config");
			throw new HandlerException("No SAML identity provider");
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\"");
		sb.append(" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_").append(UUID.randomUUID());
		sb.append("\" Version=\"2.0\" IssueInstant=\"").append(Instant.now().truncatedTo(ChronoUnit.SECONDS));
		sb.append("\" Destination=\"").append(Html.fromText(idp));
		sb.append("\" ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\"");
		String callback = cfg.getSamlCallback();
		if (callback != null) {
			sb.append(" AssertionConsumerServiceURL=\"").append(Html.fromText(callback)).append('"');
		}
		sb.append("><saml:Issuer>").append(Html.fromText(issuer));
		sb.append("</saml:Issuer></samlp:AuthnRequest>");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new HandlerException(e.getMessage());
		}
		String value = URLEncoder.encode(Base64.getEncoder().encodeToString(bytes.toByteArray()), StandardCharsets.UTF_8);
		response.sendRedirect(idp + (idp.indexOf('?') < 0 ? '?' : '&') + "SAMLRequest=" + value);
	}
}
