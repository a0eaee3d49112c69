/*
 * Lists, shows or terminates client sessions through the ClientManager singleton. It answers with
 * JSON that can be wrapped by a callback. The id parameter may be either a session id or a numeric
 * id.
 */
package com.privitra;

import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.util.Map;

public class SessionHandler extends AbstractPostHandler {


	@Override
	protected final void handleRequest(HttpRequest req, HttpResponse resp) throws  HandlerException {

		Map<String, String> params = req.getParameters();
	
		String action = params.get("action");
		String json = null;
		int statusCode = 200;
		
		String sessionId = params.get("id");
		String callback = params.get("callback");
		
		ClientManager cm = ClientManager.getInstance();
		
		// If the id converts to a positive numeric id that maps to a session, that session id
		// replaces the raw value; otherwise the raw parameter is used as given.
		int numericId = ClientManager.toNumericId(sessionId);
		String byNumber = numericId > 0 ? cm.getSessionIdByNumericId(numericId) : null;
		if(byNumber != null) {
			sessionId = byNumber;
		}
		
		if("delete".equals(action)) {
			if( sessionId == null) {
				// A delete with no id returns the error JSON with status 200.
				json = HttpResponse.errorJson("Not found");
			}
			else 
			{
				if(cm.terminateSession(sessionId)) {
					json = "{}";
				}
				else 
				{
					json = HttpResponse.errorJson("Failed");
					statusCode = 500;
				}
			}
			
		}
		else {
			
			if(sessionId != null) 
			{
				SessionInformation sessionInfo ;
				if( (sessionInfo = cm.getSessionInfo(sessionId)) != null) {
					json = sessionInfo.toJson();
				}
				else 
				{
					json = HttpResponse.errorJson("Not Found");
					statusCode = 500;
				}
			}
			else 
			{
				// Without an id, the table of all sessions is returned.
				json = cm.toJsonTable();
			}
		}
		
		if(callback != null) {
			json = ConfigHandler.buildCallbackJson(json, callback);
		}
		
		resp.sendJson(json, statusCode);
	}
}
