/*
 * Completes an OAuth2 authorization-code login. The state parameter names a pending session id and
 * a provider; after that session is checked and removed, the code is exchanged for tokens at the
 * provider's token URI. The user's identity comes from the id_token payload when there is one,
 * otherwise from the provider's profile endpoint, and is matched by name against the user list. A
 * match gets a new session, svSession and svEmail cookies and a redirect to /login.html.
 */
package com.privitra;

import com.google.gson.Gson;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.gateway.oauth2.AccessToken;
import com.privitra.gateway.oauth2.JsonWebTokenPayload;
import com.privitra.gateway.oauth2.Profile;
import com.privitra.gateway.oauth2.Provider;
import com.privitra.gateway.oauth2.Providers;
import com.privitra.http.HttpTool;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.tools.Base64;
import com.privitra.tools.file.FileTool;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class OAuth2CallbackHandler extends AbstractGetHandler 
{
	private static final Logger logger = Logger.getLogger(OAuth2CallbackHandler.class.getName()); 	
	
	@Override
	protected void doGet(HttpRequest request, HttpResponse response) throws HandlerException 
	{
		String error = request.getParameter("error");
		
		// An error parameter from the provider sends the browser back to the login page without
		// touching any session.
		if(error != null)
		{
			response.sendRedirect("/login.html");
			
			logger.warning("Error found, redirected to login.html");
			
			return;
		}

		final String state = request.getParameter("state");
		
		final String id;
		
		if(state == null)
		{
			logger.warning("No state in url");
			
			throw new HandlerException("No state value");
		}
		else
		{
			// The decoded state has the form "<id>@<provider>" and is split at the first '@', so
			// "s1@prov" gives id "s1" and provider name "prov".
			String source = HttpTool.decode(state);
			
			int i = source.indexOf('@');
			
			if(i < 0)
			{
				logger.warning("Invalid state info:"+ source);
				
				throw new HandlerException("Invalid state");
			}
			
			id = source.substring(0, i);
			
			String providerName = source.substring(i + 1);
			
			Provider provider = Providers.getProvider(providerName);
			
			if(provider == null)
			{
                logger.severe("Invalid provider:" + providerName );
				
                throw new HandlerException("Invalid provider");
			}
			else
			{				
				if(!provider.isValidSession(id))
				{
					logger.warning("Session expired for OAuth");					
					
					throw new HandlerException("Session is invalid has expired");
				}
				else
				{				
					// The pending session is removed before the exchange, so each state works
					// once; a repeated callback fails isValidSession.
					provider.removeSession(id);
					
					final HttpsURLConnection connection;
					
					final DataOutputStream output;
					
					final InputStream input;
	
					String url = provider.access_token_uri;
					
					final StringBuilder sb = new StringBuilder();
					
					// Form body of the token request; the code and provider values are appended as
					// they are, without further encoding.
					sb.append("code=");
					sb.append(request.getParameter("code"));
					sb.append("&client_id=");
					sb.append(provider.client_id);
					sb.append("&client_secret=");
					sb.append(provider.client_secret);
					sb.append("&redirect_uri=");
					sb.append(provider.redirect_uri);
					sb.append("&grant_type=authorization_code");
					
					String data = sb.toString();
					
					try 
					{
						connection = (HttpsURLConnection) new URL(url).openConnection();
						
						connection.setRequestMethod("POST");
						
						connection.setRequestProperty("Content-length", String.valueOf(data.length()));
						
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						
						connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0;Windows98;DigExt)");
						
						connection.setDoOutput(true);
						
						connection.setDoInput(true);
						
						// Writing and closing the output sends the POST body before the response
						// stream is opened.
						output = new DataOutputStream(connection.getOutputStream());
						
						output.writeBytes(data);
						
						output.close();
						
						input = connection.getInputStream();						
						
						try 
						{
							String json = FileTool.scannerToString(new Scanner(input, "utf-8"));
							
							Gson gson = new Gson();
							
							AccessToken token = gson.fromJson(json, AccessToken.class);
							
							String result;
							
							if(token.id_token != null && token.id_token.length() > 0)
							{								
								if(logger.isLoggable(Level.FINER)) logger.finer("Getting id from id_token");
								 
								// An id_token is a JSON Web Token of three dot-separated parts;
								// the text between the first and last '.' is the payload, which is
								// Base64-decoded and read as JSON.
								int start = token.id_token.indexOf('.');
								
								int end = token.id_token.lastIndexOf('.');
								
								String payload = new String(Base64.decode(token.id_token.substring(start + 1, end)), "utf-8");
								
								if(logger.isLoggable(Level.FINER)) logger.finer("payload from id_token:" + payload);			
								
								JsonWebTokenPayload jp = gson.fromJson(payload, JsonWebTokenPayload.class);
								
								// The email is used only when email_verified is true; a missing or
								// false flag leaves result null and ends in the "Can not get id"
								// error below.
								if(jp.email_verified != null && jp.email_verified)
								{
									result = jp.email;
								}
								else
								{
									result = null;
								}								
							}
							else
							{	
								if(logger.isLoggable(Level.FINER)) logger.finer("Getting id from access_token");
								
								String access_token = token.access_token;								
								
								// Without an id_token, the access token is used to build a profile
								// URI; a provider that yields none cannot complete the login.
								String profileURI = provider.getProfileURI(access_token);							
								
								if(profileURI == null)
								{
									logger.severe("profile_uri needed for " + provider.name);
									
									throw new HandlerException("profile_uri needed for " + provider.name);
								}
								else
								{
									// For the provider named Yahoo, the profile request asks for
									// JSON and carries the access token as a Bearer header; other
									// providers rely on the URI alone.
									boolean isYahoo = "Yahoo".equals(provider.name);
									
									String uri;
									
									if(isYahoo)
									{
										uri = profileURI + "&format=json";
									}
									else
									{
										uri = profileURI;
									}
									
									if(logger.isLoggable(Level.FINER)) logger.finer("id from access_token:" + uri);
									
									final HttpsURLConnection profileConnection = (HttpsURLConnection) new URL(uri).openConnection();			
									
									profileConnection.setRequestMethod("GET");
									
									profileConnection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0;Windows98;DigExt)");
									
									if(isYahoo)
									{
										profileConnection.setRequestProperty("Authorization", "Bearer " + access_token);
									}
									
									profileConnection.setDoOutput(false);
									
									profileConnection.setDoInput(true);
									
									final InputStream profileInput = profileConnection.getInputStream();
									
									String profileJson = FileTool.scannerToString(new Scanner(profileInput, "utf-8"));										
									
									if(logger.isLoggable(Level.FINER)) logger.finer("Id from access_token outptu:" + profileJson);
									
									Profile profile = gson.fromJson(profileJson, Profile.class);

									// Identity is taken in this order: email, emails.account,
									// emails.preferred, then id.
									if(profile.email != null)
									{
										result = profile.email;
									}
									else if(profile.emails != null)
									{
										if(profile.emails.account != null)
										{
											result = profile.emails.account;
										}
										else
										{
											result = profile.emails.preferred; 
										}
									}
									else if(profile.id != null)
									{
										result = profile.id;
									}
									else
									{
										result = null;
									}									
								}	
							}
							
							if(result == null)
							{
								logger.severe("Failed to get id from OAuth");
								
								throw new HandlerException("Can not get id from OAuth");
							}
							else
							{
								if(logger.isLoggable(Level.FINER)) logger.finer("Id from OAuthe:" + result);
								
								// An empty user list and an unknown name each get a 500 text reply
								// instead of a redirect.
								UserListInterface list = UserDataManager.getUserList();
								
								if(!list.hasUsers())
								{
									response.sendText("No user in database.", 500);									
								}
								else
								{
									final User user = list.getUserByName(result);
									
									if(user == null)
									{
										response.sendText("No such user.", 500);										
									}
									else
									{										
										// The client IP is stored on the user, and startSession
										// runs before the session field is read for the svSession
										// cookie.
										user.ip = this.clientIp;
										
										user.startSession();	
										
										response.addCookie("svSession", user.session, null, "/", 30);
										
										response.addCookie("svEmail", result, null, "/", 30);
										
										response.sendRedirect("/login.html");
											
										if(logger.isLoggable(Level.FINE))
										{
											logger.fine("OAuth OK");
										}
									}
								}
							}							
						} 
						finally 
						{
							// Runs on every path out of the block, including the HandlerExceptions
							// thrown inside it.
							input.close();
						}

					} 
					catch (Exception e1) 
					{
						e1.printStackTrace();
						
						// HandlerExceptions from inside pass through unchanged; any other failure,
						// such as a network or JSON error, becomes a generic HandlerException.
						throw e1 instanceof HandlerException ? (HandlerException) e1 : new HandlerException("Can not get id from OAuth");
					}						
				}
				
			}					
		}		
	}	
}
