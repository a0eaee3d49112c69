package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.Config;
import com.privitra.gateway.plugin.RemoteAppInterface;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.SecureLayer;
import net.renvatec.utils.DataView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Static channels against a scripted server: the server's PDUs go into the channel, what the
 * channel sends back is taken from the secure layer, and what it passes on is recorded.
 */
@Timeout(10)
class ChannelsTest {

	/** The server end of a channel: keeps every channel PDU the client sends. */
	static final class Host extends SecureLayer {
		final List<byte[]> sent = new ArrayList<>();

		Host(AbstractChannel... channels) {
			super(new ChannelFactory(), new RdpConfig());
			for (AbstractChannel c : channels) {
				c.registSecureLayer(this);
			}
		}

		@Override
		public boolean isConnected() {
			return true;
		}

		@Override
		public DataView init(int secFlags, int length) {
			return new DataView(length);
		}

		@Override
		public void sendToChannel(DataView packet, int secFlags, int channelId) {
			sent.add(Arrays.copyOfRange(packet.getData(), 8, packet.getEnd()));
		}

		byte[] last() {
			return sent.get(sent.size() - 1);
		}
	}

	/** The session side: the browser's data processor and the assistance listener. */
	static final class Session implements RdpDataListener, SessionListener {
		final List<String> events = new ArrayList<>();

		public void setAudioFormat(AudioFormat f) {
			events.add("format " + f.formatTag + " " + f.channels + " " + f.samplesPerSec + " " + f.bitsPerSample);
		}

		public void writeAudioData(PacketTiming t, byte[] d, int off, int len) {
			events.add("data " + t.blockNo + " " + t.timeStamp + " " + t.formatTag + " " + Arrays.toString(Arrays.copyOfRange(d, off, off + len)));
		}

		public void closeAudio() {
			events.add("close");
		}

		public void setVolume(int left, int right) {
			events.add("volume " + left + " " + right);
		}

		public void processChannel(DataView p, String name) {
			events.add(name + " " + new String(p.getData(), p.getPosition(), p.getEnd() - p.getPosition(), StandardCharsets.US_ASCII));
		}

		public void processRailChannel(String msg) {
			events.add("rail " + msg);
		}

		public void showMessge(int error, String msg) {
			events.add("message " + error);
		}

		public void start() {
			events.add("start");
		}

		public void stop() {
			events.add("stop");
		}

		public void onData(DataView p) {
			events.add("chat " + p.getUnicodeString(p.getEnd() - p.getPosition()));
		}

		public void processSlowPath(DataView p) {}
		public void processFastPath(DataView p, int pos, int size) {}
		public void isReadyToSend(ServerCapability c) {}
		public void onCapabilityChange(int flags, ServerCapability c) {}
	}

	/** A RemoteApp plugin that sees what is about to run and adds to the arguments. */
	public static final class Plugin implements RemoteAppInterface {
		static String[] seen;

		public void beforeExecute(String[] args, String railParam) {
			seen = args.clone();
			args[2] = args[2] + " /x";
		}

		public void onClose(String a, String b, String sessionId) {}
	}

	private static DataView pdu(int... bytes) {
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
		DataView v = new DataView(b);
		v.markEnd(b.length);
		return v;
	}

	private static DataView pdu(ByteArrayOutputStream b) {
		return pdu(b.toByteArray());
	}

	private static DataView pdu(byte[] b) {
		DataView v = new DataView(b);
		v.markEnd(b.length);
		return v;
	}

	private static void le(ByteArrayOutputStream b, int v, int n) {
		for (int i = 0; i < n; i++) b.write(v >> (8 * i));
	}

	private static void format(ByteArrayOutputStream b, int tag, int ch, int rate, int bits, int... extra) {
		le(b, tag, 2); le(b, ch, 2); le(b, rate, 4); le(b, rate * ch * bits / 8, 4); le(b, ch * bits / 8, 2); le(b, bits, 2);
		le(b, extra.length, 2);
		for (int e : extra) b.write(e);
	}

	private static void config(Path dir) {
		Properties p = new Properties();
		p.setProperty("wwwRoot", dir.toString());
		p.setProperty("remoteAppPlugin", Plugin.class.getName());
		Config.getInstance(p);
	}

	@Test
	void soundKeepsTheFormatsItPlaysAndGsmAndStreamedSoundTakeTheirWays(@TempDir Path dir) throws Exception {
		config(dir);
		Session browser = new Session();
		AudioChannel snd = new AudioChannel(new AudioStreamSource(browser, null), 0);
		Host host = new Host(snd);

		// Formats: PCM 44.1k stereo, ADPCM (refused), PCM 8k (too slow), GSM 22.05k mono with 2 extra bytes
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		le(f, 7, 1); f.write(0); le(f, 0, 2); f.write(new byte[14]); le(f, 4, 2); f.write(0); le(f, 6, 2); f.write(0);
		format(f, 1, 2, 44100, 16);
		format(f, 2, 2, 44100, 4, 1, 2);
		format(f, 1, 1, 8000, 16);
		format(f, 49, 1, 22050, 0, 0x40, 0x01);
		snd.process(pdu(f));
		assertEquals(2, host.sent.size(), "formats reply and quality mode");
		DataView reply = pdu(host.sent.get(0));
		assertEquals(7, reply.getByte());
		reply.setPosition(18);
		assertEquals(2, reply.getLittleEndian16(), "two formats kept");
		reply.getByte();
		assertEquals(6, reply.getLittleEndian16());
		byte[] r = host.sent.get(0);
		assertEquals(24 + 18 + 20, r.length, "PCM, then GSM with its extra data");
		assertArrayEquals(new byte[] { 49, 0 }, Arrays.copyOfRange(r, 42, 44));
		assertArrayEquals(new byte[] { 2, 0, 0x40, 0x01 }, Arrays.copyOfRange(r, 58, 62));
		assertEquals(12, host.sent.get(1)[0]);

		// Training is echoed
		snd.process(pdu(6, 0, 4, 0, 0x34, 0x12, 0, 1));
		assertArrayEquals(new byte[] { 0x34, 0x12, 0, 1 }, Arrays.copyOfRange(host.sent.get(2), 4, 8));

		// Wave2 in the GSM format (WaveInfo, volume and close: RdpChannelsGatewayTest)
		snd.process(pdu(13, 0, 15, 0, 5, 0, 1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 9, 9, 9));
		assertEquals(List.of("format 49 1 22050 8", "data 8 5 49 [9, 9, 9]"), browser.events);

		// With a stream key the sound goes to the session's sink and not to the browser
		Session other = new Session();
		AudioChannel streamed = new AudioChannel(new AudioStreamSource(other, "s1"), 0);
		new Host(streamed);
		streamed.process(pdu(f));
		streamed.process(pdu(1, 0, 0, 0));
		streamed.process(pdu(13, 0, 15, 0, 5, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 4, 5, 6));
		streamed.process(pdu(1, 0, 0, 0));
		streamed.process(pdu(13, 0, 13, 0, 6, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 7));
		streamed.process(pdu(1, 0, 0, 0));
		assertEquals(List.of("close", "format 1 2 44100 16", "close", "close"), other.events);
		assertArrayEquals(new byte[] { 4, 5, 6, 7 }, Files.readAllBytes(dir.resolve(".disposable/s1.pcm")));
	}

	@Test
	void railLetsThePluginRewriteTheProgramAndSendsTheBrowsersWorkArea(@TempDir Path dir) throws Exception {
		config(dir);
		Session browser = new Session();
		RailChannel rail = new RailChannel("notepad.exe", "a.txt", "C:\\work", "sess");
		rail.railListener = browser;
		Host host = new Host(rail);
		assertArrayEquals(new String[] { "notepad.exe", "C:\\work", "a.txt" }, Plugin.seen, "plugin gets program, folder, arguments");

		rail.process(pdu(5, 0, 8, 0, 1, 0, 0, 0));
		assertEquals(0x0b, host.sent.get(0)[0]);
		assertEquals(5, host.sent.get(1)[0]);
		DataView exec = pdu(host.sent.get(2));
		assertEquals(1, exec.getLittleEndian16());
		exec.skipPosition(4);
		int exe = exec.getLittleEndian16(), wd = exec.getLittleEndian16(), args = exec.getLittleEndian16();
		assertEquals("notepad.exe", exec.getUnicodeString(exe));
		assertEquals("C:\\work", exec.getUnicodeString(wd));
		assertEquals("a.txt /x", exec.getUnicodeString(args));

		// a zero exec result is no error
		rail.process(pdu(0x80, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0));

		// the browser's work area: screen size, work area and taskbar go to the server
		int before = host.sent.size();
		rail.handleRailSysParam("47\t1024\t768");
		assertEquals(before + 3, host.sent.size());
		DataView screen = pdu(host.sent.get(before));
		screen.skipPosition(4);
		assertEquals(0xF001, screen.getLittleEndian32());
		screen.skipPosition(4);
		assertEquals(1023, screen.getLittleEndian16());
		assertEquals(0x2F, host.sent.get(before + 1)[4]);
	}

	private static DataView remdesk(String name, byte[] data) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] n = (name + "\0").getBytes(StandardCharsets.UTF_16LE);
		le(b, n.length, 4); le(b, data.length, 4);
		b.writeBytes(n); b.writeBytes(data);
		return pdu(b);
	}

	private static byte[] utf16(String s) {
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	@Test
	void remoteAssistanceAnswersWithTheTicketAndTellsAcceptFromReject() throws Exception {
		String stub = "Zq1*pW9x";
		AssistanceInfo info = new AssistanceInfo();
		info.password = "secret";
		info.parseTicket("<?xml version=\"1.0\" encoding=\"Unicode\" ?><UPLOADINFO TYPE=\"Escalated\"><UPLOADDATA USERNAME=\"alice\" "
				+ "RCTICKET=\"65538,1,127.0.0.1:3389;127.0.0.2:3390,*,abc,*,*,xyz\" RCTICKETENCRYPTED=\"1\" DtStart=\"1700000000\" "
				+ "DtLength=\"360\" PassStub=\"" + stub + "\" L=\"0\" /></UPLOADINFO>");
		assertEquals("127.0.0.2", info.hosts[1].host);
		assertEquals(3390, info.hosts[1].port);

		Session s = new Session();
		AssistanceSender encomsp = new AssistanceSender(s);
		AssistanceChannel remdesk = new AssistanceChannel(info, s, s, encomsp);
		Host host = new Host(remdesk, encomsp);

		// version info: the expert answers with the ticket and NAME/PASS, PASS being the
		// pass stub RC4-encrypted under MD5 of the password
		remdesk.process(remdesk("RC_CTL", new byte[] { 6, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0 }));
		assertEquals(3, host.sent.size());
		byte[] auth = host.sent.get(1);
		assertEquals(3, auth[72]);
		String[] fields = new String(auth, 76, auth.length - 76, StandardCharsets.UTF_16LE).split("\0");
		assertEquals(info.rcTicket, fields[0]);
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(utf16("secret")), "ARCFOUR"));
		byte[] plain = new byte[4 + 16];
		plain[0] = 16;
		System.arraycopy(utf16(stub), 0, plain, 4, 16);
		StringBuilder hex = new StringBuilder();
		for (byte x : rc4.doFinal(plain)) hex.append(String.format("%02X", x));
		assertEquals("10;NAME=alice45;PASS=" + hex, fields[1]);

		remdesk.process(remdesk("71", utf16("<RCCOMMAND NAME=\"ACCEPTRC\" />")));
		remdesk.process(remdesk("71", utf16("<RCCOMMAND NAME=\"REJECTRC\" />")));
		assertEquals(List.of("start", "message 4"), s.events);
	}

	@Test
	void dynamicChannelsAreOpenedByNameAndDataIsReassembledAndSplit() throws Exception {
		List<String> seen = new ArrayList<>();
		DynamicVirtualChannel dvc = new DynamicVirtualChannel() {
			public boolean isValidChannelName(String name) { return name.equals("Microsoft::Windows::RDS::Input"); }
			public boolean hasChannel(int id) { return id == 3; }
			public void onChannelClosed(int id) { seen.add("close " + id); }
			public void onChannelCreated(String name, int id) { seen.add("open " + name + " " + id); }
			public void onChannelData(int id, DataView p) { seen.add("data " + id + " " + (p.getEnd() - p.getPosition()) + " " + p.getData()[p.getEnd() - 1]); }
			public void open() {}
			public void close() {}
		};
		Host host = new Host(dvc);
		dvc.process(pdu(0x50, 0, 3, 0));
		assertArrayEquals(new byte[] { 0x5c, 0, 2, 0 }, host.last());
		ByteArrayOutputStream create = new ByteArrayOutputStream();
		create.write(0x10); create.write(3); create.writeBytes("Microsoft::Windows::RDS::Input\0".getBytes(StandardCharsets.US_ASCII));
		dvc.process(pdu(create));
		assertArrayEquals(new byte[] { 0x10, 3, 0, 0, 0, 0 }, host.last());
		create.reset();
		create.write(0x10); create.write(4); create.writeBytes("Other\0".getBytes(StandardCharsets.US_ASCII));
		dvc.process(pdu(create));
		assertArrayEquals(new byte[] { 0x10, 4, 1, 0, 0, (byte) 0xc0 }, host.last());

		// 3000 bytes from the server: a first-data PDU and one data PDU
		byte[] first = new byte[1600];
		first[0] = 0x24; first[1] = 3; first[2] = (byte) 3000; first[3] = 3000 >> 8;
		dvc.process(pdu(first));
		byte[] rest = new byte[2 + 3000 - 1596];
		rest[0] = 0x30; rest[1] = 3; rest[rest.length - 1] = 9;
		dvc.process(pdu(rest));
		dvc.process(pdu(0x30, 3, 7));
		dvc.process(pdu(0x40, 3));
		assertEquals(List.of("open Microsoft::Windows::RDS::Input 3", "data 3 3000 9", "data 3 1 7", "close 3"), seen);

		// 3000 bytes to the server go out the same way
		host.sent.clear();
		byte[] out = new byte[3000];
		out[2999] = 5;
		dvc.sendFragmented(pdu(out), 3);
		assertEquals(2, host.sent.size());
		assertArrayEquals(new byte[] { 0x24, 3, (byte) 3000, 3000 >> 8 }, Arrays.copyOf(host.sent.get(0), 4));
		assertEquals(1600, host.sent.get(0).length);
		assertEquals(2 + 3000 - 1596, host.last().length);
		assertEquals(5, host.last()[host.last().length - 1]);
	}

	@Test
	void remoteAssistanceCommandsCarryFileNamesAsAttributeText() throws Exception {
		Session s = new Session();
		AssistanceSender encomsp = new AssistanceSender(s);
		AssistanceInfo info = new AssistanceInfo();
		info.ticketType = 2; // an invitation that needs no credentials
		AssistanceChannel remdesk = new AssistanceChannel(info, s, s, encomsp);
		Host host = new Host(remdesk, encomsp);
		ControlCommand cmd = new ControlCommand("FILEXFER");
		cmd.fileName = "Tom & Jerry \"1\" <draft>.txt";
		remdesk.rcCommandChannel.sendCommand(cmd);
		String sent = new String(host.last(), 12, host.last().length - 14, StandardCharsets.UTF_16LE);
		Element command = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(sent))).getDocumentElement();
		assertEquals(cmd.fileName, command.getAttribute("FILENAME"));
	}

	@Test
	void clipboardFileContentsAreAskedForUpTo64KiBAtATime() throws Exception {
		ClipboardChannel clip = new ClipboardChannel(null, new int[] { 13 }, null, true, true);
		Host host = new Host(clip);
		clip.fileTransfer = new FileGroup();
		FileDescriptor file = new FileDescriptor();
		file.sizeReceived = true;
		clip.fileTransfer.entries.add(file);
		for (int size : new int[] { 10, 200000 }) {
			file.size = size;
			clip.pumpFileTransfer();
			DataView range = pdu(host.last());
			range.setPosition(28);
			assertEquals(Math.min(size, 65536), range.getLittleEndian32(), "bytes asked of a file of " + size);
		}
	}

	@Test
	void dynamicChannelMessagesThatFillOnePduArriveAndLeaveWhole() throws Exception {
		List<String> seen = new ArrayList<>();
		DynamicVirtualChannel dvc = new DynamicVirtualChannel() {
			public boolean isValidChannelName(String name) { return true; }
			public boolean hasChannel(int id) { return true; }
			public void onChannelClosed(int id) {}
			public void onChannelCreated(String name, int id) {}
			public void onChannelData(int id, DataView p) { seen.add("data " + id + " " + (p.getEnd() - p.getPosition()) + " " + p.getData()[p.getEnd() - 1]); }
			public void open() {}
			public void close() {}
		};
		Host host = new Host(dvc);
		// a first-data PDU that already holds all 3 bytes it announces
		dvc.process(pdu(0x20, 3, 3, 1, 2, 9));
		assertEquals(List.of("data 3 3 9"), seen);

		// 1598 bytes on channel 3 fill one data PDU of 1600 bytes
		byte[] out = new byte[1598];
		out[1597] = 5;
		dvc.sendFragmented(pdu(out), 3);
		assertEquals(1, host.sent.size());
		assertEquals(1600, host.last().length);
		assertEquals(5, host.last()[1599]);
	}

	@Test
	void recordedChannelDataHoldsWhatTheBrowserGets(@TempDir Path dir) throws Exception {
		config(dir);
		RdpDataProcessor processor = new RdpDataProcessor(null, false);
		processor.startSessionRecording(new HashMap<>(Map.of("name", "channel")), 1);
		// the channel's data after 10 bytes of headers, as the channel passes it on
		DataView data = pdu(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
		data.setPosition(10);
		processor.processChannel(data, "CUSTOM");
		String file = processor.getRecordingFile();
		processor.stopRecording();
		byte[] recorded = Files.readAllBytes(Path.of(file));
		byte[] entry = Arrays.copyOfRange(recorded, 64 + 8, recorded.length);
		byte[] sent = new byte[22];
		sent[0] = 63;
		System.arraycopy("CUSTOM".getBytes(StandardCharsets.US_ASCII), 0, sent, 2, 6);
		for (int i = 0; i < 12; i++) sent[10 + i] = (byte) (i + 1);
		assertArrayEquals(sent, entry);
	}
}
