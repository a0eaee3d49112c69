package com.privitra.tools;

/**
 * One-shot timer that can be pushed back while it runs. The callback is made on the timer's own
 * thread without holding the timer's lock; isRunning is false from the moment the timeout is due.
 */
public final class TimeoutTimer implements Runnable {

	private final TimeoutCallbackInterface callback;
	private long timeoutMillis;
	private long deadline;
	private boolean running;

	public TimeoutTimer(long timeoutMillis, TimeoutCallbackInterface callback) {
		this.timeoutMillis = timeoutMillis;
		this.callback = callback;
	}

	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		deadline = System.nanoTime() + timeoutMillis * 1000000L;
		Thread t = new Thread(this, "TimeoutTimer");
		t.setDaemon(true);
		t.start();
	}

	public synchronized boolean isRunning() {
		return running;
	}

	/** Makes a running timer fire timeoutMillis from now instead. */
	public synchronized void reset(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
		deadline = System.nanoTime() + timeoutMillis * 1000000L;
		notifyAll();
	}

	@Override
	public void run() {
		synchronized (this) {
			long left;
			while ((left = deadline - System.nanoTime()) > 0) {
				try {
					wait(left / 1000000L, (int) (left % 1000000L));
				} catch (InterruptedException e) {
					running = false;
					return;
				}
			}
			running = false;
		}
		callback.tiemeoutFired();
	}
}
