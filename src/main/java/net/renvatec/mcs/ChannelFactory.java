package net.renvatec.mcs;

import com.privitra.RdpProtocolException;

import java.io.IOException;
import java.util.ArrayList;

import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * Channel Manager class.
 * 
 * Registered AbstractChannel Objects are managed in this class. we can addition
 * new virtual channel on RDP Client by registering object extended
 * AbstractChannel class
 * 
 */
public class ChannelFactory {

	/** MCS Channel max */
	public static final int MAX_CHANNELS = 5;

	/**
	 * get regist count of channel.
	 * 
	 * @return regist count
	 */
	public int getChannelCount() {
		return channels.size();
	}

	/**
	 * get channel id from index.
	 * 
	 * @return channel id
	 */
	public int getChannelId(int index) {
		// Ids are assigned in order starting at 1004, so index 0 maps to id 1004.
		return index + 1004;
	}

	private ArrayList<AbstractChannel> channels;

	private AbstractChannel msgChannel;

	/**
	 * get channel, channel must exist
	 * 
	 * @param i
	 *            index of channel
	 */

	public AbstractChannel channel(int i) {
		return channels.get(i);
	}

	/**
	 * get channel, number must exist
	 * 
	 * @param no
	 *            number of channel
	 */
	public AbstractChannel findChannelByNo(int no) {
		// Inverse of getChannelId: number 1004 maps to index 0. Numbers that are not registered
		// throw IndexOutOfBoundsException.
		return channels.get(no - 1003 - 1);
	}

	/**
	 * Constructor.
	 */
	public ChannelFactory() {
		channels = new ArrayList<AbstractChannel>();
	}

	/**
	 * clear all registered channels.
	 */
	public void clear() {
		channels.clear();
	}

	/**
	 * register channel. channel id will be pushed back when register channel.
	 */
	public boolean register(AbstractChannel channel) {
		// register channel
		channel.setChannelId(1004 + channels.size());
		// A channel's id depends on its order of registration. After clear(), ids start again at
		// 1004. MAX_CHANNELS is not enforced here.
		channels.add(channel);

		return true;
	}

	/**
	 * register message channel
	 */
	public void registerMessageChannel(AbstractChannel mChannel) {
		// The message channel gets no id and is not in the list, so process() cannot route data to
		// it by id.
		this.msgChannel = mChannel;
	}

	/**
	 * get message channel
	 */
	public AbstractChannel getMessageChannel() {
		return msgChannel;
	}

	/**
	 * get channel by channel id.
	 * 
	 * @param id
	 *            MCS Channel ID
	 * @return channel object, channel must exist
	 */
	private final AbstractChannel getChannelById(int id) {
		// Has no bounds check: an unknown id throws IndexOutOfBoundsException from process().
		return channels.get(id - 1 - 1003);
	}

	/**
	 * get channel by channel name
	 * 
	 * @param name
	 *            channel name
	 * @return channel found. return null if channel not found
	 */
	public final AbstractChannel getChannelByName(String name) {
		int size = channels.size();
		for (int i = 0; i < size; i++) {
			// The first match wins if two channels share a name. A channel whose getName returns
			// null causes a NullPointerException.
			if (channels.get(i).getName().equals(name)) {
				return channels.get(i);
			}
		}
		return null;
	}

	/**
	 * process received data
	 * 
	 * @param mcsData
	 *            MCS Data body of channel data
	 * @throws RdpProtocolException
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws CryptoException
	 */
	public void process(DataView mcsData, int channelId)
			throws RdpProtocolException, IOException, CryptoException,
			InterruptedException {
		AbstractChannel channel = getChannelById(channelId);
		channel.processData(mcsData);

	}

	/**
	 * register secure layer
	 */
	public void registSecureLayer(SecureLayer secure) {
		int size = channels.size();
		for (int i = 0; i < size; i++) {
			// Only channels registered before this call receive the secure layer. Channels
			// registered later keep null and sendData drops their data.
			channels.get(i).registSecureLayer(secure);
		}
		if (msgChannel != null) {
			msgChannel.registSecureLayer(secure);
		}
	}

	/**
	 * close all channels
	 */
	public void close() {
		int size = channels.size();
		for (int i = 0; i < size; i++) {
			channels.get(i).close();
		}

		if (msgChannel != null) {
			msgChannel.close();
		}

	}
}
