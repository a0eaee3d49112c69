/*
 * Plays session recordings over a websocket: the handshake starts a PlaybackThread that reads the
 * recording and streams its frames, and later text messages steer that thread. The thread loads
 * its data back through getInputStream, which uses the plugin manager's player plugin when one
 * exists and otherwise opens the named file under the web root. Control commands write the
 * thread's playing, paused, fastForward, replay and seekTarget fields from the websocket side
 * while the playback thread reads them.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.PlayerInterface;
import com.privitra.gateway.plugin.StreamInfo;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.Message;
import com.privitra.websocket.handler.AbstractHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Handler for playback of RDP or VNC session recordings <br/> Sequence of
 * commands: play, forward, stop
 */
public class PlayHandler extends AbstractHandler implements PlayerInterface {

    private static final Logger logger = Logger.getLogger(PlayHandler.class.getName());
    /**
     * Null until processHandShake runs; onText ignores all commands before then.
     */
    private PlaybackThread thread;

    @Override
    public void onBinaryReceived(byte[] bytes) {
    }

    /**
     * Playback control commands: stop, pause, resume and fast forward
     */
    @Override
    public void onText(String str) throws Exception {
        // The first two characters are a hex command code, so "85" gives 133 (stop) and "F4" gives
        // 244; the message must have at least two characters.
        int command = NumberUtil.parseHexInt(str.substring(0, 2));
        if (thread == null) {
            return;
        }
        switch (command) {
            case 133: // stop
                PlaybackThread pt = thread;
                // Clearing playing ends the frame loop at its next check; the thread gets up to
                // 500 ms to finish before it is interrupted, and the connection is closed either
                // way.
                pt.playing = false;
                try {
                    if (pt.isAlive()) {
                        pt.join(500);
                    }
                    if (pt.isAlive()) {
                        pt.interrupt();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                out.close(null, null);
                break;
            case 242: // pause
                // Pause only sets the flag; the playback thread blocks on pauseLock when it
                // reaches its next frame.
                thread.paused = true;
                break;
            case 243: // resume
                pt = thread;
                // The flag is cleared before notifyAll under the lock, so a waiting thread wakes
                // to see false and a thread that has not yet waited skips the wait.
                pt.paused = false;
                synchronized (pt.pauseLock) {
                    pt.pauseLock.notifyAll();
                }
                break;
            case 244: // fast forward
                //play; -1 means play, otherwise fast forward
                int time = -1;
                int index;
                // An optional position in percent follows a tab, and the third character is the
                // fast-forward flag, so "F41\t50" turns fast forward on and seeks to 50 percent.
                if ((index = str.indexOf("\t")) > 0) {
                    time = NumberUtil.parseInt(str.substring(index + 1));
                }
                boolean flag = (str.charAt(2) == '1');
                setFastForward(flag, time);
                break;
        }
    }

    /**
     * User playback
     *
     * @param params handshake properties
     * @throws Exception
     */
    @Override
    public void processHandShake(String path, Map<String, String> params) throws Exception {
        // The params become properties, which PlaybackThread passes back into getInputStream on
        // each load.
        this.properties = params;
        // This handler is passed as the PlayerInterface, so the thread gets its stream from
        // getInputStream below.
        thread = new PlaybackThread(this, out, params, logger);
        thread.start();
    }

    @Override
    public StreamInfo getInputStream(Map<String, String> parameters) {
        ManagerInterface manager = Config.getInstance().getPluginManager();
        PlayerInterface player = null;
        if (manager != null) {
            player = manager.getPlayerPlugin();
        }
        StreamInfo streamInfo = null;
        // Without a player plugin, parameter "f" names a file relative to the web root; if the
        // file is missing, outside the root or cannot be opened, input and length stay unset.
        if (player == null) {
            streamInfo = new StreamInfo();
            streamInfo.name = parameters.get("f");
            logger.info("Play file:" + streamInfo.name);
            File wwwDirectory = Config.getInstance().getWWWRoot();
            String path = wwwDirectory.getAbsolutePath();
            File file = new File(path, streamInfo.name);
            if (file.exists()) {
                try {
                    // only serve files inside the web root
                    if (file.getCanonicalPath().startsWith(wwwDirectory.getCanonicalPath() + File.separator)) {
                        streamInfo.input = new FileInputStream(file);
                        streamInfo.length = file.length();
                    }
                } catch (IOException ex) {
                }
            }
        } else {
            streamInfo = player.getInputStream(parameters);
        }
        return streamInfo;
    }

    /**
     * Set fast forward mode (toggle)
     *
     * @param forward true if in fast forward mode
     * @param time    position in percent of the duration the player should reach,
     *                a negative value keeps the current position
     */
    private void setFastForward(boolean forward, int time) {
        PlaybackThread pt = thread;
        pt.fastForward = forward;
        if (time >= 0) {
            // For example, time 50 with a duration of 120000 gives a target of 60000.
            long point = (long) (time / 100.0 * pt.duration);
            // A target behind the current position cannot be reached by reading on, so the current
            // pass stops and the file replays from the start, fast-forwarding to the target.
            if (point < pt.position) {
                pt.replay = true;
                pt.playing = false;
            }
            // A target of 0 counts as no target in the thread, so fast forward does not end by
            // itself.
            pt.seekTarget = point;
        }
    }

    /**
     * Builds a type 2 status message; the thread sends status 2 when a replay starts and status 1
     * when a seek target is reached.
     */
    public static String buildStatusJson(int status, boolean reset) {
        return new StringBuilder("3D{\"type\":2,\"status\":").//
                append(status).append(",\"warn\":").append(reset).append("}").toString();
    }

    @Override
    public void showMessage(Message message) throws IOException {
        // Messages to the client carry the "1A" prefix, while the thread's playback messages use
        // "3D".
        out.send(new StringBuilder().append("1A").append(message.toJSON()).toString());
    }

    @Override
    public void showMessage(String message) throws IOException {
        out.send(new StringBuilder().append("1A").
                append(Message.toJSON(0, Information.INFO_NOTIFY, message)).toString());
    }
}
