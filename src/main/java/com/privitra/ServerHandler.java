/*
 * Handles requests that manage the user's server list. The "list" action returns one Connection
 * (by id) or the whole table as JSON, optionally wrapped with a callback. "delete" removes a
 * connection by id. Any other action creates a new connection, or changes an existing one for
 * "update", from request parameters. The final answer is plain text "OK" or "Failed".
 */
package com.privitra;

import com.google.gson.GsonBuilder;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractServerList;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.json.JsonServerList;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.websocket.handler.AbstractParameter;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerHandler  extends AbstractPostHandler {

	private static final Logger logger = Logger.getLogger(ServerHandler.class.getName());
	
	@Override
	protected final void handleRequest(HttpRequest req, HttpResponse resp) throws  HandlerException {

		Map<String, String> params = req.getParameters();
		
		String action = params.get("action");
		String json = null;
		int statusCode = 200;
		boolean result = false;
		ServerListInterface serverList;

		// Every operation below needs AbstractServerList methods, so any other implementation is
		// refused with 500.
		if( (serverList = UserDataManager.getServerList()) instanceof AbstractServerList == false) {
			resp.sendText("Not instance of AbstractServerList", 500);
			return;
		}
		
		AbstractServerList sl = (AbstractServerList)serverList;
		String id = params.get("id");
		String protocol = params.get("protocol");
		
		if( "list".equals(action)) {
			String callback = params.get("callback");
			if(id != null) 
			{
				Connection conn ;
				if( (conn = sl.getConnectionById(id)) != null) {
					json = new GsonBuilder().disableHtmlEscaping().create().toJson(conn, Connection.class);
				}
				else 
				{
					// An unknown id yields an error JSON with status 500, not 404.
					json = HttpResponse.errorJson("Not Found");
					statusCode = 500;
				}
			}
			else 
			{
				json = sl.toJsonTable(protocol);
			}
			
			// When a callback name is given, ConfigHandler.buildCallbackJson wraps the JSON before
			// sending.
			if(callback != null) {
				json = ConfigHandler.buildCallbackJson(json, callback);
			}
				
			resp.sendJson(json, statusCode);
			return;
		}

		if( id == null ) {
			resp.sendText("No id", 500);
			return;
		}
		
		// Lazy saving is switched on only for the JSON-backed list, before any change is made.
		if(sl instanceof JsonServerList) {
			((JsonServerList)sl).enableLazySave();
		}
		
		if("delete".equals(action)) {
			try
			{
				result = sl.delete(id);
			}
			catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		else {
			
			// Any action other than "update", including a missing or unknown one, creates a new
			// connection.
			boolean isNew = !"update".equals(action);
			Connection conn = null;
			if(isNew) {
				conn = new Connection();
			}
			else {
				conn = sl.getConnectionById(id);
			}
			
			if(!isNew && conn == null) {
				resp.sendText("Server not found", 500);
				return;
			}
			
			// id was already checked as non-null above, so both new and updated connections always
			// take the request's id.
			if(id != null) {
				conn.id = id;
			}
			
			String name = params.get("displayName");
			if(name != null) {
				conn.displayName = name;
			}

			// The remaining connection fields come from the request parameters, shaped by the
			// global Config and the given protocol.
			AbstractParameter.toConnection(params, conn, Config.getInstance(), protocol);
	        
			try
			{
				if(isNew)  
					result = sl.add(conn);
				else
					result = sl.update(conn);
			}
			catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
        
        // An IOException from add, update or delete leaves result false, which gives "Failed" with
        // 500.
        if(result) {
        	resp.sendText("OK", 200);
        }else {
        	resp.sendText("Failed", 500);
        }
	}
}
