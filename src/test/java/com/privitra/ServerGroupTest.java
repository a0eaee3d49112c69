package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privitra.TestGateway.Browser;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.AbstractServerList;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.websocket.handler.HandlerManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * RDP sessions to a server group (connectToGroup): the group's assignment handler picks one of its
 * servers, both xrdp (.ci/xrdp.sh, TLS on 33890) under two names.
 */
@Timeout(120)
class ServerGroupTest {
	static final String RDP = "/RDP?connectToGroup=true&user=rdptest&pwd=rdptest&width=1000&height=700"
			+ "&emailAddress=ann@x&releaseDelay=Release%20after%201%20hour&server=";
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		TestGateway.assumeHost(33890);
		for (String h : new String[] { "RDP:RdpSessionHandler", "SERVERASSIGNMENT_REUSE:ReuseServerAssignmentHandler" }) {
			try {
				HandlerManager.register(h.split(":")[0], Class.forName("com.privitra." + h.split(":")[1]));
			} catch (RuntimeException registeredBefore) {
			}
		}
		Properties p = new Properties();
		for (String k : new String[] { "server", "user", "symlink", "serverGroup" })
			p.setProperty(k + "File", dir.resolve(k + ".json").toString());
		Config.getInstance(p);
		Files.writeString(dir.resolve("server.json"), "{\"servers\":[{\"id\":\"g1\",\"server\":\"127.0.0.1\",\"rdp\":{\"port\":33890}},"
				+ "{\"id\":\"g2\",\"server\":\"localhost\",\"rdp\":{\"port\":33890}}]}");
		Files.writeString(dir.resolve("serverGroup.json"), "[{\"name\":\"grp\",\"servers\":[\"g1\",\"g2\"],"
				+ "\"loadBalancing\":\"SERVERASSIGNMENT_REUSE\"}]");
		UserDataManager.init();
	}

	@AfterAll
	static void stop() throws Exception {
		// later tests in this JVM find no servers and no groups
		Files.writeString(dir.resolve("server.json"), "{\"servers\":[]}");
		Files.delete(dir.resolve("serverGroup.json"));
		UserDataManager.init();
	}

	/** The server whose connection count a session raised. */
	static String used() throws InterruptedException {
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			for (Connection c : ((AbstractServerList) UserDataManager.getServerList()).getConnections())
				if (c.getCurrentConnectionNumber() > 0)
					return c.id;
		return null;
	}

	@Test
	void reuseGroupHandsTheSameServerAgainAndAnUnknownGroupIsRefused() throws Exception {
		String first = null;
		for (int i = 0; i < 2; i++) {
			new Browser(RDP + "grp").until("0F");
			String on = used();
			if (first == null)
				first = on;
			assertEquals(first, on, "session " + i);
			Browser.closeAll();
			assertEquals(first, UserDataManager.getServerGroupList().getGroupByID("grp").getServerIDsFromGroup("ann@x"), "held after leaving");
		}
		new Browser(RDP + "nogroup").until("1A{\"type\":2,\"id\":106}");
		Browser.closeAll();
	}
}
