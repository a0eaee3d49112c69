package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import net.renvatec.utils.DataView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Copy and paste between the browser and an xrdp session (.ci/xrdp.sh) through ws /RDP and /CLIP:
 * xclip, run as the session user on the session's display, stands for the remote applications.
 */
@Timeout(60)
class RdpClipboardTest {
	/** xrdp keeps one session per user: a user of its own keeps other tests off this session */
	static final String USER = "rdpclip";
	static final HttpClient http = HttpClient.newHttpClient();
	static RdpGatewayTest.Browser b;
	static final String[] DIRS = { "wwwRoot", "tempHtmlDir", "wwwDisposable" };
	static final String[] saved = new String[DIRS.length];
	static String session, display;
	static ClipboardChannel clip;

	@BeforeAll
	static void open() throws Exception {
		TestGateway.assumeHost(33890);
		assumeTrue("root".equals(System.getProperty("user.name")), "needs root to act as the session user");
		assumeTrue(new ProcessBuilder("id", USER).start().waitFor() == 0, "no " + USER + " (.ci/xrdp.sh)");
		TestGateway.port();
		// images, RTF pictures and zips go under the gateway's web root, to be fetched from there
		String[] dirs = { TestGateway.root.getPath(), TestGateway.root + "/temp", TestGateway.root + "/.disposable" };
		for (int i = 0; i < DIRS.length; i++) {
			saved[i] = Config.getInstance().getProperty(DIRS[i]);
			Config.getInstance().setProperty(DIRS[i], dirs[i]);
		}
		b = new RdpGatewayTest.Browser();
		b.ws = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + TestGateway.port()
				+ "/RDP?server=127.0.0.1&port=33890&user=" + USER + "&pwd=rdptest&width=1100&height=700&mapClipboard=on"), b).get(10, TimeUnit.SECONDS);
		assertTrue(RdpGatewayTest.await(() -> b.has("0F") && b.has("38{")), "activation: " + b.texts);
		String info = b.texts.stream().filter(t -> t.startsWith("38{")).findFirst().get();
		session = info.replaceAll("(?s).*\"session\":\"([^\"]+)\".*", "$1");
		clip = ((RdpSessionHandler) ClientManager.getInstance().getHandler(session)).getClient().clipboardHandler;
		assertTrue(RdpGatewayTest.await(() -> clip.ready), "cliprdr monitor ready");
		Thread.sleep(1500); // chansrv takes the X clipboard on the gateway's first format list: copies must come after
		display = display(USER);
	}

	/** The display of the user's xrdp session. */
	static String display(String user) throws Exception {
		for (int i = 0; i < 40; i++) {
			String d = as(user, null, "pgrep -u " + user + " -a Xorg | grep -o ' :[0-9]*'").trim();
			if (!d.isEmpty())
				return d;
			Thread.sleep(500);
		}
		throw new AssertionError("no display for " + user);
	}

	@AfterAll
	static void close() throws Exception {
		for (int i = 0; i < DIRS.length; i++)
			if (saved[i] == null)
				Config.getInstance().remove(DIRS[i]);
			else
				Config.getInstance().setProperty(DIRS[i], saved[i]);
		if (b != null)
			b.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").handle((w, e) -> w).get(5, TimeUnit.SECONDS);
		for (int i = 0; ClientManager.getInstance().getTotalClients() > 0 && i < 500; i++)
			Thread.sleep(10);
	}

	/** Runs a shell command as the session user on the session's display; returns its output. */
	/** Runs a command in the session while the test answers what it makes the gateway ask. */
	static CompletableFuture<String> later(String cmd) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return asUser(cmd);
			} catch (Exception e) {
				return e.toString();
			}
		});
	}

	static String asUser(String cmd) throws Exception {
		return as(USER, display, cmd);
	}

	static String as(String user, String display, String cmd) throws Exception {
		Process p = new ProcessBuilder("su", "-", user, "-c", (display == null ? "" : "export DISPLAY=" + display + "; ") + cmd)
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor(20, TimeUnit.SECONDS);
		return out;
	}

	/** Waits for the browser's next text starting with prefix (seen after from), returning it. */
	static String text(String prefix, int from) throws Exception {
		assertTrue(RdpGatewayTest.await(() -> b.texts.subList(from, b.texts.size()).stream().anyMatch(t -> t.startsWith(prefix))), "no " + prefix + " in " + b.texts);
		return b.texts.subList(from, b.texts.size()).stream().filter(t -> t.startsWith(prefix)).findFirst().get();
	}

	static HttpResponse<byte[]> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestGateway.port() + path))
				.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	@Test
	void textCopiedInTheSessionReachesTheBrowserAndClip() throws Exception {
		int n = b.texts.size();
		asUser("printf 'copied in session' | xclip -selection clipboard >/dev/null 2>&1");
		assertEquals("321text/plain;copied in session", text("321", n));
		assertEquals("text/plain;copied in session", new String(get("/CLIP?s=" + session + "&type=copy").body(), "UTF-8"));
	}

	@Test
	void textPastedInTheBrowserReachesTheSession() throws Exception {
		int n = b.texts.size();
		b.send("880text/plain");
		Thread.sleep(1500); // chansrv takes the X clipboard on the format list
		CompletableFuture<String> out = later("xclip -o -selection clipboard");
		assertEquals("322text/plain", text("322", n));
		b.send("881text/plain\tpasted in the browser");
		assertEquals("pasted in the browser", out.get(20, TimeUnit.SECONDS));
	}

	/** A cliprdr PDU from a scripted server peer into the session's channel. */
	static void fromServer(int type, byte[] body) throws Exception {
		byte[] pdu = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) type).putShort((short) 1)
				.putInt(body.length).put(body).array();
		DataView v = new DataView(pdu);
		v.markEnd(pdu.length);
		clip.process(v);
	}

	/** The server asks for a format (a scripted request: xrdp asks only for text, DIB and files); the browser answers. */
	static String paste(int format, String mime, String value) throws Exception {
		int n = b.texts.size();
		clip.cachedData = null;
		fromServer(4, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(format).array());
		assertEquals("322" + mime, text("322", n));
		b.send("881" + mime + "\t" + value);
		assertTrue(RdpGatewayTest.await(() -> clip.cachedData != null), "no answer to the server");
		return new String(clip.cachedData, StandardCharsets.UTF_8);
	}

	@Test
	void htmlAndImagePastedInTheBrowserReachTheSessionAsHtmlRtfAndDib() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red(), "png", png);
		String b64 = Base64.getEncoder().encodeToString(png.toByteArray());
		int n = b.texts.size();
		b.send("880text/html,text/richtext,image/png");
		Thread.sleep(1500);
		// xrdp takes the DIB as image/bmp
		CompletableFuture<String> out = later("xclip -o -selection clipboard -t image/bmp | base64 -w0");
		assertEquals("322image/png", text("322", n));
		b.send("881image/png\t" + b64);
		// chansrv puts a file header before the DIB (with a size of its own, and short of the DIB's last bytes)
		ByteBuffer bmp = ByteBuffer.wrap(Base64.getDecoder().decode(out.get(20, TimeUnit.SECONDS).trim())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("BM 40 4x3 24", "" + (char) bmp.get(0) + (char) bmp.get(1) + " " + bmp.getInt(14) + " " + bmp.getInt(18) + "x" + bmp.getInt(22) + " " + bmp.getShort(28));
		assertEquals(0xff0000, bmp.getInt(54) & 0xffffff); // blue, green, red: the bottom row's first pixel

		String html = paste(49338, "text/html", "<b>bold</b>");
		int start = Integer.parseInt(html.replaceAll("(?s).*StartFragment:(\\d+).*", "$1"));
		assertTrue(html.startsWith("Version:1.0\r\n") && html.startsWith("<b>bold</b><!--EndFragment-->", start), html);
		String rtf = paste(49386, "text/richtext", "<!--StartFragment--><b>bold</b><img src=\"data:image/png;base64," + b64 + "\"><!--EndFragment-->");
		assertTrue(rtf.startsWith("{\\rtf1") && rtf.contains("\\b bold") && rtf.contains("{\\pict\\pngblip\\picw4\\pich3"), rtf);
	}

	@Test
	void rtfFromTheServerArrivesAsHtml() throws Exception {
		int n = b.texts.size();
		// xrdp offers no RTF: the peer lists "Rich Text Format" (long names), then answers the request
		fromServer(2, ByteBuffer.allocate(4 + 34).order(ByteOrder.LITTLE_ENDIAN).putInt(0xC0A1)
				.put("Rich Text Format\0".getBytes(StandardCharsets.UTF_16LE)).array());
		fromServer(5, "{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Arial;}\\f0\\pard plain {\\b bold}\\par}\0".getBytes(StandardCharsets.ISO_8859_1));
		String html = text("321", n);
		assertTrue(html.startsWith("321text/html;") && html.contains("font-weight:bold;") && html.contains(">bold</span>"), html);
	}

	/** A red 4x3 picture. */
	static BufferedImage red() {
		BufferedImage red = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 4; x++)
			for (int y = 0; y < 3; y++)
				red.setRGB(x, y, 0xff0000);
		return red;
	}

	@Test
	void imageCopiedInTheSessionArrivesAsAFetchableImage() throws Exception {
		BufferedImage red = red();
		File bmp = File.createTempFile("clip", ".bmp");
		ImageIO.write(red, "bmp", bmp);
		bmp.setReadable(true, false);
		int n = b.texts.size();
		asUser("xclip -selection clipboard -t image/bmp -i " + bmp + " >/dev/null 2>&1");
		String img = text("321", n);
		assertTrue(img.startsWith("321text/html;<img data-sv-img=\"bmp\" src=\"/temp/") && img.endsWith("width=\"4\" height=\"3\">"), img);
		HttpResponse<byte[]> r = get(img.substring(img.indexOf("/temp/"), img.indexOf(".png") + 4));
		assertEquals(200, r.statusCode());
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(r.body()));
		assertEquals(0xff0000, png.getRGB(3, 2) & 0xffffff);
		bmp.delete();
	}

	@Test
	void fileCopiedInTheSessionDownloadsAsZip() throws Exception {
		asUser("printf 'file in the session' > ~/clipfile.txt");
		int n = b.texts.size();
		asUser("printf 'copy\\nfile://'$HOME/clipfile.txt | xclip -selection clipboard -t x-special/gnome-copied-files >/dev/null 2>&1");
		assertEquals("321application/x-filegroup;clipfile.txt\t19", text("321", n));
		b.ws.sendBinary(ByteBuffer.wrap(new byte[] { 0x3a, (byte) 0x88 }), true).join();
		String ready = text("3A9", n);
		assertTrue(ready.startsWith("3A9/.disposable/") && ready.endsWith(".zip\tclipfile.txt.zip"), ready);
		HttpResponse<byte[]> r = get(ready.substring(3, ready.indexOf('\t')));
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body()))) {
			ZipEntry e = zip.getNextEntry();
			assertEquals("clipfile.txt", e.getName());
			assertEquals("file in the session", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void filePastedInTheBrowserIsReadInTheSession() throws Exception {
		byte[] content = "pasted from the browser".getBytes(StandardCharsets.UTF_8), name = "pasted.txt\0".getBytes(StandardCharsets.UTF_16LE);
		// the browser's file list (0x3A 0x80): size, 4 bytes, modified (ms since 1970), 4 bytes, name (sent as a
		// big-endian buffer: the JDK's client masks a little-endian one wrongly)
		b.ws.sendBinary(ByteBuffer.wrap(ByteBuffer.allocate(22 + name.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x3a).put((byte) 0x80)
				.putInt(content.length).putInt(0).putLong(1_700_000_000_000L).putInt(0).put(name).array()), true).join();
		int n = b.texts.size();
		Thread.sleep(1500);
		// chansrv lists the files under its FUSE mount; reading one asks the gateway for its contents
		CompletableFuture<String> out = later("f=$(xclip -o -selection clipboard -t text/uri-list | head -1); echo ${f##*/}; cat \"${f#file://}\"");
		assertEquals("3A10\tpasted.txt\t0", text("3A1", n));
		assertEquals("3A20\t0\t" + content.length, text("3A2", n));
		// the browser's data (0x3A 0x83): index, position, length, bytes
		b.ws.sendBinary(ByteBuffer.wrap(ByteBuffer.allocate(22 + content.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x3a).put((byte) 0x83)
				.putInt(0).putLong(0).putLong(content.length).put(content).array()), true).join();
		assertEquals("pasted.txt\npasted from the browser", out.get(20, TimeUnit.SECONDS).trim());
	}

	@Test
	void sessionsWithOneShareClipboardIdShareTheClipboard() throws Exception {
		// text copied in this session is pasted in a second one (user rdpclip2) given the same shareClipboardId
		assumeTrue(new ProcessBuilder("id", "rdpclip2").start().waitFor() == 0, "no rdpclip2 (.ci/xrdp.sh)");
		clip.shareClipboardId = "gwshared";
		RdpGatewayTest.Browser b2 = new RdpGatewayTest.Browser();
		try {
			int n = b.texts.size();
			asUser("printf 'shared text' | xclip -selection clipboard >/dev/null 2>&1");
			assertEquals("321text/plain;shared text", text("321", n));
			b2.ws = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + TestGateway.port() + "/RDP?server=127.0.0.1&port=33890"
					+ "&user=rdpclip2&pwd=rdptest&width=1100&height=700&mapClipboard=on&shareClipboardId=gwshared"), b2).get(10, TimeUnit.SECONDS);
			assertTrue(RdpGatewayTest.await(() -> b2.has("0F")), "activation: " + b2.texts);
			String d2 = display("rdpclip2");
			Thread.sleep(1500);
			// the second server is given the first one's formats; its request and the answer pass between the two
			assertEquals("shared text", as("rdpclip2", d2, "timeout 15 xclip -o -selection clipboard"));
		} finally {
			clip.shareClipboardId = null;
			if (b2.ws != null)
				b2.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").handle((w, e) -> w).get(5, TimeUnit.SECONDS);
		}
	}

	@Test
	void aNumberPastedAsBareTextReachesTheSession() throws Exception {
		int n = b.texts.size();
		b.send("880text/plain");
		Thread.sleep(1500);
		CompletableFuture<String> out = later("timeout 15 xclip -o -selection clipboard");
		assertEquals("322text/plain", text("322", n));
		b.send("8812024");
		assertEquals("2024", out.get(20, TimeUnit.SECONDS));
	}
}
