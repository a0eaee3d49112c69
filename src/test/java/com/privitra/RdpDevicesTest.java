package com.privitra;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.websocket.handler.HandlerManager;
import com.privitra.websocket.handler.RdpParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Device redirection of an RDP session through ws /RDP to xrdp (.ci/xrdp.sh, as its user rdpdev:
 * a session of its own, which no other test's connection takes over): the drive (chansrv's
 * FUSE mount in the session), printing to PDF (the printer PDUs xrdp does not send are fed into the
 * session's rdpdr channel; ps2pdf of .ci/ghostscript.sh) and the browser's smart card (SCARDSTB,
 * against chansrv's PC/SC socket in the session).
 */
@Timeout(120)
class RdpDevicesTest {
	static final String RDP = "/RDP?server=127.0.0.1&port=33890&user=rdpdev&pwd=rdptest&width=1200&height=700&binary=true";
	static final Map<String, String> saved = new HashMap<>();
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		TestGateway.assumeHost(33890);
		assumeTrue("root".equals(System.getProperty("user.name")), "needs root to act as the session user");
		assumeTrue(new File("/home/rdpdev").isDirectory(), "no user rdpdev (.ci/xrdp.sh adds it)");
		TestGateway.register("RDP", RdpSessionHandler.class);
		HandlerManager.registerChannel("SCARDSTB", SmartCardChannel.class);
		TestGateway.port();
		dir = Files.createTempDirectory("devices");
		set("tmpDir", dir.resolve("drives").toString());
		set("wwwDisposable", dir.resolve("disposable").toString());
		set("converter", "/usr/bin/ps2pdf");
		set("arguments", "%2 %1");
		TestGateway.server.setDisposableDir(dir.resolve("disposable").toFile());
	}

	static void set(String key, String value) {
		Config c = Config.getInstance();
		saved.put(key, c.getProperty(key));
		c.setProperty(key, value);
	}

	@AfterEach
	void close() throws Exception {
		TestGateway.Browser.closeAll();
	}

	@AfterAll
	static void restore() {
		if (dir == null)
			return;
		saved.forEach((k, v) -> {
			if (v == null)
				Config.getInstance().remove(k);
			else
				Config.getInstance().setProperty(k, v);
		});
		TestGateway.server.setDisposableDir(null);
	}

	/** Opens the session and returns its id once it is active. */
	static String open(TestGateway.Browser b) throws Exception {
		String info = b.until("38{");
		b.until("0F");
		return info.substring(info.indexOf("38{")).replaceAll("(?s).*?\"session\":\"([^\"]+)\".*", "$1");
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The rdpdr channel of the live session. */
	static DeviceRedirectChannel rdpdr(String sid) throws Exception {
		RdpRunner r = ((RdpSessionHandler) ClientManager.getInstance().getHandler(sid)).getClient();
		return (DeviceRedirectChannel) ((ChannelFactory) field(r, "channelFactory")).getChannelByName("rdpdr");
	}

	static String asUser(String cmd) throws Exception {
		Process p = new ProcessBuilder("su", "-", "rdpdev", "-c", cmd).redirectErrorStream(true).start();
		p.waitFor(20, TimeUnit.SECONDS);
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static byte[] get(String path) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestGateway.port() + path)).build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	@Test
	void driveTakesUploadsAndOffersTheSessionsFilesForDownload() throws Exception {
		TestGateway.Browser b = new TestGateway.Browser(RDP + "&mapDisk=true&disk=GWDEV");
		String sid = open(b);
		byte[] content = "from the browser".getBytes(StandardCharsets.UTF_8);
		b.upload("up.txt", content);
		String share = "~/thinclient_drives/GWDEV";
		String out = "";
		for (int i = 0; i < 40 && !out.contains("from the browser"); i++) {
			Thread.sleep(500);
			out = asUser("cat " + share + "/up.txt 2>&1");
		}
		assertEquals("from the browser", out);

		// the session writes out.txt; the browser asks for it (0x3A 2) and fetches it from /DOWNLOAD
		asUser("echo written in the session > " + share + "/out.txt");
		b.send(0x3a, "\u0002/\tout.txt\tmissing.txt".getBytes(StandardCharsets.UTF_8));
		b.until("3A9/\tout.txt\n");
		assertEquals("written in the session\n", new String(get("/DOWNLOAD?id=" + sid + "&file=/out.txt"), StandardCharsets.UTF_8));
	}

	static void feed(DeviceRedirectChannel ch, DataView pdu) throws Exception {
		pdu.markEnd();
		pdu.setPosition(0);
		ch.process(pdu);
	}

	/** One print job on the printer: create, write, close (PrinterDevice numbers its files from 5). */
	static void print(DeviceRedirectChannel ch, byte[] job) throws Exception {
		feed(ch, DeviceRedirectTest.create(0, "", 0x40000000, 2));
		feed(ch, DeviceRedirectTest.write(0, 5, job));
		feed(ch, DeviceRedirectTest.close(0, 5));
	}

	@Test
	void printJobsBecomeOnePrintOnOpenPdfTheBrowserDownloads() throws Exception {
		TestGateway.Browser b = new TestGateway.Browser(RDP + "&mapPrinter=true&printer=Office");
		DeviceRedirectChannel ch = rdpdr(open(b));
		// the announce (MS-RDPEFS 2.2.2.1): flags, code page, PnP name, driver and printer name lengths
		DataView a = new DataView(((DeviceRegistry) field(ch, "deviceRegistry")).getDeviceById(0).getDeviceData());
		a.skipPosition(12);
		int driver = a.getLittleEndian32(), name = a.getLittleEndian32();
		a.skipPosition(4);
		assertEquals("MS Publisher Imagesetter", a.getUnicodeString(driver));
		assertEquals("Office", a.getUnicodeString(name));

		// a PostScript job (converted by ps2pdf) and a PDF job (passed through) in one burst
		print(ch, "%!PS\n/Helvetica findfont 20 scalefont setfont 72 720 moveto (printed) show showpage\n".getBytes(StandardCharsets.US_ASCII));
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		print(ch, pdf.toByteArray());
		String told = b.until("\tOffice\tMS Publisher Imagesetter");
		String link = told.substring(told.lastIndexOf("36/.disposable/") + 2, told.lastIndexOf("\tOffice"));
		try (PDDocument doc = PDDocument.load(get(link))) {
			assertEquals(2, doc.getNumberOfPages());
			assertEquals("Print", ((PDActionNamed) doc.getDocumentCatalog().getOpenAction()).getN());
		}
	}

	@Test
	void smartCardRequestReachesTheBrowserAndItsAnswerTheServer() throws Exception {
		TestGateway.Browser b = new TestGateway.Browser(RDP + "&gwChannelName=SCARDSTB");
		open(b);
		// a PC/SC client in the session asks chansrv's pcsc-lite socket for a context (SCARD_ESTABLISH_CONTEXT:
		// size, command 1, then scope, context, result; without libpcsclite's version message, on which
		// chansrv closes) and prints chansrv's answer
		Process app = new ProcessBuilder("su", "-", "rdpdev", "-c", "for i in $(seq 50); do [ -S ~/.pcsc*/pcscd.comm ] && break; sleep 0.2; done;"
				+ " python3 -c 'import socket, struct, glob; s = socket.socket(socket.AF_UNIX); s.connect(glob.glob(\"/home/rdpdev/.pcsc*/pcscd.comm\")[0]);"
				+ " s.sendall(struct.pack(\"<5I\", 12, 1, 2, 0, 0)); s.settimeout(15); print(s.recv(64).hex())'")
				.redirectErrorStream(true).start();
		byte[] f;
		while ((f = b.binary()).length < 10 || f[0] != 0x1c || !new String(f, 2, 8, StandardCharsets.US_ASCII).equals("SCARDSTB"))
			;
		DataView m = new DataView(f);
		m.skipPosition(10);
		assertEquals(0x00090014, m.getLittleEndian32()); // SCARD_IOCTL_ESTABLISHCONTEXT
		int device = m.getLittleEndian32(), completion = m.getLittleEndian32();
		// the browser's completion (MS-RDPESC EstablishContext_Return: success and a 4-byte context)
		DataView a = new DataView(8 + 56);
		a.setAscllString("SCARDSTB", 8);
		a.setLittleEndian16(0x4472);
		a.setLittleEndian16(0x4943);
		a.setLittleEndian32(device);
		a.setLittleEndian32(completion);
		a.setLittleEndian32(0);
		a.setLittleEndian32(36);
		a.setBytes(new byte[] { 1, 16, 8, 0, (byte) 0xcc, (byte) 0xcc, (byte) 0xcc, (byte) 0xcc, 20, 0, 0, 0, 0, 0, 0, 0 });
		a.setLittleEndian32(0);
		a.setLittleEndian32(4);
		a.setLittleEndian32(0x00020000);
		a.setLittleEndian32(4);
		a.setLittleEndian32(0x12345678);
		b.send(0x1c, a.getData());
		// chansrv answers the client: size 8, command 1, a context of its own and result 0 (success)
		assertTrue(app.waitFor(20, TimeUnit.SECONDS));
		String answer = new String(app.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(answer.matches("0800000001000000(?!00000000)\\p{XDigit}{8}00000000\n"), answer);
	}

	@Test
	void sessionRewritesAnUploadedFile() throws Exception {
		TestGateway.Browser b = new TestGateway.Browser(RDP + "&mapDisk=true&disk=GWDEV");
		String sid = open(b);
		b.upload("again.txt", "first".getBytes(StandardCharsets.UTF_8));
		String file = "~/thinclient_drives/GWDEV/again.txt";
		for (int i = 0; i < 40 && !asUser("cat " + file + " 2>&1").equals("first"); i++)
			Thread.sleep(500);
		// xrdp opens the file with FILE_WRITE_DATA, in DR_CREATE_REQ's DesiredAccess (MS-RDPEFS 2.2.1.4.1, little-endian)
		assertEquals("", asUser("echo second > " + file));
		assertEquals("second\n", new String(get("/DOWNLOAD?id=" + sid + "&file=/again.txt"), StandardCharsets.UTF_8));
	}

	@Test
	void aDiskNamedWithoutTmpDirIsKeptInTheSystemTemporaryDirectory() throws Exception {
		Config c = Config.getInstance();
		String tmpDir = c.getProperty("tmpDir");
		File inTmp = new File(System.getProperty("java.io.tmpdir"), "GWDEV26"), here = new File("GWDEV26");
		c.remove("tmpDir");
		try {
			RdpConfig config = new RdpConfig();
			RdpParameter.toConfig(new HashMap<>(Map.of("mapDisk", "true", "disks", "GWDEV26")), config, c);
			assertEquals(inTmp.getAbsolutePath(), ((DeviceInfo) config.devices[0]).getDevicePath());
		} finally {
			c.setProperty("tmpDir", tmpDir);
			inTmp.delete();
			here.delete();
		}
	}
}
