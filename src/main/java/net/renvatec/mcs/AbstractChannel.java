package net.renvatec.mcs;

import com.privitra.RdpProtocolException;

import java.io.IOException;
import java.util.Arrays;

import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * virtual Channel base class.
 */
public abstract class AbstractChannel {

	/** virtual channel id */
	private int channelId = 0;

	protected static final int CHANNEL_OPTION_INITIALIZED = (int) 0x80000000;
	protected static final int CHANNEL_OPTION_ENCRYPT_RDP = (int) 0x40000000;
	protected static final int CHANNEL_OPTION_COMPRESS_RDP = (int) 0x00800000;
	protected static final int CHANNEL_OPTION_SHOW_PROTOCOL = (int) 0x00200000;
	protected static final int CHANNEL_OPTION_REMOTE_CONTROL_PERSISTENT = (int) 0x00100000;

	protected static final int REMOTE_CONTROL_PERSISTENT = 0x100000;

	// VC: chunking
	public static final int CHANNEL_CHUNK_LENGTH = 1600;
	// VC: flags
	public static final int CHANNEL_FLAG_FIRST = 0x01;
	public static final int CHANNEL_FLAG_LAST = 0x02;
	public static final int CHANNEL_FLAG_SHOW_PROTOCOL = 0x10;

	// VC: names and options
	public abstract String getName();

	public abstract int getFlags();

	/** secure layer is registered */
	protected SecureLayer secure = null;

	private byte[] fragment_buffer = new byte[0];
	private int bufferIdx = 0;
	private int bufferSize = 0;
	private boolean fragmentPending = false;

	/**
	 * Get virtual Channel Identifier.
	 * 
	 * @return Channel ID
	 */
	public int getChannelId() {
		return channelId;
	}

	/**
	 * Set virtual Channel Identifier
	 * 
	 * @param channelId
	 *            Channel ID
	 */
	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	/**
	 * Register secure layer to virtual channel.
	 * 
	 * @param secure
	 *            SecureLayer object
	 */
	public void registSecureLayer(SecureLayer secure) {
		this.secure = secure;
	}

	/**
	 * process received mcs data, reassembling fragmented chunks.
	 * 
	 * @param mcsData
	 *            input mcs data
	 * @throws IOException
	 *             if failed to parse received data
	 */
	public void processData(DataView mcsData) throws IOException,
			InterruptedException, CryptoException, RdpProtocolException {

		// Total length of the reassembled message, repeated in every chunk; only the value in a
		// FIRST chunk is used to size the buffer.
		int totalLength = mcsData.getLittleEndian32();
		int flags = mcsData.getLittleEndian32();

		// complete data in a single chunk
		if (((flags & CHANNEL_FLAG_FIRST) != 0)
				&& ((flags & CHANNEL_FLAG_LAST) != 0)) {
			process(mcsData);
			return;
		}

		// A FIRST chunk restarts reassembly and drops any partial message. A middle or LAST chunk
		// with no FIRST before it is rejected.
		if ((flags & CHANNEL_FLAG_FIRST) != 0) {
			// A negative total would make every later bounds check fail, so it is refused here and
			// reassembly is left inactive.
			if (totalLength < 0) {
				fragmentPending = false;
				throw new IOException("Invalid virtual channel length: "
						+ totalLength);
			}
			bufferIdx = 0;
			bufferSize = totalLength;
			fragmentPending = true;
		} else if (!fragmentPending) {
			throw new IOException(
					"Virtual channel fragment received without first chunk");
		}

		int bufferStartIdx = mcsData.getPosition();
		int partDataLength = mcsData.getEnd() - bufferStartIdx;
		// Each chunk must fit in the space the FIRST chunk announced. Any failure clears
		// fragmentPending, so the next message must start with a FIRST chunk.
		if (partDataLength < 0 || partDataLength > bufferSize - bufferIdx) {
			fragmentPending = false;
			throw new IOException(
					"Virtual channel fragment exceeds announced length");
		}
		int required = bufferIdx + partDataLength;
		if (fragment_buffer.length < required) {
			// The buffer at least doubles but never grows past the announced total, e.g. capacity
			// 1600, total 5000, required 3200 gives 3200, then 5000 on the next chunk.
			int newLength = Math.min(bufferSize,
					Math.max(required, fragment_buffer.length * 2));
			fragment_buffer = Arrays.copyOf(fragment_buffer, newLength);
		}
		System.arraycopy(mcsData.getData(), bufferStartIdx, fragment_buffer,
				bufferIdx, partDataLength);
		bufferIdx += partDataLength;

		if ((flags & CHANNEL_FLAG_LAST) != 0) {
			fragmentPending = false;
			// The view wraps the shared buffer without copying, so process must finish with the
			// data before the next FIRST chunk overwrites it.
			DataView view = new DataView(bufferIdx, fragment_buffer);
			view.markEnd(bufferIdx);

			process(view);
		}
	}

	/**
	 * process reassembled MCS data, subclass must implement this method
	 * for processing.
	 * 
	 * @param fragment
	 *            reassembled MCS data
	 * @throws IOException
	 *             if exception occurred on processing data
	 */
	public abstract void process(DataView fragment) throws IOException,
			InterruptedException, CryptoException, RdpProtocolException;

	/**
	 * send data to channel.
	 * 
	 * @param view
	 *            data to send
	 */
	public synchronized void sendData(DataView view) throws IOException,
			CryptoException {
		// With no connected secure layer the data is dropped silently and no exception is thrown.
		if (secure == null || !secure.isConnected())
			return;

		int start = 0;
		int end = view.getEnd();
		// VC header is 8 [Length(4) + Flags(4)]
		int vcOverhead = 8, flags, packetLength, vcHeaderLen;

		while (start < end) {
			int left = end - start;
			flags = 0;
			packetLength = Math
					.min(AbstractChannel.CHANNEL_CHUNK_LENGTH, left);
			vcHeaderLen = vcOverhead;
			// Reserves 8 extra header bytes when encryption is on; sendToChannel is passed the
			// same offset.
			DataView packet = secure.init(secure.encryption ? 8 : 0,
					packetLength + vcHeaderLen);
			if (start == 0) {
				flags |= CHANNEL_FLAG_FIRST;
			}
			// Example: 4000 bytes go out as chunks of 1600, 1600 and 800. FIRST is set on the
			// first chunk and LAST on the third. An empty view sends no chunk at all.
			if (start + packetLength >= end) {
				flags |= CHANNEL_FLAG_LAST;
			}

			// VC::flags
			if ((getFlags() & CHANNEL_OPTION_SHOW_PROTOCOL) != 0) {
				flags |= CHANNEL_FLAG_SHOW_PROTOCOL;
			}

			// Every chunk carries the full message length, not its own length.
			packet.setLittleEndian32(end);
			packet.setLittleEndian32(flags);
			packet.copyFromPacket(view, start, packet.getPosition(),
					packetLength);
			packet.skipPosition(packetLength);
			packet.markEnd();
			start += packetLength;

			// Only the guard at the top checks secure, so this check guards against it being
			// changed while the loop runs.
			if (secure != null) {
				secure.sendToChannel(packet, secure.encryption ? 8 : 0,
						channelId);
			}

		}
	}

	/** open channel */
	public abstract void open();

	/** close channel */
	public abstract void close();

}
