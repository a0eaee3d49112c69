package com.privitra.gateway.oauth2;

/**
 * A user's profile as the providers' profile addresses answer it; each provider fills some of
 * the fields.
 */
public class Profile {
	public String email;
	public String name;
	public String first_name;
	public String last_name;
	public String firstName;
	public String lastName;
	public Emails emails;

	public static class Emails {
		public String account;
		public String preferred;
	}
}
