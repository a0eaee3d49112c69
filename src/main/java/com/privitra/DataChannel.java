/*
 * Handles one channel's orders. Each incoming order is a 16-bit type and a 16-bit length followed
 * by a body, and process either consumes that body or answers it. Order type 5 triggers a fixed
 * reply sequence: an execute request built from the constructor's path, arguments and directory,
 * plus two area orders sized from setSize. Every outgoing order starts from createOrder and is
 * sent with sendData. A nonzero status in order 128 throws RdpFeatureException, and order 0x0f
 * goes to the overridable onServerMessage hook.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class DataChannel extends AbstractChannel {

	protected String exePath;
	protected String arguments;
	protected String workingDir;
	/**
	 * Width and height stay 0 until setSize runs, and the area orders sent on order type 5 use
	 * them. So setSize must be called before that order arrives; setSize(1024, 768), for example,
	 * gives height - 40 = 728.
	 */
	protected int width;
	protected int height;

	public DataChannel(String name, String dir, String arg) {
		this.exePath = name;
		this.workingDir = dir;
		this.arguments = arg;
	}
	
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	public void open() {		
	}

	@Override
	public String getName() {
		return "rail";
	}
	
	@Override
	public int getFlags() {
		return 0xC0A00000;
	}

	@Override
	public void process(DataView data) throws IOException,
			CryptoException, InterruptedException, RdpProtocolException {
		int orderType = data.getLittleEndian16();
		// The length field is read only to step past it; each case then consumes its own body by a
		// fixed layout.
		data.getLittleEndian16();
		switch(orderType)  {
		case 5:
			// This 32-bit value is echoed back unchanged in the type 5 reply. The 0xb order with
			// value 1 is sent before it, and the execute request after it.
			int emuWindow = data.getLittleEndian32();
			DataView d = createOrder(0xb, 8);
			d.setLittleEndian32(1);
			d.markEnd();
			sendData(d);
			
			d = DataChannel.createOrder(0x05, 8);
			d.setLittleEndian32(emuWindow);
			d.markEnd();
			sendData(d);		
			sendExecute(exePath, arguments, workingDir);
		
			d = createOrder(0x0d, 8);
			d.setLittleEndian32(0x0518);
			d.markEnd();
			sendData(d);
			
			// Length 18 is the 4-byte header, three 32-bit values (12 bytes) and 2 bytes for the
			// one-character string.
			d = createOrder(0x0003, 18);
			d.setLittleEndian32(0x0043);
			d.setLittleEndian32(126);
			d.setLittleEndian32(2);
			d.setUnicodeString("\0");
			d.markEnd();
			sendData(d);

			sendClientArea();
			
			d = createOrder(3, 9);
			d.setLittleEndian32(0x0021);
			d.setByte(0);
			d.markEnd();
			sendData(d);
			
			d = createOrder(3, 9);
			d.setLittleEndian32(0x0045);
			d.setByte(0);
			d.markEnd();
			sendData(d);

			d = createOrder(3, 9);
			d.setLittleEndian32(0x0025);
			d.setByte(0);
			d.markEnd();
			sendData(d);
			
			d = createOrder(3, 9);
			d.setLittleEndian32(0x100B);
			d.setByte(0);
			d.markEnd();
			sendData(d);
			sendHandshakeSetting();
			break;
		// Cases 8, 9, 10, 0x03 and 0x0d read and discard a fixed-size body, so the position ends
		// past the order; the values are not used.
		case 8:
			data.getLittleEndian32();
			data.getLittleEndian16();
			data.getLittleEndian16();
			data.getLittleEndian16();
			data.getBigEndian16();
			break;
		case 9:
			data.getLittleEndian32();
			data.getLittleEndian16();
			data.getLittleEndian16();
			data.getLittleEndian16();
			data.getLittleEndian16();
			break;
		case 10:
			data.getLittleEndian32();
			data.getLittleEndian16();
			data.getLittleEndian16();
			data.getLittleEndian16();
			data.getLittleEndian16();
			data.getLittleEndian16();
			data.getLittleEndian16();
			data.getLittleEndian16();
			data.getLittleEndian16();
			break;
		case 0x03:
			data.getLittleEndian32();
			data.getByte();
			break;
		case 0x0d:
			data.skipPosition(4);
			break;
		case 128://Server Exec Result PDU order
			data.skipPosition(2);
			// Code 0 passes silently and any other code throws; codes not listed, such as 4, keep
			// the description Unknown.
			int code = data.getLittleEndian16();
			String appDescription = "Unknown";
			switch(code) {
			case 1:
				appDescription = "The Client Execute request could not be satisfied because the server is not monitoring the current input desktop.";
				break;
			case 2:
				appDescription = "The Execute request could not be satisfied because the request PDU was malformed.";
				break;
			case 3:
				appDescription = "The Client Execute request could not be satisfied because the requested application was blocked by policy from being launched on the server.";
				break;
			case 5:
				appDescription = "The Client Execute request could not be satisfied because the application or file path could not be found.";
				break;
			case 6:
				appDescription = "The Client Execute request could not be satisfied because an unspecified error occurred on the server.";
				break;
			case 7:
				appDescription = "The Client Execute request could not be satisfied because the remote session is locked.";
				break;
			}
			if (code != 0) {
				throw new RdpFeatureException(appDescription);
			}
			break;
		case 0x0f:
			int handle = data.getLittleEndian32();
			String title = data.getUnicodeString(512);
			this.onServerMessage(handle, title);
			break;
		default:
			// Unrecognised types are only printed to standard output, and their bodies are left
			// unread.
			System.out.println("XXXXXXXXX Rail order, type="+orderType);
			break;
		}
	}
	
	/**
	 * Empty hook for order 0x0f; a subclass overrides it to receive the handle and title.
	 */
	public void onServerMessage(int handle, String title) {}
	
	@Override
	public void close() {
	}
	
	protected final void sendClientArea() throws IOException, CryptoException {
		// The order is 16 bytes: the 4-byte header, a 32-bit value and four 16-bit fields. For
		// 1024×768 the fields are 0, 728, 1024, 768, while sendHandshakeSetting sends 0, 0, 1024,
		// 728.
		DataView d = createOrder(3, 16);
		int flag = 0xf000;
		d.setLittleEndian32(flag);
		d.setLittleEndian16(0);
		d.setLittleEndian16(height - 40);
		d.setLittleEndian16(width);
		d.setLittleEndian16(height);
		d.markEnd();
		sendData(d);	
	}
	
	protected final void sendHandshakeSetting() throws IOException, CryptoException {
		DataView d = createOrder(3, 16);
		int flag = 0x0000002f;
		d.setLittleEndian32(flag);
		d.setLittleEndian16(0);
		d.setLittleEndian16(0);
		d.setLittleEndian16(width);
		d.setLittleEndian16(height-40);
		d.markEnd();
		sendData(d);	
	}
	
	protected final void sendRectangleOrder(int areaWidth, int areaHeight) throws IOException, CryptoException {
		DataView d = createOrder(3, 16);
		int flag =  0x0000F001;
		d.setLittleEndian32(flag);
		d.setLittleEndian16(0);
		d.setLittleEndian16(0);
		// The last two fields are the inclusive far corner, so an 800×600 area is sent as 799 and
		// 599.
		d.setLittleEndian16(areaWidth-1);
		d.setLittleEndian16(areaHeight-1);
		d.markEnd();
		sendData(d);
	}
	
	public final void sendExecute(String exePath, String arguments, String workingDir) throws IOException,
			CryptoException {
		if (exePath == null || exePath.length() <= 0) {
			return;
		}
		// Each length is the character count doubled. For example, path "notepad" (7 chars) with
		// null directory and arguments gives size 12 + 14 = 26.
		int exeAppLen = exePath.length() << 1;
		int size = 4 + 2 + 2 + 2 + 2; // order header, flags and the three length fields
		int flags = 0x0008;
		int dirSize = 0;
		if (workingDir != null) {
			dirSize = workingDir.length() << 1;
			flags = 0x0008 | 0x0001;
			size += dirSize;
		}
		int argumentSize = 0;
		if (arguments != null) {
			argumentSize = arguments.length() << 1;
			size += argumentSize;
		}
		size += exeAppLen;
		DataView data = createOrder(0x0001, size);
		// A path starting with "||" leaves out bits 0x0004 and 0x0002, but the prefix itself is
		// still sent and counted in the path length.
		boolean askbeffore = !exePath.startsWith("||");
		if (askbeffore) {
		  flags = flags | 0x0004 | 0x0002;
		}
		data.setLittleEndian16(flags);
		data.setLittleEndian16(exeAppLen);
		data.setLittleEndian16(dirSize);
		data.setLittleEndian16(argumentSize);
		// The strings follow the same order as their length fields. A null string writes no bytes,
		// which matches its length of 0.
		writeOptionalString(data, exePath);
		writeOptionalString(data, workingDir);
		writeOptionalString(data, arguments);
		data.markEnd();
		sendData(data);
	}
	private static final void writeOptionalString(DataView d, String s) {
		if (s != null && s.length() >= 0) {
			d.setUnicodeString(s);
		}
	}
	/**
	 * The length is the whole order size, including these 4 header bytes, and is also the buffer
	 * capacity.
	 */
	public static final DataView createOrder(int type, int length) {
		DataView d = new DataView(length);
		d.setLittleEndian16(type);
		d.setLittleEndian16(length);
		return d;
	}

}
