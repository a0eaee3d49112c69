package com.privitra.websocket.general;

import com.privitra.RdpRunner;

/**
 * Listens to a pooled runner's processor: when the cached session closes, it leaves the pool.
 */
public class CacheEventHandler implements DataProcessListener {
	private final String cacheId;
	private final RdpRunner runner;

	public CacheEventHandler(String cacheId, RdpRunner runner) {
		this.cacheId = cacheId;
		this.runner = runner;
	}

	@Override
	public void beforeConnect() {
	}

	@Override
	public void onClose() {
		RunnerPool.getInstance().remove(cacheId, runner);
	}
}
