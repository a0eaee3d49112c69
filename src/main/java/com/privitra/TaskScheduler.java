package com.privitra;

import com.privitra.tools.file.PeriodTask;
import com.privitra.tools.file.TaskInterface;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The gateway's shared timer: tasks with a period of their own, and one PeriodTask thread for
 * the file watchers.
 */
public final class TaskScheduler {
	private static final Logger logger = Logger.getLogger(TaskScheduler.class.getName());

	/** Milliseconds between two runs of the shared PeriodTask. */
	private static final long FILE_CHECK_PERIOD = 10000;

	private static final TaskScheduler instance = new TaskScheduler();
	private static final PeriodTask task = new PeriodTask(FILE_CHECK_PERIOD);

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "TaskScheduler");
		t.setDaemon(true);
		return t;
	});

	private TaskScheduler() {
	}

	public static TaskScheduler getInstance() {
		return instance;
	}

	/** The shared PeriodTask; the first user starts it. */
	public static PeriodTask getTask() {
		return task;
	}

	/** Runs the task every periodMs milliseconds, the first time after one period. */
	public void addTask(final TaskInterface t, int periodMs) {
		executor.scheduleAtFixedRate(() -> {
			try {
				t.execute();
			} catch (Throwable e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}, periodMs, periodMs, TimeUnit.MILLISECONDS);
	}
}
