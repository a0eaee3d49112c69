package net.renvatec.mcs;

import com.privitra.DeviceOperations;
import com.privitra.FileSystemOperations;
import com.privitra.RedirectedDevice;

import java.io.File;
import java.io.UnsupportedEncodingException;

public final class DeviceInfo extends RedirectedDevice implements Cloneable {

    /** capability */
    private int actions = ACTION_REDIRECT | ACTION_DOWNLOAD | ACTION_UPLOAD;

    public static final int ACTION_REDIRECT = 0x01;
    public static final int ACTION_DOWNLOAD = 0x02;
    public static final int ACTION_UPLOAD = 0x04;

    /** long name. optional */
    private String longName;
    /** native device name ie( /dev/cdrom, d:\ ) */
    private String devicePath;

    /** device id */
    private int deviceId;
    /** total block count */
    private int totalBlocks = 13107200;

    /** free block count */
    private int freeBlocks = 13107200;

    /** block size */
    private int blockSize = 2048;

    /** serial number */
    private int serial;

    private transient byte[] bLongName = new byte[0];

    private transient DeviceOperations operation = new FileSystemOperations();

    /**
     * Default Constructor.
     * 
     */
    private DeviceInfo() {
        super();
        // disk device
        deviceType = RDPDR_DTYP_FILESYSTEM;
    }

    /**
     * Constructor with path name.
     * 
     * @param devicePath
     *            native path name ie: /dev/cd0 , d:\ , etc..
     */
    public DeviceInfo(String devicePath) {
        super();
        // disk device
        deviceType = RDPDR_DTYP_FILESYSTEM;
        this.devicePath = devicePath;
        init();
    }

    /**
     * initialize content members from devicePath.
     * 
     */
    private void init() {
        File df = new File(devicePath);
        if (!df.exists())
            return;

        try {
            totalBlocks = (int) (df.getTotalSpace() / blockSize);
            freeBlocks = (int) (df.getFreeSpace() / blockSize);
        } catch (NoSuchMethodError e) {
            // space queries unavailable, keep defaults

        }

    }

    /**
     * get device's action permissions.
     * <p>
     * get ACTION_REDIRECT, ACTION_DOWNLOAD, ACTION_UPLOAD by bitwise
     * operations ( &amp; or ^ )
     * </p>
     * 
     * @return available actions.
     */

    public final int getActions() {
        return actions;
    }

    /**
     * set actions.
     */
    public final void setActions(int actions) {
        this.actions = actions;
    }

    /**
     * get redirected long name.
     * 
     * @return redirected long name.
     */
    public final String getLongName() {
        if (longName == null && dosName != null) {
            setLongName(dosName);
        }

        return longName;
    }

    /**
     * set binary form of long name, nul terminated.
     */
    private void initBinaryLongName() {
        if (longName != null) {
            try {
                bLongName = (longName + "\u0000").getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // nop
            }
        }
    }

    /**
     * set long name.
     * 
     * @param longName
     */
    public final void setLongName(String longName) {
        this.longName = longName;

        // set binary data
        initBinaryLongName();
    }

    /**
     * get device path.
     * 
     * @return device path.
     */
    public final String getDevicePath() {
        return devicePath;
    }

    /**
     * set device path.
     * 
     * @param devicePath
     */
    public final void setDevicePath(String devicePath) {
        this.devicePath = devicePath;
    }

    /**
     * get device id.
     * 
     * @return device id.
     */
    public final int getDeviceId() {
        return deviceId;
    }

    /**
     * set device id.
     * 
     * @param deviceId
     */
    public final void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * get total blocks.
     * 
     * @return total blocks.
     */
    public final int getTotalBlocks() {
        return totalBlocks;
    }

    /**
     * set total blocks.
     * 
     */
    public final void setTotalBlocks(int totalBlocks) {
        this.totalBlocks = totalBlocks;
    }

    /**
     * get free blocks.
     * 
     * @return free blocks.
     */
    public final int getFreeBlocks() {
        return freeBlocks;
    }

    /**
     * get block size.
     * 
     * @return block size.
     */
    public final int getBlockSize() {
        return blockSize;
    }

    /**
     * get serial of device.
     * 
     * @return serial
     */
    public final int getSerial() {
        return serial;
    }

    /**
     * set serial of device.
     * 
     * @param serial
     *            serial
     */
    public final void setSerial(int serial) {
        this.serial = serial;
    }

    @Override
    public final Object clone() {

        DeviceInfo copy = new DeviceInfo();
        copy.deviceId = this.deviceId;
        copy.deviceType = this.deviceType;
        copy.blockSize = this.blockSize;
        copy.deviceId = this.deviceId;
        copy.devicePath = this.devicePath;
        copy.dosName = this.dosName;
        copy.freeBlocks = this.freeBlocks;
        copy.setLongName(this.longName == null ? this.dosName : this.longName);
        copy.serial = this.serial;
        copy.totalBlocks = this.totalBlocks;
        copy.actions = this.actions;
        return copy;
    }

    @Override
    public final byte[] getDeviceData() {
        if (longName != null && bLongName.length == 0) {
            initBinaryLongName();
        }
        return bLongName;
    }

    @Override
    public final int getDeviceDataLength() {

        if (longName != null && bLongName.length == 0) {
            initBinaryLongName();
        }
        return bLongName.length;
    }

    /**
     * if device is downloadable.
     * 
     * @return true if device is downloadable
     */
    public final boolean downloadable() {
        if ((actions & ACTION_DOWNLOAD) != 0)
            return true;
        return false;
    }

    /**
     * if device is redirectable.
     * 
     * @return true if device is redirectable
     */
    public final boolean redirectable() {
        if ((actions & ACTION_REDIRECT) != 0)
            return true;
        return false;
    }

    /**
     * if device is uploadable.
     * 
     * @return true if device is uploadable
     */
    public final boolean uploadable() {
        if ((actions & ACTION_UPLOAD) != 0)
            return true;
        return false;
    }

    /**
     * get OperationInstance
     */
    @Override
    public final DeviceOperations getOperationInstance() {
        return operation;
    }

}
