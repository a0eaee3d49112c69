package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import net.renvatec.mcs.DeviceInfo;
import net.renvatec.utils.DataView;

/**
 * The rdpdr channel driven by a scripted RDPDR server (MS-RDPEFS): the drive's announce, limits and renames, and
 * the printer's jobs and handles; PdfMergeThread's rounds; the gateway-side smart card (ScardDevice).
 * The drive's file I/O, printing and the smart card are tested through ws /RDP in RdpDevicesTest.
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

	/** IRP_MJ_SET_INFORMATION, FileRenameInformation (MS-RDPEFS 2.2.3.3.9): the handle's file gets the new path. */
	static DataView rename(int deviceId, int fileId, String path) {
		byte[] name = path.getBytes(StandardCharsets.UTF_16LE);
		DataView v = irp(38 + name.length, deviceId, fileId, 4, 6);
		v.setLittleEndian32(10);
		v.setLittleEndian32(6 + name.length);
		v.skipPosition(24);
		v.setByte(1);
		v.setByte(0);
		v.setLittleEndian32(name.length);
		v.setBytes(name);
		return v;
	}

	@Test
	void aRenamedFileKeepsItsHandleAndAFailedRenameIsReported(@TempDir Path dir) throws Exception {
		DeviceRegistry registry = new DeviceRegistry("gw", dir.toString());
		DeviceInfo disk = new DeviceInfo(dir.toString());
		registry.addDevice(disk);
		Channel ch = new Channel(registry);
		int id = 0; // the registry numbers its first device 0

		DataView created = ch.request(create(id, "\\a.txt", 0x00100002, 2)); // FILE_WRITE_DATA | SYNCHRONIZE
		assertEquals(0, status(created, id, 1));
		int file = created.getLittleEndian32();
		assertEquals(0, status(ch.request(write(id, file, "one".getBytes(StandardCharsets.US_ASCII))), id, 2));
		assertEquals(0, status(ch.request(rename(id, file, "\\b.txt")), id, 4));
		DataView more = write(id, file, "two".getBytes(StandardCharsets.US_ASCII));
		more.setPosition(28);
		more.setLittleEndian64(3);
		assertEquals(0, status(ch.request(more), id, 2));
		// onto a folder that holds a file, which rename(2) refuses
		Files.createDirectories(dir.resolve("c"));
		Files.write(dir.resolve("c/d.txt"), new byte[1]);
		assertEquals(0xC0000022, status(ch.request(rename(id, file, "\\c")), id, 4));
		assertEquals(0, status(ch.request(close(id, file)), id, 3));
		assertFalse(Files.exists(dir.resolve("a.txt")));
		assertEquals("onetwo", Files.readString(dir.resolve("b.txt")));
	}

	@Test
	void printJobsOpenTogetherKeepTheirFormatsAndAClosedJobIsAnInvalidHandle(@TempDir Path dir) throws Exception {
		DeviceRegistry registry = new DeviceRegistry("gw", dir.toString());
		List<String> jobs = new ArrayList<>();
		registry.printJobListener = new PrintJobListener() {
			public void filePrintStart(String fileName, int format) {
			}

			public void fileCreated(String fileName, String printerName, String driverName, int format) {
				jobs.add(fileName.substring(fileName.lastIndexOf('.')) + " " + format);
			}
		};
		registry.addDevice(new RedirectedPrinter("Driver", "Office", true, dir.toString()));
		Channel ch = new Channel(registry);
		DataView created = ch.request(create(0, "", 0x40000000, 2));
		assertEquals(0, status(created, 0, 1));
		int pdf = created.getLittleEndian32();
		created = ch.request(create(0, "", 0x40000000, 2));
		assertEquals(0, status(created, 0, 1));
		int ps = created.getLittleEndian32();
		assertEquals(0, status(ch.request(write(0, pdf, "%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII))), 0, 2));
		assertEquals(0, status(ch.request(write(0, ps, "%!PS\n".getBytes(StandardCharsets.US_ASCII))), 0, 2));
		assertEquals(0, status(ch.request(close(0, pdf)), 0, 3));
		assertEquals(0, status(ch.request(close(0, ps)), 0, 3));
		assertEquals(List.of(".pdf 1", ".ps 0"), jobs);

		assertEquals(0xC0000008, status(ch.request(write(0, pdf, new byte[1])), 0, 2));
		assertEquals(0xC0000008, status(ch.request(close(0, pdf)), 0, 3));
	}

	static PdfJob pdf(Path file) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(file.toFile());
		}
		PdfJob job = new PdfJob(file.toString());
		job.ready = true;
		return job;
	}

	@Test
	void aJobAfterTheMergedPdfIsAddedToItAndTheMergerThenEndsQuietly(@TempDir Path dir) throws Exception {
		List<String> told = new ArrayList<>();
		PdfJob later = pdf(dir.resolve("later.pdf"));
		PdfMergeThread[] merger = new PdfMergeThread[1];
		merger[0] = new PdfMergeThread(dir.resolve("out.pdf").toString(), new PdfMergeCallback() {
			public void onSuccess(String outputFilePath) {
				if (told.add("success") && told.size() == 1)
					merger[0].addJob(later); // a job of the next round, while the first round's PDF exists
			}

			public void onError(String errorMsg) {
				told.add(errorMsg);
			}
		});
		Field wait = PdfMergeThread.class.getDeclaredField("waitTimeout");
		wait.setAccessible(true);
		wait.setInt(merger[0], 200);
		merger[0].start();
		merger[0].addJob(pdf(dir.resolve("first.pdf")));
		merger[0].join(10000);
		merger[0].cancel();
		assertEquals(List.of("success", "success"), told);
		assertFalse(merger[0].isAlive());
		try (PDDocument doc = PDDocument.load(dir.resolve("out.pdf").toFile())) {
			assertEquals(2, doc.getNumberOfPages());
		}
	}

	@Test
	void theGatewaysSmartCardAnswersIsValidContext() throws Exception {
		DeviceRegistry registry = new DeviceRegistry("gw", null);
		registry.addDevice(new ScardDevice());
		Channel ch = new Channel(registry);
		DataView call = irp(56, 0, 0, 9, 14);
		call.setLittleEndian32(2048);
		call.setLittleEndian32(24);
		call.setLittleEndian32(0x0009001C); // SCARD_IOCTL_ISVALIDCONTEXT (MS-RDPESC), with a zero context
		call.skipPosition(44);
		DataView reply = ch.request(call);
		assertEquals(0, status(reply, 0, 9));
		assertEquals(24, reply.getLittleEndian32());
		reply.skipPosition(16);
		assertEquals(0, reply.getLittleEndian32()); // SCARD_S_SUCCESS
	}
}
