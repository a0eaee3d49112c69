package com.privitra;

import com.privitra.gateway.Config;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes a session recording on its own thread: the 64-byte header PlaybackThread reads, then
 * one frame (ms from the start, length, data) per entry. The duration in the header is filled in
 * when the recording ends.
 */
public class Recorder extends Thread {
	/** Folder under the web root that recordings are written to, so PLAY can open them. */
	static final String FOLDER = "recordings";
	private static final int VERSION = 1, HEADER_SIZE = 64, SIZE_OFFSET = 6, DURATION_OFFSET = 19;
	private static final Logger logger = Logger.getLogger(Recorder.class.getName());

	public final File outputFile;
	public Map<String, String> properties;
	/** Largest file size in bytes; 0 for no limit. */
	public long sizeLimit;
	public RecordingListener listener;
	public volatile boolean running = true;
	public final Object lock = new Object();
	/** The session's size and colour depth; the header gets their last values at the end. */
	public volatile int width, height, colorDepth;

	private final ArrayDeque<RecordEntry> queue = new ArrayDeque<RecordEntry>();
	private final ArrayDeque<Integer> times = new ArrayDeque<Integer>();
	private final DataOutputStream out;
	private final long start = System.currentTimeMillis();
	private long size = HEADER_SIZE;
	private boolean limitReported;

	/**
	 * @param properties name, namesuffix, filetag, width, height and color of the recording
	 */
	public Recorder(Map<String, String> properties) throws IOException {
		super("Recorder");
		this.properties = properties;
		outputFile = createFile(properties.get("name"), properties.get("namesuffix"));
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
		byte[] tag = new byte[4];
		byte[] t = String.valueOf(properties.get("filetag")).getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, tag, 0, Math.min(4, t.length));
		width = toInt(properties.get("width"));
		height = toInt(properties.get("height"));
		colorDepth = toInt(properties.get("color"));
		out.write(tag);
		out.writeShort(VERSION);
		out.writeShort(width);
		out.writeShort(height);
		out.write(colorDepth);
		out.write(new byte[8]);
		out.writeLong(0);
		out.writeInt(0);
		out.write(new byte[33]);
	}

	private static int toInt(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * A new file for a recording named name, in the recordings folder of the web root.
	 */
	public static File createFile(String name, String suffix) {
		File dir = new File(Config.getInstance().getWWWRoot(), FOLDER);
		dir.mkdirs();
		String base = (name == null ? "session" : name) + "_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		String ext = suffix == null ? "" : suffix;
		File f = new File(dir, base + ext);
		for (int i = 1; f.exists(); i++)
			f = new File(dir, base + "-" + i + ext);
		return f;
	}

	public boolean isActive() {
		return running && isAlive();
	}

	/**
	 * Queues an entry, timed now; ignored once the recording has ended.
	 */
	public void add(RecordEntry entry) {
		boolean report = false;
		synchronized (lock) {
			if (!running)
				return;
			queue.addLast(entry);
			times.addLast((int) (System.currentTimeMillis() - start));
			size += 8 + entry.data.length;
			if (sizeLimit > 0 && size >= sizeLimit && listener != null && !limitReported) {
				limitReported = true;
				report = true;
			}
			lock.notifyAll();
		}
		if (report) {
			final RecordingListener l = listener;
			final long limit = sizeLimit;
			// not on this thread: the listener stops this recording and waits for its thread
			new Thread(() -> l.onSizeReachLimit(limit), "RecordingLimit").start();
		}
	}

	/**
	 * Ends the recording: the thread writes what is queued, the duration, and closes the file.
	 */
	public void finish() {
		synchronized (lock) {
			running = false;
			lock.notifyAll();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				RecordEntry e;
				int time;
				synchronized (lock) {
					while (running && queue.isEmpty())
						lock.wait();
					if (queue.isEmpty())
						break;
					e = queue.pollFirst();
					time = times.pollFirst();
				}
				out.writeInt(time);
				out.writeInt(e.data.length);
				out.write(e.data);
			}
		} catch (IOException | InterruptedException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		} finally {
			running = false;
			try {
				out.close();
				try (RandomAccessFile f = new RandomAccessFile(outputFile, "rw")) {
					f.seek(SIZE_OFFSET);
					f.writeShort(width);
					f.writeShort(height);
					f.write(colorDepth);
					f.seek(DURATION_OFFSET);
					f.writeLong(System.currentTimeMillis() - start);
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			logger.info("Recording written: " + outputFile);
		}
	}
}
