/*
 * Starts an RDP runner whose data processor has a null output and empty bodies for every callback
 * overridden here, so input, screen, audio and clipboard events reaching these methods produce
 * nothing. getCachableInstance wires the processor into the RdpConfig before building the
 * RdpRunner from it. It then tags the runner with the cache id, attaches a CacheEventHandler built
 * from that id and runner, and starts it. The returned runner is the only handle to the session.
 */
package com.privitra.websocket.rdp;

import com.privitra.AudioFormat;
import com.privitra.PacketTiming;
import com.privitra.RdpDataProcessor;
import com.privitra.RdpRunner;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.ServerCapability;
import com.privitra.KeyValuePair;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.CacheEventHandler;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;

import java.io.IOException;
import java.util.List;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

public class CacheProcessor extends RdpDataProcessor {

	public CacheProcessor(OutputInterface output, boolean sendClearToClient, RdpConfig config) {
		super(output, sendClearToClient);
	}

	@Override
	public void processMouseInput(int flag, int x, int y) {
	}

	@Override
	public void processSlowPath(DataView dv) throws IOException {
	}
	
	@Override
	public void isReadyToSend(ServerCapability serverCapability) throws IOException {
	}

	@Override
	public void processFastPath(DataView dv, int pos, int size) throws IOException {
	}

	@Override
	public void showMessge(int id, String message) throws IOException {
	}

	@Override
	public void send(String json) throws IOException {
	}

	@Override
	public void processCopy(KeyValuePair kvp, int uid) {
	}

	@Override
	public void setAudioFormat(AudioFormat audioFormat) throws IOException {

	}

	@Override
	public void writeAudioData(PacketTiming packetTiming, byte[] data, int offset, int size) throws IOException {

	}

	@Override
	public void closeAudio() throws IOException {
	}

	@Override
	public void setVolume(int left, int right) throws IOException {
	}

	@Override
	public void reqClipboardData(String format, int uid) throws IOException {
	}

	@Override
	public void addChild(DataProcessor dp) {

	}

	@Override
	public void removeChild(DataProcessor dp) {

	}

	@Override
	public List<SessionInformation> getChildrenAndParent() {
		// Returns null rather than an empty list, so callers must check for null.
		return null;
	}

	@Override
	public List<SessionInformation> getChildren() {
		// Also null, not an empty list.
		return null;
	}

	@Override
	public boolean isShadowing() {
		// Always reports that this processor is not shadowing.
		return false;
	}

	@Override
	public void processChannel(DataView dv, String channel) throws IOException {
		
	}
	
	@Override
	public void onCapabilityChange(int changeFlags, ServerCapability serverCapability) throws IOException {
	}
	
	@Override
	public void requireCredential(String domain, String nbDomain, String nbComputer) {
	}
	
	/**
	 * Any SessionConfig that is not an RdpConfig, including null, gets null back.
	 */
	public static Runner getCachableInstance(SessionConfig sessionConfig, String cacheid) {
		if (sessionConfig instanceof RdpConfig) {
			RdpConfig config = (RdpConfig) sessionConfig;
			RdpDataProcessor processor = new CacheProcessor(null, false, config);
			// Set before the runner is built, because the runner takes this config.
			config.dataProcessor = processor;
			RdpRunner runner = new RdpRunner(config, null);
			runner.cacheId = cacheid;
			// The listener and cache id are set before start, so they are in place when the runner
			// begins.
			processor.setListener(new CacheEventHandler(cacheid, runner));
			runner.start();
			return runner;
		}

		return null;
	}
}
