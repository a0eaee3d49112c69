/*
 * Copies string request parameters for a VNC session into either a VncConfig (toConfig) or the
 * VncOption held by a Connection (toConnection). Both walk the same keys in the same order:
 * server, port defaulting to 5900, password, color depth, encoding, sharing, recording mode,
 * repeater settings, cursor flags, gateway address and port check settings. Boolean flags go
 * through isTrue and the encoding through VncConfig.parseEncoding; only toConfig reads a recording
 * file name.
 */
package com.privitra.websocket.vnc;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.VncOption;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.handler.AbstractParameter;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VncParameter extends AbstractParameter {
    /**
     * Key names looked up in the params map by both methods.
     */
    public static final String encoding = "encoding";
    public static final String useCopyRect = "UseCopyRect";
    public static final String color = "color";
    public static final String share = "share";
    public static final String mapClipboard = "mapClipboard";
    public static final String repeaterHost = "repeaterHost";
    public static final String repeaterPort = "repeaterPort";
    public static final String repeaterMagic = "repeaterMagic";
    public static final String trackCursorLocally = "trackCursorLocally";
    public static final String ignoreCursor = "ignoreCursor";
    private final static Logger logger = Logger.getLogger(VncParameter.class.getName());

    /**
     * Most absent keys leave fields at their prior values, but server and pwd are assigned
     * directly, so they become null when missing, and port falls back to 5900.
     */
    public static void toConfig(Map<String, String> params, VncConfig config, Config gconfig) {
        config.server = params.get("server");
        String str = params.get("port");
        // Set before parsing so a bad port, e.g. "59a0", logs a warning and keeps 5900.
        config.port = 5900;
        if (str != null) {
            try {
                config.port = NumberUtil.parseInt(str);
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }

        str = params.get("pwd");
        config.pwd = str;

        str = params.get(color);
        if (str != null) {
            // The color parameter is stored as server_bpp.
            config.server_bpp = NumberUtil.parseInt(str);
        }

        str = params.get(encoding);
        if (str != null) {
            config.encoding = VncConfig.parseEncoding(str);
        }

        str = params.get(share);
        if (str != null) {
            config.share = isTrue(str);
        }


        // The gateway recording setting applies first and is then overridden by sessionRecord; an
        // unparsable value throws out of the method.
        if (gconfig != null)
            config.sessionRecord = gconfig.getRecording();
        str = params.get("sessionRecord");
        if (str != null) {
            config.sessionRecord = Integer.parseInt(str);
        }


        str = params.get(repeaterHost);
        if (str != null) {
            config.repeaterHost = str;
        }
        str = params.get(repeaterPort);
        if (str != null) {
            // Parsed in base 10; a non-numeric value throws and leaves every field after it unset.
            config.repeaterPort = Integer.parseInt(str, 10);
        }
        str = params.get(repeaterMagic);
        if (str != null) {
            config.repeaterMagic = str;
        }

        str = params.get(ignoreCursor);
        if (str != null) {
            config.ignoreCursor = isTrue(str);
        }
        str = params.get(trackCursorLocally);
        if (str != null) {
            config.trackCursorLocally = isTrue(str);
        }

        // The raw name goes through verifyRecordingFileName and is stored only when that returns
        // non-null.
        str = verifyRecordingFileName(params.get("__record_name"));
        if (str != null) {
            config.recordingFileName = str;
        }

        str = params.get("gatewayAddr");
        if (str != null) {
            config.gatewayAddr = str;
        }

        // The interval counts only when a check count is given.
        str = params.get("portCheckTimes");
        if (str != null) {
            config.portCheckTimes = Integer.parseInt(str);
            str = params.get("portCheckInterval");
            if (str != null) {
                config.portCheckInterval = Integer.parseInt(str);
            }
        }
    }

    /**
     * Mirrors toConfig onto conn.vnc, creating it on first use and reusing it otherwise. Here the
     * password is set only when present, so a missing pwd keeps an earlier one, and no recording
     * file name is read.
     */
    public static void toConnection(Map<String, String> params, Connection conn, Config gconfig) {
        if (conn.vnc == null)
            conn.vnc = new VncOption();
        VncOption vo = conn.vnc;
        conn.server = params.get("server");
        String str = params.get("port");
        // Reset to 5900 on each call; a bad port logs a warning and keeps it.
        vo.port = 5900;
        if (str != null) {
            try {
                vo.port = NumberUtil.parseInt(str);
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }

        str = params.get("pwd");
        if (str != null) {
            vo.password = params.get("pwd");
        }

        str = params.get(color);
        if (str != null) {
            vo.color = NumberUtil.parseInt(str);
        }

        str = params.get(encoding);
        if (str != null) {
            vo.encoding = VncConfig.parseEncoding(str);
        }

        str = params.get(share);
        if (str != null) {
            vo.share = isTrue(str);
        }


        if (gconfig != null)
            vo.sessionRecord = gconfig.getRecording();
        str = params.get("sessionRecord");
        if (str != null) {
            vo.sessionRecord = Integer.parseInt(str);
        }

        str = params.get(repeaterHost);
        if (str != null) {
            vo.repeaterHost = str;
        }
        str = params.get(repeaterPort);
        if (str != null) {
            vo.repeaterPort = Integer.parseInt(str, 10);
        }
        str = params.get(repeaterMagic);
        if (str != null) {
            vo.repeaterMagic = str;
        }

        str = params.get(ignoreCursor);
        if (str != null) {
            vo.ignoreCursor = isTrue(str);
        }
        str = params.get(trackCursorLocally);
        if (str != null) {
            vo.trackCursorLocally = isTrue(str);
        }


        str = params.get("gatewayAddr");
        if (str != null) {
            vo.gatewayAddr = str;
        }

        str = params.get("portCheckTimes");
        if (str != null) {
            vo.portCheckTimes = Integer.parseInt(str);
            str = params.get("portCheckInterval");
            if (str != null) {
                vo.portCheckInterval = Integer.parseInt(str);
            }
        }
    }
}
