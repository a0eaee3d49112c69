package com.privitra;

import com.privitra.gateway.Config;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The open audio sinks by key (the session id). A sink appends the stream's data blocks as they
 * come to "&lt;key&gt;.pcm" in the disposable web folder; it is finished once a write has failed.
 */
public final class AudioSinks {

	private static final Logger LOG = Logger.getLogger(AudioSinks.class.getName());
	private static final ConcurrentHashMap<String, AudioSink> sinks = new ConcurrentHashMap<String, AudioSink>();

	private AudioSinks() {
	}

	/** The open sink of the key, or a new one. */
	public static AudioSink open(String key) throws IOException {
		AudioSink sink = sinks.get(key);
		if (sink == null) {
			sink = new FileSink(new File(Config.getInstance().getWWWDisposable(), key + ".pcm"));
			AudioSink other = sinks.putIfAbsent(key, sink);
			if (other != null) {
				sink.close();
				sink = other;
			}
		}
		return sink;
	}

	public static void remove(String key) {
		sinks.remove(key);
	}

	private static final class FileSink implements AudioSink {
		private final OutputStream out;
		private volatile boolean finished;

		FileSink(File file) throws IOException {
			out = new BufferedOutputStream(new FileOutputStream(file, true));
		}

		@Override
		public void write(byte[] data) {
			try {
				out.write(data);
			} catch (IOException e) {
				LOG.log(Level.WARNING, e.getMessage(), e);
				finished = true;
			}
		}

		@Override
		public boolean isFinished() {
			return finished;
		}

		@Override
		public void close() throws IOException {
			finished = true;
			out.close();
		}
	}
}
