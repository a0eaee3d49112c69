package com.privitra;

/**
 * Client monitors. Each row is left, top, right, bottom and the primary flag, the order of
 * TS_MONITOR_DEF; minX/minY is the top-left corner of the virtual desktop.
 */
public final class MonitorLayout {

	public final int[][] entries;
	public final int[][] bounds;
	public int minX;
	public int minY;

	public MonitorLayout(int[][] rows) {
		entries = rows;
		bounds = rows;
		for (int i = 0; i < rows.length; i++) {
			if (i == 0 || rows[i][0] < minX) minX = rows[i][0];
			if (i == 0 || rows[i][1] < minY) minY = rows[i][1];
		}
	}
}
