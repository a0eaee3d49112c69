package com.privitra.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;

import com.privitra.KeyMapping;

class ToolsTest {

	@Test
	void keyMappingReadsHexScanCodeAndShiftMask() {
		KeyMapping m = new KeyMapping("a 1e 3");
		assertEquals('a', m.key);
		assertEquals(0x1e, m.scanCode);
		assertTrue(m.extended && m.withShift && !m.withAltGr);
		assertEquals(244, NumberUtil.parseHexInt("F4"));
		assertThrows(NumberFormatException.class, () -> NumberUtil.parseInt("1a"));
		assertThrows(NumberFormatException.class, () -> NumberUtil.parseInt(null));
	}

	@Test
	void dataUtilByteOrderAndSign() {
		byte[] b = { 1, 2, 3, 4, 5, 6, 7, (byte) 0x88 };
		assertEquals(0x0201, DataUtil.getLittleEndian16(b, 0));
		assertEquals(0x0102, DataUtil.getBigEndian16(b, 0));
		assertEquals(0x04030201, DataUtil.getLittleEndian32(b, 0));
		assertEquals(0x05060788, DataUtil.getBigEndian32(b, 4));
		assertEquals(0x8807060504030201L, DataUtil.getLittleEndian64(b, 0));
		assertEquals(0x0102030405060788L, DataUtil.getBigEndian64(b, 0));
		byte[] f = { (byte) 0xFA, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
		assertEquals(0xFFFA, DataUtil.getLittleEndian16(f, 0)); // 16-bit reads are unsigned
		assertEquals(-6, DataUtil.getBigEndian32(new byte[] { -1, -1, -1, -6 }, 0)); // 32-bit signed
		byte[] w = new byte[12];
		DataUtil.setLittleEndian16(w, 0, 0x1234);
		DataUtil.setLittleEndian32(w, 2, -2);
		DataUtil.setLittleEndian64(w, 4, 0x1122334455667788L);
		assertEquals(0x34, w[0]);
		assertEquals(0x12, w[1]);
		assertEquals(-2 & 0xFFFF, DataUtil.getLittleEndian16(w, 2));
		assertEquals(0x1122334455667788L, DataUtil.getLittleEndian64(w, 4));
	}

	@Test
	void base64EncodesRangeAndDecodesAllForms() {
		byte[] data = { 9, (byte) 0xFB, (byte) 0xFF, (byte) 0xBF, 9 };
		assertEquals("+/+/", Base64.encode(data, 1, 3));
		assertEquals("+w==", Base64.encode(data, 1, 1));
		assertArrayEquals(new byte[] { (byte) 0xFB }, Base64.decode("+w=="));
		assertArrayEquals(new byte[] { (byte) 0xFB }, Base64.decode("+w"));
		assertArrayEquals(new byte[] { (byte) 0xFB, (byte) 0xFF, (byte) 0xBF }, Base64.decode("-_-_"));
		// JWT payload part: base64url without padding
		assertEquals("{\"n\":\"??>\"}", new String(Base64.decode("eyJuIjoiPz8-In0")));
		assertEquals("{\"n\":\"ab?>\"}", new String(Base64.decode("eyJuIjoiYWI_PiJ9")));
		assertThrows(IllegalArgumentException.class, () -> Base64.decode("a*b="));
	}

	@Test
	void jsonEscapesQuotesBackslashAndControlChars() {
		assertEquals("a\\\"b\\\\c\\n\\r\\t\\u0001\\u001f/é", JSON.escape("a\"b\\c\n\r\t\u0001\u001f/é"));
		assertNull(JSON.escape(null));
	}

	@Test
	void aesRoundTripAndWrongKey() throws Exception {
		byte[] key = new byte[16];
		byte[] other = new byte[16];
		other[15] = 1;
		String enc = AES.encrypt("Basic dXNlcjpw ü", key);
		assertNotEquals(enc, AES.encrypt("Basic dXNlcjpw ü", key)); // fresh nonce each time
		assertEquals("Basic dXNlcjpw ü", AES.decrypt(enc, key));
		assertThrows(BadPaddingException.class, () -> AES.decrypt(enc, other));
		assertEquals("17", AES.decrypt(AES.encrypt("17")));
		assertThrows(BadPaddingException.class, () -> AES.decrypt(AES.encrypt("17"), key));
	}

	@Test
	void tokenizerKeepsEmptyFieldsAndEndsWithNull() {
		SimpleTokenizer st = new SimpleTokenizer("2\t\t1;2", '\t');
		assertEquals("2", st.next());
		assertEquals("", st.next());
		assertEquals("1;2", st.next());
		assertNull(st.next());
		st.reset("a;", ';');
		assertEquals("a", st.next());
		assertEquals("", st.next());
		assertNull(st.next());
		assertNull(new SimpleTokenizer().next());
	}

	@Test
	void variableReplacesKnownNamesOnly() {
		Variable v = new Variable(Map.of("user", "bob", "__tag", "t1"));
		assertEquals("/home/bob/t1/${server}", v.replace("/home/${user}/${__tag}/${server}"));
		assertEquals("x${user", v.replace("x${user"));
		assertEquals("", v.replace(""));
		assertFalse(Variable.HOST_NAME.isEmpty());
	}

	@Test
	void timeoutTimerFiresOnceAfterReset() throws Exception {
		CountDownLatch fired = new CountDownLatch(1);
		TimeoutTimer t = new TimeoutTimer(300L, fired::countDown);
		long start = System.nanoTime();
		t.start();
		t.reset(1000L);
		assertTrue(t.isRunning());
		assertFalse(fired.await(600, TimeUnit.MILLISECONDS));
		assertTrue(fired.await(5, TimeUnit.SECONDS));
		assertTrue(System.nanoTime() - start >= 1000_000_000L);
		assertFalse(t.isRunning());
	}

	@Test
	void simpleBufferAppendsGrowsAndResets() throws Exception {
		byte[] src = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		SimpleBuffer b = new SimpleBuffer(4, new BufferedInputStream(new ByteArrayInputStream(src)));
		b.read(3, true);
		b.read(4, false);
		assertEquals(7, b.length);
		assertEquals(7, b.position);
		assertEquals(7, b.data[6]);
		assertEquals(1, b.data[0]);
		b.read(2, true);
		assertEquals(2, b.length);
		assertEquals(8, b.data[0]);
		assertThrows(EOFException.class, () -> b.read(2, false));
	}

	@Test
	void arrayUtilsIndexOfAndStringHelpers() {
		byte[] html = "x<!--A--><!--A-->".getBytes();
		assertEquals(1, ArrayUtils.indexOf(html, "<!--A-->".getBytes()));
		assertEquals(9, ArrayUtils.indexOf("<!--A-->x<!--B-->".getBytes(), "<!--B-->".getBytes()));
		assertEquals(-1, ArrayUtils.indexOf("<!--A".getBytes(), "<!--A-->".getBytes()));
		String[] ext = { "exe", "bat", "exe" };
		assertEquals(0, ArrayUtils.indexOf(ext, "exe", 0));
		assertEquals(2, ArrayUtils.indexOf(ext, "exe", 1));
		assertEquals(-1, ArrayUtils.indexOf(ext, "EXE", 0));
		assertEquals("a,b", ArrayUtils.join(new String[] { "a", "b" }, ","));
		assertTrue(StringUtil.equals(null, null, true));
		assertFalse(StringUtil.equals("a", null, true));
		assertTrue(StringUtil.equals("Bob", "bOB", true));
		assertFalse(StringUtil.equals("Bob", "bOB", false));
		assertEquals("0aff", new String(Hex.encodeHex(new byte[] { 10, -1 })));
		assertArrayEquals(new byte[] { 10, -1 }, Hex.decodeHex("0AfF".toCharArray()));
		assertEquals("&lt;b a=&quot;1&quot;&gt;&amp;&#39;", Html.fromText("<b a=\"1\">&'"));
	}

	@Test
	void dateUtilRoundTripAndToday() {
		DateUtil du = new DateUtil();
		java.util.Date now = new java.util.Date();
		assertEquals(now.getTime() / 1000, du.convertFromStr(du.convertToStr(now)).getTime() / 1000);
		assertNull(du.convertFromStr("garbage"));
		assertTrue(DateUtil.isToday(now));
		assertFalse(DateUtil.isToday(null));
		assertFalse(DateUtil.isToday(DateUtil.date(2018, 3, 31)));
		assertEquals("2018-03-31 00:00:00", du.convertToStr(DateUtil.date(2018, 3, 31)));
	}

	@Test
	void exeRunnerReportsExitCode() {
		List<Integer> results = new ArrayList<>();
		Callback cb = new Callback() {
			public void onSucceeded() {
				results.add(0);
			}

			public void onFailed(int errorID) {
				results.add(errorID);
			}
		};
		new ExeRunner(new String[] { "sh", "-c", "test \"$X\" = 1 && pwd | grep -q '^/tmp$'" }, new String[] { "X=1", "PATH=/usr/bin:/bin" }, new java.io.File("/tmp"), cb).run();
		new ExeRunner(new String[] { "sh", "-c", "exit 3" }, null, null, cb).run();
		new ExeRunner(new String[] { "/nonexistent/converter" }, null, null, cb).run();
		assertEquals(List.of(0, 3, -1), results);
	}
}
