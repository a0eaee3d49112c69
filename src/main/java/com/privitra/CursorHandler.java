package com.privitra;

import com.privitra.http.HttpOutStream;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.io.IOException;

/**
 * HTTP /CURSOR?id=N: the cursor image the browser stored in the DataCache under id N (8E8 or binary
 * 0x8E 0x38), so that CSS can load it; 404 when none is stored.
 */
public class CursorHandler extends AbstractGetHandler {

	@Override
	protected void doGet(HttpRequest request, HttpResponse response) throws HandlerException {
		String id = request.getParameter("id");
		byte[] data = null;
		try {
			if (id != null)
				data = DataCache.get(Integer.parseInt(id));
		} catch (NumberFormatException e) {
		}
		if (data == null) {
			response.sendText("Not Found", 404);
			return;
		}
		// PNG images carry their signature; anything else is taken as a .cur file.
		boolean png = data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
		HttpOutStream out = response.getOuputStream();
		try {
			out.write(HttpResponse.statusLine(200) + ResponseWriter.CONTENT_TYPE_LABEL + (png ? "image/png" : "image/x-icon")
					+ "\r\n" + ResponseWriter.CONTENT_LENGTH_LABEL + data.length + "\r\nCache-Control: max-age=86400\r\nConnection: close\r\n\r\n");
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw new HandlerException(e.getMessage());
		}
	}
}
