package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Sound, RemoteApp, dynamic, assistance and custom channels of a browser's RDP session through the
 * gateway's WebSocket to xrdp (.ci/xrdp.sh). What xrdp does not send, a peer scripted here feeds
 * into the live session's channel objects; what the gateway sends on a channel is taken at the
 * channel's secure layer (Tap), and passed on to xrdp only where xrdp takes part.
 */
@Timeout(60)
class RdpChannelsGatewayTest {
	static final String XRDP = "/RDP?server=127.0.0.1&port=33890&user=rdptest&pwd=rdptest&width=1300&height=700";

	/** The server end of a live channel: keeps the channel PDUs the gateway sends on it. */
	static final class Tap extends SecureLayer {
		final SecureLayer real;
		final boolean pass;
		final List<byte[]> sent = new CopyOnWriteArrayList<>();
		int start;

		Tap(AbstractChannel ch, boolean pass) throws Exception {
			super(new ChannelFactory(), new RdpConfig());
			real = (SecureLayer) field(ch, AbstractChannel.class, "secure");
			this.pass = pass;
			ch.registSecureLayer(this);
		}

		public boolean isConnected() {
			return true;
		}

		public DataView init(int secFlags, int length) {
			DataView v = real.init(secFlags, length);
			start = v.getPosition() + 8;
			return v;
		}

		public void sendToChannel(DataView p, int secFlags, int id) throws IOException, CryptoException {
			sent.add(Arrays.copyOfRange(p.getData(), start, p.getEnd()));
			if (pass) real.sendToChannel(p, secFlags, id);
		}

		byte[] await(Predicate<byte[]> p) throws InterruptedException {
			for (int i = 0; i < 200; i++, Thread.sleep(50))
				for (byte[] b : sent)
					if (p.test(b)) return b;
			throw new AssertionError("not sent");
		}

		byte[] first(int type) throws InterruptedException {
			return await(b -> (b[0] & 0xff) == type);
		}
	}

	/**
	 * Stands for a channel in the session's channel table: what xrdp sends on it goes on to the
	 * channel, after a PDU the test queued for another channel, so that one runs on the session's
	 * own receive loop.
	 */
	static final class Relay extends AbstractChannel {
		final AbstractChannel inner;
		volatile AbstractChannel to;
		volatile DataView queued;

		@SuppressWarnings("unchecked")
		Relay(RdpRunner r, AbstractChannel inner) throws Exception {
			this.inner = inner;
			Object channels = field(field(r.rdpClient.secureLayer, SecureLayer.class, "channelFactory"), ChannelFactory.class, "channels");
			List<AbstractChannel> list = (List<AbstractChannel>) channels;
			list.set(list.indexOf(inner), this);
		}

		public String getName() { return inner.getName(); }
		public int getFlags() { return inner.getFlags(); }
		public void open() {}
		public void close() {}
		public void process(DataView v) {}

		@Override
		public void processData(DataView v) throws IOException, InterruptedException, CryptoException, RdpProtocolException {
			DataView q = queued;
			queued = null;
			if (q != null) to.process(q);
			inner.processData(v);
		}
	}

	static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static DataView pdu(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
		return pdu(b);
	}

	static DataView pdu(byte[] b) {
		DataView v = new DataView(b);
		v.markEnd(b.length);
		return v;
	}

	/** The next binary frame of the browser with this 16-bit type. */
	static byte[] frame(TestGateway.Browser b, int type) throws InterruptedException {
		for (byte[] f;;)
			if (((f = b.binary())[0] & 0xff | (f[1] & 0xff) << 8) == type) return f;
	}

	@BeforeAll
	static void host() throws Exception {
		TestGateway.assumeHost(33890);
		TestGateway.register("RDP", RdpSessionHandler.class);
		// the gateway's defaults: no RemoteApp plugin another test may have set
		Properties p = new Properties();
		p.setProperty("wwwRoot", Files.createTempDirectory("www").toString());
		Config.getInstance(p);
	}

	TestGateway.Browser b;

	@AfterEach
	void close() throws Exception {
		TestGateway.Browser.closeAll();
	}

	/** Opens a session; returns its runner once the browser has the activation (0F). */
	RdpRunner open(String query) throws Exception {
		Set<String> before = new HashSet<>(ClientManager.getInstance().getSessionIds());
		b = new TestGateway.Browser(XRDP + query);
		b.until("0F");
		for (String id : ClientManager.getInstance().getSessionIds())
			if (!before.contains(id)) return ((RdpSessionHandler) ClientManager.getInstance().getHandler(id)).client;
		throw new AssertionError("no session");
	}

	@Test
	void soundPlaysInTheBrowserAndItsConfirmationsReachTheServer() throws Exception {
		RdpRunner r = open("&playSound=0");
		Tap host = new Tap(r.audioChannel, true);
		// the gateway's answer to the formats makes xrdp train, and the training is echoed
		soundFormats(r);
		assertEquals(1, host.first(7)[18], "one format taken");
		host.first(12);
		host.first(6);

		// a wave: format, then the data; volume and close
		r.audioChannel.process(pdu(2, 0, 16, 0, 0x02, 0x01, 0, 0, 7, 0, 0, 0, 1, 2, 3, 4));
		r.audioChannel.process(pdu(0, 0, 0, 0, 5, 6, 7, 8));
		r.audioChannel.process(pdu(3, 0, 4, 0, 0xff, 0x7f, 0x00, 0x10));
		r.audioChannel.process(pdu(1, 0, 0, 0));
		byte[] f = frame(b, 55);
		assertEquals(0, f[2], "format");
		assertArrayEquals(new byte[] { 1, 0, 2, 0, 0x44, (byte) 0xac }, Arrays.copyOfRange(f, 3, 9));
		f = frame(b, 55);
		assertEquals(1, f[2]);
		assertEquals(7, f[3], "block number");
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, Arrays.copyOfRange(f, 14, f.length));
		assertArrayEquals(new byte[] { 55, 0, 3, (byte) 0xff, 0x7f, 0, 0x10 }, frame(b, 55), "volume");
		assertArrayEquals(new byte[] { 55, 0, 2 }, frame(b, 55), "close");

		// the browser confirms block 7 played at 258
		b.text("8A7,258");
		assertArrayEquals(new byte[] { 5, 0, 4, 0, 2, 1, 7, 0 }, host.first(5), "wave confirm");
	}

	/** Formats as xrdp sends them (PCM 44.1k stereo, version 6); the gateway's answer makes xrdp train. */
	static void soundFormats(RdpRunner r) throws Exception {
		byte[] formats = new byte[24 + 18];
		formats[0] = 7; formats[2] = 38; formats[18] = 1; formats[21] = 6;
		System.arraycopy(new byte[] { 1, 0, 2, 0, 0x44, (byte) 0xac, 0, 0, 0x10, (byte) 0xb1, 2, 0, 4, 0, 16, 0, 0, 0 }, 0, formats, 24, 18);
		r.audioChannel.process(pdu(formats));
	}

	static String utf16(byte[] b, int off, int len) {
		return new String(b, off, len, StandardCharsets.UTF_16LE);
	}

	@Test
	void remoteAppRunsTheProgramTakesTheBrowsersCommandsAndShowsExecErrors() throws Exception {
		RdpRunner r = open("&playSound=0&startProgram=app&exe=xterm&args=-T%20rt&directory=/tmp");
		RailChannel rail = (RailChannel) field(r, RdpRunner.class, "railChannel");
		Tap host = new Tap(rail, false);
		// the server's handshake: the gateway answers and runs the program
		rail.process(pdu(5, 0, 8, 0, 0x61, 0x1d, 0, 0));
		host.first(0x0b);
		byte[] exec = host.first(1);
		assertEquals(10, exec[6]);
		assertEquals("xterm/tmp-T rt", utf16(exec, 12, exec.length - 12));
		assertEquals(0x2f, host.await(x -> x[0] == 3 && x[4] == 0x2f)[4], "work area");

		// the browser's rail commands (8C): move, activate, system command, app id, exec
		b.text("8C17\t10\t20\t300\t200");
		assertArrayEquals(new byte[] { 8, 0, 16, 0, 7, 0, 0, 0, 10, 0, 20, 0, 44, 1, (byte) 200, 0 }, host.first(8));
		b.text("8C37");
		assertArrayEquals(new byte[] { 2, 0, 9, 0, 7, 0, 0, 0, 1 }, host.first(2));
		b.text("8C47\t61536");
		assertArrayEquals(new byte[] { 4, 0, 10, 0, 7, 0, 0, 0, 0x60, (byte) 0xf0 }, host.first(4));
		b.text("8C07");
		assertArrayEquals(new byte[] { 14, 0, 8, 0, 7, 0, 0, 0 }, host.first(14));
		host.sent.clear();
		b.text("8C2xclock\t-digital");
		exec = host.first(1);
		assertEquals("xclock-digital", utf16(exec, 12, exec.length - 12));

		// the server's answer to the app id reaches the browser (39)
		byte[] id = new byte[8 + 512];
		id[0] = 0x0f; id[2] = 8; id[3] = 2; id[4] = 7;
		System.arraycopy("xterm".getBytes(StandardCharsets.UTF_16LE), 0, id, 8, 10);
		rail.process(pdu(id));
		assertTrue(b.until("397\txterm").length() > 0);

		// an exec error from the server, on the session's receive loop with xrdp's next PDU
		Relay relay = new Relay(r, r.audioChannel);
		relay.to = rail;
		relay.queued = pdu(0x80, 0, 12, 0, 0, 0, 5, 0, 0, 0, 0, 0);
		soundFormats(r);
		assertTrue(b.until("could not be found").contains("1A"));
		// and the session goes on: xrdp trains again
		Tap sound = new Tap(r.audioChannel, true);
		soundFormats(r);
		sound.first(6);
	}

	static DataView remdesk(String name, byte[] data) {
		byte[] n = (name + "\0").getBytes(StandardCharsets.UTF_16LE);
		byte[] b = new byte[8 + n.length + data.length];
		b[0] = (byte) n.length; b[4] = (byte) data.length;
		System.arraycopy(n, 0, b, 8, n.length);
		System.arraycopy(data, 0, b, 8 + n.length, data.length);
		return pdu(b);
	}

	@Test
	void remoteAssistanceSignsInWithTheInvitationAndCarriesChatAndControl() throws Exception {
		String ticket = "65538,1,127.0.0.1:33890,*,abc,*,*,xyz";
		String invitation = "<?xml version=\"1.0\" encoding=\"Unicode\" ?><UPLOADINFO TYPE=\"Escalated\"><UPLOADDATA USERNAME=\"alice\" RCTICKET=\""
				+ ticket + "\" RCTICKETENCRYPTED=\"1\" DtStart=\"1700000000\" DtLength=\"360\" PassStub=\"Zq1*pW9x\" L=\"0\" /></UPLOADINFO>";
		RdpRunner r = open("&invitation=" + URLEncoder.encode(invitation, StandardCharsets.UTF_8));
		AssistanceChannel remdesk = r.assistanceChannel;
		Tap host = new Tap(remdesk, false);
		Tap encomsp = new Tap(remdesk.encomspChannel, false);
		// the sharer's version info: the expert answers with the ticket and its name and password
		remdesk.process(remdesk("RC_CTL", new byte[] { 6, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0 }));
		byte[] auth = host.await(x -> x.length > 76 && x[72] == 3);
		String fields = utf16(auth, 76, auth.length - 76);
		assertTrue(fields.startsWith(ticket + "\0") && fields.contains(";NAME=alice") && fields.contains(";PASS="), fields);

		// chat: the sharer's text reaches the browser (binary 28, C_H_A_T), the browser's goes back
		remdesk.process(remdesk("70", "hi".getBytes(StandardCharsets.UTF_16LE)));
		byte[] f = frame(b, 28);
		assertEquals("C_H_A_T\0h\0i\0", new String(f, 2, f.length - 2, StandardCharsets.ISO_8859_1));
		b.send(0x1c, "C_H_A_T\0y\0o\0".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("70yo", utf16(host.await(x -> x.length == 16 && x[8] == '7' && x[10] == '0'), 8, 8));

		// the browser asks for control (8E2); the sharer hands it over on encomsp
		b.text("8E2");
		byte[] cmd = host.await(x -> x.length > 12 && x[8] == '7' && x[10] == '1');
		assertEquals("<RCCOMMAND NAME=\"REMOTECTRLSTART\" />\0", utf16(cmd, 12, cmd.length - 12));
		encomsp.sent.clear();
		remdesk.encomspChannel.process(pdu(8, 0, 14, 0, 77, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0));
		b.until("3E3");
		b.text("8E2");
		assertArrayEquals(new byte[] { 9, 0, 10, 0, 3, 0, 77, 0, 0, 0 }, encomsp.await(x -> true));
	}

	@Test
	void dynamicChannelsAreRelayedBothWaysAndTouchGoesOutOnInput() throws Exception {
		RdpRunner r = open("&isTouch=true&dvcChannels=Microsoft::Windows::RDS::DisplayControl,Microsoft::Windows::RDS::Input");
		// xrdp opens DisplayControl and sends its capabilities: both reach the browser as binary 64
		byte[] f = frame(b, 64);
		assertEquals(1, f[2], "opened");
		int id = f[3];
		assertEquals("Microsoft::Windows::RDS::DisplayControl\0", new String(f, 7, f.length - 7, StandardCharsets.US_ASCII));
		f = frame(b, 64);
		assertArrayEquals(new byte[] { 3, (byte) id, 0, 0, 0, 5, 0, 0, 0 }, Arrays.copyOf(Arrays.copyOfRange(f, 2, f.length), 9), "caps PDU");

		// the browser's data for the channel (binary 0x40) goes out as a DVC data PDU
		Tap host = new Tap(r.dvcChannel, false);
		b.send(0x40, new byte[] { (byte) id, 0, 0, 0, 9, 8, 7 });
		assertArrayEquals(new byte[] { 0x30, (byte) id, 9, 8, 7 }, host.first(0x30));

		// a scripted server opens Input: the browser hears of it, and a touch (text 90) goes out on it
		byte[] create = "\u0010\u0009Microsoft::Windows::RDS::Input\0".getBytes(StandardCharsets.US_ASCII);
		r.dvcChannel.process(pdu(create));
		assertArrayEquals(new byte[] { 0x10, 9, 0, 0, 0, 0 }, host.first(0x10), "created");
		f = frame(b, 64);
		assertEquals(1, f[2]);
		assertEquals(9, f[3]);
		host.sent.clear();
		b.text("901\t0;3;100;50");
		// touch event PDU (MS-RDPEI): length 17, time 0, one frame of one contact: id 0, x 100, y 50, flags 3
		assertArrayEquals(new byte[] { 0x30, 9, 3, 0, 17, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0x40, 100, 0x40, 50, 3 }, host.first(0x30));
	}

	@Test
	void customStaticChannelsAreRelayedRaw() throws Exception {
		RdpRunner r = open("&channelName=GWCHAN1,GWCHAN2&channelFlags=,1073741824");
		AbstractChannel one = r.channelMap.channelsByName.get("GWCHAN1");
		assertEquals(0xC0000000, one.getFlags(), "default flags");
		assertEquals(0x40000000, r.channelMap.channelsByName.get("GWCHAN2").getFlags());
		Tap host = new Tap(one, false);
		one.process(pdu("hello".getBytes(StandardCharsets.US_ASCII)));
		byte[] f = frame(b, 63);
		assertEquals("GWCHAN1\0hello", new String(f, 2, f.length - 2, StandardCharsets.US_ASCII));
		byte[] out = "GWCHAN1 back".getBytes(StandardCharsets.US_ASCII);
		out[7] = 0;
		b.send(0x8f, out);
		assertArrayEquals("back".getBytes(StandardCharsets.US_ASCII), host.await(x -> true));
	}
}
