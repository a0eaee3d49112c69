package com.privitra;

import static org.junit.jupiter.api.Assertions.*;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerManager;
import com.privitra.websocket.handler.JoinManager;
import com.privitra.HandlerFactory;
import com.privitra.gateway.connection.AbstractSymLinkList;
import com.privitra.gateway.connection.SymLink;
import com.privitra.gateway.connection.UserDataManager;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An SSH session through ws /SSH recorded and played back through ws /PLAY, and joined through an
 * unregistered name (JoinManager) against the sshd of .ci/sshd.sh (skipped when it is not running);
 * and by symlink; VNC (.ci/vnc.sh), Telnet (.ci/telnetd.sh) and RDP (.ci/nla-shadow.sh) sessions joined; an RDP
 * recording rotated.
 */
class RecordJoinTest {
	static final String SSH = "/SSH?server=127.0.0.1&port=2222&width=800&height=600&cols=100&rows=30&binary=true&user=gwtest&pwd=gwtest-pw";
	static final String RDP = "/RDP?server=127.0.0.1&port=33892&credSSP=true&user=rdptest&pwd=rdptest&width=800&height=600&binary=true";
	static final String[] KEYS = { "wwwRoot", "sessionRecordParam", "connectif" };
	static final Map<String, String> saved = new HashMap<>();
	static HandlerFactory loader;

	@BeforeAll
	static void start() throws Exception {
		TestGateway.assumeHost(2222);
		TestGateway.register("PLAY", PlayHandler.class);
		TestGateway.register("RDP", RdpSessionHandler.class);
		Config c = Config.getInstance();
		for (String k : KEYS)
			saved.put(k, c.getProperty(k));
		c.setProperty("wwwRoot", Files.createTempDirectory("rec").toString());
		c.setProperty("sessionRecordParam", "true");
		loader = HandlerManager.handlerLoader;
		HandlerManager.handlerLoader = new JoinManager();
	}

	@AfterAll
	static void restore() {
		HandlerManager.handlerLoader = loader;
		for (String k : saved.keySet())
			if (saved.get(k) == null) Config.getInstance().remove(k);
			else Config.getInstance().setProperty(k, saved.get(k));
		saved.clear();
	}

	@AfterEach
	void close() throws Exception {
		TestGateway.Browser.closeAll();
	}

	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]+)").matcher(json);
		assertTrue(m.find(), name + " in " + json);
		return m.group(1);
	}

	/** The time of the last frame announced in what was seen. */
	static int lastTime(String seen) {
		Matcher m = Pattern.compile("3D\\{\"type\":1,\"duration\":(\\d+)\\}").matcher(seen);
		int t = -1;
		while (m.find()) t = Integer.parseInt(m.group(1));
		assertTrue(t >= 0, seen);
		return t;
	}

	/** The session JSON of the last message with the given prefix in what was seen. */
	static String json(String seen, String prefix) {
		return seen.substring(seen.lastIndexOf(prefix));
	}

	/** Records an SSH session that runs command until it has printed last; returns the file. */
	static File record(String command, String last) throws Exception {
		TestGateway.Browser b = new TestGateway.Browser(SSH + "&sessionRecord=1");
		String info = b.until("0F{");
		AbstractSessionHandler h = (AbstractSessionHandler) ClientManager.getInstance().getSessionInfo(field(info.substring(info.indexOf("38{")), "session"));
		assertTrue(h.isRecording());
		b.type(command + "\n");
		b.until(last);
		Thread.sleep(300); // the gateway records what it sent only after sending it
		TestGateway.Browser.closeAll();
		for (int i = 0; h.getDataProcessor().getRecordingProperties() != null && i < 500; i++) Thread.sleep(10);
		File f = new File(h.getRecordingFile());
		assertEquals(new File(Config.getInstance().getWWWRoot(), Recorder.FOLDER), f.getParentFile());
		assertTrue(f.getName().endsWith(".sshv"), f.getName());
		return f;
	}

	/** What arrives until nothing has come for 2 s. */
	static String drain(TestGateway.Browser b) throws Exception {
		StringBuilder late = new StringBuilder();
		for (Object o; (o = b.q.poll(2000, TimeUnit.MILLISECONDS)) != null;)
			late.append(o instanceof byte[] ? new String((byte[]) o) : o);
		return late.toString();
	}

	@Test
	void recordedSessionPlayedBackWithPauseAndResume() throws Exception {
		File f = record("echo A$((0+1)); sleep 1; echo B$((1+1))", "B2");
		TestGateway.Browser p = new TestGateway.Browser("/PLAY?f=" + Recorder.FOLDER + "/" + f.getName());
		String head = (String) p.next();
		assertTrue(head.startsWith("3D{\"type\":0,\"width\":800,\"height\":600,"), head);
		long length = Long.parseLong(field(head, "length"));
		assertTrue(length >= 1000, head);
		int a = lastTime(p.until("A1"));
		p.text("F2");
		String late = drain(p);
		assertFalse(late.contains("B2"), "paused, but played on: " + late);
		p.text("F3");
		int b2 = lastTime(p.until("B2"));
		assertTrue(b2 - a >= 900 && b2 <= length, a + " " + b2);
		p.until("\"duration\":" + length + "}");
	}

	@Test
	void joinedByNumericIdAfterConsentSeesOutputAndTakesControl() throws Exception {
		TestGateway.Browser o = new TestGateway.Browser(SSH);
		String oid = field(json(o.until("0F{"), "38{"), "numericId");
		assertEquals(9, oid.length());
		TestGateway.Browser v = new TestGateway.Browser("/JOIN?id=" + oid + "&binary=true");
		String vid = consent(o);
		assertEquals(vid, field(json(o.until("3E1"), "3E1"), "numericId"));
		o.type("echo J$((3+4))\n");
		v.until("J7");

		o.text("8E11"); // one session in control: the owner keeps it
		v.until("3E4");
		v.text("8E2");
		assertEquals(vid, field(json(o.until("3E5"), "3E5"), "numericId"));
		o.text("8E3" + vid);
		v.until("\"id\":6}"); // INFO_CONTRL_REFUSED
		v.text("8E2");
		o.until("3E5");
		o.text("8E4" + vid);
		v.until("3E3");
		o.until("3E4");
		v.type("echo V$((4+5))\n");
		o.until("V9");
		o.text("8E4" + oid);
		o.until("3E3");
		v.until("3E4");

		v.ws.sendClose(1000, "").join();
		assertEquals(vid, field(json(o.until("3E2"), "3E2"), "numericId"));
	}

	/** confirmJoin: the owner is asked first (3EB) and agrees (8EA); returns the viewer's numeric id. */
	static String consent(TestGateway.Browser o) throws Exception {
		String vid = field(json(o.until("3EB"), "3EB"), "numericId");
		for (int i = 0; ClientManager.getInstance().getSessionInfo(Integer.parseInt(vid)) == null && i < 100; i++) Thread.sleep(20);
		o.text("8EA" + vid + "\t1");
		return vid;
	}

	/** The owner's browser is asked for the RFB state (3EA) and hands it on (8E8); the server's updates reach both. */
	@Test
	void vncSessionJoined() throws Exception {
		TestGateway.assumeHost(5901);
		TestGateway.Browser o = VncSessionTest.open(5901, 1);
		o.send(0x93, new byte[] { 1 });
		String init = Base64.getEncoder().encodeToString(VncSessionTest.rfb(o));
		String oid = field(json(o.until("38{"), "38{"), "numericId");
		TestGateway.Browser v = new TestGateway.Browser("/JOIN?id=" + oid + "&binary=true");
		String vid = consent(o);
		assertEquals(vid, field(json(o.until("3E1"), "3E1"), "numericId"));
		o.until("3EA");
		o.text("8E8" + init);
		v.until("3EA" + init);
		o.send(0x93, new byte[] { 2, 0, 0, 1, 0, 0, 0, 0 });
		o.send(0x93, new byte[] { 3, 0, 0, 0, 0, 0, 0, 8, 0, 8 });
		assertEquals(4 + 12 + 8 * 8 * 4, VncSessionTest.rfb(v).length);
		v.ws.sendClose(1000, "").join();
		assertEquals(vid, field(json(o.until("3E2"), "3E2"), "numericId"));
	}

	@Test
	void telnetSessionJoined() throws Exception {
		TestGateway.assumeHost(2323);
		TestGateway.Browser o = new TestGateway.Browser(TelnetSessionTest.TELNET + 2323);
		String oid = telnetLogin(o);
		TestGateway.Browser v = new TestGateway.Browser("/JOIN?id=" + oid + "&binary=true");
		assertEquals(consent(o), field(json(o.until("3E1"), "3E1"), "numericId"));
		o.type("echo T$((2+3))\r\n");
		v.until("T5");
	}

	/** The owner's browser is asked for its history (1D) and sends it (1D .. 1, then 1D .. 0): the viewer gets it, then the screen. */
	@Test
	void rdpSessionJoined() throws Exception {
		TestGateway.assumeHost(33892);
		TestGateway.Browser o = new TestGateway.Browser(RDP);
		String oid = field(json(o.until("0F{"), "38{"), "numericId");
		TestGateway.Browser v = new TestGateway.Browser("/JOIN?id=" + oid + "&binary=true");
		String vid = consent(o);
		for (byte[] b; (b = o.binary()).length != 3 || b[0] != 0x1d;);
		byte[] history = { 0x1d, 0, 0, 1, 'H', 'I', 'S' };
		o.send(0x1d, Arrays.copyOfRange(history, 1, 7));
		o.send(0x1d, new byte[] { 0, 0, 0 });
		assertEquals(vid, field(json(o.until("3E1"), "3E1"), "numericId"));
		for (byte[] b; !Arrays.equals(history, b = v.binary());) assertNotEquals(0x1d, b[0]);
		for (int type = 0; type != 48 && type != 49;) type = ByteBuffer.wrap(v.binary()).order(ByteOrder.LITTLE_ENDIAN).getShort();
		v.ws.sendClose(1000, "").join();
		assertEquals(vid, field(json(o.until("3E2"), "3E2"), "numericId"));
	}

	/** symlink=: the session opened through that symlink is joined; with connectif a join opens it. */
	@Test
	void joinedBySymlink() throws Exception {
		if (UserDataManager.getSymLinkList() == null) UserDataManager.init();
		Field f = AbstractSymLinkList.class.getDeclaredField("links");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<SymLink> links = (List<SymLink>) f.get(UserDataManager.getSymLinkList());
		SymLink link = new SymLink();
		link.setId("join-sym");
		link.setResourceId("127.0.0.1");
		links.add(link); // in memory only: the list's file stays as it was
		try {
			TestGateway.Browser o = new TestGateway.Browser(SSH + "&symlink=join-sym");
			o.until("0F{");
			TestGateway.Browser v = new TestGateway.Browser("/JOIN?symlink=join-sym&binary=true");
			assertEquals(consent(o), field(json(o.until("3E1"), "3E1"), "numericId"));
			o.type("echo S$((4+4))\n");
			v.until("S8");
			TestGateway.Browser.closeAll();
			// connectif: with no session on the symlink, the join opens one, which the next joins
			Config.getInstance().setProperty("connectif", "true");
			o = new TestGateway.Browser("/JOIN?symlink=join-sym&connectif=true&PROTOCOL=SSH" + SSH.substring(SSH.indexOf('&')));
			o.until("0F{");
			v = new TestGateway.Browser("/JOIN?symlink=join-sym&binary=true");
			assertEquals(consent(o), field(json(o.until("3E1"), "3E1"), "numericId"));
			o.type("echo C$((4+5))\n");
			v.until("C9");
		} finally {
			links.remove(link);
		}
	}

	/** recFileSize: an RDP session (FreeRDP's shadow server, NLA) reconnects into a new file at the limit. */
	@Test
	void recordingRotatedAtTheSizeLimit() throws Exception {
		TestGateway.assumeHost(33892);
		String limit = Config.getInstance().getProperty("recFileSize");
		Config.getInstance().setProperty("recFileSize", "1000");
		try {
			TestGateway.Browser b = new TestGateway.Browser(RDP + "&sessionRecord=1");
			AbstractSessionHandler h = (AbstractSessionHandler) ClientManager.getInstance().getSessionInfo(field(json(b.until("0F{"), "38{"), "session"));
			File first = new File(h.getRecordingFile());
			for (int i = 0; first.getPath().equals(h.getRecordingFile()) && i < 400; i++) Thread.sleep(50);
			File next = new File(h.getRecordingFile());
			assertNotEquals(first, next);
			assertTrue(first.length() >= 1000, first.length() + "");
			TestGateway.Browser.closeAll();
			for (int i = 0; h.isRecording() && i < 500; i++) Thread.sleep(10);
			for (File f : new File[] { first, next })
				assertEquals("RDPV", new String(Files.readAllBytes(f.toPath()), 0, 4));
		} finally {
			if (limit == null) Config.getInstance().remove("recFileSize");
			else Config.getInstance().setProperty("recFileSize", limit);
		}
	}

	/** F4 with a point behind starts the file again (status 2) and fast-forwards to it, ahead it fast-forwards (status 1 there); 85 stops. */
	@Test
	void playbackSeeksBackAndForthAndStops() throws Exception {
		File f = record("echo A$((0+1)); sleep 2; echo B$((1+1)); sleep 2; echo C$((1+2))", "C3");
		TestGateway.Browser p = new TestGateway.Browser("/PLAY?f=" + Recorder.FOLDER + "/" + f.getName());
		long length = Long.parseLong(field((String) p.next(), "length"));
		String end = "\"duration\":" + length + "}";
		p.until("A1");
		p.text("F41\t1");
		assertFalse(p.until("\"status\":2").contains(end)); // the stopped pass does not end
		p.until("3D{\"type\":0");
		p.until("\"status\":1");
		p.text("F41\t75");
		p.until("B2");
		long t = System.currentTimeMillis();
		p.until("\"status\":1");
		assertTrue(lastTime((String) p.next()) >= length * 3 / 4); // C3, 2 s after B2 in the recording
		assertTrue(System.currentTimeMillis() - t < 1000, "not fast-forwarded");
		TestGateway.Browser s = new TestGateway.Browser("/PLAY?f=" + Recorder.FOLDER + "/" + f.getName());
		s.until("A1");
		s.text("85");
		for (int i = 0; !s.ws.isInputClosed() && i < 500; i++) Thread.sleep(10);
		assertTrue(s.ws.isInputClosed());
		String rest = drain(s);
		assertFalse(rest.contains(end) || rest.contains("B2"), rest);
	}

	/** Signs the Telnet owner in; answers its numeric id. */
	static String telnetLogin(TestGateway.Browser o) throws Exception {
		o.text("D9100\t30\t800\t600");
		o.text("D0");
		String oid = field(json(o.until("login: "), "38{"), "numericId");
		o.type("gwtest\r\n");
		o.until("assword: ");
		o.type("gwtest-pw\r\n");
		o.until("$ ");
		return oid;
	}

	@Test
	void joinByUnknownIdRefused() throws Exception {
		TestGateway.Browser v = new TestGateway.Browser("/JOIN?id=nosuchsession&binary=true");
		v.until("1A{\"type\":2,\"id\":108}"); // ERROR_SESSION_NOT_FOUND
	}

	/** Join mode 1 (8E11): a viewer only watches; what it types reaches neither the Telnet nor the SSH server. */
	@Test
	void readOnlyViewerTypesNothing() throws Exception {
		TestGateway.assumeHost(2323);
		TestGateway.Browser o = new TestGateway.Browser(TelnetSessionTest.TELNET + 2323);
		String oid = telnetLogin(o);
		viewerTypesNothing(o, oid, "\r\n");
		o = new TestGateway.Browser(SSH);
		viewerTypesNothing(o, field(json(o.until("0F{"), "38{"), "numericId"), "\n");
	}

	static void viewerTypesNothing(TestGateway.Browser o, String oid, String nl) throws Exception {
		o.text("8E11");
		TestGateway.Browser v = new TestGateway.Browser("/JOIN?id=" + oid + "&binary=true");
		assertEquals(consent(o), field(json(o.until("3E1"), "3E1"), "numericId"));
		v.type("echo V$((4+5)); ");
		Thread.sleep(300);
		o.type("echo T$((2+3))" + nl);
		assertFalse(o.until("T5").contains("V9"));
	}

	/** The same in VNC: the viewer's key event reaches not the (scripted) server, the owner's does. */
	@Test
	void readOnlyVncViewerTypesNothing() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TestGateway.Browser o = new TestGateway.Browser(VncSessionTest.VNC + ss.getLocalPort());
			Socket s = scriptedVnc(ss, o);
			o.text("8E11");
			TestGateway.Browser v = new TestGateway.Browser("/JOIN?id=" + field(json(o.until("38{"), "38{"), "numericId") + "&binary=true");
			assertEquals(consent(o), field(json(o.until("3E1"), "3E1"), "numericId"));
			v.send(0x93, new byte[] { 4, 1, 0, 0, 0, 0, 0, 'v' });
			Thread.sleep(300);
			o.send(0x93, new byte[] { 4, 1, 0, 0, 0, 0, 0, 'o' });
			assertArrayEquals(new byte[] { 4, 1, 0, 0, 0, 0, 0, 'o' }, TelnetSessionTest.read(s.getInputStream(), 8));
			s.close();
		}
	}

	/** Takes the gateway's connection to the scripted server and plays RFB 3.3 with the browser up to the server init. */
	static Socket scriptedVnc(ServerSocket ss, TestGateway.Browser o) throws Exception {
		ss.setSoTimeout(10000);
		Socket s = ss.accept();
		s.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		s.getOutputStream().write("RFB 003.003\n".getBytes());
		VncSessionTest.rfb(o);
		o.send(0x93, "RFB 003.003\n".getBytes());
		in.readFully(new byte[12]);
		s.getOutputStream().write(new byte[] { 0, 0, 0, 1 });
		VncSessionTest.rfb(o);
		o.send(0x93, new byte[] { 1 });
		assertEquals(1, in.read());
		s.getOutputStream().write(new byte[] { 0, 8, 0, 8, 32, 24, 0, 1, 0, -1, 0, -1, 0, -1, 16, 8, 0, 0, 0, 0, 0, 0, 0, 0 });
		VncSessionTest.rfb(o);
		return s;
	}

	/** The owner leaves while its viewer waits for the RFB state (3EA): the session's reader, kept waiting, ends. */
	@Test
	void vncOwnerLeavesBeforeHandingOnTheState() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TestGateway.Browser o = new TestGateway.Browser(VncSessionTest.VNC + ss.getLocalPort());
			Socket s = scriptedVnc(ss, o);
			String oid = field(json(o.until("38{"), "38{"), "numericId");
			Runner runner = ((AbstractSessionHandler) ClientManager.getInstance().getSessionInfo(Integer.parseInt(oid))).getRunner();
			new TestGateway.Browser("/JOIN?id=" + oid + "&binary=true");
			consent(o);
			o.until("3EA");
			s.getOutputStream().write(2); // a bell, after which the reader waits for the state
			Thread.sleep(300);
			o.ws.sendClose(1000, "").join();
			runner.join(5000);
			assertFalse(runner.isAlive());
			s.close();
		}
	}

	/** A join that waits for the session of a symlink still being opened leaves other joins and removals free. */
	@Test
	void joinWaitingForASymlinkSessionBlocksNoOther() throws Exception {
		Config.getInstance().setProperty("connectif", "true");
		JoinManager joins = new JoinManager();
		assertNotNull(joins.getHandler("/JOIN?symlink=being-opened&connectif=true&PROTOCOL=SSH"));
		Thread waiting = new Thread(() -> joins.getHandler("/JOIN?symlink=being-opened"));
		waiting.setDaemon(true);
		waiting.start();
		Thread.sleep(300);
		long t = System.currentTimeMillis();
		joins.removeSymlink("another");
		assertTrue(System.currentTimeMillis() - t < 1000, "waited for the other join");
	}
}
