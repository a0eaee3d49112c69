/*
 * Turns a flat map of string request parameters into RDP session settings, either on an RdpConfig
 * used to open a session (toConfig) or on the RdpOption of a stored Connection (toConnection).
 * Both walk the map key by key, and most fields are overwritten only when their key is present, so
 * other fields keep whatever the caller already set. toConfig also reads the gateway Config for
 * the client host name template, temp directory, RemoteFX, CredSSP, recording, shadowing and
 * wake-on-LAN settings. Its force flag stops absent keys from being filled with defaults. In both
 * paths, disk redirection is limited to a subdirectory of the temp directory, which isInsideDir
 * checks.
 */
package com.privitra.websocket.handler;

import com.privitra.MonitorLayout;
import com.privitra.RdpLayer;
import com.privitra.RedirectedDevice;
import com.privitra.gateway.Config;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.RdpOption;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.Variable;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;

/**
 * Holds no state: the constants are parameter names used as keys into the params map, and the two
 * static converters read them. Several keys are read as string literals instead of through a
 * constant.
 */
public class RdpParameter extends AbstractParameter {
  public static final String invitation = "invitation";
  public static final String keyboard = "keyboard";
  public static final String useConsole = "useConsole";
  public static final String legacyMode = "legacyMode";
  public static final String server_bpp = "server_bpp";
  public static final String playSound = "playSound";
  public static final String startProgram = "startProgram";
  public static final String command = "command";
  public static final String directory = "directory";
  public static final String exe = "exe";
  public static final String args = "args";
  
  public static final String background = "background";
  public static final String smoothfont = "smoothfont";
  public static final String contents = "contents";
  public static final String animation = "animation";
  public static final String composition = "composition";
  public static final String styles = "styles";
  
  public static final String mapPrinter = "mapPrinter";
  public static final String touchpad = "touchpad";
  
  public static final String waWidth = "waWidth";
  public static final String waHeight = "waHeight";
  
  public static final String printer = "printer";
  
  public static final String isTouch = "isTouch";
  public static final String vmid = "vmid";
  public static final String binary = "binary";
  public static final String disks = "disks";
  public static final String remotefx = "remotefx";
  public static final String connectType = "connectType";
  public static final String pasteCap = "pasteCap";
  public static final String audio = "audio";
  
  public static final String shareClipboardId="shareClipboardId";
  public static final String CACHEID="CACHEID";
  public static final String CACHETIMEOUT = "CACHETIMEOUT";
  public static final String CACHEPOLICY = "CACHEPOLICY";
  public static final String CACHE_DUPLICATE = "DUPLICATE";
  
  public static final String credSSP = "credSSP";
  public static final String channelName = "channelName";
  public static final String channelFlags = "channelFlags";
  
  public static final String dvcChannels = "dvcChannels";
  
  public static final String audioRecord = "audioRecord";
  public static final String decompressingRDP61 = "decompressingRDP61";
  
  public static final String clientHost = "clientHost";
  
  public static final String smartCard = "smartCard";
  public static final String passwordIsPin = "passwordIsPin";
  
  public static final String mouseMoveEmu = "mouseMoveEmu";
  
  public static final String minWidth="minWidth";
  public static final String minHeight="minHeight";

  public static final String performanceflags = "performanceflags";
  
  
  public static final String enableTLSV1 = "enableTLSV1";
  
  public static final String dpWidth = "dpWidth";
  public static final String dpHeight = "dpHeight";
  
  public static final String _keyboard="_keyboard";
  public static final String diskAction = "diskAction";
  private static final Logger logger = Logger.getLogger(RdpParameter.class.getName());

  /**
   * Same as the four-argument form with force false, so absent keys fall back to defaults where
   * toConfig has one.
   */
  public static void toConfig(Map<String, String> params, RdpConfig config, Config cfg){
    toConfig(params, config, cfg, false);
  }
  /**
   * Fills config in place from params, with later steps depending on earlier ones: audio after
   * playSound, app mode after waWidth/waHeight, and clipboard options after mapClipboard. With
   * force true, missing legacyMode, look flags, remotefx and credSSP keys leave config as it is
   * instead of applying defaults. Integer.parseInt, Long.parseLong and an invalid monitorDef can
   * throw NumberFormatException out of this method, leaving config partly filled.
   */
  public static void toConfig(Map<String, String> params, RdpConfig config, Config cfg, boolean force){
    String s = params.get("server");
    if (s != null)
      config.server = s;
    
    // Set even when the key is missing, so an absent emailAddress or releaseDelay clears any
    // earlier value to null.
    config.userEmailAddress = params.get("emailAddress");
    
    config.releaseDelay = params.get("releaseDelay");

    String ip = params.get("__ip");
    if (ip != null)
      config.hostaddress = ip;
    
    if (cfg != null) {
      // the host name template sees a hash of the ip instead of the ip itself
      Map<String, String> vars = ip != null ? new HashMap<String, String> (params) : params;
      if (ip != null)
        vars.put("__ip", String.valueOf(Math.abs(ip.hashCode())));
      // Null when the gateway has no client host template, which sends control to the parameter
      // and ip fallbacks below.
      config.hostname = getClientHostName(new Variable(vars), cfg);
    }
    
    // Fallback order is: template result, then the clientHost parameter, then the raw ip. An empty
    // template result counts as missing.
    if (config.hostname == null || config.hostname.length()==0){
      config.hostname = params.get(RdpParameter.clientHost);
      if (config.hostname == null)
        config.hostname = ip;
    }
    
    s = params.get("port");
    if (s != null)
      config.port = NumberUtil.parseInt(s);
    
    // A non-empty "user" wins. Otherwise "username" is used even when it is empty, so an explicit
    // empty username can clear the field.
    s = params.get("user");
    if (s != null && s.length() > 0)
      config.username = s;
    else if ( (s=params.get("username")) != null)
      config.username = s;
    
    s = params.get("pwd");
    if (s != null && s.length() > 0)
      config.password = s;
    else if( (s=params.get("password")) != null)
      config.password = s;
    
    s = params.get("domain");
    if (s != null)
      config.domain = s;
    
    s = params.get("keyboard");
    if (s != null) {
      try {
        long v = Long.parseLong(s);
        // values 99997-99999 select a sub layout instead of a keyboard layout
        if (v>=99997 && v <= 99999) {
          // For example, keyboard=99998 sets subKeylayout to 99998 and keylayout to 0. A
          // non-numeric value logs a warning and leaves both fields unchanged.
          config.subKeylayout = (int)v;
          v = 0;
        }
        config.keylayout = v;
      } catch (NumberFormatException nfe) {
        logger.log(Level.WARNING, nfe.getMessage(), nfe);
      }
    }
    
    s = params.get("useConsole");
    if (s != null)
      config.useConsole = isTrue(s);
    
    // With force true, only the "leagacyMode" key is read. The legacyMode key is consulted only
    // when force is false.
    s = params.get("leagacyMode");
    if (s == null && !force)
      s = params.get(RdpParameter.legacyMode);
    if (s != null)
      config.legacyMode = isTrue(s);
    
    s = params.get("width");
    if (s != null)
      config.width = NumberUtil.parseInt(s);
    
    s = params.get("height");
    if (s != null)
      config.height = NumberUtil.parseInt(s);
    
    s = params.get(RdpParameter.server_bpp);
    if (s != null)
      config.server_bpp = NumberUtil.parseInt(s);
    
    s = params.get(RdpParameter.connectType);
    if (s != null) {
      try {
        config.connectType = NumberUtil.parseInt(s);
      } catch (NumberFormatException nfe){
      }
    }
    
    s = params.get(RdpParameter.playSound);
    if (s != null)
      config.playSound = NumberUtil.parseInt(s);
    
    s = params.get(RdpParameter.audio);
    // Only turns off local sound when playSound, already parsed above, is BRING_SOUND_TO_LOCAL. A
    // false audio value does not change any other playSound mode.
    if (s != null && !isTrue(s) && config.playSound == RdpConfig.BRING_SOUND_TO_LOCAL)
      config.playSound = RdpConfig.DO_NOT_PLAY_SOUND;
    
    s = params.get("soundPref");
    if (s != null)
      config.soundPref = NumberUtil.parseInt(s);
    
    s = params.get(RdpParameter.directory);
    if (s != null) 
      config.directory = config.remoteWorkDir = s;
    
    s = params.get(RdpParameter.waWidth);
    if (s != null) 
      config.waWidth = NumberUtil.parseInt(s);
    
    s = params.get(RdpParameter.waHeight);
    if (s != null) 
      config.waHeight = NumberUtil.parseInt(s);
    
    s = params.get(RdpParameter.dpWidth);
    if (s != null) 
      config.dpWidth = NumberUtil.parseInt(s);
    
    s = params.get(RdpParameter.dpHeight);
    if (s != null) 
      config.dpHeight = NumberUtil.parseInt(s);

    s = params.get(RdpParameter.startProgram);  
    if (s != null) {
      // Shell mode sets only command. The exe and args keys are read only in "app" mode.
      if (isTrue(s) || "shell".equals(s)) {
        s = params.get(command);
        if (s != null) {
          config.command = s;
        }//set command, but not exe
        if (logger.isLoggable(Level.FINE))
          logger.fine("Starting shell, command=" + config.command+" dir="+config.directory);
      } else if ("app".equals(s)) {
        s = params.get(exe);
        if (s != null)
          config.remoteProgram = config.command = s;
        s = params.get(args);
        if (s != null)
          config.remoteArgs = s;
        config.isRail = true;
        if (config.isRail) {
          // Grows the session to at least the work area parsed above. For example, width 800 with
          // waWidth 1024 becomes 1024.
          if (config.width < config.waWidth) config.width = config.waWidth;
          if (config.height < config.waHeight) config.height = config.waHeight;
        }
        
        s = params.get(command);
        if (s != null) {
          config.command = s;
        }
      }
    }
    
    s = params.get(RdpParameter.performanceflags);
    // An explicit performanceflags value is used as given and the per-feature keys are ignored.
    if (s != null && s.length() > 0)
      config.performanceflags = NumberUtil.parseInt(s);
    else {
      int flags = RdpLayer.BASE;
      s = params.get(RdpParameter.contents);
      // Without force, a missing key disables the feature, and with force only an explicit false
      // does. For example, with force false, contents=false, smoothfont=true and no other keys,
      // flags become BASE with all four DISABLE bits plus ENABLE_FONT_SMOOTHING.
      if ((s == null && !force) || (s != null && !isTrue(s)))
        flags |= RdpLayer.DISABLE_FULL_WINDOW_DRAG;
      
      s = params.get(RdpParameter.animation);
      if ((s == null && !force) || (s != null && !isTrue(s)))
        flags |= RdpLayer.DISABLE_MENU_ANIMATIONS;
      
      s = params.get(RdpParameter.styles);
      if ((s == null && !force) || (s != null && !isTrue(s)))
        flags |= RdpLayer.DISABLE_THEMING;
      
      s = params.get(RdpParameter.background);
      if ((s == null && !force) || (s != null && !isTrue(s)))
        flags |= RdpLayer.DISABLE_WALLPAPER;
      
      s = params.get(RdpParameter.smoothfont);
      if (s != null && isTrue(s))
        flags |= RdpLayer.ENABLE_FONT_SMOOTHING;
      
      s = params.get(RdpParameter.composition);
      if (s != null && isTrue(s))
        flags |= RdpLayer.ENABLE_DESKTOP_COMPOSITION;
      
      // If nothing was added to BASE, config keeps its existing performanceflags rather than being
      // set to BASE.
      if (flags!=RdpLayer.BASE)
        config.performanceflags = flags;
    }
    
    s = params.get("mapClipboard");
    if (s != null)
      config.mapClipboard = isTrue(s);
    
    // Tests the field, not the key, so clipboard options are also read when config already had
    // mapClipboard on and the key is absent.
    if (config.mapClipboard){
      s = params.get(RdpParameter.shareClipboardId);
      if (s != null)
        config.shareClipboardId = s;
      
      s = params.get("copyToLocal");
      if (s != null)
        config.copyToLocal = isTrue(s);
      s = params.get("copyToRemote");
      if (s != null)
        config.copyToRemote = isTrue(s);
    }
    
    s = params.get(RdpParameter.mapPrinter);
    if (s != null)
      config.mapPrinter = isTrue(s);
    
    s = params.get("mapDisk");
    if (s != null){
      config.mapDisk = isTrue(s);
      if (config.mapDisk){
        s = params.get(RdpParameter.disks);
        if (s != null && s.length()>0){
          File dir;
          String tmpdir = cfg.getTmpDir();
          if (tmpdir == null) // the system temporary directory, as Config.getTmpDir says
            tmpdir = System.getProperty("java.io.tmpdir");
          // disks is a name relative to the temp directory. It is used only if it resolves inside
          // that directory, and it is created if missing.
          dir = new File(tmpdir, s);
          boolean ok = true;
          if (!isInsideDir(new File(tmpdir), dir)) {
            ok = false;
            logger.severe("Invalid disk directory:" + s);
          } else if (!dir.exists()) {
            if (!dir.mkdirs()) {
              ok = false;
              logger.severe("Create directory failed:" + dir.getAbsolutePath());
            }
          }
          if (ok) {
            // Replaces any earlier device list with a single drive at index 0. If the path check
            // or mkdirs fails, devices is left unchanged and only a log line records it.
            config.devices = new RedirectedDevice[1];
            DeviceInfo driver = new DeviceInfo(dir.getAbsolutePath());
            driver.setDeviceId(0);
            driver.dosName = "Storage";
            driver.setLongName("Claud Storage");
            driver.setSerial(1233);
            config.devices[0] = driver;
          }
        }
      }
    }
    
    s = params.get("disk");
    if (s != null && s.length()>0){
      config.diskName = s;
    }
    
    s = params.get("tzOffset");
    // The offset is used only when a timezone name is also present, so tzOffset on its own is
    // ignored.
    if (s!=null && params.get("timezone") != null) {
      // tzOffset is in minutes, and the sign of the label is the reverse of the offset. For
      // example, -330 gives h = -5, prefix "GMT+", hour "05", remainder 330 - 300 = 30, so
      // "GMT+05:30"; 120 gives "GMT-02:00".
      int timeZoneOffset = NumberUtil.parseInt(s);//minutes  
      int h = timeZoneOffset / 60;
      
      config.timZone = h < 0 ? "GMT+":(timeZoneOffset==0?"GMT":"GMT-");
      h = Math.abs(h);
      if (h<10)
        config.timZone+= "0";
      config.timZone +=h+":";
      h = Math.abs(timeZoneOffset);
      h -= Math.abs(timeZoneOffset/60)*60;
      config.timZone += h == 0 ? "00":String.valueOf(h);
      s = params.get("timezone");
      if (s != null)
        config.timeZoneName=s;
      
      s = params.get("time");
      try {
        // A missing time parameter makes Long.parseLong throw as well, so it is logged as "invalid
        // time:null" and config.time is unchanged.
        config.time = Long.parseLong(s);
      } catch (NumberFormatException nfe) {
        logger.warning("invalid time:"+s);
      }
    }
    
    s = params.get(printer);
    if (s != null)
      config.printer = s;
    
    s = params.get("loadBalanceInfo");
    if (s != null && s.length() > 0)
      config.routingToken = s.getBytes();
    
    s = params.get("shadowing");
    if (s != null)
      config.shadowing = isTrue(s);
    
    s = params.get(isTouch);
    if (s != null)
      config.touchRemoting = isTrue(s);
    
    s = params.get(pasteCap);
    if (s!=null) {
      NumberUtil.parseInt(s);
    }
    
    s = params.get(vmid);
    if (s != null) {
      // Values of ten characters or fewer are logged and dropped, keeping any earlier vmid.
      if (s.length() > 10)
        config.vmid = s;
      else
        logger.severe("Invalid vmid "  + s + " is ignored");
    }
    
    s = params.get(remotefx);
    // Without a key, and with force false, the codecs follow the gateway's RemoteFX setting: all
    // codecs or none.
    if (s == null) {
      if (!force) {
        config.bitmapCodecs = cfg.isRemoteFX() ? RdpConfig.CODEC_ALL : 0;
      }
    } else {
      config.bitmapCodecs = isTrue(s) ? RdpConfig.CODEC_ALL : 0;
    }
    
    s = params.get(credSSP);
    // With force false, a missing credSSP parameter falls back to the gateway value. A null result
    // from either source leaves useCredSSP unchanged.
    if (s == null && !force)
      s = cfg.getCredSSP();
    
    if (s != null)
      config.useCredSSP = RdpConfig.parseCredSSPValue(s);
    
    // Runs after the shadowing parameter was read, so the gateway's shadowing setting replaces it
    // whenever cfg is given.
    if (cfg != null) {
      config.sessionRecord = cfg.getRecording();
      config.shadowing = cfg.isShadowing();
    }
    
    s = params.get(audioRecord);
    if (s != null)
      config.audioRecord = isTrue(s);
    
    s = params.get(decompressingRDP61);
    if (s != null)
      config.decompressingRDP61 = isTrue(s);
  
    s = params.get(smartCard);
    if (s != null)
      config.mapSmartCard = isTrue(s);
    
    s = params.get(passwordIsPin);
    if (s != null)
      config.passwordIsPin = isTrue(s);
    
    s = params.get(minWidth);
    if (s != null) {
      try {
        // Unparseable minimum sizes are dropped quietly and the earlier value is kept.
        config.minWidth = NumberUtil.parseInt(s);
      } catch (NumberFormatException nfe) {
      }
    }
    
    s = params.get(minHeight);
    if (s != null) {
      try {
        config.minHeight = NumberUtil.parseInt(s);
      } catch (NumberFormatException nfe) {
      }
    }

    s = params.get("monitorDef");// comma-separated monitors, each as four colon-separated numbers
    // Needs more than 15 characters and at least two comma-separated monitors. Each monitor must
    // have exactly four colon-separated numbers, otherwise the whole definition throws. For
    // example, "0:0:1920:1080,1920:0:1280:1024" gives rows {0,0,1920,1080,1} and
    // {1920,0,1280,1024,0}.
    if (s != null && s.length()>15) {
      logger.info("monitorDef:"+s);
      String[] ms = s.split(",");
      int count = ms.length;
      if (count > 1) {
        boolean invalid = false;
        int[][] rows = new int[count][5];
        for (int k=0; k < count; k++) {
          String[] d = ms[k].split(":");
          if (d.length != 4) {
            invalid = true;
            break;
          }
          rows[k][0] = NumberUtil.parseInt(d[0]);
          rows[k][1] = NumberUtil.parseInt(d[1]);
          rows[k][2] = NumberUtil.parseInt(d[2]);
          rows[k][3] = NumberUtil.parseInt(d[3]);
          // The fifth column is 1 only for a monitor whose first two values are both 0.
          rows[k][4] = (rows[k][0] == 0 && rows[k][1] == 0) ? 1 : 0;
        }
        if (invalid) {
          logger.severe("Invalid monitorDef:" + s);
          throw new NumberFormatException(s);
        }
        config.monitors = new MonitorLayout(rows);
        
        s = params.get("monitor");
        if (s != null)
          config.monitor = Integer.parseInt(s);
      }
    }
    
    // MAC and its address are copied only when wake-on-LAN has a positive timeout. Otherwise they
    // are left alone, even if present.
    if (cfg.wakeOnLanTimeout() > 0) {
      config.mac = params.get("mac");
      config.macIP = params.get("macIP");
    }
    
    s = params.get("copyTextOnly");
    if (s != null) {
      config.copyTextOnly = isTrue(s);
    }
    
    s = params.get("audioStream");
    if (s != null) {
      config.audioStream = isTrue(s);
    }
    
    s = params.get("gatewayAddr");
    if (s != null) {
      config.gatewayAddr = s;
    }
    
    s = params.get(enableTLSV1);
    if (s != null)
    	config.enableTLSV1 = isTrue(s);
    
    s = params.get(_keyboard);
    if (s != null)
    	config.fallbackKeylayout = Long.parseLong(s);
    
    s = params.get(diskAction);
    if (s != null)
      config.diskAction = Integer.parseInt(s);
    
    s = params.get("portCheckTimes");
    if (s != null) {
      // portCheckInterval is read only when portCheckTimes is present, and either value throws if
      // it is not numeric.
      config.portCheckTimes = Integer.parseInt(s);
      s = params.get("portCheckInterval");
      if (s != null)
        config.portCheckInterval = Integer.parseInt(s);
    }
    
    // Called once every field has been filled, so it sees the final username and domain values.
    config.parseDomain();
  }
  
  /**
   * Fills the RdpOption of rac, creating it when null, from the same keys as toConfig, but with no
   * force mode and no gateway defaults apart from the temp directory. Unlike toConfig, the
   * keyboard value is stored as is with no sub-layout range.
   */
  public static void toConnection(Map<String, String> params, Connection rac, Config cfg){
    String s = params.get("server");
    if (s != null)
      rac.server = s;

    if (rac.rdp == null) 
      rac.rdp = new RdpOption();
    RdpOption rdp = rac.rdp;
    s = params.get("port");
    if (s != null) 
      rdp.port = NumberUtil.parseInt(s);
    
    s = params.get("user");
    if (s != null && s.length() > 0)
      rdp.username = s;
    else if ( (s=params.get("username")) != null)
      rdp.username = s;
    
    s = params.get("pwd");
    if (s != null && s.length() > 0)
      rdp.password = s;
    else if( (s=params.get("password")) != null)
      rdp.password = s;
    
    s = params.get("domain");
    if (s != null)
      rdp.domain = s;
    
    s = params.get("keyboard");
    if (s != null) {
      try {
        rdp.keyboard = Long.parseLong(s);
      } catch (NumberFormatException nfe) {
        logger.log(Level.WARNING, nfe.getMessage(), nfe);
      }
    }
    
    s = params.get("useConsole");
    if (s != null)
      rdp.console = isTrue(s);
    
    // Both spellings are always tried here: "leagacyMode" first, then legacyMode.
    s = params.get("leagacyMode");
    if (s == null)
      s = params.get(RdpParameter.legacyMode);
    if (s != null)
      rdp.legacyMode = isTrue(s);
    
    s = params.get("width");
    if (s != null)
      rdp.width = NumberUtil.parseInt(s);
    
    s = params.get("height");
    if (s != null)
      rdp.height = NumberUtil.parseInt(s);
    
    s = params.get(RdpParameter.server_bpp);
    if (s != null)
      rdp.color = NumberUtil.parseInt(s);
    
    s = params.get(RdpParameter.connectType);
    if (s != null) {
      try {
        rdp.connectType = NumberUtil.parseInt(s);
      } catch (NumberFormatException nfe){
      }
    }
    
    s = params.get(RdpParameter.playSound);
    if (s != null)
      rdp.playSound = NumberUtil.parseInt(s);
    
    s = params.get(RdpParameter.audio);
    if (s != null && !isTrue(s) && rdp.playSound == RdpConfig.BRING_SOUND_TO_LOCAL)
      rdp.playSound = RdpConfig.DO_NOT_PLAY_SOUND;
    
    s = params.get("soundPref");
    if (s != null)
      rdp.soundPref = NumberUtil.parseInt(s);
    
    s = params.get(RdpParameter.directory);
    if (s != null) 
      rdp.directory = rdp.remoteWorkDir = s;
    
    s = params.get(RdpParameter.startProgram);  
    if (s != null) {
      if (isTrue(s) || "shell".equals(s)) {
        s = params.get(command);
        if (s != null) {
          rdp.command = s;
        }//set command, but not exe
        if (logger.isLoggable(Level.FINE))
          logger.fine("Starting shell, command=" + rdp.command+" dir="+rdp.directory);
      } else if ("app".equals(s)) {
        s = params.get(exe);
        // Unlike toConfig, exe sets only remoteProgram and does not set command or turn on rail
        // mode.
        if (s != null)
          rdp.remoteProgram = s;
        s = params.get(args);
        if (s != null)
          rdp.remoteArgs = s;
        
        s = params.get(command);
        if (s != null) {
          rdp.command = s;
        }
      }
    }
    
    s = params.get(RdpParameter.performanceflags);
    if (s!=null&&s.length()>0)
      rdp.performanceflags = NumberUtil.parseInt(s);
    else {
      int flags = RdpLayer.BASE;
      s = params.get(RdpParameter.contents);
      // Only an explicit false disables a feature, so missing keys leave the feature enabled.
      if (s != null && !isTrue(s))
        flags |= RdpLayer.DISABLE_FULL_WINDOW_DRAG;
      
      s = params.get(RdpParameter.animation);
      if (s != null && !isTrue(s))
        flags |= RdpLayer.DISABLE_MENU_ANIMATIONS;
      
      s = params.get(RdpParameter.styles);
      if (s != null && !isTrue(s))
        flags |= RdpLayer.DISABLE_THEMING;
      
      s = params.get(RdpParameter.background);
      if (s != null && !isTrue(s))
        flags |= RdpLayer.DISABLE_WALLPAPER;
      
      s = params.get(RdpParameter.smoothfont);
      if (s != null && isTrue(s))
        flags |= RdpLayer.ENABLE_FONT_SMOOTHING;
      
      s = params.get(RdpParameter.composition);
      if (s != null && isTrue(s))
        flags |= RdpLayer.ENABLE_DESKTOP_COMPOSITION;
      
      // When no key changed the flags, the RdpConfig default is stored, so performanceflags is
      // always assigned in this branch.
      if (flags!=RdpLayer.BASE)
        rdp.performanceflags = flags;
      else 
        rdp.performanceflags = RdpConfig.DEFAULT_PERFORMANCE_FLAGS;
    }
    
    s = params.get("mapClipboard");
    if (s != null)
      rdp.mapClipboard = isTrue(s);
    
    // mapClipboard can be null here, and the null check keeps the unboxing from throwing.
    if (rdp.mapClipboard != null && rdp.mapClipboard){
      s = params.get(RdpParameter.shareClipboardId);
      if (s != null)
        rdp.shareClipboardId = s;
      
      s = params.get("copyToLocal");
      if (s != null)
        rdp.copyToLocal = isTrue(s);
      s = params.get("copyToRemote");
      if (s != null)
        rdp.copyToRemote = isTrue(s);
    }
    
    s = params.get(RdpParameter.mapPrinter);
    if (s != null)
      rdp.mapPrinter = isTrue(s);
    
    s = params.get("mapDisk");
    if (s != null){
      rdp.mapDisk = isTrue(s);
      if (rdp.mapDisk){
        s = params.get(RdpParameter.disks);
        if (s != null && s.length()>0){
          File dir;
          String tmpdir = cfg.getTmpDir();
          if (tmpdir == null) // the system temporary directory, as Config.getTmpDir says
            tmpdir = System.getProperty("java.io.tmpdir");
          dir = new File(tmpdir, s);
          boolean ok = true;
          if (!isInsideDir(new File(tmpdir), dir)) {
            ok = false;
            logger.severe("Invalid disk directory:" + s);
          } else if (!dir.exists()) {
            if (!dir.mkdirs()) {
              ok = false;
              logger.severe("Create directory failed:" + dir.getAbsolutePath());
            }
          }
          if (ok) {
            // Stored as a one-element DeviceInfo array, replacing any earlier disks, and only when
            // the path check and directory creation succeed.
            rdp.disks = new DeviceInfo[1];
            DeviceInfo driver = new DeviceInfo(dir.getAbsolutePath());
            driver.setDeviceId(0);
            driver.dosName = "Storage";
            driver.setLongName("Claud Storage");
            driver.setSerial(1233);
            rdp.disks[0] = driver;
          }
        }
      }
    }
    
    s = params.get("shadowing");
    if (s != null)
      rdp.shadowing = isTrue(s);
    
    s = params.get(vmid);
    if (s != null) {
      if (s.length() > 10)
        rdp.vmid = s;
      else
        logger.severe("Invalid vmid " + s + " is ignored");
    }
    
    s = params.get(remotefx);
    if (s != null) {
      rdp.remotefx = isTrue(s);
    }
    
    s = params.get(RdpParameter.credSSP);
    if (s != null)
      rdp.credSSP = RdpConfig.parseCredSSPValue(s);
    
    // Unlike toConfig, recording comes from the parameter, and a non-numeric value throws.
    s = params.get("sessionRecord");
    if (s != null)
      rdp.sessionRecord = Integer.parseInt(s);
    
    s = params.get(RdpParameter.audioRecord);
    if (s != null)
      rdp.audioRecord = isTrue(s);
    
    s = params.get("decompressingRDP61");
    if (s != null)
      rdp.decompressingRDP61 = isTrue(s);
  
    s = params.get(RdpParameter.smartCard);
    if (s != null)
      rdp.mapSmartCard = isTrue(s);
    

    s = params.get(RdpParameter.passwordIsPin);
    if (s != null)
      rdp.passwordIsPin = isTrue(s);
    
    s = params.get(minWidth);
    if (s != null) {
      try {
        rdp.minWidth = NumberUtil.parseInt(s);
      } catch (NumberFormatException nfe) {
      }
    }
    
    s = params.get(minHeight);
    if (s != null) {
      try {
        rdp.minHeight = NumberUtil.parseInt(s);
      } catch (NumberFormatException nfe) {
      }
    }
    
    s = params.get("gatewayAddr");
    if (s != null) {
      rdp.gatewayAddr = s;
    }
    
    // split DOMAIN\\user when no domain was given
    if ( (rdp.domain==null || rdp.domain.length()==0) && rdp.username != null) {
      String u=rdp.username;
      int p = u.indexOf("\\");
      if (p > 0) {
        rdp.domain = u.substring(0, p);
        rdp.username = u.substring(p+1);
      }
    }
    
    s = params.get("portCheckTimes");
    if (s != null) {
      rdp.portCheckTimes = Integer.parseInt(s);
      s = params.get("portCheckInterval");
      if (s != null)
        rdp.portCheckInterval = Integer.parseInt(s);
    }
  }
  
  /**
   * Compares canonical paths, which resolve ".." and symbolic links, so "../x" cannot escape the
   * base. The trailing separator keeps "/tmp/ab" from matching a base of "/tmp/a". It also makes
   * the base itself fail: disks "." gives "/tmp", which does not start with "/tmp/". Any
   * IOException counts as outside.
   */
  private static boolean isInsideDir(File base, File dir) {
    try {
      String b = base.getCanonicalPath();
      String d = dir.getCanonicalPath();
      if (!b.endsWith(File.separator))
        b += File.separator;
      return d.startsWith(b);
    } catch (IOException e) {
      return false;
    }
  }
  
  /**
   * Fills the gateway's client host template with the request variables. Returns null when there
   * is no template or it is empty, so the caller uses its own fallbacks.
   */
  private static String getClientHostName(Variable var, Config cfg) {
    String host = cfg.getClientHost();
    if (host != null && host.length() > 0) {
      return var.replace(host);
    }
    return null;
  }
}
