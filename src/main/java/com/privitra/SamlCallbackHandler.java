package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * /samlcallback takes the identity provider's response (SAMLResponse, HTTP-POST binding), checks
 * its signature against the provider's certificate (samlCertificate), and signs in the user its
 * NameID names, as oauth2callback does.
 */
public class SamlCallbackHandler extends AbstractGetHandler {
	private static final Logger logger = Logger.getLogger(SamlCallbackHandler.class.getName());

	private static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	private static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
	private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

	@Override
	protected void doGet(HttpRequest request, HttpResponse response) throws HandlerException {
		String value = request.getParameter("SAMLResponse");
		Config cfg = Config.getInstance();
		String certFile = cfg == null ? null : cfg.getSamlCertificate();
		if (value == null || certFile == null) {
			logger.warning("No SAMLResponse or no samlCertificate");
			throw new HandlerException("No SAML response");
		}
		String name;
		try (InputStream in = new FileInputStream(certFile)) {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			name = verify(Base64.getMimeDecoder().decode(value), cert);
		} catch (Exception e) {
			logger.log(Level.WARNING, "SAML response refused", e);
			throw new HandlerException("Invalid SAML response");
		}
		UserListInterface list = UserDataManager.getUserList();
		if (list == null || !list.hasUsers()) {
			response.sendText("No user in database.", 500);
			return;
		}
		User user = list.getUserByName(name);
		if (user == null) {
			response.sendText("No such user.", 500);
			return;
		}
		user.ip = this.clientIp;
		user.startSession();
		response.addCookie("svSession", user.session, null, "/", 30);
		response.addCookie("svEmail", name, null, "/", 30);
		response.sendRedirect("/login.html");
	}

	/**
	 * @return the NameID of the response's one assertion, when the provider signed the response or the assertion
	 */
	static String verify(byte[] xml, X509Certificate cert) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		if (!PROTOCOL.equals(root.getNamespaceURI()) || !"Response".equals(root.getLocalName())) {
			throw new GeneralSecurityException("Not a SAML response");
		}
		NodeList codes = root.getElementsByTagNameNS(PROTOCOL, "StatusCode");
		if (codes.getLength() == 0 || !SUCCESS.equals(((Element) codes.item(0)).getAttribute("Value"))) {
			throw new GeneralSecurityException("Sign-in failed at the identity provider");
		}
		NodeList assertions = root.getElementsByTagNameNS(ASSERTION, "Assertion");
		if (assertions.getLength() != 1) {
			throw new GeneralSecurityException("Not one assertion");
		}
		Element assertion = (Element) assertions.item(0);
		if (!isSigned(root, cert) && !isSigned(assertion, cert)) {
			throw new GeneralSecurityException("No valid signature");
		}
		NodeList ids = assertion.getElementsByTagNameNS(ASSERTION, "NameID");
		if (ids.getLength() == 0) {
			throw new GeneralSecurityException("No NameID");
		}
		return ids.item(0).getTextContent().trim();
	}

	/**
	 * @return true when the element has a signature of its own (a child that refers to its ID) that the certificate's key verifies
	 */
	private static boolean isSigned(Element element, X509Certificate cert) throws Exception {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (XMLSignature.XMLNS.equals(n.getNamespaceURI()) && "Signature".equals(n.getLocalName())) {
				element.setIdAttribute("ID", true);
				DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), n);
				XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
				List<?> refs = signature.getSignedInfo().getReferences();
				return refs.size() == 1 && ("#" + element.getAttribute("ID")).equals(((Reference) refs.get(0)).getURI())
						&& signature.validate(context);
			}
		}
		return false;
	}
}
