/*
 * Handles requests that manage the user's symlink list. The "list" action returns one SymLink or
 * the whole table as JSON. "delete" removes one, and any other action creates or ("update")
 * changes one. A new symlink must name an existing server connection. Optional fields such as
 * password, validity window, comment and parameters are applied only when present, so an update
 * keeps the values that are not sent.
 */
package com.privitra;

import com.google.gson.GsonBuilder;
import com.privitra.gateway.connection.AbstractSymLinkList;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.json.JsonSymLinkList;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SymlinkHandler  extends AbstractPostHandler {

	private static final Logger logger = Logger.getLogger(SymlinkHandler.class.getName());
	
	@Override
	protected final void handleRequest(HttpRequest req, HttpResponse resp) throws  HandlerException {

		Map<String, String> params = req.getParameters();
		
		String action = params.get("action");
		String json = null;
		int statusCode = 200;
		boolean result = false;

		// The "symlink" parameter is the key for every action.
		String symlinkId = params.get("symlink");
		
		AbstractSymLinkList symlinkList = UserDataManager.getSymLinkList();
		
		if( "list".equals(action)) {
			String callback = params.get("callback");
			String protocol = params.get("protocol");
			
			if(symlinkId != null) 
			{
				SymLink sl ;
				if( (sl = symlinkList.getSymLink(symlinkId)) != null) {
					json = new GsonBuilder().disableHtmlEscaping().create().toJson(sl, SymLink.class);
				}
				else 
				{
					json = HttpResponse.errorJson("Not Found");
					// An unknown symlink id gives an error JSON with status 500.
					statusCode = 500;
				}
			}
			else 
			{
				json = symlinkList.toJsonTable();
			}
			
			if(callback != null) {
				json = ConfigHandler.buildCallbackJson(json, callback);
			}
				
			resp.sendJson(json, statusCode);
			return;
		}

		// Every action except "list" needs a symlink id.
		if( symlinkId == null ) {
			resp.sendText("No symlink id", 500);
			return;
		}
		
		if(symlinkList instanceof JsonSymLinkList) {
			((JsonSymLinkList)symlinkList).enableLazySave();
		}
		
		if("delete".equals(action)) {
			try
			{
				result = symlinkList.delete(symlinkId);
			}
			catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
		else {
			
			// Any action other than "update" creates a new symlink.
			boolean isNew = !"update".equals(action);
			SymLink symlink = null;
			if(isNew) {
				symlink = new SymLink();
			}
			else {
				symlink = symlinkList.getSymLink(symlinkId);
			}
			
			if(!isNew && symlink == null) {
				resp.sendText("Symlink not found", 500);
				return;
			}
			
			String serverId = params.get("server");
			if(isNew) {
				// A new symlink must name a server.
				if(serverId == null)  {
					resp.sendText("server not found:"+serverId, 500);
					return;
				}
			}
			// When a server is given, for new and updated symlinks alike, it must exist in the
			// server list; otherwise the request fails before anything is changed.
			if(serverId != null && UserDataManager.getServerList().getConnectionById(serverId) == null) {
				resp.sendText("Invalid server", 500);
				return;
			}
			
			// For an update this sets the same id that was used for the lookup.
			symlink.setId(symlinkId);
			if(serverId != null) {
				symlink.setResourceId(serverId);
			}
			
			String pwd = params.get("pwd");
			if(pwd != null) {
				symlink.setPassword(pwd);
			}
			
			String validFrom = params.get("validFrom");
			if(validFrom != null) {
				try
				{
					// validFrom and validTo are epoch milliseconds; for example "0" is the epoch
					// start, while a non-numeric value stops the request with 500 before saving.
					symlink.setValidFrom(new Date(Long.parseLong(validFrom)));
				}
				catch(NumberFormatException e) {
					resp.sendText("Invalid validFrom value:"+validFrom, 500);
					return;
				}
			}
			
			String validTo = params.get("validTo");
			if(validTo != null) {
				try
				{
					symlink.setValidTo(new Date(Long.parseLong(validTo)));
				}
				catch(NumberFormatException e) {
					resp.sendText("Invalid validTo value:"+validTo, 500);
					return;
				}
			}
			
			String validTime = params.get("validTime");
			if(validTime != null) {
				try
				{
					// A NumberFormatException from setValidTime rejects the request with 500.
					symlink.setValidTime(validTime);
				}
				catch(NumberFormatException e) {
					resp.sendText("Invalid validTo value:"+validTime, 500);
					return;
				}
			}
			
			String comment = params.get("comment");
			if(comment != null) {
				symlink.setComment(comment);	
			}
			
			String parameters = params.get("parameters");
			if(parameters != null) {
				symlink.setParameters(parameters);
			}
			
			// An IOException is logged and leaves result false, so the response is "Failed".
			try
			{
				if(isNew)  
					result = symlinkList.add(symlink);
				else
					result = symlinkList.update(symlink);
			}
			catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
        
        if(result) {
        	resp.sendText("OK", 200);
        }else {
        	resp.sendText("Failed", 500);
        }
	}
}
