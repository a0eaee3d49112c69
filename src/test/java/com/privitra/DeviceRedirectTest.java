package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;

import net.renvatec.mcs.DeviceInfo;
import net.renvatec.utils.DataView;

/**
 * The rdpdr channel driven by a scripted RDPDR server (MS-RDPEFS): the drive's announce and limits,
 * the printer and the browser-side smart card (SCARDSTB) run through DeviceRedirectChannel. File
 * I/O on the drive is tested against xrdp in XrdpDriveTest.
 */
@Timeout(30)
class DeviceRedirectTest {

	/** The channel with what it sends to the server captured. */
	static class Channel extends DeviceRedirectChannel {
		final List<DataView> sent = new ArrayList<>();

		Channel(DeviceRegistry registry) {
			super(registry);
		}

		@Override
		public synchronized void sendData(DataView view) {
			DataView copy = new DataView(view.getEnd());
			copy.copyFromPacket(view, 0, 0, view.getEnd());
			copy.markEnd(view.getEnd());
			sent.add(copy);
		}

		/** Sends one PDU to the channel and returns the first reply. */
		DataView request(DataView pdu) throws Exception {
			sent.clear();
			pdu.markEnd();
			pdu.setPosition(0);
			process(pdu);
			return sent.isEmpty() ? null : sent.get(0);
		}
	}

	static DataView irp(int size, int deviceId, int fileId, int completionId, int major) {
		DataView v = new DataView(size + 24);
		v.setLittleEndian16(0x4472);
		v.setLittleEndian16(0x4952);
		v.setLittleEndian32(deviceId);
		v.setLittleEndian32(fileId);
		v.setLittleEndian32(completionId);
		v.setLittleEndian32(major);
		v.setLittleEndian32(0);
		return v;
	}

	static DataView create(int deviceId, String path, int access, int disposition) {
		byte[] name = (path + "\0").getBytes(StandardCharsets.UTF_16LE);
		DataView v = irp(32 + name.length, deviceId, 0, 1, 0);
		v.setLittleEndian32(access);
		v.setLittleEndian64(0);
		v.setLittleEndian32(0);
		v.setLittleEndian32(7);
		v.setLittleEndian32(disposition);
		v.setLittleEndian32(0x40); // FILE_NON_DIRECTORY_FILE
		v.setLittleEndian32(name.length);
		v.setBytes(name);
		return v;
	}

	static DataView write(int deviceId, int fileId, byte[] data) {
		DataView v = irp(32 + data.length, deviceId, fileId, 2, 4);
		v.setLittleEndian32(data.length);
		v.setLittleEndian64(0);
		v.skipPosition(20);
		v.setBytes(data);
		return v;
	}

	static DataView close(int deviceId, int fileId) {
		DataView v = irp(32, deviceId, fileId, 3, 2);
		v.skipPosition(32);
		return v;
	}

	/** Checks a completion header and returns the status; the view is left after it. */
	static int status(DataView reply, int deviceId, int completionId) {
		assertNotNull(reply, "a completion");
		reply.setPosition(0);
		assertEquals(0x4472, reply.getLittleEndian16());
		assertEquals(0x4943, reply.getLittleEndian16());
		assertEquals(deviceId, reply.getLittleEndian32());
		assertEquals(completionId, reply.getLittleEndian32());
		return reply.getLittleEndian32();
	}

	static DataView header(int packetId, int size) {
		DataView v = new DataView(size);
		v.setLittleEndian16(0x4472);
		v.setLittleEndian16(packetId);
		v.setLittleEndian16(1);
		v.setLittleEndian16(12);
		v.setLittleEndian32(7);
		return v;
	}

	@Test
	void driveIsAnnouncedAndKeepsTheSessionInside(@TempDir Path dir) throws Exception {
		DeviceRegistry registry = new DeviceRegistry("gw", dir.toString());
		DeviceInfo disk = new DeviceInfo(dir.toString());
		disk.dosName = "Storage";
		disk.setLongName("Cloud Storage");
		disk.setActions(DeviceInfo.ACTION_REDIRECT);
		registry.addDevice(disk);
		Channel ch = new Channel(registry);

		// announce: client id confirm and the client name
		ch.request(header(0x496E, 12));
		assertEquals(2, ch.sent.size());
		assertEquals(0x4343, ch.sent.get(0).getData()[2] & 0xff | (ch.sent.get(0).getData()[3] & 0xff) << 8);
		// id confirm: capabilities, then the device list naming the drive
		ch.request(header(0x4343, 12));
		DataView list = ch.sent.get(1);
		list.setPosition(2);
		assertEquals(0x4441, list.getLittleEndian16());
		assertEquals(1, list.getLittleEndian32());
		assertEquals(8, list.getLittleEndian32());
		int id = list.getLittleEndian32();
		assertEquals("Storage", list.getAscllString(8, true));

		// a path out of the drive is refused
		assertEquals(0xC0000022, status(ch.request(create(id, "\\..\\x.txt", 0x00120116, 5)), id, 1));
	}

	@Test
	void printJobBecomesOnePrintOnOpenPdf(@TempDir Path dir) throws Exception {
		DeviceRegistry registry = new DeviceRegistry("gw", dir.toString());
		BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
		registry.settings = new RedirectionSettings() {
			public void filePrintStart(String fileName, int format) {
				events.add("start " + format + " " + fileName);
			}

			public void fileCreated(String fileName, String printerName, String driverName, int format) {
				events.add("created " + format + " " + printerName + "|" + driverName + " " + fileName);
			}
		};
		// RdpRunner hands the driver first
		registry.addDevice(new FileHandle("MS Publisher Imagesetter", "Remote Printer", true, dir.toString()));
		Channel ch = new Channel(registry);
		ch.request(header(0x4343, 12));
		DataView list = ch.sent.get(1);
		list.setPosition(8);
		assertEquals(4, list.getLittleEndian32());
		int id = list.getLittleEndian32();
		assertEquals("PRN2", list.getAscllString(8, true));

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		DataView reply = ch.request(create(id, "", 0x40000000, 2));
		assertEquals(0, status(reply, id, 1));
		int fileId = reply.getLittleEndian32();
		assertEquals(0, status(ch.request(write(id, fileId, pdf.toByteArray())), id, 2));
		assertEquals(0, status(ch.request(close(id, fileId)), id, 3));

		String start = events.poll(5, TimeUnit.SECONDS);
		assertTrue(start.startsWith("start 1 ") && start.endsWith(".ps"), start);
		String created = events.poll(5, TimeUnit.SECONDS);
		String job = start.substring(8, start.length() - 3) + ".pdf";
		assertEquals("created 1 Remote Printer|MS Publisher Imagesetter " + job, created);
		assertTrue(new File(job).isFile());

		// the burst's jobs merge into one PDF, which is set to print on open
		Files.copy(new File(job).toPath(), dir.resolve("second.pdf"));
		BlockingQueue<String> merged = new ArrayBlockingQueue<>(2);
		File target = dir.resolve("merged.pdf").toFile();
		PdfMergeThread merger = new PdfMergeThread(target.getPath(), new FileAccessor() {
			public void onSuccess(String path) {
				merged.add(path);
			}

			public void onError(String msg) {
				merged.add("error " + msg);
			}
		});
		merger.start();
		PdfJob first = new PdfJob(job), second = new PdfJob(dir.resolve("second.pdf").toString());
		merger.addJob(first);
		merger.addJob(second);
		assertEquals(first, merger.findJob(job));
		first.ready = second.ready = true;
		merger.signal();
		assertEquals(target.getAbsolutePath(), merged.poll(20, TimeUnit.SECONDS));
		merger.cancel();
		PdfPrintAction.attach(target);
		try (PDDocument doc = PDDocument.load(target)) {
			assertEquals(2, doc.getNumberOfPages());
			assertEquals("Print", ((PDActionNamed) doc.getDocumentCatalog().getOpenAction()).getN());
		}
	}

	@Test
	void smartCardRequestsGoToTheBrowserAndItsAnswersToTheServer() throws Exception {
		List<byte[]> browser = new ArrayList<>();
		SmartCardChannel card = new SmartCardChannel();
		card.setOutput(new OutputInterface() {
			public void send(String message) {
			}

			public void send(byte[] data, int offset, int length) {
				byte[] b = new byte[length];
				System.arraycopy(data, offset, b, 0, length);
				browser.add(b);
			}

			public void close(Integer code, String reason) {
			}

			public boolean supportBinary() {
				return true;
			}

			public void sendMessage(Message message) {
			}

			public long lastReceivedTime() {
				return 0;
			}

			public long lastSentTime() {
				return 0;
			}

			public void useThread() {
			}

			public boolean isUsingThread() {
				return false;
			}
		});
		DeviceRegistry registry = new DeviceRegistry("gw", "/tmp");
		registry.addDevice(new OperationInstanceWrapper(card));
		Channel ch = new Channel(registry);
		card.gatewaySession = ch;
		ch.request(header(0x4343, 12));
		DataView list = ch.sent.get(1);
		list.setPosition(8);
		assertEquals(0x20, list.getLittleEndian32());
		int id = list.getLittleEndian32();
		assertEquals("SCARD", list.getAscllString(8, true));

		// the server opens the device
		assertEquals(0, status(ch.request(create(id, "", 0x00120089, 1)), id, 1));

		// SCardEstablishContext: IOCTL, device and completion id go before the input buffer
		byte[] input = { 1, 16, 8, 0, (byte) 0xcc, (byte) 0xcc, (byte) 0xcc, (byte) 0xcc };
		DataView ioctl = irp(32 + input.length, id, 0, 9, 14);
		ioctl.setLittleEndian32(2048);
		ioctl.setLittleEndian32(input.length);
		ioctl.setLittleEndian32(0x00090014);
		ioctl.skipPosition(20);
		ioctl.setBytes(input);
		assertEquals(null, ch.request(ioctl));
		assertEquals(1, browser.size());
		DataView msg = new DataView(browser.get(0));
		assertEquals(28, msg.getLittleEndian16());
		assertEquals("SCARDSTB", msg.getAscllString(8, true));
		assertEquals(0x00090014, msg.getLittleEndian32());
		assertEquals(id, msg.getLittleEndian32());
		assertEquals(9, msg.getLittleEndian32());
		assertArrayEquals(input, msg.getBytes(input.length));

		// the browser's completion goes to the server unchanged
		byte[] answer = new byte[32];
		DataView a = new DataView(answer);
		a.setLittleEndian16(0x4472);
		a.setLittleEndian16(0x4943);
		a.setLittleEndian32(id);
		a.setLittleEndian32(9);
		DataView pdu = new DataView(answer);
		pdu.markEnd(answer.length);
		ch.sent.clear();
		card.process(pdu);
		assertEquals(1, ch.sent.size());
		assertArrayEquals(answer, ch.sent.get(0).copyToByteArray());
	}
}
