package net.renvatec.secure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

/** Server redirection (xrdp cannot send one): where the next connect goes, and the inform-only case. */
class RedirectionTest {

	private static DataView pdu(int flags, String address, byte[] token, String user, String domain, String password) {
		DataView v = new DataView(512);
		v.setLittleEndian16(0x0400);
		v.setLittleEndian16(0);
		v.setLittleEndian32(7);
		v.setLittleEndian32(flags);
		for (Object field : new Object[] { address, token, user, domain, password }) {
			byte[] b = field instanceof String ? (field + "\0").getBytes(StandardCharsets.UTF_16LE) : (byte[]) field;
			v.setLittleEndian32(b.length);
			v.setBytes(b);
		}
		v.markEnd();
		v.setPosition(0);
		return v;
	}

	@Test
	void redirectionSetsTheNextTarget() throws Exception {
		byte[] token = "Cookie: msts=1.2.3\r\n".getBytes(StandardCharsets.US_ASCII);
		RdpConfig config = new RdpConfig();
		config.server = "first";
		assertTrue(SecureLayer.processRedirectionPDU(pdu(0x1f, "rdp2.test", token, "bob", "CORP", "pw"), config));
		assertEquals("rdp2.test", config.server);
		assertArrayEquals(token, config.routingToken);
		assertEquals("bob", config.username);
		assertEquals("CORP", config.domain);
		assertEquals("pw", config.password);
		assertEquals(7, config.sessionId);
		assertEquals("bob", config.redirect.user);

		// LB_NOREDIRECT: the server only informs, nothing changes
		RdpConfig informed = new RdpConfig();
		informed.server = "first";
		assertFalse(SecureLayer.processRedirectionPDU(pdu(0x1f | 0x80, "rdp2.test", token, "bob", "CORP", "pw"), informed));
		assertEquals("first", informed.server);
		assertNull(informed.redirect);
	}

	@Test
	void theRedirectionLogLeavesThePasswordOut() throws Exception {
		RdpConfig config = new RdpConfig();
		assertTrue(SecureLayer.processRedirectionPDU(pdu(0x1f, "rdp2.test", new byte[0], "bob", "CORP", "secret"), config));
		assertFalse(config.redirect.toString().contains("secret"), config.redirect.toString());
	}
}
