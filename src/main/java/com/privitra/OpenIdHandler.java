package com.privitra;

import com.privitra.gateway.oauth2.Provider;
import com.privitra.gateway.oauth2.Providers;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.util.logging.Logger;

/**
 * /OPENID?provider=NAME starts a sign-in with a configured OAuth2 / OpenID Connect provider: it
 * sends the browser to the provider, which sends it back to oauth2callback with the state made
 * here.
 */
public class OpenIdHandler extends AbstractGetHandler {
	private static final Logger logger = Logger.getLogger(OpenIdHandler.class.getName());

	@Override
	protected void doGet(HttpRequest request, HttpResponse response) throws HandlerException {
		String name = request.getParameter("provider");
		Provider provider = name == null ? null : Providers.getProvider(name);
		if (provider == null) {
			logger.warning("Invalid provider:" + name);
			throw new HandlerException("Invalid provider");
		}
		response.sendRedirect(provider.getAuthorizationURI(provider.newSession()));
	}
}
