package com.privitra;

/**
 * The client's monitors (monitorDef): one row per monitor, left, top, right, bottom and 1 for
 * the primary one; minX and minY are the top-left corner of the whole desktop.
 */
public class MonitorLayout {
	public final int[][] entries;
	public final int[][] bounds;
	public final int minX, minY;

	public MonitorLayout(int[][] entries) {
		this.entries = entries;
		this.bounds = entries;
		int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE;
		for (int[] m : entries) {
			x = Math.min(x, m[0]);
			y = Math.min(y, m[1]);
		}
		minX = entries.length == 0 ? 0 : x;
		minY = entries.length == 0 ? 0 : y;
	}
}
