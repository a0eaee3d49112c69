/*
 * Applies a new license from the file path in the "licenseFile" POST parameter. The file is read
 * and compared with the currently loaded license, the path is saved in the config, the license is
 * checked again, and the new license's JSON is sent back.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.license.License;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ControlHandler extends AbstractPostHandler 
{
	private static final Logger logger = Logger.getLogger(ControlHandler.class.getName());
	
	@Override
	protected final void handleRequest(HttpRequest request, HttpResponse response) throws HandlerException 
	{			
		Map<String, String> pairs = request.getParameters();
		
		Config config = Config.getInstance();
		
		String path = pairs.get("licenseFile");			
		
		if(path == null)
		{
			response.sendText("No licenseFile", 500);
			
			return;
		}
		
		try 
		{
			License license = LicenseReader.readLicense(path);
			
			// Expired or shorter-lived licenses are only logged as warnings; they are still saved
			// and applied below.
			if(license.isExpired())
			{
				logger.warning("License expired" + license.toJson(null));
			}
			
			final License oldlicense = LicenseManager.loadLicense();
			
			if(oldlicense.daysleft() > license.daysleft())
			{
				logger.warning("License expires sooner than existing license" + license.toJson(null));
				
			}			
			
			config.put("licenseFile", path);

			config.saveToFile();
			
			LicenseManager.checkLicense(true);
			
			String json = license.toJson(null);
		
			response.sendJson(json, 200);
			
			logger.info("New license applied:" + license.toJson(null));
		} 
		catch (Exception e) 
		{
			// A failure in any step, from reading the file to checking it, ends here with a 500
			// text reply.
			logger.log(Level.SEVERE, e.getMessage(), e);
			
			response.sendText("Invalid License file", 500);
		}
	}
	
}
