package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpHandlerManager;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

/**
 * Answers a plain HTTP request: a path that names a registered handler goes to a new instance of it;
 * any other path is a file of the web root, or of the disposable folder for "/.disposable/NAME".
 */
public class HttpProtocolHandler extends ProtocolWorker {
	private static final String DISPOSABLE = "/.disposable/";

	File webRoot;
	File cacheDir;
	/** Files are sent through a memory map (the server's useMemoryMap setting). */
	boolean memoryMap;
	/** Hands the request's Authorization on to the websocket handshake as the __SV_TOKEN_A cookie. */
	boolean basicAuth;

	public HttpProtocolHandler(InputStream input, OutputStream output) {
		super(input, output);
	}

	@Override
	public void handleRequest() {
		final HttpOutStream out = new HttpOutStream(this.output);
		final HttpResponse response = new HttpResponse(out);
		final String path = requestHeader.getPath();
		try {
			Object handler = HttpHandlerManager.getHandler(path);
			if (handler instanceof AbstractGetHandler) {
				String ip = requestHeader.getRealIP();
				((AbstractGetHandler) handler).handle(requestHeader, ip != null ? ip : requestHeader.getSourceIp(),
						new HttpRequest(requestHeader, input), response);
			} else if (handler instanceof AbstractPostHandler) {
				((AbstractPostHandler) handler).handleRequest(new HttpRequest(requestHeader, input), response);
			} else {
				serveFile(path, out);
			}
			out.flush();
		} catch (HandlerException e) {
			response.sendText(String.valueOf(e.getMessage()), 500);
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			response.sendText("Internal error", 500);
		}
	}

	private void serveFile(String path, HttpOutStream out) throws Exception {
		int end = path.indexOf('?');
		if (end != -1)
			path = path.substring(0, end);
		path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
		File root = webRoot;
		boolean disposable = cacheDir != null && path.startsWith(DISPOSABLE);
		if (disposable) {
			root = cacheDir;
			path = path.substring(DISPOSABLE.length());
		}
		File file = null;
		if (root != null) {
			root = root.getCanonicalFile();
			file = new File(root, path).getCanonicalFile();
			if (!file.toPath().startsWith(root.toPath())) {
				logger.warning("Refused path outside the root: " + requestHeader.getPath());
				file = null;
			} else if (file.isDirectory()) {
				File dir = file;
				file = null;
				for (String page : HttpConfig.defaultPages) {
					File f = new File(dir, page);
					if (f.isFile()) {
						file = f;
						break;
					}
				}
			}
		}
		ResponseWriter.writeFile(file, out, memoryMap, requestHeader, false, disposable, tokenCookie());
	}

	/**
	 * @return the Set-Cookie line that carries the encrypted Authorization header, or null
	 */
	private String tokenCookie() {
		String auth = requestHeader.getHeader("Authorization");
		if (!basicAuth || auth == null)
			return null;
		try {
			return "Set-Cookie: __SV_TOKEN_A=" + URLEncoder.encode(encrypt(auth), StandardCharsets.UTF_8)
					+ "; Path=/\r\n";
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			return null;
		}
	}
}
