package com.privitra.gateway.connection;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * An editable user list. Names compare without case.
 */
public abstract class AbstractUserList implements UserListInterface {
	private static final Logger logger = Logger.getLogger(AbstractUserList.class.getName());
	private static final String[] COLUMNS = { "name", "servers", "transferCredential", "sessionTimeout", "ldap" };
	private static final String PEOPLE = "(|(&(objectClass=user)(!(objectClass=computer)))(objectClass=inetOrgPerson))";

	protected List<User> users = new CopyOnWriteArrayList<User>();

	/** Writes the list out. */
	public abstract void persistent() throws IOException;

	@Override
	public User getUserByName(String name) {
		for (User u : users) {
			if (u.name.equalsIgnoreCase(name)) {
				return u;
			}
		}
		return null;
	}

	/** A user imported from a directory is checked by a bind to its LDAP server. */
	@Override
	public User getUserByName(String name, String password) {
		User u = getUserByName(name);
		if (u == null || password == null) {
			return null;
		}
		if (u.password != null) {
			return u.password.equals(password) ? u : null;
		}
		if (u.ldap != null && u.dn != null && password.length() > 0) {
			try {
				connect(u.ldap, u.dn, password).close();
				return u;
			} catch (NamingException e) {
				logger.info("LDAP sign-in of " + name + " failed: " + e.getMessage());
			}
		}
		return null;
	}

	@Override
	public boolean hasUsers() {
		return !users.isEmpty();
	}

	@Override
	public void onLogin(User user) {
		logger.info("User " + user.name + " signed in from " + user.ip);
	}

	public boolean add(User user) throws IOException {
		if (user.name == null || getUserByName(user.name) != null) {
			return false;
		}
		users.add(user);
		persistent();
		return true;
	}

	/** Replaces the user of that name, keeping its sign-in session. */
	public boolean update(User user) throws IOException {
		for (int i = 0; i < users.size(); i++) {
			User old = users.get(i);
			if (old.name.equalsIgnoreCase(user.name)) {
				if (old != user) {
					user.session = old.session;
					user.startTime = old.startTime;
					user.ip = old.ip;
					user.agent = old.agent;
					users.set(i, user);
				}
				persistent();
				return true;
			}
		}
		return false;
	}

	public boolean delete(String name) throws IOException {
		boolean removed = users.removeIf(u -> u.name.equalsIgnoreCase(name));
		if (removed) {
			persistent();
		}
		return removed;
	}

	public String toJsonTable() {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (User u : users) {
			rows.add(JsonTable.row(u));
		}
		return JsonTable.build(COLUMNS, rows);
	}

	/**
	 * Adds the people under ou of the directory at server (Active Directory or another LDAP
	 * server) as users who sign in against it, with the servers given (comma-separated). user is
	 * a DN, or an account name taken as user@domain. ou is a DN, or an OU name under the domain.
	 * Users already in the list are left as they are. The caller saves the list.
	 */
	public void importADUser(String user, String pwd, String domain, String server, String ou, String servers)
			throws NamingException {
		String url = server.contains("://") ? server : "ldap://" + server;
		String principal = user.contains("=") || domain == null || domain.isEmpty() || user.contains("@")
				? user : user + "@" + domain;
		String base = "";
		if (domain != null && !domain.isEmpty()) {
			base = "DC=" + String.join(",DC=", domain.split("\\."));
		}
		if (ou != null && !ou.isEmpty()) {
			base = ou.contains("=") ? ou : "OU=" + ou + (base.isEmpty() ? "" : "," + base);
		}
		LdapContext ctx = connect(url, principal, pwd);
		try {
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setReturningAttributes(new String[] { "sAMAccountName", "uid" });
			NamingEnumeration<SearchResult> found = ctx.search(base, PEOPLE, sc);
			while (found.hasMore()) {
				SearchResult r = found.next();
				Attribute a = r.getAttributes().get("sAMAccountName");
				if (a == null) {
					a = r.getAttributes().get("uid");
				}
				if (a == null || getUserByName((String) a.get()) != null) {
					continue;
				}
				User u = new User();
				u.name = (String) a.get();
				u.ldap = url;
				u.dn = r.getNameInNamespace();
				if (servers != null && !servers.isEmpty()) {
					u.servers.addAll(Arrays.asList(servers.split("\\s*,\\s*")));
				}
				users.add(u);
			}
		} finally {
			ctx.close();
		}
	}

	private static LdapContext connect(String url, String principal, String pwd) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, principal);
		env.put(Context.SECURITY_CREDENTIALS, pwd);
		env.put("com.sun.jndi.ldap.connect.timeout", "5000");
		env.put("com.sun.jndi.ldap.read.timeout", "10000");
		return new InitialLdapContext(env, null);
	}
}
