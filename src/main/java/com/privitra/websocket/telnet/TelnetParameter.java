/*
 * Copies string request parameters for a Telnet session into either a TelnetConfig (toConfig) or
 * the TelnetOption held by a Connection (toConnection), and holds the Telnet option and command
 * code tables. Both methods handle keys in the same order: server, then port defaulting to 23,
 * then optional sizes, then the recording mode, and finally the port check settings. The recording
 * mode comes first from the gateway Config and is then overridden by a sessionRecord parameter.
 * The static locopts and remopts arrays are mutable state shared by every user of the class.
 */
package com.privitra.websocket.telnet;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.TelnetOption;
import com.privitra.tools.NumberUtil;
import com.privitra.websocket.handler.AbstractParameter;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TelnetParameter extends AbstractParameter {
    public static final String VERSION = "0.1.50";
    /**
     * Parameter key names; of these, only fontSize is looked up in the params map by the methods
     * below.
     */
    public static final String pwd = "connPwd";
    public static final String binary = "binary";
    public static final String fontSize = "fontSize";
    public final static Logger logger = Logger.getLogger(TelnetParameter.class.getName());

    /**
     * Flags indexed by the OPT_ codes, true at OPT_BINARY, OPT_SGA, OPT_NAOHTD, OPT_TTYPE,
     * OPT_NAWS and OPT_TSPEED.
     */
    public static final boolean implocopts[] = {
            true, false, false, true, false,
            false, false, false, false, false,
            false, false, true, false, false,
            false, false, false, false, false,
            false, false, false, false, true,
            false, false, false, false, false,
            false, true, true, false, false,
            false, false, false, false, false,
            false
    };

    /**
     * Indexed the same way as implocopts, true only at OPT_BINARY, OPT_ECHO and OPT_SGA.
     */
    public static final boolean impremopts[] = {
            true, true, false, true, false,
            false, false, false, false, false,
            false, false, false, false, false,
            false, false, false, false, false,
            false, false, false, false, false,
            false, false, false, false, false,
            false, false, false, false, false,
            false, false, false, false, false,
            false
    };

    /**
     * Telnet option codes as carried on the wire after WILL, WONT, DO or DONT; each also serves as
     * an index into the option flag arrays.
     */
    public static final int OPT_BINARY = 0;
    public static final int OPT_ECHO = 1;
    public static final int OPT_RCP = 2;
    public static final int OPT_SGA = 3;
    public static final int OPT_NAMS = 4;
    public static final int OPT_STATUS = 5;
    public static final int OPT_TM = 6;
    public static final int OPT_RCTE = 7;
    public static final int OPT_NAOL = 8;
    public static final int OPT_NAOP = 9;
    public static final int OPT_NAOCRD = 10;
    public static final int OPT_NAOHTS = 11;
    public static final int OPT_NAOHTD = 12;
    public static final int OPT_NAOFFD = 13;
    public static final int OPT_NAOVTS = 14;
    public static final int OPT_NAOVTD = 15;
    public static final int OPT_NAOLFD = 16;
    public static final int OPT_XASCII = 17;
    public static final int OPT_LOGOUT = 18;
    public static final int OPT_BM = 19;
    public static final int OPT_DET = 20;
    public static final int OPT_SUPDUP = 21;
    public static final int OPT_SUPDUPOUTPUT = 22;
    public static final int OPT_SNDLOC = 23;
    public static final int OPT_TTYPE = 24;
    public static final int OPT_EOR = 25;
    public static final int OPT_TUID = 26;
    public static final int OPT_OUTMRK = 27;
    public static final int OPT_TTYLOC = 28;
    public static final int OPT_REGIME3270 = 29;
    public static final int OPT_X3PAD = 30;
    public static final int OPT_NAWS = 31;
    public static final int OPT_TSPEED = 32;
    public static final int OPT_LFLOW = 33;
    public static final int OPT_LINEMODE = 34;
    public static final int OPT_XDISPLOC = 35;
    public static final int OPT_OLDENV = 36;
    public static final int OPT_AUTHENTICATION = 37;
    public static final int OPT_ENCRYPT = 38;
    public static final int OPT_NEWENV = 39;

    /**
     * Bounds of the OPT_ codes, 0 through 39, matching the 40 slots of locopts and remopts.
     */
    public static final int OPT_FIRST = 0;
    public static final int OPT_LAST = 39;

    // Telnet Commands

    public static final int CMD_EOF = 236;
    public static final int CMD_SUSP = 237;
    public static final int CMD_ABORT = 238;
    public static final int CMD_EOR = 239;
    public static final int CMD_SE = 240;
    public static final int CMD_NOP = 241;
    public static final int CMD_DM = 242;
    public static final int CMD_BREAK = 243;
    public static final int CMD_IP = 244;
    public static final int CMD_AO = 245;
    public static final int CMD_AYT = 246;
    public static final int CMD_EC = 247;
    public static final int CMD_EL = 248;
    public static final int CMD_GA = 249;
    public static final int CMD_SB = 250;
    public static final int CMD_WILL = 251;
    public static final int CMD_WONT = 252;
    public static final int CMD_DO = 253;
    public static final int CMD_DONT = 254;
    public static final int CMD_IAC = 255;
    /**
     * CMD_FIRST and CMD_LAST bound the range covered by the CMD_ constants, 236 through 255, with
     * IAC at the top as the Telnet escape byte.
     */
    public static final int CMD_FIRST = 236;
    public static final int CMD_LAST = 255;
    /**
     * Static, so one pair of 40-slot arrays is shared by every thread and connection that uses
     * this class; index them by OPT_ codes.
     */
    public static boolean[] locopts = new boolean[40];
    public static boolean[] remopts = new boolean[40];

    /**
     * Fills config from params; absent keys leave fields untouched, except server, which becomes
     * null, and port, which is reset to 23.
     */
    public static void toConfig(Map<String, String> params, TelnetConfig config, Config gconfig) {
        config.server = params.get("server");

        String str = params.get("port");
        // The default is set before parsing so a bad value keeps it: port "abc" logs a warning and
        // the session uses 23.
        config.port = 23;
        if (str != null) {
            try {
                config.port = NumberUtil.parseInt(str);
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }

        // Unlike port, width, height and fontSize are parsed without a catch, so any exception
        // from parsing them leaves the method and the fields after it are not set.
        str = params.get("width");
        if (str != null) {
            config.width = NumberUtil.parseInt(str);
        }

        str = params.get("height");
        if (str != null) {
            config.height = NumberUtil.parseInt(str);
        }

        str = params.get(fontSize);
        if (str != null) {
            config.fontSize = NumberUtil.parseInt(str);
        }

        // The gateway-wide recording setting is the default, and a sessionRecord parameter parsed
        // with Integer.parseInt overrides it, e.g. global 1 with sessionRecord "0" gives 0; a
        // non-numeric value throws.
        if (gconfig != null)
            config.sessionRecord = gconfig.getRecording();
        str = params.get("sessionRecord");
        if (str != null) {
            config.sessionRecord = Integer.parseInt(str);
        }
        // portCheckInterval is read only when portCheckTimes is present; given on its own it is
        // ignored.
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
     * Same mapping as toConfig but onto conn.telnet, which is created on first use. An existing
     * TelnetOption is reused, so fields not set here keep earlier values; width and height are not
     * copied.
     */
    public static void toConnection(Map<String, String> params, Connection conn, Config gconfig) {
        if (conn.telnet == null)
            conn.telnet = new TelnetOption();
        TelnetOption to = conn.telnet;
        conn.server = params.get("server");

        String str = params.get("port");
        // Reset to 23 on every call, then replaced by a parsable port parameter.
        to.port = 23;
        if (str != null) {
            try {
                to.port = NumberUtil.parseInt(str);
            } catch (NumberFormatException e) {
                logger.log(Level.WARNING, e.getMessage(), e);
            }
        }

        str = params.get(fontSize);
        if (str != null) {
            to.fontSize = NumberUtil.parseInt(str);
        }
        if (gconfig != null)
            to.sessionRecord = gconfig.getRecording();
        str = params.get("sessionRecord");
        if (str != null) {
            to.sessionRecord = Integer.parseInt(str);
        }

        str = params.get("portCheckTimes");
        if (str != null) {
            to.portCheckTimes = Integer.parseInt(str);
            str = params.get("portCheckInterval");
            if (str != null) {
                to.portCheckInterval = Integer.parseInt(str);
            }
        }
    }
}
