package com.privitra.tools.file;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A daemon thread that runs all its tasks once every period.
 */
public class PeriodTask extends Thread {
	private static final Logger logger = Logger.getLogger(PeriodTask.class.getName());

	private final List<TaskInterface> tasks = new CopyOnWriteArrayList<TaskInterface>();
	private final long period;

	public PeriodTask(long periodMs) {
		super("PeriodTask");
		this.period = periodMs;
		setDaemon(true);
	}

	public void addTask(TaskInterface task) {
		tasks.add(task);
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				return;
			}
			for (TaskInterface task : tasks) {
				try {
					task.execute();
				} catch (Throwable t) {
					logger.log(Level.WARNING, t.getMessage(), t);
				}
			}
		}
	}
}
