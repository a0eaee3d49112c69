/*
 * Abstract thread that drives one remote session and also serves the InputInterface commands,
 * while its DataProcessor carries the output and the list of joined sessions. The shadowing
 * methods (add or remove a shadow, hand over control, look up by id, pause, close) all work over
 * processor.getChildren or getChildrenAndParent, and the main session is the processor's own
 * sessionInfo. exit closes the processor, which closes the children, the recording and the output.
 * Subclasses supply the connection work: ping, refresh, reconnect, scancodes, keep-alive and
 * keyboard sync.
 */
package com.privitra.websocket.general;

import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.InputInterface;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.handler.AccessException;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Runner extends Thread implements InputInterface {
    protected String sessionId;
    protected String tag;
    public String cacheId;
    public long startTime;
    public int timeout;
    public int cachePolicy;
    protected DataProcessor processor;
    protected OutputInterface outInterface;
    protected static final Logger logger = Logger.getLogger(Runner.class.getName());
    /**
     * Stored and returned as given; the base setter only assigns it.
     */
    private int joinMode = 0;

    public Runner(DataProcessor processor, OutputInterface outInterface) {
        this.processor = processor;
        this.outInterface = outInterface;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        if (logger.isLoggable(Level.FINE))
            logger.fine("Start Runner, id:" + getId() + " session:" + this.sessionId);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setDataProcessor(DataProcessor dataProcessor) {
        this.processor = dataProcessor;
    }

    public void setClientInterface(OutputInterface outInterface) {
        this.outInterface = outInterface;
    }

    public void exit() {
        if (logger.isLoggable(Level.FINE))
            logger.fine("Stop Runner, id:" + getId() + " session:" + sessionId);
        // A null processor makes this a no-op, and a second exit is harmless because close runs
        // only once.
        if (processor != null) processor.close();
    }

    protected static final String getErrMsg(Throwable e) {
        // Falls back to toString when the message is null or empty, so an exception with no
        // message yields its class name.
        String msg = e.getMessage();
        if (msg == null || msg.length() <= 0) msg = e.toString();
        return msg;
    }

    public abstract boolean ping() throws IOException;

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void refresh(int x, int y, int width, int height) throws IOException;

    public abstract void reconnect(int width, int height);

    public DataProcessor getDataProcessor() {
        return processor;
    }

    public abstract int getReconnectDelay();

    public void addShadowProcessor(final DataProcessor dp) {
        // processor must be non-null; the main output and the shadows already present receive the
        // join notice before dp is added.
        processor.addChild(dp);
    }

    public void removeShadowProcessor(DataProcessor dp) {
        processor.removeChild(dp);
    }

    public List<SessionInformation> getJoinedSessions() {
        return processor.getChildren();
    }

    public void giveControlToAll() throws IOException {
        // The main session gets control first, then every joined session.
        processor.sessionInfo.giveControl();
        List<SessionInformation> list = processor.getChildren();
        for (SessionInformation shade : list) {
            shade.giveControl();
        }
    }

    public int getJoinMode() {
        return joinMode;
    }

    public void setJoinMode(int mode) throws IOException, AccessException {
        joinMode = mode;
    }

    public SessionInformation getSessionInControl() {
        // Joined sessions are checked before the main one, which is appended last; the first
        // session with control wins, and null means no one has it.
        List<SessionInformation> list = processor.getChildrenAndParent();
        for (SessionInformation shade : list) {
            if (shade.hasControl()) return shade;
        }
        return null;
    }

    public SessionInformation getSessionById(int id) {
        // Searches the joined sessions and the main one; null when no numeric id matches.
        List<SessionInformation> list = processor.getChildrenAndParent();
        for (SessionInformation shade : list) {
            if (shade.getNumericId() == id) return shade;
        }
        return null;
    }

    public SessionInformation getMainSession() {
        return processor.sessionInfo;
    }


    /**
     * For example, with sessions 1, 2 and 3 and otherid 2: if removeCtrlFromOthers is true, 2
     * gains control and 1 and 3 lose it; if false, 2 gains control and the loop returns with the
     * others untouched. An unknown id gives control to no one, though with the flag set everyone
     * else still loses it.
     */
    public void giveControl(int otherid, boolean removeCtrlFromOthers) throws IOException {
        List<SessionInformation> list = processor.getChildrenAndParent();
        for (SessionInformation si : list) {
            if (si.getNumericId() == otherid) {
                si.giveControl();
                if(!removeCtrlFromOthers) return;
            }else if (removeCtrlFromOthers){
                si.takeBackControl();
            }
        }
    }

    public void allowJoin(int sid, boolean allow) throws Exception {
        // Looks the session up through ClientManager rather than this runner's join list, so any
        // known id works; an unknown id is ignored.
        SessionInformation si = ClientManager.getInstance().getSessionInfo(sid);
        if (si != null) si.allowJoin(allow);
    }

    public void refuseControl(int sid) throws IOException {
        SessionInformation si = getSessionById(sid);
        if (si == null) return;
        si.refuseControl();
    }

    public void pauseSession(int sid, boolean pause) throws IOException {
        // sid 0 means every joined session but not the main one, and a failure on one is logged
        // while the rest continue; any other sid pauses only the matching session, main included.
        if (sid == 0) {
            final List<SessionInformation> list = getJoinedSessions();
            final int len = list.size();
            for (int i = 0; i < len; i++) {
                try {
                    list.get(i).pauseSession(pause);
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        } else {
            SessionInformation si = getSessionById(sid);
            if (si == null) return;
            si.pauseSession(pause);
        }
    }

    /**
     * sid > 0 closes that one session, which may be the main one; otherwise every joined session
     * is closed, from the last index down. Each one first gets a disconnect message (an
     * IOException is ignored) and is then terminated by its session id. The cast requires each
     * SessionInformation to be an AbstractSessionHandler.
     */
    public void closeSession(int sid) {
        Message message = new Message(2, Information.INFO_DISCONNCT, null);
        if (sid > 0) {
            SessionInformation si = getSessionById(sid);
            if (si == null) return;
            try {
                ((AbstractSessionHandler) si).showMessage(message);
            } catch (IOException e) {
            }
            ClientManager.getInstance().terminateSession(si.getSessionId());
        } else {
            List<SessionInformation> list = getJoinedSessions();
            for (int i = list.size() - 1; i >= 0; i--) {
                try {
                    ((AbstractSessionHandler) list.get(i)).showMessage(message);
                } catch (IOException e) {
                }
                ClientManager.getInstance().terminateSession(list.get(i).getSessionId());
            }
        }
    }

    @Override
    public void sendScancode(int flags, int scancode) {
        // The two-argument form passes id 0.
        sendScancode(flags, scancode, 0);
    }

    @Override
    public abstract void sendScancode(int flags, int scancode, int id);

    public abstract void suppressOutput(final boolean suppress, final int left, final int top, final int right, final int bottom);

    public abstract SessionConfig getConfig();

    public abstract void syncKeyboard(int flag, int id);

    public abstract void keepAlive();

    public abstract boolean isConnected();

    public abstract void disableClipboard();
}
