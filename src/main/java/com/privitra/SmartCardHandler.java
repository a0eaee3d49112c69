/*
 * Answers smart card requests that arrive as device-control calls: it parses each request buffer,
 * performs the matching javax.smartcardio operation and builds a little-endian reply buffer.
 * deviceControl dispatches on the command code, either inline or through helpers that share the
 * request readers, writeHeader and the same round-up-to-8 padding arithmetic. A registry of
 * terminals, rebuilt by the context-establishing command, supplies names, terminals and ATRs for
 * reader listing, status polling and connecting. The connected card, its ATR, protocol, reader
 * name and exclusive flag are instance state set by connectCard, so transmit and the card-status
 * replies depend on an earlier successful connect. The file operations do nothing and return
 * zeros.
 */
package com.privitra;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

import net.renvatec.utils.DataView;

/**
 * Smart card handler: the SCard calls of the rdpdr channel, served by the standard javax.smartcardio API.
 */
public class SmartCardHandler extends DeviceOperationsBase {
    private static final Logger LOG = Logger.getLogger(SmartCardHandler.class.getName());
    /**
     * Eight bytes appended verbatim as the tail of the context reply built in the first
     * deviceControl case.
     */
    private static final byte[] PREAMBLE = {0x0, 0x0, 0x0, 0x0, 0x1, 0x0, 0x0, (byte) 0xcd};
    /**
     * Card from the latest successful connectCard; transmitApdu, handleDisconnect and
     * disconnectCard all act on it.
     */
    private Card card;
    /**
     * Set when connectCard began an exclusive session, so disconnectCard knows to end it before
     * disconnecting.
     */
    private boolean exclusive;
    /**
     * ATR of the connected card, copied into both card-status replies.
     */
    private byte[] atr;
    /**
     * Protocol code read from the connect or reconnect request; connectCard maps it to a
     * javax.smartcardio protocol string and rewrites unknown values as 8.
     */
    private int protocol;
    /**
     * Reader named in the last connect request; reused when reconnecting and echoed in the status
     * reply.
     */
    private String readerName;
    private CardTerminal terminal;
    /**
     * Terminals found at the last context request, keyed by reader name.
     */
    private ReaderRegistry readers = new ReaderRegistry();

    /**
     * Smart cards are not opened as files here, so this returns two zeros, and the close, read and
     * write calls below report zero without touching any data.
     */
    @Override
    public final int[] createFile(final int deviceId, final int desiredAccess, final int fileAttributes, int sharedAccess, int createDisposition, final int createOptions, final String path) {
        return new int[]{0, 0};
    }

    @Override
    public final int closeFile(final int fileId) {
        return 0;
    }

    @Override
    public final int readFile(final int fileId, final int[] length, final long offset, final byte[] buffer, final int bufferOffset) {
        return 0;
    }

    @Override
    public final int writeFile(final int fileId, final int length, final long offset, final byte[] data, final int dataOffset) {
        return 0;
    }

    /**
     * Builds the reply for one request; every branch assigns rep and leaves bytes 4 to 11 blank
     * for the ids written at the end. Most replies share one layout: two fixed 16-bit values, the
     * 8-byte gap, a zero, a 32-bit length equal to total size minus 20, the 16-byte block from
     * writeHeader, then a body padded to a multiple of 8.
     */
    @Override
    public final DataView deviceControl(final int cmd, final int deviceId, final int completionId, final DataView req) {
        DataView rep = null;

        switch (cmd) {
            // SCardEstablishContext
            case 589844: {
                // The registry is emptied first, so readers that are gone since the previous
                // context request drop out of later lists and lookups.
                this.readers.entries.clear();

                try {
                    // A failure while listing terminals is printed, and the reply below is still
                    // sent with whatever entries were added before it.
                    final TerminalFactory tf = TerminalFactory.getDefault();
                    final List<CardTerminal> terminals = tf.terminals().list();
                    for (int length = terminals.size(), i = 0; i < length; ++i) {
                        final CardTerminal terminal = terminals.get(i);
                        final TerminalEntry entry = this.new TerminalEntry();
                        entry.name = terminal.getName();
                        entry.terminal = terminal;
                        if (terminal.isCardPresent()) {
                            Card card = null;
                            try {
                                // The card is opened with T=1 only long enough to copy its ATR,
                                // then reset by the disconnect in the finally block.
                                card = terminal.connect("T=1");
                                entry.atr = card.getATR().getBytes();
                            } catch (final CardException e) {
                                // The reader is still listed, without an ATR.
                                LOG.log(Level.SEVERE, e.getMessage(), e);
                            } finally {
                                if (card != null) {
                                    card.disconnect(true);
                                }
                            }
                        }
                        // Entries are keyed by name, so a second terminal reporting the same name
                        // replaces the first.
                        this.readers.entries.put(entry.name, entry);
                    }
                } catch (final CardException e) {
                    e.printStackTrace();
                }
                readPacketHeader(req);
                readLengthPrefix(req);
                req.getLittleEndian32();
                // 60 bytes: 20 of fixed prefix, 16 from writeHeader and a 24-byte body of four
                // 32-bit values plus the 8-byte PREAMBLE, hence the length field 40.
                rep = new DataView(60);
                rep.setLittleEndian16(0x4472);
                rep.setLittleEndian16(0x4943);
                rep.skipPosition(8);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(40);
                writeHeader(24, rep);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(8);
                rep.setLittleEndian32(131072);
                rep.setLittleEndian32(8);
                rep.setBytes(PREAMBLE);
                rep.markEnd();
                break;
            }
            case 589848:
                rep = errorResponse(0);
                break;
            // Consumes the request up to its context value and answers with a plain status-zero
            // reply.
            case 589852:
                readPacketHeader(req);
                readLengthPrefix(req);
                req.getLittleEndian32();
                rep = errorResponse(0);
                break;
            // list of reader names, ASCII or unicode
            case 589864:
            case 589868: {
                // Of the two codes, 589864 writes the names as single-byte text and 589868 as
                // two-byte text.
                final boolean unicode = cmd != 589864;
                readPacketHeader(req);
                readLengthPrefix(req);
                // Kept only to be echoed back in the reply.
                final int groupLen = readInt(req);
                req.getLittleEndian32();
                req.getLittleEndian32();
                req.getLittleEndian32();
                req.getLittleEndian32();
                req.getLittleEndian32();
                if (unicode)
                    req.getUnicodeString();
                else
                    req.getAscllString();
                // Builds a multi-string: each reader name ends with a NUL and one more NUL ends
                // the list; with no readers it is a single NUL.
                Iterator<TerminalEntry> itor = readers.entries.values().iterator();
                StringBuilder sb = new StringBuilder();
                while (itor.hasNext()) {
                    sb.append(itor.next().name);
                    sb.append('\0');
                }
                sb.append('\0');
                final String result = sb.toString();
                int readersLength = result.length();
                if (unicode)
                    readersLength <<= 1;
                // Body is 16 bytes of fields plus the names, rounded up to a multiple of 8. For
                // example, two one-letter names give 5 characters, 10 bytes in unicode, 26,
                // rounded to 32, so the reply is 68 bytes with length field 48.
                int padding = readersLength + 16;
                int rem = padding % 8;
                if (rem > 0)
                    rem = 8 - rem;
                padding += rem;
                int rdlength = padding;
                padding += 36;
                rep = new DataView(padding);
                rep.setLittleEndian16(0x4472);
                rep.setLittleEndian16(0x4943);
                rep.skipPosition(8);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(padding - 20);
                writeHeader(rdlength, rep);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(readersLength);
                rep.setLittleEndian32(groupLen);
                rep.setLittleEndian32(readersLength);
                if (unicode)
                    rep.setUnicodeString(result);
                else
                    rep.setAscllString(result, readersLength);
                // rem holds the pad bytes added by the rounding, so the buffer ends exactly at its
                // allocated size.
                rep.skipPosition(rem);
                rep.markEnd();
                break;
            }
            case 589984:
            case 589988: {
                // 589984 parses reader names as single-byte strings, 589988 as two-byte strings.
                final boolean unicode = cmd != 589984;
                rep = this.buildReaderStatus(req, unicode);
                break;
            }
            case 589992:
                rep = errorResponse(0x80100022);
                break;
            // SCardConnect
            case 589996:
            case 590000: {
                // 589996 reads the reader name as a single-byte string, 590000 as a two-byte
                // string.
                final boolean unicode = cmd != 589996;
                readPacketHeader(req);
                readLengthPrefix(req);
                req.getLittleEndian32();
                req.getLittleEndian32();
                // Echoed unchanged in the last field of the reply.
                final int reserved1 = req.getLittleEndian32();
                // Passed to connectCard as the mode that decides exclusive access, while the next
                // field becomes the protocol that connectCard maps to a protocol string.
                final int actProto = req.getLittleEndian32();
                protocol = req.getLittleEndian32();
                readerName = readString(req, unicode);
                final boolean succ = this.connectCard(actProto, readerName);
                // 68 bytes: 36 of prefix and header plus a 32-byte body; the status is zero when
                // the connect succeeded, else a fixed error code.
                rep = new DataView(68);
                rep.setLittleEndian16(0x4472);
                rep.setLittleEndian16(0x4943);
                rep.skipPosition(8);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(48);
                writeHeader(32, rep);
                rep.setLittleEndian32(succ ? 0 : 0x8010000D);
                rep.skipPosition(8);
                rep.setLittleEndian32(4);
                rep.setLittleEndian32(0x16cff34);
                rep.setLittleEndian32(8);
                rep.setLittleEndian32(4);
                rep.setLittleEndian32(reserved1);
                rep.markEnd();
                break;
            }
            // Disconnects and reconnects the current card through handleDisconnect.
            case 590004:
                rep = this.handleDisconnect(req);
                break;
            // SCardDisconnect
            case 590008: {
                readPacketHeader(req);
                readLengthPrefix(req);
                // Skips 16 bytes and one more value before disconnecting; the reply carries only
                // the status and 4 skipped bytes.
                req.skipPosition(16);
                req.getLittleEndian32();
                final boolean succ = this.disconnectCard();
                rep = new DataView(44);
                rep.setLittleEndian16(0x4472);
                rep.setLittleEndian16(0x4943);
                rep.skipPosition(8);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(24);
                writeHeader(8, rep);
                rep.setLittleEndian32(succ ? 0 : 0x80100066);
                rep.skipPosition(4);
                rep.markEnd();
                break;
            }
            // Returns success without reading the request or touching the card.
            case 590012: {
                rep = new DataView(44);
                rep.setLittleEndian16(0x4472);
                rep.setLittleEndian16(0x4943);
                rep.skipPosition(8);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(24);
                writeHeader(8, rep);
                rep.setLittleEndian32(0);
                rep.skipPosition(4);
                rep.markEnd();
                break;
            }
            // Consumes the request and reports success without acting on the card.
            case 590016: {
                readPacketHeader(req);
                readLengthPrefix(req);
                req.skipPosition(16);
                req.getLittleEndian32();
                rep = errorResponse(0);
                break;
            }
            // reports the protocol and ATR of the connected card
            case 590020: {
                readPacketHeader(req);
                readLengthPrefix(req);
                readInt(req);
                // Relies on atr from an earlier connectCard. Body is 20 bytes of fields plus the
                // ATR, padded to a multiple of 8; an 11-byte ATR gives 31, padding 1, body 32 and
                // a 68-byte reply.
                int rpdu = 20 + this.atr.length;
                final int reminder = rpdu % 8;
                int padding = reminder;
                if (reminder > 0)
                    padding = 8 - reminder;
                rpdu += padding;
                final int bodyLength = rpdu;
                rpdu += 36;
                rep = new DataView(rpdu);
                rep.setLittleEndian16(0x4472);
                rep.setLittleEndian16(0x4943);
                rep.skipPosition(8);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(rpdu - 20);
                writeHeader(bodyLength, rep);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(6);
                rep.setLittleEndian32(this.protocol);
                rep.setLittleEndian32(this.atr.length);
                rep.setLittleEndian32(0x20020);
                rep.setBytes(this.atr);
                rep.skipPosition(padding);
                rep.markEnd();
                break;
            }
            // reports the reader name, protocol and ATR of the connected card
            case 590024:
            case 590028: {
                final boolean unicode = cmd != 590024;
                readPacketHeader(req);
                readLengthPrefix(req);
                final int hcard = readInt(req);
                // The reader name followed by two NULs forms a one-entry multi-string.
                String readerList = readerName + "\0\0";
                int readersLength = readerList.length();
                if (unicode)
                    readersLength <<= 1;
                // 60 fixed body bytes: five 32-bit fields, a 32-byte ATR area, the ATR length and
                // the name length. For example, a 6-character name in unicode is 16 bytes, 76 in
                // total, rounded to 80, giving a 116-byte reply.
                int padding = readersLength + 60;
                int reminder = padding % 8;
                if (reminder > 0)
                    reminder = 8 - reminder;
                padding += reminder;
                final int rdlength = padding;
                padding += 36;
                rep = new DataView(padding);
                rep.setLittleEndian16(0x4472);
                rep.setLittleEndian16(0x4943);
                rep.skipPosition(8);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(padding - 20);
                writeHeader(rdlength, rep);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(readersLength);
                rep.setLittleEndian32(hcard);
                rep.setLittleEndian32(6);
                rep.setLittleEndian32(this.protocol);
                rep.setBytes(this.atr);
                // The ATR sits at the start of a 32-byte area, and the rest of the area is
                // skipped.
                rep.skipPosition(32 - this.atr.length);
                rep.setLittleEndian32(this.atr.length);
                rep.setLittleEndian32(readersLength);
                if (unicode)
                    rep.setUnicodeString(readerList);
                else
                    rep.setAscllString(readerList, readersLength);
                rep.skipPosition(reminder);
                rep.markEnd();
                break;
            }
            // SCardTransmit(apdu)
            case 590032:
                rep = this.transmitApdu(req);
                break;
            // Replies with a fixed error code followed by three zero fields, without reading the
            // request.
            case 590036: {
                rep = new DataView(52);
                rep.setLittleEndian16(0x4472);
                rep.setLittleEndian16(0x4943);
                rep.skipPosition(8);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(32);
                writeHeader(16, rep);
                rep.setLittleEndian32(0x80100022);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(0);
                rep.skipPosition(0);
                rep.markEnd();
                break;
            }
            // Same reply as the previous case.
            case 590040: {
                rep = new DataView(52);
                rep.setLittleEndian16(0x4472);
                rep.setLittleEndian16(0x4943);
                rep.skipPosition(8);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(32);
                writeHeader(16, rep);
                rep.setLittleEndian32(0x80100022);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(0);
                rep.skipPosition(0);
                rep.markEnd();
                break;
            }
            // Unlike the other replies, this one writes no writeHeader block: after the length
            // field it writes one fixed value and then skips 20 bytes.
            case 590048: {
                req.skipPosition(4);
                rep = new DataView(44);
                rep.setLittleEndian16(0x4472);
                rep.setLittleEndian16(0x4943);
                rep.skipPosition(8);
                rep.setLittleEndian32(0);
                rep.setLittleEndian32(24);
                rep.setLittleEndian32(0x81001);
                rep.skipPosition(20);
                rep.markEnd();
                break;
            }
            case 590056:
            case 590060:
                rep = errorResponse(0x80100022);
                break;
            // Unknown codes are logged and answered with the same fixed error code as the
            // unsupported ones.
            default: {
                LOG.warning("Unknown smarcard operation:" + cmd);
                rep = errorResponse(0x80100022);
                break;
            }
        }
        // Every reply's bytes 4 to 11 are overwritten with the caller's deviceId and completionId,
        // after each branch has left a blank 8-byte gap there.
        rep.setPosition(4);
        rep.setLittleEndian32(deviceId);
        rep.setLittleEndian32(completionId);
        return rep;
    }

    /**
     * Reads a 32-bit value and skips the 4 bytes after it, 8 bytes in all; every caller here
     * discards the value.
     */
    private static int readLengthPrefix(final DataView req) {
        final int length = req.getLittleEndian32();
        req.skipPosition(4);
        return length;
    }

    /**
     * Consumes the request's leading 8 bytes without checking them.
     */
    private static void readPacketHeader(final DataView req) {
        req.getByte();
        req.getByte();
        req.getLittleEndian16();
        req.getLittleEndian32();
    }

    /**
     * Writes the 16-byte block that follows the fixed reply prefix: two bytes, a 16-bit value, a
     * 32-bit filler, the body length and a zero.
     */
    private static void writeHeader(final int length, final DataView rep) {
        rep.setByte(1);
        rep.setByte(16);
        rep.setLittleEndian16(8);
        rep.setLittleEndian32(0xcccccccc);
        rep.setLittleEndian32(length);
        rep.setLittleEndian32(0);
    }

    /**
     * Parses a receive length, a send length and their buffers, then sends the send buffer as a
     * command APDU on the card's basic channel. It wraps the card's response, or an empty one on
     * failure, into a reply padded to a multiple of 8.
     */
    private DataView transmitApdu(final DataView req) {
        readPacketHeader(req);
        readLengthPrefix(req);
        // Echoed back in the reply.
        final int hcontext = readInt(req);
        req.skipPosition(8);
        req.getLittleEndian32();
        // rpdulength sizes the first buffer and spdulength the command bytes; a negative value
        // ends with an error reply before any allocation.
        final int rpdulength = req.getLittleEndian32();
        req.skipPosition(4);
        int spdulength = req.getLittleEndian32();
        if (rpdulength < 0 || spdulength < 0) {
            return errorResponse(0x80100004);
        }
        req.skipPosition(4);
        req.skipPosition(4);
        req.getLittleEndian32();
        req.getLittleEndian32();
        // Two optional length-prefixed blocks are skipped when their length is positive.
        int read1 = req.getLittleEndian32();
        if (read1 > 0) {
            req.skipPosition(read1);
        }
        read1 = req.getLittleEndian32();
        if (read1 > 0) {
            req.skipPosition(read1);
        }
        // Each buffer length is checked against the bytes left in the request before its array is
        // created, so an oversized length yields an error reply instead of an allocation.
        if (rpdulength > remaining(req)) {
            return errorResponse(0x80100004);
        }
        final byte[] rpduBuffer = new byte[rpdulength];
        if (rpdulength > 0) {
            // A 4-byte value precedes each non-empty buffer and is skipped.
            req.skipPosition(4);
            req.getBytes(rpduBuffer);
        }
        if (spdulength > remaining(req)) {
            return errorResponse(0x80100004);
        }
        final byte[] spduBuffer = new byte[spdulength];
        if (spdulength > 0) {
            req.skipPosition(4);
            req.getBytes(spduBuffer);
        }
        CardChannel ch;
        // Any failure getting the channel, including card still being null, triggers one connect
        // with mode 2, which is not exclusive, followed by a second attempt.
        try {
            ch = card.getBasicChannel();
        } catch (Throwable e) {
            // reconnect in shared mode and retry
            if (!connectCard(2, readerName)) {
                return errorResponse(0x80100014);
            }
            ch = card.getBasicChannel();
        }
        boolean succeeded = true;
        byte[] response;
        try {
            // A CardException is logged and answered with an error status and an empty response
            // rather than failing the whole request.
            response = ch.transmit(new CommandAPDU(spduBuffer)).getBytes();
        } catch (final CardException e) {
            succeeded = false;
            response = new byte[0];
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }
        // Body is 20 bytes plus the response, padded to a multiple of 8; a 2-byte response gives
        // 22, padding 2, body 24 and a 60-byte reply. read1 is reused to hold the body length.
        int rpdu2 = 20 + response.length;
        final int reminder2 = rpdu2 % 8;
        int padding2 = reminder2;
        if (reminder2 > 0)
            padding2 = 8 - reminder2;
        rpdu2 += padding2;
        read1 = rpdu2;
        rpdu2 += 36;
        final DataView rep = new DataView(rpdu2);
        rep.setLittleEndian16(0x4472);
        rep.setLittleEndian16(0x4943);
        rep.skipPosition(8);
        rep.setLittleEndian32(0);
        rep.setLittleEndian32(rpdu2 - 20);
        writeHeader(read1, rep);
        rep.setLittleEndian32(succeeded ? 0 : 0x80100014);
        rep.skipPosition(4);
        // The response length is written before and after the echoed context value, and then the
        // bytes themselves follow.
        rep.setLittleEndian32(response.length);
        rep.setLittleEndian32(hcontext);
        rep.setLittleEndian32(response.length);
        rep.setBytes(response);
        rep.skipPosition(padding2);
        rep.markEnd();
        return rep;
    }

    /**
     * Parses the caller's reader-state records and answers each with the tracked state and ATR of
     * the matching registry entry, storing the reported state back into that entry.
     */
    private DataView buildReaderStatus(final DataView req, final boolean unicode) {
        readPacketHeader(req);
        readLengthPrefix(req);
        final int hcontext = readInt(req);
        req.getLittleEndian32();
        req.getLittleEndian32();
        req.skipPosition(4);
        // This length-prefixed block is checked against the remaining bytes, then read and
        // discarded.
        final int readerStringLen = req.getLittleEndian32();
        if (readerStringLen < 0 || readerStringLen > remaining(req)) {
            return errorResponse(0x80100004);
        }
        req.getBytes(readerStringLen);
        final int readerStateCount = req.getLittleEndian32();
        // Each state record takes 52 bytes (four 32-bit values and a 36-byte ATR area), so the
        // count is capped at remaining bytes divided by 52; for example, 120 bytes left allows at
        // most 2 records.
        if (readerStateCount < 0 || readerStateCount > remaining(req) / 52) {
            return errorResponse(0x80100004);
        }
        final TerminalEntry[] rsa = new TerminalEntry[readerStateCount];
        for (int i = 0; i < readerStateCount; ++i) {
            rsa[i] = this.new TerminalEntry();
            req.getLittleEndian32();
            rsa[i].eventState = req.getLittleEndian32();
            rsa[i].curState = req.getLittleEndian32();
            // The ATR length is clamped to 0..36, so each record consumes exactly 36 bytes after
            // its four fields.
            int atrlen = req.getLittleEndian32();
            if (atrlen > 36)
                atrlen = 36;
            if (atrlen < 0)
                atrlen = 0;
            rsa[i].atr = req.getBytes(atrlen);
            req.skipPosition(36 - atrlen);
        }
        // Reader names follow all the records, one per record, in the same order.
        for (int i = 0; i < readerStateCount; ++i) {
            rsa[i].name = readString(req, unicode);
        }
        // Each reply record is 48 bytes (three 32-bit values and a 36-byte ATR area) after 16
        // bytes of leading fields; two records give a 112-byte body and a 148-byte reply.
        int rpdu = 16 + readerStateCount * 48;
        final int bodyLength = rpdu;
        rpdu += 36;
        final DataView rep = new DataView(rpdu);
        rep.setLittleEndian16(0x4472);
        rep.setLittleEndian16(0x4943);
        rep.skipPosition(8);
        rep.setLittleEndian32(0);
        rep.setLittleEndian32(rpdu - 20);
        writeHeader(bodyLength, rep);
        rep.setLittleEndian32(0);
        rep.setLittleEndian32(readerStateCount);
        rep.setLittleEndian32(hcontext);
        rep.setLittleEndian32(readerStateCount);
        for (int i = 0; i < readerStateCount; ++i) {
            final TerminalEntry rs = rsa[i];
            final int totalReaders = this.readers.entries.size();
            // The notification name gets the registry size in the upper 16 bits of both state
            // fields, a zero ATR length and a skipped ATR area.
            if (rs.name.equals("\\\\?PnP?\\Notification")) {
                rep.setLittleEndian32(totalReaders << 16);
                rep.setLittleEndian32(totalReaders << 16);
                rep.setLittleEndian32(0);
                rep.skipPosition(36);
            } else {
                final TerminalEntry curEntry = this.readers.findEntry(rs.name);
                rep.setLittleEndian32(rs.eventState);
                // A name not in the registry gets the caller's event state in both remaining
                // fields too, and its ATR area is skipped.
                if (curEntry == null) {
                    rep.setLittleEndian32(rs.eventState);
                    rep.setLittleEndian32(rs.eventState);
                    rep.skipPosition(36);
                } else {
                    // The new state is 16 without a card, 0x10020 with one, or 0x10420 when a card
                    // is present and the entry's stored state is still 0.
                    final int curState = curEntry.curState;
                    int newState;
                    if (!curEntry.isCardPresent()) {
                        newState = 16;
                    } else {
                        newState = 0x10020;
                        if (curState == 0) {
                            newState = 0x10420;
                        }
                    }
                    // Bit 0x2 is cleared from the caller's state before comparing. A difference
                    // sets 0x2 in the reply; otherwise the caller's own value is returned. For
                    // example, caller 0x10022 against new 0x10020 counts as unchanged.
                    int oldState = rs.eventState;
                    if ((oldState & 0x2) != 0x0) {
                        oldState ^= 0x2;
                    }
                    if (newState != oldState) {
                        newState |= 0x2;
                    } else {
                        newState = rs.eventState;
                    }
                    // Stored so the next poll compares against this value instead of the initial
                    // 0.
                    curEntry.curState = newState;
                    rep.setLittleEndian32(newState);
                    final byte[] atrBytes = curEntry.atr;
                    if (atrBytes == null) {
                        rep.setLittleEndian32(0);
                        rep.skipPosition(36);
                    } else {
                        // A known ATR is written with its length, and the rest of its 36-byte area
                        // is skipped.
                        rep.setLittleEndian32(atrBytes.length);
                        rep.setBytes(atrBytes);
                        rep.skipPosition(36 - atrBytes.length);
                    }
                }
            }
        }
        rep.markEnd();
        return rep;
    }

    /**
     * Disconnects the current card and connects again to the same reader. The request's
     * disposition is used as the connect mode and its protocol field as the new protocol.
     */
    private DataView handleDisconnect(final DataView req) {
        readPacketHeader(req);
        readLengthPrefix(req);
        req.skipPosition(32);
        final int disposition = req.getLittleEndian32();
        this.protocol = req.getLittleEndian32();
        // A nonzero flag is passed to Card.disconnect, which resets the card when true.
        final boolean force = req.getLittleEndian32() != 0;
        boolean succ = true;
        try {
            card.disconnect(force);
            succ = this.connectCard(disposition, this.readerName);
        } catch (final CardException e) {
            succ = false;
            SmartCardHandler.LOG.log(Level.SEVERE, e.getMessage(), e);
        }
        final DataView rep = new DataView(44);
        rep.setLittleEndian16(0x4472);
        rep.setLittleEndian16(0x4943);
        rep.skipPosition(8);
        rep.setLittleEndian32(0);
        rep.setLittleEndian32(24);
        writeHeader(8, rep);
        // The reply carries the status and the protocol as connectCard left it, which is 8 when
        // the request's value was not 1 or 2.
        rep.setLittleEndian32(succ ? 0 : 0x80100066);
        rep.setLittleEndian32(this.protocol);
        rep.markEnd();
        return rep;
    }

    /**
     * Connects to the named registry terminal and picks the protocol from this.protocol, not from
     * mode: 1 gives T=0, 2 gives T=1, and anything else the wildcard, with protocol set to 8. Mode
     * only decides exclusivity: a positive value other than 2 calls beginExclusive. Returns false
     * for an unknown reader, a terminal-less entry or any CardException.
     */
    private final boolean connectCard(final int mode, final String readerName) {
        try {
            final TerminalEntry entry = readers.findEntry(readerName);
            if (entry == null || entry.terminal == null) {
                return false;
            }
            terminal = entry.terminal;
            String sProto = null;
            switch (this.protocol) {
                case 1: {
                    sProto = "T=0";
                    break;
                }
                case 2: {
                    sProto = "T=1";
                    break;
                }
                default: {
                    sProto = "*";
                    this.protocol = 8;
                    break;
                }
            }
            card = terminal.connect(sProto);
            this.atr = card.getATR().getBytes();
            this.exclusive = mode > 0 && mode != 2;
            if (this.exclusive) {
                card.beginExclusive();
            }
        } catch (final CardException e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * 44 bytes: prefix, header with body length 8, the status and 4 skipped bytes. The early error
     * returns of transmitApdu and buildReaderStatus also pass through deviceControl, which fills
     * in the ids.
     */
    public static DataView errorResponse(final int errno) {
        final DataView rep = new DataView(44);
        rep.setLittleEndian16(0x4472);
        rep.setLittleEndian16(0x4943);
        rep.skipPosition(8);
        rep.setLittleEndian32(0);
        rep.setLittleEndian32(24);
        writeHeader(8, rep);
        rep.setLittleEndian32(errno);
        rep.skipPosition(4);
        rep.markEnd();
        return rep;
    }

    /**
     * Skips a 32-bit value and returns the one after it.
     */
    private static int readInt(final DataView req) {
        req.getLittleEndian32();
        return req.getLittleEndian32();
    }

    /**
     * Bytes left before the end mark, clamped so it is never negative.
     */
    private static int remaining(final DataView req) {
        return Math.max(0, req.getEnd() - req.getPosition());
    }

    /**
     * Returns true when no card is held; it returns false only when Card.disconnect throws.
     */
    private final boolean disconnectCard() {
        if (card != null) {
            // The exclusive lock is released once, before disconnecting; a failure there is logged
            // and the disconnect still goes ahead.
            if (this.exclusive) {
                this.exclusive = false;
                try {
                    card.endExclusive();
                } catch (final CardException e) {
                    LOG.log(Level.SEVERE, e.getMessage(), e);
                }
            }
            try {
                card.disconnect(true);
            } catch (final CardException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

    @Override
    public final void closeAllFiles() {
        // Closing all files ends the card session.
        this.disconnectCard();
    }

    /**
     * Reads a string that is preceded by 8 skipped bytes and a character count, doubled into a
     * byte count for unicode. It then skips to a 4-byte boundary of count plus 12; for example, 5
     * ASCII bytes give 17, so 3 pad bytes are skipped.
     */
    private static String readString(final DataView view, final boolean unicode) {
        view.skipPosition(8);
        int len = view.getLittleEndian32();
        if (unicode)
            len <<= 1;
        String string = null;
        if (unicode)
            string = view.getUnicodeString(len, true);
        else
            string = view.getAscllString(len, true);
        final int value = len + 12;
        final int rem = value % 4;
        if (rem > 0)
            view.skipPosition(4 - rem);
        return string;
    }

    /**
     * Name-keyed map of terminals; findEntry matches the exact string and returns null when the
     * name is absent.
     */
    final class ReaderRegistry {
        Map<String, TerminalEntry> entries;

        ReaderRegistry() {
            this.entries = new HashMap<String, TerminalEntry>();
        }

        final TerminalEntry findEntry(final String sname) {
            return this.entries.get(sname);
        }
    }

    /**
     * Holds either a registry record for a real terminal or, in buildReaderStatus, one parsed
     * request record with its name, states and ATR.
     */
    final class TerminalEntry {
        int eventState;
        int curState;
        byte[] atr;
        String name;
        CardTerminal terminal;

        /**
         * Returns false when there is no terminal or when the presence check throws, which is
         * logged.
         */
        final boolean isCardPresent() {
            if (terminal != null) {
                try {
                    return this.terminal.isCardPresent();
                } catch (final CardException e) {
                    LOG.log(Level.SEVERE, e.getMessage(), e);
                }
            }
            return false;
        }
    }
}
