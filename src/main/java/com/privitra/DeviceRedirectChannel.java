/*
 * Runs the device redirection channel. It answers the server announce with a client id and the
 * registry's host name. It answers the capability request with a fixed capability block followed
 * by the registry's redirectable devices. It turns each device I/O request into a call on that
 * device's DeviceOperations and sends a completion back. Every outgoing message starts with the
 * 16-bit value 0x4472 and a 16-bit packet id. Device lookups, ids and the host name come from the
 * DeviceRegistry given to the constructor.
 */
package com.privitra;

import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.mcs.DeviceInfo;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class DeviceRedirectChannel extends AbstractChannel {
	/**
	 * Set when the server announces itself and sent big-endian, unlike every other field.
	 */
	private int clientId;
	private DeviceRegistry deviceRegistry = null;
	

	private static final Logger LOGGER = Logger.getLogger(DeviceRedirectChannel.class.getName());

	public DeviceRedirectChannel(DeviceRegistry deviceRegistry) {
		this.deviceRegistry = deviceRegistry;
	}

	@Override
	public int getFlags() {
		return 0x80800000;
	}

	@Override
	public String getName() {
		return "rdpdr";
	}

	/**
	 * Builds one message listing the given devices: an 8-byte header with the count, then per
	 * device 4 bytes type, 4 bytes id, an 8-byte ASCII name, 4 bytes data length and the data, so
	 * one device with no data gives 8 + 20 = 28 bytes.
	 */
	private void sendDeviceList(RedirectedDevice[] deviceList)
			throws IOException, CryptoException {
		int deviceCount = deviceList.length;

		int packetLen = 0;
		for (RedirectedDevice rd : deviceList)
		{
			packetLen += 20 + rd.getDeviceDataLength();
		}
		DataView s = new DataView(8 + packetLen);
		s.setLittleEndian16(0x4472);
		s.setLittleEndian16(0x4441);
		s.setLittleEndian32(deviceCount);

		for (int loop = 0; loop < deviceCount; loop++) {
			s.setLittleEndian32(deviceList[loop].deviceType);
			s.setLittleEndian32(deviceList[loop].deviceId);
			s.setAscllString((deviceList[loop].dosName), 8);

			int dataLen = deviceList[loop].getDeviceDataLength();
			s.setLittleEndian32(dataLen);
			if (dataLen > 0) {
				s.setBytes(deviceList[loop].getDeviceData());
			}
		}
		s.markEnd();
		sendData(s);
	}

	/**
	 * Reads the capability list only to move the view; nothing is stored. Each entry starts with
	 * type, length and version, and a type 1 entry has a further 36 bytes consumed.
	 */
	private static void parseClientCapabilities(DataView s) {
		int numCapabilities = s.getLittleEndian16();
		s.skipPosition(2); // pad
		for (int capability_i = 0; capability_i < numCapabilities; capability_i++) {
			int capabilityType = s.getLittleEndian16();
			s.getLittleEndian16(); // length
			s.getLittleEndian32(); // version

			switch (capabilityType) {
			case 0x01:
				s.skipPosition(20);
				/* Printer cache */
				s.getLittleEndian32();
				s.skipPosition(12);
				break;
			}
		}
	}

	@Override
	public void process(DataView s) throws IOException, CryptoException,
			InterruptedException {
		// Messages whose first value is not 0x4472 are dropped without a reply.
		int component = s.getLittleEndian16();
		int packetId = s.getLittleEndian16();

		if (component != 0x4472)
			return;

		switch (packetId) {
		case 0x4343: /* server capabilities: reply with the client capabilities and the device list */
		{
			// The 80 bytes are an 8-byte header carrying the count 5, a 40-byte first entry and
			// four 8-byte entries; changing an entry means changing both its length field and this
			// size.
			DataView caps = new DataView(80);
			caps.setLittleEndian16(0x4472);
			caps.setLittleEndian16(0x4350);
			caps.setLittleEndian16(5);
			caps.skipPosition(2);
			caps.setLittleEndian16(1);
			caps.setLittleEndian16(40);
			caps.setLittleEndian32(1);
			caps.setLittleEndian32(2);
			caps.setLittleEndian16(2);
			caps.setLittleEndian16(5);
			caps.setLittleEndian16(1);
			caps.setLittleEndian16(5);
			caps.setLittleEndian16(65535);
			caps.setLittleEndian16(0);
			caps.setLittleEndian32(0);
			caps.setLittleEndian32(3);
			caps.setLittleEndian32(0);
			caps.setLittleEndian32(0);
			caps.setLittleEndian16(2);
			caps.setLittleEndian16(8);
			caps.setLittleEndian32(1);
			caps.setLittleEndian16(3);
			caps.setLittleEndian16(8);
			caps.setLittleEndian32(1);
			caps.setLittleEndian16(4);
			caps.setLittleEndian16(8);
			caps.setLittleEndian32(2);
			caps.setLittleEndian16(5);
			caps.setLittleEndian16(8);
			caps.setLittleEndian32(1);
			caps.markEnd();
			sendData(caps);
			// The device list follows the capability reply as a separate message.
			sendDeviceList(deviceRegistry.getRedirectableDevices());
			return;
		}
		case 0x4952: /* device I/O request */
		{
			// Default completion status, sent for unhandled major functions, for negative read
			// lengths and for lock requests with no locks.
			int status = 0xC0000010;
			int deviceId = s.getLittleEndian32();
			int fileId = s.getLittleEndian32();
			int completionId = s.getLittleEndian32();
			int majorFunction = s.getLittleEndian32();
			int minorFunction = s.getLittleEndian32();
			// Requests for an unknown device id are logged and get no reply at all.
			RedirectedDevice device = deviceRegistry.getDeviceById(deviceId);
			if (device == null) {
				LOGGER.warning("Device id not found:" + deviceId);
				return;
			}
			DeviceOperations operations = device.getOperationInstance();
			switch (majorFunction) {
			case 0: /* create */
			{
				int desiredAccess = s.getLittleEndian32();
				s.skipPosition(8);
				int fileAttributes = s.getLittleEndian32();
				int sharedAccess = s.getLittleEndian32();
				int createDisposition = s.getLittleEndian32();
				int createOptions = s.getLittleEndian32();
				int pathLength = s.getLittleEndian32();
				String path = "";
				// The path is read only when its byte length is positive and below 512 (pathLength
				// / 2 under 256); otherwise createFile receives an empty path.
				if (pathLength > 0 && pathLength / 2 < 256) {
					path = s.getUnicodeString(pathLength);
				}
				// createFile returns two values: the first goes out as the status and the second
				// as the next 32-bit field.
				int[] result = operations.createFile(deviceId, desiredAccess, fileAttributes,
						sharedAccess, createDisposition, createOptions, path);
				// 21 bytes: 4-byte header, device id, completion id, two 32-bit values and one
				// trailing byte.
				DataView reply = new DataView(21);
				reply.setLittleEndian16(0x4472);
				reply.setLittleEndian16(0x4943);
				reply.setLittleEndian32(deviceId);
				reply.setLittleEndian32(completionId);
				reply.setLittleEndian32(result[0]);
				reply.setLittleEndian32(result[1]);
				reply.setByte(0);
				reply.markEnd();
				sendData(reply);
				return;
			}
			case 2: /* close */
			{
				s.skipPosition(32);
				int result = operations.closeFile(fileId);
				DataView reply = new DataView(21);
				reply.setLittleEndian16(0x4472);
				reply.setLittleEndian16(0x4943);
				reply.setLittleEndian32(deviceId);
				reply.setLittleEndian32(completionId);
				reply.setLittleEndian32(result);
				// Skipping 5 bytes keeps this reply at the same 21-byte size as the others.
				reply.skipPosition(5);
				reply.markEnd();
				sendData(reply);
				return;
			}
			case 3: /* read */
			{
				int length = s.getLittleEndian32();
				long offset = s.getLittleEndian64();
				s.skipPosition(20);
				// A negative length cannot size a buffer, so the request is completed with the
				// default status and zero length.
				if (length < 0) {
					DataView reply = new DataView(21);
					reply.setLittleEndian16(0x4472);
					reply.setLittleEndian16(0x4943);
					reply.setLittleEndian32(deviceId);
					reply.setLittleEndian32(completionId);
					reply.setLittleEndian32(status);
					reply.setLittleEndian32(0);
					reply.setByte(0);
					reply.markEnd();
					sendData(reply);
					return;
				}
				// readFile reports the byte count back through lengthHolder[0] and the reply is
				// sized from it, so 100 bytes read give a 20 + 100 = 120-byte reply.
				int[] lengthHolder = new int[1];
				lengthHolder[0] = length;
				byte[] buffer = new byte[length];
				int result = operations.readFile(fileId, lengthHolder, offset, buffer, 0);
				int readLength = lengthHolder[0];
				DataView reply = new DataView(readLength + 20);
				reply.setLittleEndian16(0x4472);
				reply.setLittleEndian16(0x4943);
				reply.setLittleEndian32(deviceId);
				reply.setLittleEndian32(completionId);
				reply.setLittleEndian32(result);
				reply.setLittleEndian32(readLength);
				// The read bytes are copied in at the current position, then the position is moved
				// past them before markEnd.
				reply.copyFromByteArray(buffer, 0, reply.getPosition(), readLength);
				reply.skipPosition(readLength);
				reply.markEnd();
				sendData(reply);
				// After sending, the thread pauses for the device's writeDelay; an interrupt
				// during the pause just ends processing.
				if (device.writeDelay > 0) {
					try {
						Thread.sleep(device.writeDelay);
						return;
					} catch (InterruptedException e) {
						return;
					}
				}
				break;
			}
			case 4: /* write */
			{
				int length = s.getLittleEndian32();
				long offset = s.getLittleEndian64();
				s.skipPosition(20);
				// The write data is passed in place as the message's backing array and current
				// position and then skipped; the reply reports the requested length.
				int result = operations.writeFile(fileId, length, offset, s.getData(), s.getPosition());
				s.skipPosition(length);
				DataView reply = new DataView(21);
				reply.setLittleEndian16(0x4472);
				reply.setLittleEndian16(0x4943);
				reply.setLittleEndian32(deviceId);
				reply.setLittleEndian32(completionId);
				reply.setLittleEndian32(result);
				reply.setLittleEndian32(length);
				reply.setByte(0);
				reply.markEnd();
				sendData(reply);
				return;
			}
			case 5: /* query information */
			{
				int infoClass = s.getLittleEndian32();
				// Skips the input-buffer length read here plus 24 more bytes; queryFileInfo builds
				// the whole reply, and the cast requires FileSystemOperations.
				s.skipPosition(s.getLittleEndian32() + 24);
				sendData(((FileSystemOperations) operations)
						.queryFileInfo(fileId, infoClass, deviceId, completionId));
				return;
			}
			case 6: /* set information */
			{
				System.out.println("DC 382: set...");
				int infoClass = s.getLittleEndian32();
				s.getLittleEndian32();
				s.skipPosition(24);
				// setFileInfo reads its input straight from s, positioned after the 24 skipped
				// bytes.
				int result = ((FileSystemOperations) operations).setFileInfo(fileId, infoClass, s);
				DataView reply = new DataView(21);
				reply.setLittleEndian16(0x4472);
				reply.setLittleEndian16(0x4943);
				reply.setLittleEndian32(deviceId);
				reply.setLittleEndian32(completionId);
				reply.setLittleEndian32(result);
				reply.setLittleEndian32(0);
				reply.setByte(0);
				reply.markEnd();
				sendData(reply);
				return;
			}
			case 10: /* query volume information */
			{
				int infoClass = s.getLittleEndian32();
				s.getLittleEndian32();
				s.skipPosition(24);
				sendData(((FileSystemOperations) operations)
						.queryVolumeInfo(fileId, infoClass, deviceId, completionId));
				return;
			}
			case 12: /* directory query */
				// Only minor function 1 is handled; any other minor function, like a null result
				// from deviceControl, leaves the switch and returns with no reply.
				if (minorFunction == 1) {
					int infoClass = s.getLittleEndian32();
					boolean initialQuery = s.getByte() != 0;
					int pathLength = s.getLittleEndian32();
					s.skipPosition(23);
					String pattern;
					// The pattern is read only on the initial query; later queries pass null.
					if (initialQuery && pathLength > 0) {
						pattern = s.getUnicodeString(pathLength);
					} else {
						pattern = null;
					}
					sendData(((FileSystemOperations) operations)
							.queryDirectoryInfo(fileId, infoClass, pattern, deviceId, completionId));
					return;
				}
				break;
			case 14: /* device control */
			{
				s.getLittleEndian32();
				s.getLittleEndian32();
				int ioControlCode = s.getLittleEndian32();
				s.skipPosition(20);
				// deviceControl reads its input from s and returns the full reply, or null for
				// none.
				DataView reply = operations.deviceControl(ioControlCode, deviceId, completionId, s);
				if (reply != null) {
					sendData(reply);
					return;
				}
				break;
			}
			case 17: /* lock control, answered by the default reply below */
			{
				s.getLittleEndian32();
				s.getLittleEndian32();
				int numLocks = s.getLittleEndian32();
				s.skipPosition(20);
				// Each lock's two 64-bit values are read and discarded; status ends as the last
				// lockStatus result and the case falls through to the default reply.
				for (int lock = 0; lock < numLocks; lock++) {
					s.getLittleEndian64();
					s.getLittleEndian64();
					status = FileSystemOperations.lockStatus();
				}
			}
			default:
			{
				DataView reply = new DataView(21);
				reply.setLittleEndian16(0x4472);
				reply.setLittleEndian16(0x4943);
				reply.setLittleEndian32(deviceId);
				reply.setLittleEndian32(completionId);
				reply.setLittleEndian32(status);
				reply.setLittleEndian32(0);
				reply.setByte(0);
				reply.markEnd();
				sendData(reply);
				break;
			}
			}
			return;
		}
		case 0x496E: /* server announce */
			// 12 bytes: header, two 16-bit values and the client id.
			DataView sout = new DataView(12);
			sout.setLittleEndian16(0x4472);
			sout.setLittleEndian16(0x4343);
			sout.setLittleEndian16(1);
			sout.setLittleEndian16(5);
			clientId = -2124491875;
			sout.setBigEndian32(clientId);
			sout.markEnd();
			sendData(sout);

			/* Send the client name */
			String computerName = deviceRegistry.host + "\0";
			// The name ends with a NUL and is sent as UTF-16, two bytes per char: host "pc" gives
			// 3 chars, cl = 6 and a 22-byte message.
			int cl = computerName.length() << 1;
			DataView spn = new DataView( 16 + cl);
			spn.setLittleEndian16(0x4472);
			spn.setLittleEndian16(0x434E);
			spn.setLittleEndian32(1);
			spn.setLittleEndian32(0);
			spn.setLittleEndian32(cl);
			spn.setUnicodeString(computerName);
			spn.markEnd();
			sendData(spn);
			break;
		case 0x5350: /* capabilities */
			parseClientCapabilities(s);
			break;
		case 0x554C: /* user logged on */
			break;

		case 0x6472: /* device reply */
			// The two 32-bit values are read and ignored.
			s.getLittleEndian32();
			s.getLittleEndian32();
			break;
		default:
			System.out.println("XXXXXXXXXXXX: unimplemented Pack id=" + packetId);
			break;
		}
	}

	@Override
	public void close() {
		// Closes the open files of every registered device, not only the redirectable ones.
		if (deviceRegistry != null) {
			for (RedirectedDevice rd : deviceRegistry.devices) {
				DeviceOperations deviceInstance = rd.getOperationInstance();
				if (deviceInstance != null) {
					deviceInstance.closeAllFiles();
				}
			}
		}
	}

	@Override
	public void open() {
	}

	/**
	 * Registers the device first so it has its id, then sends a one-entry device list for it.
	 */
	public final void addDevice(DeviceInfo drive) throws IOException, CryptoException {
		DeviceInfo[] devices = new DeviceInfo[1];
		devices[0] = drive;
		deviceRegistry.addDevice(drive);
		sendDeviceList(devices);

	}

}
