package com.privitra;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import net.renvatec.utils.DataView;

/**
 * Static helpers of the RDP session: the TPKT header and wake-on-LAN.
 */
public class PdfPrintAction {

	/**
	 * TPKT header: version 3, reserved 0, then the total packet length big-endian.
	 */
	public static void writeTpktHeader(DataView view, int totalLength) {
		view.setByte(3);
		view.setByte(0);
		view.setBigEndian16(totalLength);
	}

	/**
	 * Sends a magic packet (6 x 0xFF, then the MAC 16 times) to UDP port 9 of ip, which may be a
	 * broadcast address. The MAC may be written with ':' or '-' between the bytes, or without.
	 */
	public static void wakeOnLan(String ip, String mac) throws IOException {
		String hex = mac.replaceAll("[:\\-\\s]", "");
		if (hex.length() != 12) {
			throw new IOException("Invalid MAC address: " + mac);
		}
		byte[] macBytes = new byte[6];
		for (int i = 0; i < 6; i++) {
			macBytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		byte[] packet = new byte[6 + 16 * 6];
		for (int i = 0; i < 6; i++) {
			packet[i] = (byte) 0xff;
		}
		for (int i = 6; i < packet.length; i += 6) {
			System.arraycopy(macBytes, 0, packet, i, 6);
		}
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(ip), 9));
		}
	}
}
