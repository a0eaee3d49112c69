package com.privitra.websocket.general;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import net.renvatec.rdp.interfaces.RdpConfig;

/**
 * Keeps connected runners that no browser holds (a pre-connected or saved RDP session) until a
 * later connection takes them by key, or until their timeout (seconds) ends them.
 */
public class RunnerPool {
	private static final Logger LOG = Logger.getLogger(RunnerPool.class.getName());
	private static final RunnerPool instance = new RunnerPool();

	private final Map<String, Runner> runners = new HashMap<String, Runner>();
	private final Timer timer = new Timer("RunnerPool", true);

	public static RunnerPool getInstance() {
		return instance;
	}

	public synchronized boolean contains(String key) {
		return runners.containsKey(key);
	}

	/**
	 * Takes the runner kept under key out of the pool; null when there is none or it has ended.
	 */
	public synchronized Runner pop(String key, RdpConfig config) {
		Runner runner = runners.remove(key);
		if (runner != null && !runner.isAlive()) {
			LOG.info("Cached session ended before it was taken: " + key);
			return null;
		}
		return runner;
	}

	public synchronized void push(final String key, final Runner runner, int timeout, int policy) {
		runner.cacheId = key;
		runner.startTime = System.currentTimeMillis();
		runner.timeout = timeout;
		runner.cachePolicy = policy;
		Runner old = runners.put(key, runner);
		if (old != null && old != runner)
			old.exit();
		if (timeout > 0) {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (remove(key, runner))
						runner.exit();
				}
			}, timeout * 1000L);
		}
	}

	/**
	 * Drops key when it still holds runner.
	 */
	public synchronized boolean remove(String key, Runner runner) {
		if (runners.get(key) != runner)
			return false;
		runners.remove(key);
		return true;
	}
}
