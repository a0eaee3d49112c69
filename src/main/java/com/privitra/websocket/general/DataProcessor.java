/*
 * Sends one session's output to its own OutputInterface and copies it to a list of child
 * processors that have joined the session; a child whose send throws is dropped from the list. A
 * TYPE_MAIN processor records its own mouse input and pushes it to every child, while a processor
 * of any other type hands its input to its parent, which writes it out, records it and echoes it
 * to the other children. Recording runs in a Recorder thread that startSessionRecording starts and
 * stopRecording stops and joins. close runs once and then tears down the children, the recording
 * and the output, in that order. pause and resume set a flag that a worker thread checks by
 * calling checkPauseStatus.
 */
package com.privitra.websocket.general;

import com.privitra.RecordEntry;
import com.privitra.Recorder;
import com.privitra.RecordingListener;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.plugin.FileReaderInterface;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.ShadowingInterface;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.handler.AbstractSessionHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DataProcessor implements FileReaderInterface {
    protected OutputInterface out;
    private static final Logger logger = Logger.getLogger(DataProcessor.class.getName());
    protected boolean isText;
    protected Recorder record;
    /**
     * Recording bit mask: any value above zero, together with a live recorder, makes input and
     * join events get recorded, and bit 0x02 also sets recordingSound.
     */
    protected volatile int level;
    /**
     * Created by the first addChild call and set back to null by close, so every reader checks for
     * null before use.
     */
    protected List<DataProcessor> children = null;
    /**
     * Set by the parent's addChild; a joined processor with a null parent drops its input.
     */
    protected DataProcessor parent;
    public final static int TYPE_MAIN = 0;
    public final static int TYPE_JOIN = 1;
    /**
     * TYPE_MAIN processors record input and broadcast it to children; any other value sends input
     * up to the parent instead.
     */
    public int type = TYPE_MAIN;
    public SessionInformation sessionInfo;
    private DataProcessListener listener;
    protected volatile boolean recordingSound;

    private static final int RECORDING_SOUND = 0x02;

    private String recordingFile = null;
    private boolean isClosed;

    /**
     * Read without a lock in checkPauseStatus's loop; pauseObj is the monitor that waiting threads
     * block on.
     */
    private volatile boolean paused;
    private Object pauseObj = new Object();

    public DataProcessor(OutputInterface out, boolean isText) {
        this.out = out;
        this.isText = isText;
    }

    public void setListener(DataProcessListener listener) {
        this.listener = listener;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public void startSessionRecording(Map<String, String> properties, int level) {
        startSessionRecording(properties, level, 0, null);
    }

    /**
     * If the Recorder cannot be created, the error is logged and nothing else changes, so the
     * previous level and file stay as they were. For example, level 3 gives 3 & 0x02 = 2, so
     * recordingSound is true, while level 1 leaves it false. The given properties are merged into
     * the recorder's own map when it has one; otherwise the given map itself is used.
     */
    public void startSessionRecording(Map<String, String> properties, int level, long sizeLimit, RecordingListener recordingListener) {
        try {
            record = new Recorder(properties);
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return;
        }

        // The path is cached so getRecordingFile can still return it after stopRecording has
        // cleared record.
        recordingFile = record.outputFile.getAbsolutePath();
        this.level = level;
        this.recordingSound = (level & RECORDING_SOUND) != 0;
        if (properties != null) {
            if (record.properties != null) record.properties.putAll(properties);
            else record.properties = properties;
        }

        record.sizeLimit=sizeLimit;
        // The recording listener is kept only when a positive size limit is given.
        if(record.sizeLimit>0){
            record.listener = recordingListener;
        }
        // Started last, so the thread already sees the size limit and the listener.
        record.start();
    }

    public Map<String, String> getRecordingProperties(){
        if(record!=null) return record.properties;
        else return null;
    }

    public int getRecordingLevel() {
        return level;
    }

    public boolean isRecording() {
        if (record == null) return false;
        return record.isActive();
    }

    /**
     * The order matters: clear running, wake any thread waiting on the lock, finish, then join, so
     * record is only cleared after the recording thread has ended. An interrupted join prints the
     * trace and the cleanup still goes on.
     */
    public void stopRecording() {
        if (record != null) {
            Recorder recorder = record;
            recorder.running = false;
            // wake up the recording thread so it can exit
            synchronized (recorder.lock) {
                recorder.lock.notifyAll();
            }
            recorder.finish();
            try {
                record.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            record = null;
            // Resetting level and recordingSound stops the input and join paths from adding
            // entries to a recorder that is gone.
            level = 0;
            recordingSound = false;
        }
    }

    public String getRecordingFile() {
        // Returns null only if recording never started; after a stop it still returns the last
        // path.
        if (recordingFile == null && record == null) return null;
        if (recordingFile == null) recordingFile = record.outputFile.getAbsolutePath();
        return recordingFile;
    }

    /**
     * Worked example: buttons 1, x 300 (0x012C), y 20 gives data[1..2] = 01 00, data[3..4] = 2C 01
     * and data[5..6] = 14 00.
     */
    public void processMouseInput(int buttons, int x, int y) {
        // Layout: byte 0 is the type, then buttons, x and y as 16-bit little-endian, then the
        // 32-bit session id at offset 7, 11 bytes in all.
        final byte[] data = new byte[11];
        data[0] = 32;
        DataUtil.setLittleEndian16(data, 1, buttons);
        DataUtil.setLittleEndian16(data, 3, x);
        DataUtil.setLittleEndian16(data, 5, y);

        // sessionInfo must be set before any input is processed.
        DataUtil.setLittleEndian32(data, 7, sessionInfo.getNumericId());
        {
            if (type != TYPE_MAIN) {
                if (parent != null) try {
                    parent.sendInputToClient(data, this);
                } catch (IOException e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
            } else {
                if (level > 0 && record != null) record.add(new RecordEntry(60, data));
                if (children != null) {
                    // Looping from the last index down means removing the child at index i does
                    // not shift the lower indices that are still to be visited.
                    for (int i = children.size() - 1; i >= 0; i--) {
                        boolean flag = true;
                        try {
                            flag = children.get(i).sendInputToClient(data, null);
                        } catch (IndexOutOfBoundsException e) {
                            // ignore this error
                        } catch (Throwable e) {
                            flag = false;
                        }

                        // sendInputToClient only ever returns true, so in practice a child is
                        // removed only when its send throws something other than
                        // IndexOutOfBoundsException.
                        if (!flag) {
                            removeChild(children.get(i));
                        }
                    }
                }
            }
        }
    }

    public OutputInterface getOutput() {
        return out;
    }

    public void setOutput(OutputInterface out) {
        this.out = out;
    }

    public void send(String message) throws IOException {
        send(message, false);
    }

    /**
     * @param message
     * @param skipOut true-skip output false-output
     * @throws IOException
     */
    public void send(String message, boolean skipOut) throws IOException {
        // When skipOut is true only the children receive the message. An IOException from this
        // processor's own output propagates before any child is reached, while a failing child is
        // only removed from the list.
        if (out != null && !skipOut) out.send(message);
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                try {
                    children.get(i).send(message, false);
                } catch (IndexOutOfBoundsException e) {
                    //ignore this error
                } catch (Throwable e) {
                    removeChild(children.get(i));
                }
            }
        }
    }

    /**
     * @param data
     * @param offset
     * @param len
     * @param skipOut true-skip output false-output
     * @throws IOException
     */
    public void send(byte[] data, int offset, int len, boolean skipOut) throws IOException {
        // Binary counterpart of send(String, boolean), with the same skip and child-removal rules.
        if (out != null && !skipOut) out.send(data, offset, len);
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                try {
                    children.get(i).send(data, offset, len, false);
                } catch (IndexOutOfBoundsException e) {
                    //ignore this error
                } catch (Throwable e) {
                    removeChild(children.get(i));
                }
            }
        }
    }

    /**
     * Builds the join notice "3E" + "1" + JSON, sends it to this output and to the current
     * children (a child that fails to receive it is not removed), and records it without the "3E"
     * prefix as a tag-62 entry.
     */
    private void sendSessionJoin(SessionInformation info) {
        String str = "1" + AbstractSessionHandler.sessionInfo2Json(info, true);
        String message = "3E" + str;

        if (out != null) {
            try {
                out.send(message);
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                try {
                    children.get(i).send(message);
                } catch (Throwable e) {
                }
            }
        }

        if (level > 0 && record != null) {
            try {
                // UTF-16LE uses two bytes per char here, so a three-char str such as "1{}" records
                // 6 bytes.
                byte[] data = str.getBytes("UTF-16LE");
                record.add(new RecordEntry(62, data, 0, data.length));
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    /**
     * The join notice goes out before the child is added, so the joining child never receives its
     * own notice. beforeConnect runs before the child starts getting broadcasts, and the shadowing
     * plugin hears of it only after it is in the list.
     */
    public synchronized void addChild(DataProcessor child) {
        if (children == null) {
            children = Collections.synchronizedList(new ArrayList<DataProcessor>());
        }
        child.parent = this;

        sendSessionJoin(child.sessionInfo);

        if (child.listener != null) {
            child.listener.beforeConnect();
        }

        children.add(child);

        ManagerInterface plugin = Config.getInstance().getPluginManager();

        if (plugin != null) {
            ShadowingInterface shadow = plugin.getShadowingPlugin();
            if (shadow != null) shadow.onJoin(child.sessionInfo);
        }

        logger.info("Session " + child.sessionInfo.getNumericId() + " joined session " + sessionInfo.getNumericId());

    }

    /**
     * Synchronized and re-entrant, so it is safe to call from within this processor's own send
     * loops. Output, the plugin's onExit and the log run only when the child was actually in the
     * list.
     */
    public synchronized void removeChild(DataProcessor child) {
        if (children == null) return;

        final String str = "3E2" + AbstractSessionHandler.sessionInfo2Json(child.sessionInfo, true);

        if (children.contains(child)) {
            children.remove(child);

            if (out != null) {
                try {
                    out.send(str);
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
            }

            ManagerInterface plugin = Config.getInstance().getPluginManager();

            if (plugin != null) {
                ShadowingInterface shadow = plugin.getShadowingPlugin();
                if (shadow != null) shadow.onExit(child.sessionInfo);
            }

            logger.info("Session " + child.sessionInfo.getNumericId() + " stop joining session " + sessionInfo.getNumericId());
        }

        // The exit notice goes to the remaining children even when the child was not in the list,
        // so a second call repeats it; send failures here are ignored.
        for (int i = children.size() - 1; i >= 0; i--) {
            try {
                children.get(i).send(str);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Children come in reverse list order, and this processor's own session is appended last.
     */
    public List<SessionInformation> getChildrenAndParent() {
        List<SessionInformation> result = getChildren();
        result.add(sessionInfo);
        return result;
    }

    public List<SessionInformation> getChildren() {
        // A fresh list is built each time, so callers may add to it without touching children.
        List<SessionInformation> result = new ArrayList<SessionInformation>();
        if (children != null)
            for (int i = children.size() - 1; i >= 0; i--) {
                try {
                    result.add(children.get(i).sessionInfo);
                } catch (Throwable e) {
                }
            }
        return result;
    }

    public DataProcessor getFirstChild() {
        // Returns null when no child was ever added; a list that exists but is empty throws
        // IndexOutOfBoundsException from get(0).
        if (children == null) return null;
        return children.get(0);
    }


    public boolean isShadowing() {
        if (children != null && children.size() > 0) return true;
        return false;
    }

    @Override
    public void showMessge(int id, String parameters) throws IOException {
        Message m = new Message(2, id, parameters);
        if (out != null) out.sendMessage(m);
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                try {
                    children.get(i).showMessge(id, parameters);
                } catch (IndexOutOfBoundsException e) {
                    // ignore this error
                } catch (Throwable e) {
                    removeChild(children.get(i));
                }
            }
        }
    }

    /**
     * Tells whether anyone other than filter would receive output. If this is not filter the
     * answer is true at once. Otherwise a parent with an output counts, and then the parent's
     * children, or this processor's own children when there is no parent, are searched for one
     * that is not filter.
     */
    public boolean hasMore(DataProcessor filter) {
        if (this != filter) return true;

        List<DataProcessor> list = children;
        if (parent != null) {
            if (parent.out != null && parent != filter) return true;
            list = parent.children;
        }

        // A null or empty list means nobody else is listening.
        if (list == null || list.size() <= 0) return false;

        int len = list.size();
        for (int i = 0; i < len; i++) {
            if (list.get(i) != filter) return true;
        }
        return false;
    }

    @Override
    public synchronized void close() {
        if (isClosed) return;
        isClosed = true;
        level = 0;
        if (paused) resume();
        if (listener != null) listener.onClose();

        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                try {
                    DataProcessor child = children.get(i);
                    child.showMessge(Information.INFO_DISCONNCT, null);
                    child.close();
                } catch (Exception e) {
                }
            }
            children.clear();
            children = null;
        }

        stopRecording();


        if (out != null) {
            out.close(null, null);
            out = null;
        }
    }

    /**
     * from is the child the input came from; it is skipped when echoing so it does not get its
     * own input back; null means no echo to children.
     */
    private boolean sendInputToClient(byte[] data, DataProcessor from) throws IOException {
        // Text outputs get "3C" plus the Base64 of the packet. Binary outputs get the packet with
        // a 16-bit little-endian 60 in front, so an 11-byte mouse packet goes out as 13 bytes.
        if (out != null) {
            if (isText)
                out.send("3C" + Base64.encode(data, 0, data.length));
            else {
                byte[] dataNew = new byte[data.length + 2];
                DataUtil.setLittleEndian16(dataNew, 0, 60);
                System.arraycopy(data, 0, dataNew, 2, data.length);
                out.send(dataNew, 0, dataNew.length);
            }
        }

        if (level > 0 && record != null) {
            record.add(new RecordEntry(60, data));
        }

        // Echoes the input to every child except the one it came from; when from is null no child
        // gets it, which stops the echo from recursing.
        if (from != null && children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                if (children.get(i) != from) {
                    boolean flag = true;
                    try {
                        flag = children.get(i).sendInputToClient(data, null);
                    } catch (IndexOutOfBoundsException e) {
                        // ignore this error
                    } catch (Throwable e) {
                        flag = false;
                    }

                    if (!flag) {
                        removeChild(children.get(i));
                    }
                }
            }
        }
        // Always true; failures show only as exceptions.
        return true;
    }


    public abstract void onReset(int width, int height, int bpp, int sessionId, boolean isRail) throws IOException;

    @Override
    public void fileList(String files) throws IOException {
        send("3A5"+files);
    }

    @Override
    public void closeFile(int idFile) throws IOException {
        send("3A4"+idFile);
    }

    @Override
    public void reqFile(int idFile, long begin, long end) throws IOException {
        send("3A2"+idFile+"\t"+begin+"\t"+end);
    }

    @Override
    public void openFile(int idFile, String filename, long size) throws IOException {
        send("3A1"+idFile+"\t"+filename+"\t"+size);
    }

    @Override
    public void readyToDownload(String folder, String files) throws IOException {
        send("3A9"+folder+"\t"+files);
    }

    public void sendServerCapability(byte version, int flag) throws IOException {
        // Byte 1 stays zero. For example, version 2 and flag 1 give bytes 4..7 = 01 00 00 00;
        // children receive the packet as well.
        byte[] data = new byte[8];
        // Byte 0 is CLIENT_CONTROL, byte 2 the subtype, byte 3 the version, then 32-bit flags: 8 bytes.
        data[0] = (byte) AbstractSessionHandler.CLIENT_CONTROL;
        data[2] = AbstractSessionHandler.CLIENT_CONTROL_SERVR_CAP;
        data[3] = version;
        DataUtil.setLittleEndian32(data, 4, flag);
        send(data, 0, data.length, false);
    }

    public synchronized void sendKeyboardStatus(int flags, int from) throws IOException {
        if (logger.isLoggable(Level.FINE))
            logger.fine("Update lock key flags:" + flags + " from " + from);
        // flags sit at offset 3, filling 7 bytes in all.
        byte[] data = new byte[7];
        data[0] = (byte) AbstractSessionHandler.CLIENT_CONTROL;
        data[2] = AbstractSessionHandler.CLIENT_CONTROL_KBD_SYNC;
        DataUtil.setLittleEndian32(data, 3, flags);
        // The session whose id equals from is skipped, so the sender of the key state does not get
        // it back.
        if (out != null && sessionInfo.getNumericId() != from) out.send(data, 0, data.length);
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                try {
                    DataProcessor child = children.get(i);
                    if (child.sessionInfo.getNumericId() != from) {
                        // Written straight to the child's output rather than through child.send,
                        // so grandchildren are not reached; any failure, including a child whose
                        // output is already null, removes that child.
                        child.out.send(data, 0, data.length);
                    }
                } catch (IndexOutOfBoundsException e) {
                    //ignore this error
                } catch (Throwable e) {
                    removeChild(children.get(i));
                }
            }
        }
    }

    public void pause() {
        // Only sets the flag; nothing blocks until a worker thread calls checkPauseStatus.
        paused = true;
    }

    public void resume() {
        paused = false;
        synchronized (pauseObj) {
            pauseObj.notifyAll();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * paused is checked again inside the lock before waiting, and resume notifies under the same
     * lock, so a resume that lands between the loop test and the wait is not lost. An interrupt
     * does not end the wait: the loop waits again while still paused.
     */
    protected void checkPauseStatus() {
        while (paused) {
            try {
                synchronized (pauseObj) {
                    if (paused) pauseObj.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
