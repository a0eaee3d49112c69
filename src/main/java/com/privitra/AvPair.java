package com.privitra;

import com.privitra.tools.DataUtil;

import java.io.UnsupportedEncodingException;

import net.renvatec.utils.DataView;

/**
 * Represent a AV_PAIR<br>
 * */
public final class AvPair
{
    /**
     * Shared end-of-list marker with id 0 and length 0. It always writes exactly 4 bytes.
     */
    public static final AvPair EOL = new AvPair((byte) 0);

    /**
     * MsvAvEOL<br>
     * 0x0000
     */
    static final int AV_EOL = 0x0;

    /**
     * MsvAvNbComputerName<br>
     */
    static final int AV_NB_COMPUTER_NAME = 0x1;

    /**
     * MsvAvNbDomainName<br>
     */
    static final int AV_NB_DOMAIN_NAME = 0x2;

    /**
     * MsvAvDnsComputerName<br>
     */
    static final int AV_DNS_COMPUTER_NAME = 0x3;

    /**
     * MsvAvDnsDomainName<br>
     */
    static final int AV_DNS_DOMAIN_NAME = 0x4;

    /**
     * MsvAvDnsTreeName<br>
     */
    static final int AV_DNS_TREE_NAME = 0x5;

    /**
     * MsvAvFlags<br>
     */
    static final int AV_FLAGS = 0x6;

    /**
     * MsvAvTargetName<br>
     */
    static final int AV_TARGET_NAME = 0x9;

    /**
     * Attribute Value Type (2 bytes): An unsigned 16-bit integer that defines the format and content of the<br>
     * AvValue field.
     */
    int id;

    /**
     * Attribute Value Length (2 bytes): An unsigned 16-bit integer that defines the length, in bytes, of the<br>
     * AvValue field.
     */
    int length;

    /**
     * Attribute Value (variable): The format and content of this field are defined by the AvId field.
     */
    private byte[] data;

    public AvPair()
    {
    }

    private AvPair(byte end)
    {
        this.id = AV_EOL;
        this.length = 0;
        this.data = null;
    }

    /**
     * data stays null when length was 0, so new String throws NullPointerException for an empty
     * value.
     */
    public final String getString() throws UnsupportedEncodingException
    {
        return new String(data, "UTF-16LE");
    }

    public final void write(DataView dataview)
    {
        dataview.setLittleEndian16(id);
        dataview.setLittleEndian16(length);

        // Only the 4-byte header is written when there is no value, matching a length of 0.
        if (length > 0 && data != null)
        {
            dataview.setBytes(data);
        }
    }

    /**
     * Reads a 2-byte id, then a 2-byte length, then that many value bytes. On return the view is
     * positioned at the next pair.
     */
    public static AvPair read(DataView dataview)
    {
        AvPair avPair = new AvPair();
        avPair.id = dataview.getLittleEndian16();
        avPair.length = dataview.getLittleEndian16();
        if (avPair.length > 0)
        {
            avPair.data = dataview.getBytes(avPair.length);
        }
        return avPair;
    }

    public final String toString()
    {
        StringBuilder sb = new StringBuilder("id:");
        sb.append(id);
        sb.append(", value:");
        // Name-type ids are shown as UTF-16LE text. Ids not listed here append nothing after
        // "value:".
        switch (id)
        {
        case AV_EOL:
            sb.append("EOL");
            break;
        case AV_NB_COMPUTER_NAME:
        case AV_NB_DOMAIN_NAME:
        case AV_DNS_COMPUTER_NAME:
        case AV_DNS_DOMAIN_NAME:
        case AV_DNS_TREE_NAME:
        case AV_TARGET_NAME:
            try
            {
                sb.append(getString());
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            break;
        case AV_FLAGS:
        {
            // Reads the first 4 value bytes little-endian, so it needs a flags value of at least 4
            // bytes.
            sb.append(DataUtil.getLittleEndian32(data, 0));
        }
        break;
        }
        return sb.toString();
    }
}
