/*
 * Plays a recording by reading its fixed header and then timestamped frames, forwarding each frame
 * to the output with delays that follow the recorded timing. Each pass gets a fresh stream from
 * player.getInputStream, unless a StreamInfoExt marks it not re-entrant; then the first stream is
 * buffered, marked, and rewound with reset on later passes. The do-while loop repeats a whole pass
 * while replay is set, which is how a backward seek works. PlayHandler changes the control fields
 * from another thread, and pauses wait on pauseLock.
 */
package com.privitra;

import com.privitra.gateway.client.Information;
import com.privitra.gateway.plugin.PlayerInterface;
import com.privitra.gateway.plugin.StreamInfo;
import com.privitra.gateway.plugin.StreamInfoExt;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Logger;

final class PlaybackThread extends Thread {

    /**
     * The source of the StreamInfo for each pass.
     */
    private PlayerInterface player;
    private OutputInterface output;
    /**
     * Set true at the start of each pass; stop and a backward seek clear it to end the frame loop.
     */
    boolean playing;
    volatile boolean paused;
    /**
     * Monitor that a paused thread waits on and that resume notifies.
     */
    Object pauseLock = new Object();
    volatile boolean fastForward;
    volatile boolean replay;
    /**
     * Frame timestamp fast forward runs to before normal play resumes; 0 means no target.
     */
    volatile long seekTarget;
    /**
     * Timestamp of the current frame, read by setFastForward to tell whether a seek goes
     * backwards.
     */
    int position;
    private Logger logger;
    /**
     * The first non-re-entrant stream, kept so later passes reuse it instead of asking the player
     * again.
     */
    private StreamInfo streamInfo;
    /**
     * Buffered reader over that cached stream, marked at its start.
     */
    private DataInputStream dataStream;
    /**
     * Recording length from the header; setFastForward scales percentages by it.
     */
    long duration;
    private long fileLength;
    private InputStream inputStream;
    private Map<String, String> properties;
    private String fileName;

    /**
     * Create playback thread
     *
     * @param player IO helper class
     */
    PlaybackThread(PlayerInterface player, OutputInterface output, Map<String, String> properties, Logger logger) {
        setName("Player");
        this.player = player;
        this.output = output;
        this.logger = logger;
        this.properties = properties;
    }

    @Override
    public final void run() {
        try {
            do {
                // A replay pass first tells the client with status 2.
                if (replay) {
                    // replay file
                    replay = false;
                    output.send(PlayHandler.buildStatusJson(2, false));
                }
                // Defaults to re-entrant, so a fresh stream is requested unless a cached
                // StreamInfoExt says otherwise.
                boolean reEnterable = true;
                if (this.streamInfo != null) {
                    if (this.streamInfo instanceof StreamInfoExt) {
                        reEnterable = ((StreamInfoExt) this.streamInfo).reentrantable;
                    }
                }
                //we can reuse cached data for remote playback
                StreamInfo streamInfo = (reEnterable) ? player.getInputStream(properties) : this.streamInfo;
                //corrupted file size
                if (streamInfo != null && streamInfo.length >= 64) {
                    if (streamInfo instanceof StreamInfoExt) {
                        reEnterable = ((StreamInfoExt) streamInfo).reentrantable;
                    }
                    fileLength = streamInfo.length;
                    inputStream = streamInfo.input;
                    fileName = streamInfo.name;
                    playing = true;
                    boolean local = true;
                    long fileSize = fileLength;
                    DataInputStream dis = null;
                    // A non-re-entrant stream is wrapped only once; later passes reuse dataStream.
                    if (reEnterable || (dataStream == null)) {
                        dis = new DataInputStream(new BufferedInputStream(inputStream));
                    } else {
                        dis = dataStream;
                    }

                    // The first pass has nothing to reset; the mark's read limit is the whole
                    // length, so reset can rewind after the entire file has been read.
                    if (!reEnterable) {
                        if (this.streamInfo != null) {
                            //for fast forward and for replay
                            dis.reset();
                        }
                        dis.mark((int) streamInfo.length);
                        this.streamInfo = streamInfo;
                        dataStream = dis;
                    }

                    //read header
                    byte[] buffer = new byte[4];
                    // The first 4 bytes are the session type text.
                    dis.read(buffer);
                    int version = dis.readShort();
                    int width = dis.readShort();
                    int height = dis.readShort();
                    // One unsigned byte, reported as color or as fontSize depending on the session
                    // type.
                    int depth = dis.read() & 0xFF;
                    dis.skip(8);
                    // 8 bytes
                    duration = dis.readLong();
                    String sessionType = new String(buffer);
                    int options = dis.readInt();
                    // Bit 0 of options is the rail flag.
                    boolean rail = ((options & 1) != 0);
                    /**
                     * Skip reserved bytes
                     */
                    dis.skip(33);
                    // RDPV and VNCV recordings send each frame whole; any other type has the first
                    // 2 bytes of each frame dropped.
                    if ("RDPV".equals(sessionType) || sessionType.equals("VNCV")) {
                        local = false;
                        output.send(new StringBuilder().append("3D{\"type\":0").
                                append(",\"width\":").
                                append(width).append(",\"height\":").append(height).
                                append(",\"color\":").append(depth).append(",\"length\":").
                                append(duration).append(",\"isPlayer\": true,\"isRail\":").
                                append(rail).append(",\"size\":").append(fileSize).
                                append(",\"version\":").append(version).append("}").toString());
                    } else {
                        output.send(new StringBuilder().append("3D{\"type\":0").
                                append(",\"width\":").
                                append(width).append(",\"height\":").append(height).
                                append(",\"fontSize\":").append(depth).
                                append(",\"length\":").append(duration).append(",\"isPlayer\": true,\"isRail\":").
                                append(rail).append(",\"size\":").append(fileSize).append(",\"version\":").append(version).append("}").toString());
                    }
                    logger.info("Playing file, name: " + streamInfo.name + " duration:" + duration);
                    // Shadows the field; both are updated together when frames are swapped.
                    int position = 0;
                    Frame frame = new Frame();
                    Frame nextFrame = new Frame();
                    // One frame is always read ahead into nextFrame so the delay to it is known;
                    // the two Frame objects are swapped rather than reallocated.
                    frame.read(dis);
                    try {
                        while (true) {
                            // The loop ends on a frame without data, or when stop or a backward
                            // seek clears playing.
                            if ((!playing) || frame.data == null) {
                                break;
                            }
                            if (paused) {
                                synchronized (pauseLock) {
                                    try {
                                        // paused is checked again under the lock, so a resume
                                        // between the two checks does not leave the thread
                                        // waiting.
                                        if (paused) pauseLock.wait();
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            //analyse packet and wait
                            long time = System.currentTimeMillis();
                            // Each frame is preceded by a type 1 progress message with its
                            // timestamp.
                            output.send(new StringBuilder().append("3D{\"type\":1").
                                    append(",\"duration\":").append(frame.timestamp).
                                    append("}").toString());
                            // The first two bytes form a little-endian 16-bit code, e.g. bytes
                            // 0x37, 0x00 give 55; during fast forward such a frame is skipped when
                            // its third byte is 1.
                            boolean resize = (((frame.data[0] & 255) | ((frame.data[1] & 255) << 8)) == 55);
                            if (!(fastForward && resize && frame.data[2] == 1)) {
                                if (local) {
                                    output.send(frame.data, 2, frame.length - 2);
                                } else {
                                    output.send(frame.data, 0, frame.length);
                                }
                            }
                            nextFrame.read(dis);
                            if (nextFrame.data == null) {
                                break;
                            }
                            /**
                             * Before fetching next frame
                             */
                            time = System.currentTimeMillis() - time;
                            // The recorded gap minus the time spent sending, e.g. timestamps 1000
                            // and 1400 with 30 ms spent give a 370 ms sleep.
                            int delta = nextFrame.timestamp - frame.timestamp - (int) time;
                            Frame tmp = frame;
                            frame = nextFrame;
                            nextFrame = tmp;
                            this.position = position = frame.timestamp;

                            // Normal play sleeps the remaining gap; fast forward with a target
                            // never sleeps, and without one sleeps 20 ms when the gap exceeds 20.
                            if (!(fastForward)) {
                                try {
                                    if (delta > 0) {
                                        Thread.sleep(delta);
                                    }
                                } catch (InterruptedException ex) {
                                    //interrupted, continue
                                }
                            } else if (seekTarget > 0) {
                                //seek mode
                                if (position >= seekTarget) {
                                    // At the target, seeking and fast forward end and status 1 is
                                    // sent, unless playing was already cleared.
                                    if (playing) {
                                        seekTarget = 0;
                                        fastForward = false;
                                        output.send(PlayHandler.buildStatusJson(1, false));
                                    }
                                }
                            } else if (delta > 20) {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException ex) {
                                    //interrupted, continue
                                }
                            }
                        }
                        // The full duration is sent only when the file played to its end, not
                        // after a stop or backward seek.
                        if (playing) {
                            //send total duration at the end
                            output.send(new StringBuilder().append("3D{\"type\":1").
                                    append(",\"duration\":").append(duration).
                                    append("}").toString());
                        }
                    } finally {
                        // Only re-entrant streams close per pass; a cached stream stays open for
                        // reset on the next pass.
                        if (reEnterable) {
                            dis.close();
                        }
                    }
                } else {
                    // A missing or too-short stream sends file not found with the last known name;
                    // the loop condition still checks replay.
                    output.sendMessage(new Message(2, Information.ERROR_FILE_NOT_FOUND, fileName));
                    output.close(null, null);
                }
            } while (replay);
            output.close(null, null);
            if (dataStream != null) {
                dataStream.close();
            }
            // Here streamInfo is the field, since the local one ended with the loop body; clearing
            // it drops the cached stream.
            if (streamInfo != null) {
                streamInfo = null;
            }
            logger.info("Finished playing file:" + fileName);
        } catch (IOException ex) {
            //stream or connection failed, stop playback
        }
    }
}
