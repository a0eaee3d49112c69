/*
 * Bridges a remote clipboard channel to a local listener. process() reads each message's 8-byte
 * header and dispatches by type, answering with format lists, format data, file descriptors or
 * file-content requests built in DataView buffers. When shareClipboardId is set, channels
 * registered under that id through ClipboardUtil forward raw messages to each other, so a paste on
 * one channel can be served by data copied on another within five minutes. Parsed format data goes
 * to the listener, while file contents are streamed into the FileGroup zip and pumpFileTransfer()
 * requests each next piece until the archive can be downloaded.
 */
package com.privitra;

import com.privitra.gateway.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class ClipboardChannel extends AbstractChannel {
	public static final Logger log = Logger.getLogger(ClipboardChannel.class.getName());
	/**
	 * Handler chosen in processFormatList whose parseData decodes the next format-data response;
	 * while null, such responses are dropped.
	 */
	public ClipboardFormat pendingFormat = null;
	/**
	 * Set by the monitor-ready message; sendFormatList sends nothing until then.
	 */
	boolean ready = false;
	public RdpDataProcessor clipboardListener;
	/**
	 * Last pair passed through handleFormatData; hasSharedData on another channel reads it to
	 * decide whether this channel can serve a shared paste.
	 */
	private KeyValuePair copiedData;
	public ClipboardData transfer = new ClipboardData();
	public ClipboardFormatIds formatRegistry = new ClipboardFormatIds();
	/**
	 * Capability flags from the remote side: bit 2 selects null-terminated format names, bit 16
	 * enables lock messages, and the value is echoed in the capability reply.
	 */
	public int clipFlags;
	private int clipVersion;
	public String shareClipboardId;
	/**
	 * Every id/name pair of the last received list, recognised or not; peers read it through
	 * getSharedFormats.
	 */
	private List<ClipboardFormat> remoteFormats = new ArrayList<ClipboardFormat>();
	/**
	 * Time of the last received format list; data older than 300000 ms counts as expired for
	 * sharing.
	 */
	private long lastListTime;
	/**
	 * 1 while a paste is served from the shared clipboard, 2 when no shared data was found, 0 once
	 * the peer's response has been relayed.
	 */
	public int sharedPasteStatus;
	public boolean noFormats = false;
	public FileGroup fileTransfer;
	/**
	 * Toggles between 0 and 1 on each format list after the first lock message; lockEnabled turns
	 * true after that first message.
	 */
	private int lockStatus = 0;
	private boolean lockEnabled = false;
	/**
	 * Last format list sent; resent when a format-data response parses to nothing, and cleared on
	 * each data request.
	 */
	DataView lastFormatList;
	public boolean fileCopyEnabled ;
	public boolean formatSendEnabled ;
	
	/**
	 * A repeat request for the same format within 999 ms of lastRequestTime, with cachedData
	 * present, is answered from cachedData without asking the listener.
	 */
	private int requestedFormat = 0;
	public long lastRequestTime = 0;
	public byte[] cachedData;
	/**
	 * Uid given to sendFormatList; passed with the next listener data request and then reset to 0.
	 */
	private int pendingRequestUid;
	public int pendingCopyUid;
	
	/**
	 * Builds the format registry from the ids in order, ignoring unknown ids; an empty array sets
	 * noFormats, which makes the channel ignore data requests and format data. Every handler gets
	 * base URL collabPath + "/temp/", a null path counting as empty, so "/c" gives "/c/temp/".
	 */
	public ClipboardChannel(RdpDataProcessor clipboardListener, int [] formatIds, String collabPath, boolean fileCopy, boolean formatSend) {
		this.clipboardListener = clipboardListener;
		if (collabPath == null)
			collabPath = "";
		String baseUrl = collabPath + "/temp/";
		// tempDir is static, so this assignment applies to every ClipboardFormat, not only this
		// channel's.
		ClipboardFormat.tempDir = Config.getInstance().getTempHtmlDir();
		
		for (int formatId: formatIds) {
			switch (formatId) {
				case 3:
					this.formatRegistry.formats.add(new WmfImageHandler().setBaseUrl(baseUrl));
					break;
				case 8:
					this.formatRegistry.formats.add(new ImageFormat().setBaseUrl(baseUrl));
					break;
				case 13:
					this.formatRegistry.formats.add(new UnicodeStringHandler().setBaseUrl(baseUrl));
					break;
				// This single id registers two handlers: the file group one and the file contents
				// one.
				case 49270:
					this.formatRegistry.formats.add(new FileGroupHolder().setBaseUrl(baseUrl));
					this.formatRegistry.formats.add(new FileContentsFormat().setBaseUrl(baseUrl));
					break;
				case 49338:
					this.formatRegistry.formats.add(new HtmlFormat().setBaseUrl(baseUrl));
					break;
				case 49386:
					this.formatRegistry.formats.add(new RtfFormat().setBaseUrl(baseUrl));
					break;
				case 49630:
					this.formatRegistry.formats.add(new PngFormat().setBaseUrl(baseUrl));
					break;
			}
		}
		if (formatIds.length == 0) {
			noFormats = true;
		}
		this.fileCopyEnabled = fileCopy; 
		this.formatSendEnabled = formatSend;
	}

	@Override
	public String getName() {
		return "cliprdr";
	}

	@Override
	public int getFlags() {
		return 0xc0a00000;
	}

	@Override
	public void process(DataView org) throws IOException, CryptoException {
		int msgType = org.getLittleEndian16();
		int msgFlags = org.getLittleEndian16();
		int dataLength = org.getLittleEndian32();

		if ((msgFlags & 2) != 0) {
			log.warning("Clip req failed, type:" + msgType);
			return;
		}
		switch (msgType) {
			case 1: // monitor-ready
				this.ready = true;
				// Capability reply of 24 bytes: header with length 16, one set, 2 pad bytes, set
				// type 1 of length 12, version 2 and clipFlags. A fresh peer list is then
				// preferred over the local registry.
				DataView resp = new DataView(3 * 8);
				resp.setLittleEndian16(7);
				resp.setLittleEndian16(1);
				resp.setLittleEndian32(8 * 2);
				resp.setLittleEndian16(1);
				resp.skipPosition(2);
				resp.setLittleEndian16(1);
				resp.setLittleEndian16(12);
				resp.setLittleEndian32(2); // ver
				resp.setLittleEndian32(this.clipFlags);
				resp.markEnd();
				sendData(resp);
				List<ClipboardFormat> formats = getSharedFormats();
				try {
					if ((formats == null || !hasSharedData()) && !noFormats) {
						sendFormatList(formatRegistry.formats, true, 0);
					} else {
						sendFormatList(formats, false, 0);
					}
				} catch (Exception e) {
				}
				break;
			case 2:
				processFormatList(org, dataLength, msgFlags);
				break;
			case 3:
				break;
			case 4: // request format data, 4-bytes id
				if (log.isLoggable(Level.FINER))
					log.finer("processFormatDataRequest... sharedPasteStatus="
							+ sharedPasteStatus + "hash:" + hashCode());
				
				// With a share id the status is recomputed per request: 1 forwards the request to
				// the copying channel, 2 falls through to the local clipboard.
				if (this.shareClipboardId != null)
					this.sharedPasteStatus = hasSharedData()? 1 : 2;
				this.lastFormatList = null;
				if (this.sharedPasteStatus == 1 && this.shareClipboardId != null) {
					ClipboardChannel c;
					if (log.isLoggable(Level.FINER))
						log.finer("copy from shared clipboard...");
					c = ClipboardUtil.lookup(shareClipboardId);
					if (c != null) {
						// Forwards the whole message, header included, and registers this channel
						// by name so the peer's type-5 response can be relayed back here.
						c.sendRawData(copyViewBytes(org));
						ClipboardUtil.registerByName(shareClipboardId, this);
					} else {
						sendFailResponse();
					}
					break;
				}
				if (log.isLoggable(Level.FINER))
					log.finer("Copy from local");
				int formatId = org.getLittleEndian32();
				if (log.isLoggable(Level.FINER))
					log.finer("request format: " + formatId);
				if (this.noFormats) return;
				// The file group id is answered with the fileTransfer descriptor list, or a
				// failure when it is empty.
				if (formatId == 49270) {
					if (this.fileTransfer != null && this.fileTransfer.entries.size() != 0) {
						sendFileList(fileTransfer.entries);
					} else {
						sendFailResponse();
					}
				} else if (formatId == 49279) {
					sendFormatDataResponse(new byte[] {1, 0, 0, 0}, 4);
				} else {
					try {
						if (this.clipboardListener != null) {
							// The listener is asked again when the format differs, 999 ms have
							// passed or nothing is cached; its answer is not part of this call.
							if(formatId != this.requestedFormat || System.currentTimeMillis() - lastRequestTime >= 999 || cachedData == null) {
								this.requestedFormat = formatId;
								clipboardListener.reqClipboardData(ClipboardFormat.getMimeType(formatId), pendingRequestUid);
								pendingRequestUid = 0;
							} else {
								sendFormatDataResponse(cachedData, cachedData.length);
								if (log.isLoggable(Level.FINE))
									log.fine("Ignored requtested format:" + requestedFormat);
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			case 5:
				if (log.isLoggable(Level.FINER))
					log.finer("processFormatDataResponse...hash:" + hashCode());
				ClipboardChannel c;
				if (dataLength > 0) {
					if (this.shareClipboardId != null) {
						c = ClipboardUtil.lookupByName(this.shareClipboardId);
						// Relays only while the requester's status is 1, then resets it to 0 so
						// later responses are handled locally.
						if (c != null && c.sharedPasteStatus == 1) {
							log.finer("processFormatDataResponse, shared");
							c.sendRawData(copyViewBytes(org));
							c.sharedPasteStatus = 0;
							break;
						}
					}
					if (this.noFormats || pendingFormat == null) break;
					KeyValuePair pair = pendingFormat.parseData(org, dataLength);
					// A result with neither non-empty text nor non-empty data resends the last
					// format list, if one is kept.
					if (pair != null && ((pair.value != null && pair.value.length() > 0 ) || (pair.data != null && pair.data.length > 0))) {
						handleFormatData(pair);
					} else if(this.lastFormatList != null) {
						if (log.isLoggable(Level.FINER))
							log.finer("Resend format list");
						sendData(this.lastFormatList);
					}
				}
				break;
			case 7: // capability
				processCapabilities(org);
				break;
				
			case 8: // file contents request
				// With a share id the raw request goes to the peer, and the message is still
				// parsed here as well.
				if (this.shareClipboardId != null) {
					c = ClipboardUtil.lookup(shareClipboardId);
					if (c != null) {
						c.sendRawData(copyViewBytes(org));
						ClipboardUtil.registerByName(shareClipboardId, this);
					}

				}
				// Body: stream id, list index, flags, position split into low and high words,
				// requested count and an optional clip id; only the low position word is used.
				int streamId = org.getLittleEndian32(); // fid
				int lindex = org.getLittleEndian32(); // lindex
				int dwFlags = org.getLittleEndian32(); // FILECONTENTS_RANGE: 2, FILECONTENTS_SIZE:1
				int nPositionLow = org.getLittleEndian32();
				org.getLittleEndian32(); // nPositionHigh
				int cbRequested = org.getLittleEndian32();
				if (org.has(4))
					org.getLittleEndian32(); // clipid
				if (this.fileTransfer == null || lindex < 0 || lindex >= this.fileTransfer.entries.size()) {
					log.warning("Invalid file contents request, lindex:" + lindex);
					break;
				}
				// Flag 1 asks for the size: a type-9 reply carries stream id and 64-bit size
				// (length 1*8+8-4 = 12), then four zero bytes, 24 bytes in all.
				if (dwFlags == 1){
					FileDescriptor ent = fileTransfer.getEntry(lindex);
					ent.id = streamId;
					DataView resp9 = new DataView(2 * 8 + 8);
					resp9.setLittleEndian16(9);
					resp9.setLittleEndian16(1);
					resp9.setLittleEndian32(1 * 8 + 8 - 4);
					resp9.setLittleEndian32(streamId);
					resp9.setLittleEndian64(ent.size);
					resp9.setLittleEndian32(0); // dwRequestFlags = 0x00000000;
					resp9.markEnd();
					try {
						sendData(resp9);
					} catch (Exception e) {
						log.log(Level.SEVERE, e.getMessage(), e);
					}
					break;
				}
				
				FileDescriptor entry = fileTransfer.getEntry(lindex);
				entry.id = streamId;
				entry.position = nPositionLow;
				// Any other flag is a range request, e.g. size 1000, position 600, cbRequested
				// 4096 gives bytesToSend 400; the file is opened only at position 0.
				int fileLeft = entry.size - nPositionLow;
				int bytesToSend = Math.min(cbRequested, fileLeft );
				entry.requestedLength = bytesToSend;
				
				if (entry.position == 0) {
					clipboardListener.openFile(lindex, entry.encodedPath, entry.position);
				}
				clipboardListener.reqFile(lindex, nPositionLow, bytesToSend);
				
				
				break;
			case 9:
				int cbChunkSize = dataLength;
				if (this.shareClipboardId != null) {
					c = ClipboardUtil.lookupByName(shareClipboardId);
					if (c != null) {
						c.sendRawData(copyViewBytes(org));
					}
				}
				// Bodies of 4 bytes or less hold no more than a stream id and are ignored.
				if (this.fileTransfer != null && cbChunkSize > 4) {
					FileDescriptor targetEntry = this.fileTransfer.findById(org.getLittleEndian32() /*streamId*/);
					if (targetEntry == null) {
						log.warning("Unknown file contents stream");
						break;
					}
					// A 12-byte body for an entry without size is a size reply: one size word is
					// read and discarded, the zip entry opens at position 0, and an empty file
					// finishes at once.
					if (!targetEntry.sizeReceived && cbChunkSize == 12) {
						org.getLittleEndian32();
						
						targetEntry.sizeReceived = true; 
						if (targetEntry.position == 0)
							this.fileTransfer.zipStream.putNextEntry(new ZipEntry(targetEntry.path));
						if (targetEntry.size == 0) {
							fileTransfer.finishEntry(targetEntry);
						}
					} else {
						// The 4-byte stream id is excluded, so cbChunkSize 4100 writes 4096 bytes,
						// after checking they remain in the buffer.
						int totalBytes = cbChunkSize - 4;
						if (totalBytes > org.getEnd() - org.getPosition()) {
							log.warning("Invalid file contents length:" + cbChunkSize);
							break;
						}
						this.fileTransfer.zipStream.write(org.getData(), org.getPosition(), totalBytes);
						targetEntry.position += totalBytes;	
						if (targetEntry.position >= targetEntry.size) {
							fileTransfer.finishEntry(targetEntry);
						}
						
					}
					// After each chunk the pump requests the next range or the next file.
					this.pumpFileTransfer();
				}
				break;
			case 10: // lock
				if (this.shareClipboardId != null) {
					c = ClipboardUtil.lookup(shareClipboardId);
					if (c != null) {
						// Lock and unlock messages reach the peer only if its clipFlags has bit
						// 0x10; this channel is registered by name whenever a peer exists.
						if((c.clipFlags & 0x0010) != 0)
							c.sendRawData(copyViewBytes(org));
						ClipboardUtil.registerByName(shareClipboardId, this);
					}

				}
				org.getLittleEndian32(); // lock id
				break;
			case 11:
				if (this.shareClipboardId != null) {
					c = ClipboardUtil.lookup(shareClipboardId);
					if (c != null){
						if((c.clipFlags & 0x0010) != 0)
							c.sendRawData(copyViewBytes(org));
						ClipboardUtil.registerByName(shareClipboardId, this);
					}
				}
				org.getLittleEndian32(); // clip id
				break;
			default:
				log.info("Unimplemented clip type:" + msgType);
				break;
		}

	}
	/**
	 * Walks the sets as type, length and body; type 1 is read as exactly two 32-bit values
	 * whatever its length, others are skipped by len - 4 because their 4 header bytes were read.
	 */
	private void processCapabilities(DataView org) throws IOException {
		int cCapabilitiesSets = org.getLittleEndian16();
		org.skipPosition(2); //pad
		for (int i = 0; i < cCapabilitiesSets; i++) {
			int type = org.getLittleEndian16();
			int len = org.getLittleEndian16();
			if (type == 1) {
				this.clipVersion = org.getLittleEndian32();
				clipFlags = org.getLittleEndian32();
				if (this.clipboardListener != null)
					this.clipboardListener.sendServerCapability((byte)0, clipFlags);
				if (log.isLoggable(Level.FINE))
					log.fine("Clip ver:" + this.clipVersion + " flags:" +this.clipFlags);
			} else {
				org.skipPosition(len -4);
			}
		}
		
	}
	/**
	 * Names go either null-terminated or in fixed 32-byte fields; the first form is used when
	 * clipFlags bit 2 is set or any name has 16 or more characters, since 16 UTF-16 characters
	 * fill 32 bytes with no room for the terminator.
	 */
	public final void sendFormatList(List<ClipboardFormat> formats, boolean local, int uid) throws IOException, CryptoException {
		if (!this.ready || ! this.formatSendEnabled)
			return;
		if (log.isLoggable(Level.FINER))
			log.finer("send format list, from local:" + local);
		
		
		int len = formats.size();
		if (len == 0) return;
		DataView data = new DataView(len * 100 + 12);
		data.setLittleEndian16(2);
		data.setLittleEndian16(0);
		int lenPos = data.getPosition();
		// Fixed-width length: 4 id bytes plus 32 name bytes per entry, e.g. three formats give
		// 108.
		data.setLittleEndian32(len * 36);
		boolean ascii = (this.clipFlags & 2) != 0;
		if (!ascii)
			for (int i = 0; i < len; i++) {
				ClipboardFormat format = formats.get(i);
				if (format.getFormatName().length() >= 16) {
					ascii = true;
					break;
				}
			}
		for (int i = 0; i < len; i++) {
			ClipboardFormat format = formats.get(i);

			data.setLittleEndian32(format.getFormatId());
			if (ascii)
				data.setUnicodeString(format.getFormatName() + "\0");
			else
				data.setUnicodeString(format.getFormatName(), 32);
		}

		// Measured before the trailing pad, so null-terminated names "A" and "BC" give (4+4)+(4+6)
		// = 18, which replaces the fixed-width length.
		int totalLen = data.getPosition() - lenPos - 4;
		data.setLittleEndian32(0);
		data.markEnd();
		if (ascii) {
			data.setPosition(lenPos);
			data.setLittleEndian32(totalLen);
		}
		sendData(data);
		// Kept so an empty data response can resend it.
		this.lastFormatList = data;
		this.pendingRequestUid = uid;
		

		
	}
	/**
	 * copy the pos - 8 part from org
	 */
	private static byte [] copyViewBytes(DataView org) {
		// Expects the reader right after the 8-byte header, so the copy is the whole message:
		// position 8 and end 40 give 40 bytes from offset 0.
		int dataLen = org.getEnd() - org.getPosition() + 8;
		byte [] bytes = new byte[dataLen];
		org.copyToByteArray(bytes, 0, org.getPosition() - 8, dataLen);
		return bytes;
	}

	/**
	 * End is set to the full length so forwarded messages are sent unchanged.
	 */
	private void sendRawData(byte[] data) throws IOException, CryptoException {
		DataView org = new DataView(data);
		org.markEnd(data.length);
		sendData(org);
	}
	/**
	 * Rebuilds allFormats and remoteFormats, detects the name encoding, runs the lock exchange,
	 * acknowledges with a type-3 message and, with file copy enabled, asks for the preferred
	 * format's data.
	 */
	private void processFormatList(DataView org, int dataLength, int msgFlags)
			throws IOException, CryptoException {
		if (log.isLoggable(Level.FINER))
			log.finer("processFormatList... hash:" + hashCode());
		this.transfer.data = null;
		this.lastListTime = System.currentTimeMillis();
		boolean ascii = (this.clipFlags & 2) != 0;
		boolean asciiContent = (msgFlags & 4) != 0;
		int end = org.getPosition() + dataLength;
		this.formatRegistry.allFormats.clear();
		this.remoteFormats.clear();
		while (org.getPosition() < end) {
			int id = org.getLittleEndian32();
			String name;
			if (ascii) {
				name = org.getUnicodeString();
			} else {
				name = asciiContent ? org.getAscllString()
						: org.getUnicodeString();
				// Fixed width: name plus terminator, doubled for UTF-16, so "HTML Format" is 12
				// units, 24 bytes, leaving 8 padding bytes to skip. A longer name or non-zero
				// padding switches to null-terminated reading for the rest.
				int len = name.length() + 1;
				if (!asciiContent)
					len *= 2;
				if (len > 32)
					ascii = true;
				else if (len < 32)
					if (org.getData()[org.getPosition()] != 0)
						ascii = true;
					else
						org.skipPosition(32 - len);
			}
			if (log.isLoggable(Level.FINER))
				log.finer("cc, id:" + id + " name:" + name);
			// Only recognised formats enter allFormats, keeping the id the remote side used; every
			// entry goes to remoteFormats.
			ClipboardFormat desc = this.formatRegistry.findFormat(id, name);
			if (desc != null) {
				desc.setListedFormatId(id);
				this.formatRegistry.allFormats.add(desc);
			}
			this.remoteFormats.add(new GenericFormat(id, name));
		}
		

		if (ascii) {
			// Kept in clipFlags for later lists and for sendFormatList.
			this.clipFlags = this.clipFlags | 2;
		}
		
	// pre-lock
		
		if (this.shareClipboardId != null) {
			// Makes this channel the share's source of copied data and drops any name registration
			// left from an earlier paste.
			ClipboardUtil.register(this.shareClipboardId, this);
			ClipboardUtil.unregisterByName(this.shareClipboardId);
		}

		if ((this.clipFlags & 16) != 0) {
			// The first list sends lock 0 only; later lists toggle lockStatus and send lock with
			// it and unlock with the other value.
			if(this.lockEnabled)
				this.lockStatus = this.lockStatus == 0? 1: 0;

			DataView lock = new DataView(16);
			lock.setLittleEndian16(10);
			lock.setLittleEndian16(0);
			lock.setLittleEndian32(4);
			lock.setLittleEndian32(this.lockStatus);
			lock.skipPosition(4);
			lock.markEnd();
			sendData(lock);
			if(this.lockEnabled) {
				DataView unlock = new DataView(16);
				unlock.setLittleEndian16(11);
				unlock.setLittleEndian16(0);
				unlock.setLittleEndian32(4);
				unlock.setLittleEndian32(this.lockStatus == 0? 1: 0);
				unlock.skipPosition(4);
				unlock.markEnd();
				sendData(unlock);
			}
			this.lockEnabled = true;
		}
		// Format list response with flag 1 and an empty body.
		DataView resp = new DataView(12);
		resp.setLittleEndian16(3);
		resp.setLittleEndian16(1);
		resp.setLittleEndian32(0);
		resp.setLittleEndian32(0);
		resp.markEnd();
		sendData(resp);
		if(!this.fileCopyEnabled)
			return;
		
		ClipboardFormat pd = this.formatRegistry.choosePreferred();
		
		
		// An empty list, or one with no recognised format, reports empty text; the second case
		// first sends the listener command '5' with "1".
		if (this.remoteFormats.size() == 0) {
			handleFormatData(new KeyValuePair("text/plain", ""));
		} else if (pd == null && this.clipboardListener != null) {
			this.clipboardListener.sendClipboardCommand('5', "1", 0);
			handleFormatData(new KeyValuePair("text/plain", ""));
			return;
		} else {
			this.transfer.sent = true;
			this.pendingFormat = pd;
			int formatId = this.pendingFormat.getListedFormatId();
			if (log.isLoggable(Level.FINER))
				log.finer("RequestFormatData:" + formatId + " hash:" + hashCode());
			
			// Built through the secure layer, which reserves 8 more bytes when encrypted; length
			// 16 and flags precede a type-4 request, flags gaining bit 0x10 when getFlags() has
			// bit 0x200000.
			resp = this.secure.init(this.secure.encryption ? 8 : 0, 24);
			resp.setLittleEndian32(16);
			int flags = 3;
			if ((getFlags() & 0x200000) != 0)
				flags = 0x00000013;
			resp.setLittleEndian32(flags);
			resp.setLittleEndian16(4);
			resp.setLittleEndian16(0);
			resp.setLittleEndian32(4);
			resp.setLittleEndian32(formatId);
			resp.setLittleEndian32(0);
			
			resp.markEnd();
			this.secure.sendToChannel(resp, this.secure.encryption ? 8 : 0, getChannelId());
			
			
		}
	}

	/**
	 * Each descriptor takes 592 bytes: flags 4, skip 32, attributes 4, skip 16, write time 8, skip
	 * 4, size 4 and a 520-byte path. Two entries give 2*592+4 = 1188, the 4 being the count.
	 */
	private void sendFileList(List<FileDescriptor> entries) {
		int count = entries.size();
		
		int dataSize = count * 592 + 4; 
		DataView data = new DataView(dataSize + 16);
		data.setLittleEndian16(5);
		data.setLittleEndian16(1); // ok
		data.setLittleEndian32(dataSize); 
		
		data.setLittleEndian32(count);
		for (int i = 0; i < count; i++) {
			FileDescriptor ent = entries.get(i);
			
			data.setLittleEndian32(ent.mode);
			
			data.skipPosition(32);
			
			data.setLittleEndian32(ent.attributes);
			
			data.skipPosition(4 * 4);
			data.setLittleEndian64(ent.lastWriteTime);
			
			data.skipPosition(4);
			data.setLittleEndian32(ent.size);
			
			data.setUnicodeString(ent.path,  520);
			
		}
		data.setLittleEndian32(0); //pad
		data.markEnd();
		
		try {
			sendData(data);
		} catch (Exception e) {
			log.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Copies length bytes after an 8-byte ok header and adds a 4-byte zero pad left out of the
	 * length; send errors are only logged.
	 */
	public final void sendFormatDataResponse(byte[] data, int length) {
		DataView resp = new DataView(12 + length);
		resp.setLittleEndian16(5);
		resp.setLittleEndian16(1); // ok
		resp.setLittleEndian32(length);
		resp.copyFromByteArray(data, 0, resp.getPosition(), length);
		resp.skipPosition(length);
		resp.setLittleEndian32(0); //pad
		resp.markEnd();
		try {

			sendData(resp);
		} catch (Exception e) {
			log.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	public final void sendFailResponse() {
		DataView resp = new DataView(12);
		resp.setLittleEndian16(5);
		resp.setLittleEndian16(2); // fail
		resp.setLittleEndian32(0);
		resp.setLittleEndian32(0);
		resp.markEnd();
		try {
			sendData(resp);
		} catch (IOException e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		} catch (CryptoException e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Binary data goes to a random-named file in the disposable directory and is offered for
	 * download; text is stored in transfer and copiedData, and waiters on transfer.lock are woken
	 * before and after processCopy.
	 */
	private void handleFormatData(KeyValuePair pair) {
		if (this.noFormats || !this.fileCopyEnabled)
			return;
		if (pair.data != null && pair.data.length > 0) {
			try {
				File tmpFile = new File(Config.getInstance().getWWWDisposable(), UUID.randomUUID().toString());
				FileOutputStream fos = new FileOutputStream(tmpFile);
				fos.write(pair.data, 0, pair.data.length);
				fos.close();
				this.clipboardListener.readyToDownload("/.disposable/" + tmpFile.getName(), "unknown");
				return;

			} catch (Exception e) {
				return;
			}
		}
		try {
			this.transfer.data = pair;
			this.copiedData = pair;
			synchronized (transfer.lock) {
				transfer.lock.notifyAll();
			}
			if (this.clipboardListener != null){
				clipboardListener.processCopy(pair, this.pendingCopyUid);
				this.pendingCopyUid = 0;
			}
			synchronized (transfer.lock) {
				transfer.lock.notifyAll();
			}

				
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
		// Drops both share registrations and resets any running file transfer.
		if (this.shareClipboardId != null) {
			ClipboardUtil.unregister(this.shareClipboardId);
			ClipboardUtil.unregisterByName(this.shareClipboardId);
		}
		if (this.fileTransfer != null) {
			this.fileTransfer.reset();
		}
	}
	/**
	 * True only for another channel under the share id that holds copied data and got a format
	 * list within 300000 ms; the channel itself never counts.
	 */
	public final boolean hasSharedData() {
		long ct = System.currentTimeMillis();
		if (this.shareClipboardId == null) {
			if (log.isLoggable(Level.FINER))
				log.finer("shareClipboardId is null");
			return false;
		}
		
		ClipboardChannel c = ClipboardUtil.lookup(this.shareClipboardId);
		
		if (c == null || c == this || c.copiedData == null) {
			if (log.isLoggable(Level.FINER)) {
				log.finer("source=null:" + (c == null) + " source==this:" + (c == this));
				 if (c != null)
					 log.finer("source.copyToTransferable2 == null:" + (c.copiedData == null));
			}
			return false;
		}
		if ((ct - c.lastListTime) > 300000L) {
			if (log.isLoggable(Level.FINER))
				log.finer("expired: " + (ct - c.lastListTime));
			return false;
		} else {
			return true;
		}
		
	}
	/**
	 * Same source and window as hasSharedData, but needs a non-empty format list; the peer's own
	 * list is returned, not a copy.
	 */
	public final List<ClipboardFormat> getSharedFormats() {
		ClipboardChannel t;
		if (this.shareClipboardId == null
				|| (t = ClipboardUtil.lookup(this.shareClipboardId)) == null || t == this
				|| t.remoteFormats.size() <= 0 || (System.currentTimeMillis() - t.lastListTime) >= 300000L)
			return null;
		return t.remoteFormats;
	}

	public static void reset() {
	}

	/**
	 * Walks unwritten entries in order: directories get a zip entry ending in "/" and count as
	 * finished, the first file gets one request and the method returns. With none left the zip is
	 * offered for download under the first path plus ".zip".
	 */
	public final void pumpFileTransfer() throws IOException, CryptoException {
		// directories are added to the zip directly; stop at the first file that needs data
		while (true) {
			FileDescriptor entry = this.fileTransfer.findFirstNotWritten();
			
			if (entry == null) {
				String fid = "/.disposable/" + this.fileTransfer.tempPath;
				String title = this.fileTransfer.entries.get(0).path + ".zip";
				clipboardListener.readyToDownload(fid, title);
				if (this.fileTransfer != null)
					this.fileTransfer.reset();
				return;
			}
			boolean isDirectory = (entry.attributes & 0x10) != 0;
			if (!isDirectory) {
				// An unstarted file without size gets a size request; otherwise a range of at most
				// 64 KiB, so size 200000 at 131072 asks for 65536. Both carry lockStatus as clip
				// id.
				if (entry.position == 0 && !entry.sizeReceived) {
					int streamId = entry.id;
					
					DataView resp = new DataView(8 + 16 + 16);
					resp.setLittleEndian16(0x0008);
					resp.setLittleEndian16(0x0000);
					resp.setLittleEndian32(0x0000001C);
					resp.setLittleEndian32(streamId);
					resp.setLittleEndian32(entry.index); // lindex
					resp.setLittleEndian32(0x00000001);
					resp.setLittleEndian32(0);
					resp.setLittleEndian32(0);
					resp.setLittleEndian32(0x00000008);
					resp.setLittleEndian32(lockStatus);	
					resp.skipPosition(4); 
					resp.markEnd();
					sendData(resp);
				} else {
					
					int streamId = entry.id;
					int index = entry.index;
					int posHi = 0;
					int posLow = entry.position;
					int cb = entry.size - posLow;
					cb = Math.min(64 * 1024, cb);

					DataView resp = new DataView(40);
					resp.setLittleEndian16(0x0008);
					resp.setLittleEndian16(0x0000);
					resp.setLittleEndian32(0x00000000 + 28);
					resp.setLittleEndian32(streamId);
					resp.setLittleEndian32(index); // lindex
					resp.setLittleEndian32(2);
					resp.setLittleEndian32(posLow);
					resp.setLittleEndian32(posHi);
					resp.setLittleEndian32(cb);
					resp.setLittleEndian32(lockStatus);
					resp.skipPosition(4); 
					resp.markEnd();
					sendData(resp);
				}
				return;
			} else {
				entry.written = true;
				this.fileTransfer.zipStream.putNextEntry(new ZipEntry(entry.path + "/"));
				this.fileTransfer.finishedCount++;
			}
		}
	}
}
