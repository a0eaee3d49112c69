package com.privitra;

import static org.junit.jupiter.api.Assertions.*;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.HandlerManager;
import com.privitra.websocket.handler.JoinManager;
import com.privitra.HandlerFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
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
 * unregistered name (JoinManager) against the sshd of .ci/sshd.sh (skipped when it is not running).
 */
class RecordJoinTest {
	static final String SSH = "/SSH?server=127.0.0.1&port=2222&width=800&height=600&cols=100&rows=30&binary=true&user=gwtest&pwd=gwtest-pw";
	static final String[] KEYS = { "wwwRoot", "sessionRecordParam" };
	static final Map<String, String> saved = new HashMap<>();
	static HandlerFactory loader;

	@BeforeAll
	static void start() throws Exception {
		TestGateway.assumeHost(2222);
		TestGateway.register("PLAY", PlayHandler.class);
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

	@Test
	void recordedSessionPlayedBackWithPauseAndResume() throws Exception {
		TestGateway.Browser b = new TestGateway.Browser(SSH + "&sessionRecord=1");
		String info = b.until("0F{");
		AbstractSessionHandler h = (AbstractSessionHandler) ClientManager.getInstance().getSessionInfo(field(info.substring(info.indexOf("38{")), "session"));
		assertTrue(h.isRecording());
		b.type("echo A$((0+1)); sleep 1; echo B$((1+1))\n");
		b.until("B2");
		TestGateway.Browser.closeAll();
		for (int i = 0; h.getDataProcessor().getRecordingProperties() != null && i < 500; i++) Thread.sleep(10);
		File f = new File(h.getRecordingFile());
		assertEquals(new File(Config.getInstance().getWWWRoot(), Recorder.FOLDER), f.getParentFile());
		assertTrue(f.getName().endsWith(".sshv"), f.getName());

		TestGateway.Browser p = new TestGateway.Browser("/PLAY?f=" + Recorder.FOLDER + "/" + f.getName());
		String head = (String) p.next();
		assertTrue(head.startsWith("3D{\"type\":0,\"width\":800,\"height\":600,"), head);
		long length = Long.parseLong(field(head, "length"));
		assertTrue(length >= 1000, head);
		int a = lastTime(p.until("A1"));
		p.text("F2");
		StringBuilder late = new StringBuilder();
		for (Object o; (o = p.q.poll(2000, TimeUnit.MILLISECONDS)) != null;)
			late.append(o instanceof byte[] ? new String((byte[]) o) : o);
		assertFalse(late.toString().contains("B2"), "paused, but played on: " + late);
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
		String vid = field(json(o.until("3EB"), "3EB"), "numericId"); // confirmJoin: the owner is asked first
		for (int i = 0; ClientManager.getInstance().getSessionInfo(Integer.parseInt(vid)) == null && i < 100; i++) Thread.sleep(20);
		o.text("8EA" + vid + "\t1");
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

	@Test
	void joinByUnknownIdRefused() throws Exception {
		TestGateway.Browser v = new TestGateway.Browser("/JOIN?id=nosuchsession&binary=true");
		v.until("1A{\"type\":2,\"id\":108}"); // ERROR_SESSION_NOT_FOUND
	}
}
