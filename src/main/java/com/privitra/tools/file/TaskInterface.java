package com.privitra.tools.file;

/**
 * A job run again and again by a scheduler.
 */
public interface TaskInterface {
	void execute();
}
