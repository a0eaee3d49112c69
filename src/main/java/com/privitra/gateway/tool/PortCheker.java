package com.privitra.gateway.tool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Probes a TCP port up to a number of times, waiting the interval (ms) between attempts.
 */
public class PortCheker implements Runnable {
	private String host;
	private int port;
	private int times;
	private int interval;
	public boolean isUnknownHost;
	public boolean connected;

	public PortCheker(String host, int port, int times, int interval) {
		this.host = host;
		this.port = port;
		this.times = times;
		this.interval = interval;
	}

	@Override
	public void run() {
		for (int i = 0; i < times && !connected; i++) {
			if (i > 0 && interval > 0) {
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					return;
				}
			}
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(host, port), interval > 0 ? interval : 5000);
				connected = true;
			} catch (UnknownHostException e) {
				isUnknownHost = true;
				return;
			} catch (IOException e) {
			}
		}
	}
}
