/*
 * Runs the RDP share layer on top of SecureLayer. connect passes a client flag word down, then
 * processNextPacket splits each received buffer into PDUs and dispatches them. A Demand Active PDU
 * drives the handshake in receiveServerCapabilityPackage, which records the server's capability
 * sets, calls loadCapabilities, sends Confirm Active, Synchronize, two Control PDUs and a Font
 * List, and only then marks the session connected. Slow-path Data PDUs go to the RdpDataListener.
 * Outgoing Data PDUs are started with createPacket and finished by sendDataPdu, which fills an
 * 18-byte header using the shareId learned from Demand Active. Input calls are dropped until
 * connected is true, and disconnect clears that state again.
 */
package com.privitra;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class RdpLayer {

    /**
     * Performance bits that connect ORs into config.performanceflags for RemoteApp, command or
     * codec sessions; they share their values with the final constants below.
     */
    public static int FLAG_DISABLE_WALLPAPER = 0x01;
    public static int FLAG_DISABLE_FULL_WINDOW_DRAG = 0x02;
    public static int FLAG_DISABLE_MENU_ANIMATIONS = 0x04;
    public static int FLAG_DISABLE_THEMING = 0x08;
    public static int FLAG_DISABLE_CURSOR_SHADOW = 0x20;
    public static int FLAG_DISABLE_CURSOR_SETTINGS = 0x40;
    public static int FLAG_ENABLE_FONT_SMOOTHING = 0x80;
    public static int FLAG_ENABLE_DESKTOP_COMPOSITION = 0x100;
    /** The names RdpParameter builds the flags with; BASE is the cursor-shadow flag RdpConfig starts from. */
    public static final int BASE = 0x20, DISABLE_WALLPAPER = 0x01, DISABLE_FULL_WINDOW_DRAG = 0x02, DISABLE_MENU_ANIMATIONS = 0x04,
            DISABLE_THEMING = 0x08, ENABLE_FONT_SMOOTHING = 0x80, ENABLE_DESKTOP_COMPOSITION = 0x100;

    protected static Logger log = Logger.getLogger(RdpLayer.class.getName());
    /**
     * Copied byte for byte as the source descriptor of Confirm Active; its length must stay equal
     * to the 5 written as lengthSourceDescriptor.
     */
    private static final byte[] sourceDescriptor = {77, 83, 84, 83, 67};

    protected SecureLayer secureLayer = null;
    /**
     * Offset in currentPacket where the next PDU header starts; one received buffer can hold
     * several PDUs, and processNextPacket advances this by each header's length.
     */
    private int nextPacketPos = 0;
    /**
     * Taken from Demand Active and written into every Confirm Active and Data PDU sent afterwards;
     * it stays 0 before the first Demand Active.
     */
    private int shareId = 0;
    /**
     * Set true only at the end of the capability handshake; sendClientEvent and onKeyEvent drop
     * input while it is false.
     */
    public boolean connected = false;
    /**
     * Buffer last returned by secureLayer.receive; null forces the next processNextPacket call to
     * receive a new one.
     */
    private DataView currentPacket = null;
    private volatile boolean running = true;
    protected RdpConfig config;
    protected RdpDataListener dataProcessor;
    /**
     * pduSource of the last PDU header that carried one, echoed in the Synchronize PDU after
     * Demand Active.
     */
    private int userChannelId;


    /**
     * Mutates the caller's config: with 8 bpp or legacy mode, bitmap caching is switched off,
     * which later clears order slot 3 in Confirm Active.
     */
    public RdpLayer(ChannelFactory channelFactory, RdpConfig config) {
        if (config.server_bpp == 8 || config.legacyMode) {
            config.bitmap_caching = false;
        }
        this.config = config;
        this.dataProcessor = config.dataProcessor;
        secureLayer = new SecureLayer(channelFactory, config);
    }


    public final void setDataProcessor(RdpDataListener conn) {
        dataProcessor = conn;
    }

    /**
     * Reserves 18 bytes for the share control and share data headers ahead of the body, leaving a
     * pushed mark at the header start so sendDataPdu can return to it. The 8-byte offset when
     * encrypted must match what sendDataPdu passes to send. Example: createPacket(4) asks for 22
     * bytes and returns with the position at the body.
     */
    public final DataView createPacket(int length) throws RdpProtocolException {
        DataView packet = secureLayer.init(secureLayer.encryption ? 8 : 0, length + 18);
        packet.pushPosition();
        packet.skipPosition(18);
        return packet;
    }


    /**
     * Writes the 6-byte share control header: total length, the PDU type with 0x10 ORed in, and
     * the user ID plus 1001 as source. The caller must be positioned at the header start.
     */
    private final void writePduHeader(DataView packet, int pduType, int length) {
        packet.setLittleEndian16(length);
        packet.setLittleEndian16(pduType | 0x10);
        packet.setLittleEndian16(secureLayer.getUserID() + 1001);
    }

    /**
     * Needs a packet from createPacket whose body is written and whose end is marked. popPosition
     * returns to the reserved header, so length covers header plus body, and the uncompressed
     * length field is length minus 14. Example: a 4-byte body gives length 22 and writes 8.
     * Exactly 18 header bytes are written, ending where the body begins.
     */
    public final void sendDataPdu(DataView packet, int dataType) throws RdpProtocolException, IOException, CryptoException {
        packet.popPosition();
        int length = packet.getEnd() - packet.getPosition();
        writePduHeader(packet, 7, length);
        packet.setLittleEndian32(shareId);
        packet.setByte(0);
        packet.setByte(1);
        packet.setLittleEndian16(length - 14);
        packet.setByte(dataType);
        packet.setByte(0);
        packet.setLittleEndian16(0);
        secureLayer.send(packet, secureLayer.encryption ? 8 : 0);
    }

    /**
     * Does nothing until the server has sent a frame acknowledge capability set; otherwise it
     * sends a 4-byte Data PDU of type 56.
     */
    public final void sendFrameAcknowledge(int frameId) throws RdpProtocolException, IOException, CryptoException {
        if (!config.serverCapability.frameAcknowledgeSupport) return;
        int packetSize = 4;
        DataView packet = createPacket(packetSize);
        packet.setLittleEndian32(frameId);
        packet.markEnd();
        sendDataPdu(packet, 56);
    }

    /**
     * Builds the client flag word passed to SecureLayer.connect and adjusts
     * config.performanceflags. It does not set connected, which waits for the Demand Active
     * handshake.
     */
    public final void connect(String username, String server, final String domain, String password, String alternateShell, String workingDir) throws IOException, RdpProtocolException, CryptoException, RdpException {
        if (config.hostname == null || config.hostname.length() == 0) {
            config.hostname = "localhost";
        }

        // Base flags. LEAVE_SOUND adds bit 0x2000 (giving 205171) and DO_NOT_PLAY_SOUND adds bit
        // 0x80000 (giving 721267), as the differences from this value show.
        int flags = 196979;

        if (config.playSound == RdpConfig.LEAVE_SOUND) {
            flags = 205171;
        } else if (config.playSound == RdpConfig.DO_NOT_PLAY_SOUND) {
            flags = 721267;
        }
        // A non-empty password adds 0x8; password must not be null, since length() is called on
        // it.
        if (password.length() > 0) flags |= 0x8;

        flags |= 0x100;
        if (config.audioRecord) flags |= 0x200000;
        if (config.isRail) {
            flags |= 0x8000;
            // RemoteApp and command sessions both turn off wallpaper and full-window drag; the
            // bits are ORed, so repeated connects leave them set.
            config.performanceflags |= FLAG_DISABLE_FULL_WINDOW_DRAG | FLAG_DISABLE_WALLPAPER;
        }
        if (config.bitmapCodecs > 0) {
            config.performanceflags |= FLAG_ENABLE_DESKTOP_COMPOSITION;
        }
        if (config.command != null && config.command.length() > 0) {
            config.performanceflags |= FLAG_DISABLE_FULL_WINDOW_DRAG | FLAG_DISABLE_WALLPAPER;
        }

        // 0x680 is 0x280 with bit 0x400 added and is chosen when decompressingRDP61 is on; without
        // compression neither value is set.
        if (config.compression) {
            if (config.decompressingRDP61) {
                flags |= 0x680;
            } else {
                flags |= 0x280;
            }
        }
        if (config.passwordIsPin) flags |= 0x40000;

        secureLayer.connect(server, flags, domain, username, password, alternateShell, workingDir);
        if (log.isLoggable(Level.FINE)) {
            log.fine(new StringBuilder().append("Connected to:").append(server).append(" user:").append(username).append(" domain:").append(domain).append(" keyboard:").append(config.keylayout).append(" vmid:").append(config.vmid).append(" credSSP:").append(config.useCredSSP).toString());
        }
    }

    /**
     * Returns at once unless connected, so a second call does nothing. The flags are cleared
     * before closing, and any Throwable from SecureLayer.disconnect is caught; secureLayer and
     * currentPacket are nulled only when that close returns normally.
     */
    public final void disconnect() {
        if (!connected) return;
        running = false;
        connected = false;
        config.isConnected = false;
        try {
            secureLayer.disconnect();
            secureLayer = null;
            currentPacket = null;
        } catch (Throwable ignored) {
        }
    }


    /**
     * One-element holder reused by every processNextPacket call for the current PDU type.
     */
    private int[] packetType = new int[1];

    /**
     * Reads one PDU per call from the current buffer and fetches a new buffer only when the old
     * one is used up. Returns 0 on every path shown. deactivated[0] is set false on Demand Active
     * and true on Deactivate All.
     */
    public final int processNextPacket(boolean[] deactivated) throws RdpProtocolException, IOException, CryptoException, InterruptedException {
        DataView packet = null;

        int[] packetType = this.packetType;
        int length;

        //read form currentPacket
        if (currentPacket == null || nextPacketPos >= currentPacket.getEnd()) {
            // receive reuses the packet's buffer: when a channel throws there (a RemoteApp exec error),
            // the old packet must not stay current
            currentPacket = null;
            // A null receive ends the call with 0 and leaves currentPacket null, so the next call
            // tries to receive again.
            if ((currentPacket = secureLayer.receive()) == null) {
                log.warning("RDP: warning, receiving zero bytes form server!");
                return 0;
            }
            // The first PDU in a fresh buffer starts wherever SecureLayer left the position.
            nextPacketPos = currentPacket.getPosition();
        } else if (currentPacket.getPosition() != nextPacketPos) { //reset pos to nextPacketPos
            // Handlers of the previous PDU may have moved the position anywhere, so it is reset to
            // the recorded start of the next PDU.
            currentPacket.setPosition(nextPacketPos);
        }
        // A length field of 0x8000 marks an 8-byte PDU that is stepped over with type 0 and no
        // handler; otherwise the field gives the full PDU size. Example: PDUs of 30 and 40 bytes
        // at offset p leave nextPacketPos at p+30, then p+70, and once that reaches the buffer end
        // the next call receives.
        if ((length = currentPacket.getLittleEndian16()) == 0x8000) {
            nextPacketPos += 8;
            packetType[0] = 0;
            packet = currentPacket;
        } else {
            // Only the low four bits of the type field name the PDU; the byte after it is skipped.
            packetType[0] = currentPacket.getByte() & 0xf;
            currentPacket.skipPosition(1);
            // A header that ends after the type field carries no source, and userChannelId keeps
            // its earlier value.
            if (currentPacket.getPosition() != currentPacket.getEnd()) {
                userChannelId = currentPacket.getLittleEndian16();//userChannelId
            }
            nextPacketPos += length;
            packet = currentPacket;
        }
        // Indicate type of data packet

        switch (packetType[0]) {

            case 0://0x8000 header
                break;
            case 1://Demand Active PDU
                receiveServerCapabilityPackage(packet);
                deactivated[0] = false;
                break;
            case 7://Data PDU
                processDataPDU(packet);
                return 0;
            case 10://0xa
                processServerRedirect(packet);
                break;
            case 6://Deactivate All PDU
                deactivated[0] = true;
                // Dropping the buffer discards any PDUs still behind Deactivate All, so the next
                // call receives a new one.
                currentPacket = null;
                break;
            default:
                // Any other type aborts processing with RdpProtocolException.
                throw new RdpProtocolException(new StringBuilder().append("Unimplemented type in main loop :").append(packetType[0]).toString());
        }
        return 0;
    }

    private final void processDataPDU(DataView packet) throws RdpProtocolException, IOException, CryptoException, InterruptedException {
        // Skips the shareId and the two single bytes after it, the same layout sendDataPdu writes,
        // so processSlowPath starts at the uncompressed length field.
        packet.skipPosition(6);
        dataProcessor.processSlowPath(packet);
    }

    /**
     * Builds Confirm Active in place rather than through createPacket. capabilityLength and
     * capabilityCount are fixed totals, not measured from the bytes written, so adding, removing
     * or resizing a set here or in CapabilityWriter must change both. Example: with codecs,
     * RemoteApp and offscreen cache all on, length is 446+129+19+12=606 and count is 16+5+2+1=24.
     */
    protected void sendConfirmActive() throws RdpProtocolException, IOException, CryptoException {
        CapabilityWriter capabilityWriter = new CapabilityWriter(config);
        int capabilityLength = 446;//Default Length
        if (capabilityWriter.config.bitmapCodecs > 0) capabilityLength += 129;
        if (capabilityWriter.config.isRail) capabilityLength += 0x13;
        if (capabilityWriter.config.offscreenBitmap) capabilityLength += 12;//0xc

        int capabilityCount = 16;
        if (capabilityWriter.config.bitmapCodecs > 0) capabilityCount += 5;
        if (capabilityWriter.config.isRail) capabilityCount += 2;
        if (capabilityWriter.config.offscreenBitmap) capabilityCount++;

        // dataSize adds 20 header bytes to the capabilities, and packetSize adds 5 more for the
        // source descriptor. With no options, 446 becomes 466 and then 471, the length written in
        // the share control header.
        int dataSize = capabilityLength + 20;
        int packetSize = dataSize + 5;
        // Header room passed to init and later to send; the two values must agree.
        int headerSize = secureLayer.encryption ? 56 : 48;
        DataView packet = secureLayer.init(headerSize, packetSize);
        writePduHeader(packet, 3, packetSize);//RDPConfirmActive
        packet.setLittleEndian32(shareId);
        packet.setLittleEndian16(1002);//originatorID
        packet.setLittleEndian16(5);//lengthSourceDescriptor
        // The combined length counts the capability sets plus the 4 bytes of count and padding
        // written after the descriptor.
        packet.setLittleEndian16(capabilityLength + 4);//LengthCombinedCapabilities
        packet.copyFromByteArray(sourceDescriptor, 0, packet.getPosition(), sourceDescriptor.length);
        packet.skipPosition(sourceDescriptor.length);
        packet.setLittleEndian16(capabilityCount);//num Capbilities
        packet.skipPosition(2);

        //Write Capabilities
        //general capability set
        packet.setLittleEndian16(1);
        // Every set begins with its type and then its total length including these 4 bytes; the
        // fields after this one fill exactly 20 more bytes, for 24.
        packet.setLittleEndian16(24);
        packet.setLittleEndian16(1);
        packet.setLittleEndian16(3);
        packet.setLittleEndian16(512);
        packet.setLittleEndian16(0);
        packet.setLittleEndian16(0);
        packet.setLittleEndian16(capabilityWriter.config.legacyMode ? 1032 : 1037);
        packet.setLittleEndian16(0);
        packet.setLittleEndian16(0);
        packet.setLittleEndian16(0);
        // Echoes the two bytes read from the server's general set in
        // receiveServerCapabilityPackage.
        packet.setByte(capabilityWriter.config.serverCapability.refreshRectSupport);
        packet.setByte(capabilityWriter.config.serverCapability.suppressOutputSupport);

        //bitmap capability set
        packet.setLittleEndian16(2);
        packet.setLittleEndian16(28);
        // Legacy mode advertises 8 bpp whatever server_bpp holds.
        packet.setLittleEndian16(capabilityWriter.config.legacyMode ? 8 : capabilityWriter.config.server_bpp);
        packet.setLittleEndian16(1);
        packet.setLittleEndian16(1);
        packet.setLittleEndian16(1);
        packet.setLittleEndian16(capabilityWriter.config.width);
        packet.setLittleEndian16(capabilityWriter.config.height);
        packet.setLittleEndian16(0);
        packet.setLittleEndian16(1);
        packet.setLittleEndian16(1);
        packet.setByte(0);
        packet.setByte(24);
        packet.setLittleEndian16(1);
        packet.setLittleEndian16(0);

        //order capability set
        byte[] orderSupport = new byte[32];
        // Holds 32 order support flags that are copied into the order set. Slot 3 follows
        // bitmap_caching and slots 20, 21, 25 and 26 follow polygon_ellipse_orders; slots not set
        // here stay 0.
        orderSupport[0] = 1;
        orderSupport[1] = 1;
        orderSupport[2] = 1;
        orderSupport[3] = (byte) (capabilityWriter.config.bitmap_caching ? 1 : 0);
        orderSupport[8] = 1;
        orderSupport[9] = 1;
        orderSupport[10] = 1;
        orderSupport[11] = 1;
        orderSupport[13] = 1;
        orderSupport[14] = 0;
        orderSupport[20] = (byte) (capabilityWriter.config.polygon_ellipse_orders ? 1 : 0);
        orderSupport[21] = (byte) (capabilityWriter.config.polygon_ellipse_orders ? 1 : 0);
        orderSupport[22] = 1;
        orderSupport[25] = (byte) (capabilityWriter.config.polygon_ellipse_orders ? 1 : 0);
        orderSupport[26] = (byte) (capabilityWriter.config.polygon_ellipse_orders ? 1 : 0);
        orderSupport[27] = 1;
        // The order set totals 88 bytes: 4 header bytes, 20 skipped descriptor bytes, 12 in six
        // 16-bit fields, the 32 flags, then 20 more of fields and padding.
        packet.setLittleEndian16(3);
        packet.setLittleEndian16(88);
        packet.skipPosition(20);
        packet.setLittleEndian16(1);
        packet.setLittleEndian16(20);
        packet.setLittleEndian16(0);
        packet.setLittleEndian16(1);
        packet.setLittleEndian16(0);
        packet.setLittleEndian16(170);
        packet.copyFromByteArray(orderSupport, 0, packet.getPosition(), 32);
        packet.skipPosition(32);
        packet.setLittleEndian16(0);
        packet.setLittleEndian16(2);
        packet.skipPosition(4);
        packet.setLittleEndian32(230400);
        packet.skipPosition(8);

        CapabilityWriter.writeColorCacheCapability(packet);

        //bitmap cache capability set (revision 2)
        packet.setLittleEndian16(19);
        // Bitmap cache revision 2 set of 40 bytes: flags, a zero byte, a count of 3, three 32-bit
        // cache entries and 20 zero bytes.
        packet.setLittleEndian16(40);
        // persistentBitmap sets flag bit 1 here and the high bit of the third entry below.
        int cacheFlags = 0;
        if (capabilityWriter.config.persistentBitmap) {
            cacheFlags = 1;
        }
        packet.setLittleEndian16(cacheFlags);
        packet.setByte(0);
        packet.setByte(3);
        packet.setLittleEndian32(600);
        packet.setLittleEndian32(600);
        if (capabilityWriter.config.persistentBitmap) {
            packet.setLittleEndian32(-2147483048);//600 with the persistent flag in the high bit
        } else {
            packet.setLittleEndian32(600);
        }
        packet.skipPosition(20);

        CapabilityWriter.writeActivationCapability(packet);
        CapabilityWriter.writeControlCapability(packet);
        CapabilityWriter.writePointerCapability(packet);
        CapabilityWriter.writeShareCapability(packet);
        CapabilityWriter.writeBrushCapability(packet);
        CapabilityWriter.writeVirtualChannelCapability(packet);

        //input capability set
        packet.setLittleEndian16(13);
        // Input set of 88 bytes: flags 53, 2 padding bytes, four 32-bit keyboard values, then 64
        // zero bytes.
        packet.setLittleEndian16(88);
        packet.setLittleEndian16(53);
        packet.skipPosition(2);
        packet.setLittleEndian32((int) capabilityWriter.config.keylayout);
        packet.setLittleEndian32(capabilityWriter.config.keyboard_type);
        packet.setLittleEndian32(capabilityWriter.config.keyboard_subtype);
        packet.setLittleEndian32(capabilityWriter.config.keyboard_functionkeys);
        packet.skipPosition(64);

        CapabilityWriter.writeSoundCapability(packet);
        CapabilityWriter.writeFontCapability(packet);
        CapabilityWriter.writeGlyphCapability(packet);

        // Offscreen cache set, counted in the totals above only when offscreenBitmap is on.
        if (capabilityWriter.config.offscreenBitmap) {
            //offscreen cache capability set
            packet.setLittleEndian16(17);
            packet.setLittleEndian16(12);
            packet.setLittleEndian32(capabilityWriter.config.offscreenBitmap ? 1 : 0);
            packet.setLittleEndian16(7680);
            packet.setLittleEndian16(100);
        }
        CapabilityWriter.writeBitmapCacheCapability(packet);
        if (capabilityWriter.config.isRail) {
            CapabilityWriter.writeRailCapability(packet);
            CapabilityWriter.writeWindowListCapability(packet);
        }
        if (capabilityWriter.config.bitmapCodecs > 0) {
            //multifragment update capability set
            packet.setLittleEndian16(26);
            // The multifragment set echoes the maxRequestSize the server sent in its own set 26.
            packet.setLittleEndian16(8);
            packet.setLittleEndian32(capabilityWriter.config.serverCapability.maxRequestSize);
            CapabilityWriter.writeLargePointerCapability(packet);
            CapabilityWriter.writeSurfaceCommandsCapability(packet);
            CapabilityWriter.writeBitmapCodecsCapability(packet);
            //frame acknowledge capability set
            packet.setLittleEndian16(30);
            packet.setLittleEndian16(8);
            int maxUnacknowledgedFrames = capabilityWriter.config.serverCapability.maxUnacknowledgedFrames;
            // A server value of 0 becomes 2.
            if (maxUnacknowledgedFrames == 0) {
                maxUnacknowledgedFrames = 2;
            }
            packet.setLittleEndian32(maxUnacknowledgedFrames);
        }
        packet.markEnd();
        secureLayer.send(packet, headerSize);
    }

    /**
     * Clears connected first, so input stops while the redirection is handled. Two bytes are
     * skipped before the data goes to SecureLayer.processRedirectionPDU; when that returns true,
     * the call ends by throwing DisconnectException, which unwinds processNextPacket.
     */
    private final void processServerRedirect(DataView packet) throws IOException, RdpProtocolException, CryptoException {
        boolean rdp_deactivate = false;
        connected = false;
        packet.skipPosition(2);
        if (SecureLayer.processRedirectionPDU(packet, config))
            rdp_deactivate = true;
        if (rdp_deactivate) {
            disconnect();
            throw new DisconnectException();
        }
    }

    /**
     * Handles Demand Active: records the share ID and each server capability set, then runs the
     * client's half of the handshake. The walk stops after capabilityCount sets or once the
     * position passes start plus the combined length, whichever comes first.
     */
    private final void receiveServerCapabilityPackage(DataView packet) throws IOException, RdpProtocolException, CryptoException {
        shareId = packet.getLittleEndian32();
        int sizeSourceDescriptor = packet.getLittleEndian16();
        int packetSize = packet.getLittleEndian16();
        packet.skipPosition(sizeSourceDescriptor);
        CapabilityWriter capabilityReader = new CapabilityWriter(config);
        int start = packet.getPosition();
        int capabilityCount = packet.getLittleEndian16();
        packet.skipPosition(2);
        boolean railSupported = false;
        int index = 0;
        while (true) {
            if (index >= capabilityCount) {
                // With isRail on, a server that sent no non-zero set 23 or 24 fails the
                // connection; the last such set seen decides.
                if (capabilityReader.config.isRail && !railSupported) {
                    throw new RdpProtocolException("Server does not support remote programms.");
                }
                break;
            }
            if (packet.getPosition() > start + packetSize) {
                break;
            }
            int capabilityType = packet.getLittleEndian16();
            int capabilityLength = packet.getLittleEndian16();
            // capabilityLength includes its own 4-byte header, so a set whose header ends at 104
            // with length 24 ends at 124. Seeking there after each case skips any fields a case
            // did not read.
            int nextCapability = packet.getPosition() + capabilityLength - 4;
            switch (capabilityType) {
                case 1: {//general capability set
                    packet.skipPosition(10);
                    packet.getBigEndian16();
                    packet.skipPosition(6);
                    capabilityReader.config.serverCapability.refreshRectSupport = packet.getByte();
                    capabilityReader.config.serverCapability.suppressOutputSupport = packet.getByte();
                    break;
                }
                case 2: {//bitmap capability set
                    int bpp = packet.getLittleEndian16();
                    packet.skipPosition(6);
                    int width = packet.getLittleEndian16();
                    int height = packet.getLittleEndian16();
                    packet.skipPosition(2);
                    packet.getLittleEndian16();
                    int changeFlags = 0;
                    // server_bpp itself keeps the requested depth; only
                    // serverCapability.colorDepth takes the new one, flagged by 2. A size change
                    // ORs in 1, so a server answering 16 bpp and 1024x768 to a 32 bpp 1280x1024
                    // request yields 3.
                    if (capabilityReader.config.server_bpp != bpp) {
                        CapabilityWriter.LOGGER.fine(new StringBuilder("colour depth changed from ")
                                .append(capabilityReader.config.server_bpp).append(" to ").append(bpp).toString());
                        changeFlags = 2;
                        capabilityReader.config.serverCapability.colorDepth = bpp;
                    }
                    if (capabilityReader.config.width != width || capabilityReader.config.height != height) {
                        CapabilityWriter.LOGGER.fine(new StringBuilder("screen size changed from ").append(capabilityReader.config.width)
                                .append("x").append(capabilityReader.config.height).append(" to ")
                                .append(width).append("x").append(height).toString());
                        capabilityReader.config.width = width;
                        capabilityReader.config.height = height;
                        changeFlags |= 1;
                        capabilityReader.config.serverCapability.desktopWidth = width;
                        capabilityReader.config.serverCapability.desktopHeight = height;
                    }
                    try {
                        // The listener is called for every bitmap set, even with flags 0; an
                        // IOException it throws is printed and not propagated.
                        capabilityReader.config.dataProcessor.onCapabilityChange(changeFlags, capabilityReader.config.serverCapability);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 13: {//input capability set
                    int inputFlags = packet.getLittleEndian16();
                    capabilityReader.config.serverCapability.inputFlags = inputFlags;
                    // Fast-path input is on when bit 0x8 or bit 0x20 is set; Unicode input needs
                    // bit 0x10.
                    capabilityReader.config.serverCapability.fastPathInput = (capabilityReader.config.serverCapability.inputFlags & 8) != 0
                            || (capabilityReader.config.serverCapability.inputFlags & 0x20) != 0;
                    capabilityReader.config.serverCapability.unicodeInput = (capabilityReader.config.serverCapability.inputFlags & 0x10) != 0;
                    break;
                }
                case 20:
                    CapabilityWriter.readVirtualChannelCapability(packet);
                    break;
                case 23:
                    packet.skipPosition(2);
                    railSupported = packet.getLittleEndian32() != 0;
                    break;
                case 24:
                    packet.skipPosition(2);
                    railSupported = packet.getLittleEndian32() != 0;
                    packet.getByte();
                    packet.getLittleEndian16();
                    break;
                case 26:
                    capabilityReader.config.serverCapability.maxRequestSize = packet.getLittleEndian32();
                    break;
                case 29: {//bitmap codecs capability set
                    // Each codec entry is a 16-byte GUID, an ID byte and a 16-bit properties
                    // length that is skipped; an unknown GUID with a non-zero ID is only logged.
                    int codecCount = packet.getByte();
                    for (int codec = 0; codec < codecCount; codec++) {
                        byte[] guid = packet.getBytes(16);
                        int codecId = packet.getByte();
                        if (!Arrays.equals(guid, CapabilityWriter.keyBlockA)
                                && !Arrays.equals(guid, CapabilityWriter.keyBlockB) && codecId > 0) {
                            CapabilityWriter.LOGGER.info(new StringBuilder("Unknown bitmap codec:").append(codecId).toString());
                        }
                        packet.skipPosition(packet.getLittleEndian16());
                    }
                    break;
                }
                case 30:
                    // Turns on sendFrameAcknowledge for the rest of the session.
                    capabilityReader.config.serverCapability.frameAcknowledgeSupport = true;
                    capabilityReader.config.serverCapability.maxUnacknowledgedFrames = packet.getLittleEndian32();
                    break;
                default:
                    break;
            }
            packet.setPosition(nextCapability);
            index++;
        }
        // Order matters here. loadCapabilities sees the server's sets before Confirm Active is
        // built. Synchronize (type 31), two Control PDUs (actions 4 then 1, type 20) and the Font
        // List (type 39) then go out before connected turns true and the listener is told it may
        // send.
        loadCapabilities();
        sendConfirmActive();
        DataView sendPacket = this.createPacket(4);
        sendPacket.setLittleEndian16(1); // messageType = SYNCMSGTYPE_SYNC
        // This is the pduSource read from this Demand Active header, or from an earlier one if
        // this header had none.
        sendPacket.setLittleEndian16(userChannelId);
        sendPacket.markEnd();
        sendDataPdu(sendPacket, 31);
        sendControlAction(4);
        sendControlAction(1);
        sendFontPacket();
        connected = true;
        config.isConnected = true;
        dataProcessor.isReadyToSend(this.config.serverCapability);

    }


    /**
     * Runs once the server's capability sets are read, before Confirm Active; subclasses take
     * what they need from config.serverCapability here.
     */
    protected void loadCapabilities() throws RdpProtocolException, IOException, CryptoException {
    }

    /**
     * Control PDU body of 8 bytes: the action, then a 16-bit zero and a 32-bit zero, sent as Data
     * PDU type 20.
     */
    private final void sendControlAction(int action) throws RdpProtocolException, IOException, CryptoException {
        DataView packet = createPacket(8);
        packet.setLittleEndian16(action);
        packet.setLittleEndian16(0);
        packet.setLittleEndian32(0);
        packet.markEnd();
        sendDataPdu(packet, 20);
    }


    /**
     * Sent at the end of each Demand Active handshake as Data PDU type 39.
     */
    private final void sendFontPacket() throws RdpProtocolException, IOException, CryptoException {
        DataView packet = createPacket(8);
        packet.setLittleEndian16(0);//numberFonts
        packet.setLittleEndian16(62);//totalNumberFonts
        packet.setLittleEndian16(3);//listFlags
        packet.setLittleEndian16(50);//entrySize
        packet.markEnd();
        sendDataPdu(packet, 39);
    }

    /**
     * Sends an input event of type 0 with action as the first parameter. Like any input, it is
     * dropped while disconnected, though the log line is still written.
     */
    public final void sendSync(int action) {
        sendClientEvent(0, 0, action, 0);
        if (log.isLoggable(Level.FINE)) {
            log.fine(new StringBuilder().append("Sync, flags:").append(action).toString());
        }
    }


    /**
     * Example: key 0xC8 has bit 0x80 set, so it goes out as 0x48 with 0x100 added to the flags;
     * key 0x1C goes out unchanged.
     */
    public void onKeyEvent(int flags, int key) {
        if (!connected) return;
        // event type 4 is a scancode event, 0x100 marks an extended key
        if ((key & 0x80) != 0) {
            sendClientEvent(4, flags | 0x100, key & ~0x80, 0);
        } else {
            sendClientEvent(4, flags, key, 0);
        }
    }


    /**
     * Builds a 16-byte Input PDU body and sends it as Data PDU type 28. The body holds a count of
     * 1, 2 zero bytes, a zero 32-bit field, then the event's four 16-bit values. Exceptions from
     * sending are caught, so callers never see them.
     */
    public void sendClientEvent(int eventType, int eventFlags, int param1, int param2) {
        if (!connected) return;
        DataView data = null;
        try {
            data = createPacket(16);
        } catch (RdpProtocolException e) {
        }
        data.setLittleEndian16(1);
        data.setLittleEndian16(0);
        data.setLittleEndian32(0);
        data.setLittleEndian16(eventType);
        data.setLittleEndian16(eventFlags);
        data.setLittleEndian16(param1);
        data.setLittleEndian16(param2);
        data.markEnd();
        try {
            sendDataPdu(data, 28);
        } catch (Exception ignored) {
        }
    }

}
