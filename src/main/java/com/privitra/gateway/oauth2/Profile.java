package com.privitra.gateway.oauth2;

/**
 * A user's profile as the providers' profile addresses answer it; each provider fills some of
 * the fields. Without an e-mail, the user is signed in by the provider's id, never by a name the user chose.
 */
public class Profile {
	public String email;
	public String id;
	public Emails emails;

	public static class Emails {
		public String account;
		public String preferred;
	}
}
