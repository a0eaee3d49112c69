/*
 * Drives one RDP client session for a gateway. run() checks the port and optionally sends
 * wake-on-LAN. It then builds the virtual channels in createChannelFactory, connects a
 * FastPathInputHandler and loops on processNextPacket, starting over whenever reconnect() or a
 * disconnect leaves reconnecting set or the loop result at -1. Input from the web side (keys,
 * pointer, touch, RemoteApp commands, clipboard text and clipboard file data) arrives through the
 * public send and process methods, and these drop their input unless connected is true and
 * rdpClient is set. Session sharing runs through addShadowProcessor, processHistory and
 * tiemeoutFired, which coordinate through joiningProcessors, historyLock, historyArrived and
 * historyWaitMillis, while drive mapping is set up lazily by onLoggedIn and released by exit().
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.ClientException;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.plugin.ManagerInterface;
import com.privitra.gateway.plugin.RemoteAppInterface;
import com.privitra.gateway.tool.PortCheker;
import com.privitra.tools.ArrayUtils;
import com.privitra.tools.DataUtil;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.TimeoutCallbackInterface;
import com.privitra.tools.TimeoutTimer;
import com.privitra.tools.Variable;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.zip.ZipOutputStream;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.mcs.ChannelFactory;
import net.renvatec.mcs.DeviceInfo;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

import org.apache.commons.io.FileUtils;

/**
 * Runs the session on its own thread through Runner, and is also the callback handed to joinTimer,
 * which calls tiemeoutFired when no further join request arrives in time.
 */
public final class RdpRunner extends Runner implements TimeoutCallbackInterface
{
	

	public ChannelMap channelMap;
	public AssistanceChannel assistanceChannel;
	public DynamicChannelManager dvcChannel;
    public RdpConfig config;
    public ClipboardChannel clipboardHandler;
    /**
     * The packet loop in run() polls this flag, and exit() uses it as a guard so that its teardown
     * after the drive cleanup runs only once per connection pass.
     */
    private volatile boolean keepRunning;
    /**
     * While true, run() treats failures to connect or read as a cue to go round the outer loop
     * again instead of reporting an error; run() clears it after onReset.
     */
    private volatile boolean reconnecting;
    public FastPathInputHandler rdpClient;
    public boolean connected;
    public AudioChannel audioChannel;
    public SessionTask connectListener;

    private RailChannel railChannel;
    private DriveRedirector driveRedirector;
    private ChannelFactory channelFactory;
    /**
     * Starts at minus the configured minimum resolution change and flips sign each time
     * reconnect() has to nudge a height that would otherwise change by too little.
     */
    private int resizeStep;
    /**
     * Together with keyDown, records the last key event sent, so that sendCutCopy can tell whether
     * a 29 or 157 key is still held.
     */
    private int lastScancode;
    private boolean keyDown;
    private boolean usingTempDir;
    public File driveDirectory;
    public SmartCardChannel smartCardChannel;
    /**
     * Holds processors waiting to join this session, and also serves as the monitor that
     * processHistory waits on and tiemeoutFired locks.
     */
    private ArrayList<DataProcessor> joiningProcessors = new ArrayList<>();
    /**
     * Monitor on which addShadowProcessor waits for an earlier join's history to finish;
     * processHistory notifies it after the chunk with data[3] == 0.
     */
    private Object historyLock = new Object();
    /**
     * Set by processHistory for every chunk except data[3] == 1, and cleared when the join
     * finishes or times out; addShadowProcessor waits while it is set and joiners are queued.
     */
    private volatile boolean historyArrived;
    private boolean canCopyFile;
    private boolean driveMapped;
    private final int pingX;
    private final int pingY;
    private final int pingWidth;
    private final int pingHeight;
    private boolean capsLock;
    private boolean numLock;
    private boolean scrollLock;
    /**
     * Grace period in milliseconds that processHistory waits before forwarding a chunk.
     * addShadowProcessor sets it back to 333 on each pass so a late joiner is still included, and
     * 0 lets history proceed at once.
     */
    private volatile int historyWaitMillis = 333;
    private DataProcessor joinedProcessor;
    /**
     * Scancode that sendCutCopy injected; sendScancode drops the next key-down with this scancode
     * once and clears the value on any other key-down.
     */
    private int pendingRepeatKey;
	/**
	 * Set when sendCutCopy injected its own 29 key-down; sendScancode then swallows the next 29 or
	 * 157 key-down coming from the client, and clears the flag.
	 */
	private boolean ctrlSentForCut;
	/**
	 * Shared by all runners; the first constructor that sees -1 loads it from Config, and a
	 * positive value makes every scancode and unicode send sleep that many milliseconds.
	 */
	private static int keyDelay = -1;
	/**
	 * Debounce timer for reset-on-join mode; its expiry calls tiemeoutFired.
	 */
	private TimeoutTimer joinTimer;

    public RdpRunner(RdpConfig p_config, OutputInterface out){
		super((DataProcessor) p_config.dataProcessor, out);
		setName("RdpRunner");
		config = p_config;
		// Negative on purpose, so the first small-height nudge in reconnect() shrinks the height
		// and the next one grows it.
		resizeStep = - Config.getInstance().getMinResChange();
		// The ping rectangle is a 1-by-1 area at the first monitor's origin, relative to the
		// combined desktop. Example: bounds[0] = {100, 50} with minX = minY = 0 gives x = 100 and
		// y = 50, passed to refresh as cx = 101 and cy = 51.
		if(p_config.monitors == null) {
			pingX = 0;
			pingY = 0;
			pingWidth = 1;
			pingHeight = 1;
		}else {
			int bounds[][] = p_config.monitors.bounds;
			pingX = bounds[0][0] - p_config.monitors.minX;
			pingY = bounds[0][1] - p_config.monitors.minY;
			pingWidth = pingX + 1;
			pingHeight = pingY + 1;
		}
		// Loaded only once per JVM, because keyDelay is static.
		if(keyDelay == -1) {
			keyDelay = Config.getInstance().getKeyDelay();
		}
	}
    
    @Override
    public final void setDataProcessor(DataProcessor p_dp){
    	// Pushes the new processor into the config, the live client and the drive redirector, so
    	// that output and file reads after a processor swap reach the new one.
    	super.setDataProcessor(p_dp);
    	if(config!=null)
    	{
    		config.dataProcessor = (RdpDataProcessor)p_dp;
    	}
    	if(rdpClient !=null)  rdpClient.setDataProcessor((RdpDataProcessor)p_dp);
    	if(driveRedirector != null) {
    		driveRedirector.setFileReader(p_dp);
    	}
    }
    
    public final String toString(){
    	return "server:" + config.server + " port:" + config.port + " user:" + config.username + " domain:" + config.domain + " vmid:" + config.vmid + " hash:" + this.hashCode();
    }
    
	/**
	 * Connection loop. Each outer pass builds fresh channels and a fresh client, connects, and
	 * then reads packets until exit, disconnect or error. The method returns on fatal errors, on a
	 * credential prompt, or when the loop ends without a pending reconnect, and loops when
	 * reconnecting is set or processNextPacket ended with DisconnectException.
	 */
	public final void run() {
		// check port is open
		if(config.portCheckTimes > 0) {
			PortCheker checker = new PortCheker(config.server,config.port, config.portCheckTimes, config.portCheckInterval);
			checker.run();
			if(checker.isUnknownHost) {
				logger.severe("Checker: Unknown host: " + config.server );
				try {
					this.processor.showMessge(Information.ERROR_UNKNOW_HOST, null);
				} catch (IOException e) {

				}
				return;
			}
			if(!checker.connected) {
				logger.severe("Checker: Port: " + config.port + " is not open");
				try {
					this.processor.showMessge(Information.ERROR_CONNECTION_REFUSED, null);
				} catch (IOException e) {
				}
				return;
			}
		}
		
		long wakeStart = 0;
		int wakeTimeout = 0;
		// The wake-on-LAN deadline counts from the first attempt, not from each pass.
		if(config.mac!=null) {
			wakeTimeout = Config.getInstance().wakeOnLanTimeout();
			wakeStart = System.currentTimeMillis();
		}
		while(true) {
			connected = false;
			this.keepRunning = true;
			if(config.mac!=null) {
				if(System.currentTimeMillis() - wakeStart > wakeTimeout ) {
					logger.severe("Failed to wake mac:" + config.mac + " ip:" + config.macIP + " in " + wakeTimeout + "ms");
					exit();
					return;
				}
				try {
					PdfPrintAction.wakeOnLan(config.macIP, config.mac);
				} catch (IOException e2) {
					logger.log(Level.SEVERE, e2.getMessage(), e2);
				}
				// Waits at least 2222 ms between wake packets, or a sixth of the timeout if that
				// is longer. Example: wakeTimeout 60000 gives 10000 ms, and 6000 gives 2222 ms.
				long t = Math.max(2222, wakeTimeout/6);
				try {
					Thread.sleep(t);
				} catch (InterruptedException e1) {
				}
				// Setting reconnecting makes connect failures below loop back here instead of
				// ending the session, until the deadline check above calls exit().
				reconnecting = true;// keep retrying while the machine wakes up
			}
			try {
				// A channel setup failure is final: the error is shown, the output is closed and
				// the runner exits.
				channelFactory = createChannelFactory();
			} catch (ClientException e) {
				try {
					processor.showMessge(Information.ERROR_GENERAL, getErrMsg(e));
				} catch (IOException e1) {
				}
				logger.log(Level.SEVERE, e.getMessage(),e);
				outInterface.close(0, null);
				exit();
				return;
			}
			// A new client is built on every pass because reconnect() disconnects and run() nulls
			// the old one.
			rdpClient = new FastPathInputHandler(channelFactory,config);
			try {
				rdpClient.connect(config.username, config.server, config.domain, config.password, config.command, config.directory);
				if(connectListener!=null) {
					connectListener.execute();
				}
			} catch (RdpException hx) {
				logger.log(Level.INFO, hx.getMessage(),hx);
				((RdpDataProcessor)processor).requireCredential(hx.dnsDomain, hx.netbiosDomain, hx.netbiosComputer);
				outInterface.close(0,null);
				exit();
				return;
			} catch (Throwable e) {
				// During a planned reconnect, connect errors are retried about every second for as
				// long as keepRunning stays true.
				if(reconnecting){
					if(logger.isLoggable(Level.FINER)) {
						logger.log(Level.FINER, "Reconnecting:" + sessionId, e);
					}
					try {
						sleep(999);
					} catch (InterruptedException e1) {
					}
					// exit() has cleared keepRunning, which the next pass would set again
					if(!keepRunning) return;
					continue;
				} else {
					// UnknownHostException and ConnectException map to specific error codes;
					// anything else is shown as a general error with getErrMsg text.
					int err = Information.ERROR_GENERAL;
					String msg = getErrMsg(e);
					if(e instanceof UnknownHostException){
						err = Information.ERROR_UNKNOW_HOST;
						msg = config.server;
					} else if(e instanceof ConnectException) {
						err = Information.ERROR_CONNECTION_REFUSED;
						msg = null;
					}
					try {
						processor.showMessge(err, msg);
					} catch (IOException e1) {
						logger.log(Level.SEVERE, e1.getMessage(),e1);
					}
					logger.log(Level.SEVERE, e.getMessage(), e);
					outInterface.close(0,null);
					exit();
					return;
				}
			}
			// deactivated is a one-element out parameter handed to processNextPacket.
			int res = 0;
			boolean deactivated[] = new boolean[1];
			try {
				// Tells the processor the current size and depth before any packet is read; the
				// last argument lets it keep state during a reconnect.
				processor.onReset(config.width, config.height, config.server_bpp, 0, reconnecting);
			} catch (IOException e) {
				e.printStackTrace();
			}
			reconnecting = false;
			connected = true;
			while(keepRunning) {
				try {
					// Normal reads continue the loop; only the catch blocks reach the break below.
					res = rdpClient.processNextPacket(deactivated);
					continue;
				} catch(DisconnectException e) {
					res = -1;
				} catch (RdpFeatureException e) {
					try {
						processor.showMessge(Information.ERROR_GENERAL, e.getMessage());
					} catch (IOException e1) {
					}
					continue;
				}catch (Throwable e) {
					// Without a pending reconnect, any other failure ends the session. EOF and
					// socket errors are logged quietly as a normal close, other errors at SEVERE.
					if(!reconnecting){
						if(e instanceof RdpProtocolException) {
							try {
								processor.showMessge(Information.ERROR_GENERAL, e.getMessage());
							} catch (IOException e1) {
							}
						}
						if(e instanceof EOFException || e instanceof SocketException) {
							logger.info("RDP runner closed:" + sessionId);
							if(logger.isLoggable(Level.FINER)) {
								logger.log(Level.FINER, "RDP runner closed:" + sessionId, e);
							}
						}else {
							logger.log(Level.SEVERE, "RDP runner closed:" + sessionId, e);
						}
						
						if(rdpClient!=null) {
							rdpClient.disconnect();
							rdpClient = null;
						}
						if(keepRunning) exit();
						return;
					}
					if(logger.isLoggable(Level.FINER)) {
						logger.log(Level.FINER, "Reconnecting:" + sessionId, e);
					}
				}
				break;
			}
			// Leaving the loop with no disconnect marker and no reconnect pending ends the thread,
			// for example after exit() cleared keepRunning.
			if(res != -1  && reconnecting == false) {
				logger.info("Loop stopped, keepRunning:" + keepRunning + " reconnecting:" + reconnecting);
				connected = false;
				return;
			}else {
				logger.info("Redirecting/reconnecting to session on " + this.config.server);
			}
		}
	}
	
	/**
	 * Drive cleanup runs on every call, before the keepRunning guard, so a repeat call still
	 * releases a redirector created since; a temporary directory is deleted here only when no
	 * redirector exists, otherwise the redirector's own exit handles it.
	 */
	public final  void exit() {
		if(driveRedirector!=null){
			driveRedirector.exit();
			driveRedirector = null;
		}else if(driveDirectory!=null) {
			if(usingTempDir && driveDirectory.exists()) {
				try {
					FileUtils.deleteDirectory(driveDirectory);
				} catch (IOException e) {
					logger.log(Level.WARNING, e.getMessage(), e);
				}
			}
		}
		// The rest of the teardown runs once, because keepRunning is cleared before super.exit()
		// and the client disconnect.
		if(!keepRunning) return;
		keepRunning = false;
		
		connected = false;
		super.exit();
		if(rdpClient!=null){
			rdpClient.disconnect();
			rdpClient = null;
		}
		
	}
	
	/**
	 * Replaces user, server, optional domain and __tag variables in a path through Variable. The
	 * path is returned unchanged when the session or its user name is missing, and a tag
	 * containing '/' or '\' is rejected with a RuntimeException.
	 */
	private static String expandTags(String m, RdpConfig config, String tag) {
		if(config.session==null || config.session.userName == null) return m;
		HashMap<String,String> replaceMap = new HashMap<String,String>();
		replaceMap.put("user", config.session.userName);
		replaceMap.put("server", config.server);
		if(config.session.domain != null) {
			replaceMap.put("domain", config.session.domain);
		}
		if(tag!=null) {
			if(tag.indexOf("/")!=-1 || tag.indexOf("\\")!=-1) throw new RuntimeException("Maybe attacked, Invalid value for tag:" + tag);
			replaceMap.put("__tag", tag);
		}
		Variable variable = new Variable(replaceMap);
		m = variable.replace(m);
		return m;
	}
    
	/**
	 * Registers every virtual channel this session uses on a new ChannelFactory. Inside this
	 * method the local config is the global Config, while this.config is the session's RdpConfig,
	 * so the two must not be swapped.
	 */
	private final ChannelFactory createChannelFactory () throws ClientException{
		ChannelFactory factory = new ChannelFactory();
		// Clipboard is enabled for local mapping or for a shared clipboard id; with only a share
		// id the format list stays empty.
		boolean enableClip = config.mapClipboard ||  config.shareClipboardId!=null;
		Config config = Config.getInstance();
		if(enableClip) {
			ArrayList<Integer> list = new ArrayList<Integer>();
			// Format ids are added only for mapClipboard; copyTextOnly keeps just 13, and the file
			// format plus canCopyFile need the global canCopyFile setting as well.
			if(this.config.mapClipboard) {
				list.add(13);
				if(!this.config.copyTextOnly) {
					list.add(49338);
					list.add(8);
					list.add(49386);
					list.add(49630);
					list.add(3);
					list.add(49386);
					if(config.canCopyFile()) {
						list.add(49270);
						canCopyFile = true;
					}
				}
			}
			int[] formats = new int[list.size()];
			int count = formats.length;
			for(int i=0;i<count;i++){
				formats[i] = list.get(i);
			}
			clipboardHandler = new ClipboardChannel((RdpDataProcessor)processor, formats, this.config.gatewayAddr,this.config.copyToLocal,this.config.copyToRemote);
			clipboardHandler.shareClipboardId = this.config.shareClipboardId;
			factory.register(clipboardHandler);
		}
		// The audio channel is created for local sound and also whenever disk or printer mapping
		// is on, and mapFile follows mapAudio.
		boolean mapAudio = this.config.playSound == RdpConfig.BRING_SOUND_TO_LOCAL || this.config.mapDisk || this.config.mapPrinter;
		boolean mapFile = mapAudio || this.config.mapDisk;
		if(mapAudio){
			audioChannel = new AudioChannel(new AudioStreamSource((RdpDataProcessor)processor, this.config.audioStream?processor.sessionInfo.getSessionId():null), this.config.soundPref);
			factory.register(audioChannel);
		}
		DeviceRegistry dr = new DeviceRegistry(this.config.hostname, config.getWWWDisposable().getAbsolutePath());
		if(this.config.mapPrinter){
			String printer = this.config.printer;
			if(printer==null || printer.length() == 0){
				printer = config.getPrinterName();
			}
			if(printer==null || printer.length()==0) printer="Remote Printer from Client";
			String printerDriver = config.getPrinterDriver(); 
			if( printerDriver==null ){
				printerDriver = this.config.legacyMode?"HP Color LaserJet 8500 PS":"MS Publisher Imagesetter";
			}
			// Printers and drivers are paired by position, and the first printer is marked as
			// default. Example: printers "A;B;C" with drivers "X;Y" give A with X and B with Y,
			// while C gets the whole string "X;Y".
			String printers[] = printer.split(";");
			String drivers[] = printerDriver.split(";");
			int len = printers.length;
			for(int i=0;i<len;i++){
				String dri = i<drivers.length?drivers[i]:printerDriver;
				dr.addDevice(new RedirectedPrinter(dri.trim(),printers[i].trim(),i==0,dr.outputDir));
			}
			dr.printJobListener = this.config.fileCallback;
		}
		// The device channel is registered for file, disk or printer mapping, or when a smart card
		// channel exists, and the smart card is wired to it in both directions.
		if(mapFile || smartCardChannel!=null){
			DeviceRedirectChannel fr = new DeviceRedirectChannel(dr);
			if(smartCardChannel!=null){
				dr.addDevice(new OperationInstanceWrapper(smartCardChannel));
				smartCardChannel.deviceChannel = fr;
			}
			factory.register(fr);
		}
		if(this.config.isRail) {
			String param = null;
			// On a reconnect the RemoteApp program is not passed again, so the server is not asked
			// to start it a second time.
			if(!reconnecting) {
				param = this.config.remoteProgram;
			}
			railChannel = new RailChannel(param, this.config.remoteArgs, this.config.remoteWorkDir, this.sessionId);
			railChannel.setSize(this.config.waWidth, this.config.waHeight);
			railChannel.railListener = (RdpDataProcessor)processor;
			factory.register(railChannel);
		}
		// The dynamic channel manager is registered only if some dynamic channel was added to it.
		if(dvcChannel!=null) {
			boolean hasChannel = dvcChannel.channels.size() > 0;
			if(hasChannel) {
				factory.register(dvcChannel);
			}
		}
		ManagerInterface pluginManager;
		if((pluginManager = config.getPluginManager())!=null) {
			AbstractChannel[] channels = pluginManager.getChannels(this.sessionId);
			if(channels!=null) {
				for(AbstractChannel ch: channels) {
					factory.register(ch);
				}
			}
		}
		if("cellsell".equals(Config.getInstance().getTag())) {
			factory.register(new CsDroidChannel());
		}
		if(this.channelMap != null) {
			Collection<AbstractChannel> channels = this.channelMap.channelsByName.values();
			for(AbstractChannel ch: channels) {
				factory.register(ch);
			}
		}
		if(this.config.assistance!=null) {
			AssistanceSender as = new AssistanceSender(this.config.assistance.controlListener);
			factory.register(as);
			assistanceChannel = new AssistanceChannel(this.config.assistance, (RdpDataProcessor)processor, this.config.assistance.controlListener, as);
			factory.register(assistanceChannel);
			// Assistance sessions force useCredSSP off on the shared RdpConfig, so the change also
			// holds for later reconnects.
			this.config.useCredSSP = RdpConfig.CREDSSP_FALSE;// enforce RDP
		}
		if(logger.isLoggable(Level.FINE)){
			logger.fine("Redirection, audio:" + mapAudio + " clipboard:" + enableClip + " drive:" + mapFile + " printer:" + this.config.mapPrinter + " mic:" + this.config.audioRecord );
		}
		return factory;
	}
    
    public final void sendMouse(int flags, int p_x, int p_y )
    {
    	sendPointer(flags, p_x, p_y);
    }

    /**
     * Pointer events are sent with event code 32769 and dropped while disconnected.
     */
    public final void sendPointer(int flags, int p_x, int p_y)
    {
		if(connected==false || rdpClient ==null){
			return;
		}
		rdpClient.sendClientEvent(32769, flags, p_x, p_y);
    }

    /**
     * Synchronized with syncKeyboard and keyboardStatusFlags, so the lock-key flags and the
     * cut/copy suppression state change one event at a time.
     */
    public final synchronized void sendScancode(int flags, int scancode, int key )
    {
		if(connected==false || rdpClient ==null){
			return;
		}
		boolean  lockToggled = false;
		if(logger.isLoggable(Level.FINEST)){
			logger.finest("client scancode:" + scancode + " flags:" + flags);
		}
		// Only key-downs (flags 0) toggle lock state or are suppressed; key-ups always pass
		// through.
		if(flags == 0) {// lock key only when key down
			switch(scancode){
				case 29:
				case 157:
					// Swallows the client's own 29/157 press once after sendCutCopy injected one,
					// so the server does not see it twice.
					if(this.ctrlSentForCut) {
						this.ctrlSentForCut = false;
						return;
					}
					break;
				// Scancodes 58, 69 and 70 flip capsLock, numLock and scrollLock, and the new
				// status is echoed to the web client after sending.
				case 58:
					this.capsLock = !this.capsLock;
					lockToggled = true;break;
				case 69:
					this.numLock = !this.numLock;
					lockToggled = true;break;
				case 70:
					this.scrollLock = !this.scrollLock;
					lockToggled = true;break;
				default:
					// Drops the client's echo of a key that sendCutCopy already sent; any other
					// key-down just clears the pending value.
					if(this.pendingRepeatKey > 0) {
						if(scancode == this.pendingRepeatKey){
							this.pendingRepeatKey = 0;
							return;
						}else {
							this.pendingRepeatKey = 0;
						}
					}
			}
		}
		rdpClient.onKeyEvent(flags, scancode);
		this.lastScancode = scancode;
		// keyDown is true only after a key-down, and sendCutCopy reads it with lastScancode.
		this.keyDown = flags == 0;
		if(lockToggled) {
			this.sendKeyboardStatus(key);
		}
		if(keyDelay>0) {
			try {
				Thread.sleep(keyDelay);
			}catch(InterruptedException ex) {
			}
		}
    }

    /**
     * Packs the lock state as caps 4, num 2 and scroll 1. Example: caps and scroll on with num off
     * gives 5.
     */
    private final synchronized int keyboardStatusFlags() {
		int flags = 0;
		if(this.capsLock) flags = 4;
		if(this.numLock) {
			flags |= 2;
		}
		if(this.scrollLock){
			flags |= 1;
		}
		return flags;
    }
    
    private void sendKeyboardStatus(int key) {
    	try {
			processor.sendKeyboardStatus(keyboardStatusFlags(), key);
		} catch (IOException e) {
			logger.warning(e.getMessage());
		}
	}
    
    /**
     * A send failure is reported to the client as a message of type 2 and ends the whole session
     * through exit().
     */
    public final void sendUnicode(int unicode)
    {
    	if(logger.isLoggable(Level.FINEST)){
    		logger.finest("uuu:" + unicode);
    	}
    	if(connected==false || rdpClient ==null){
    		return;
    	}
    	try{
    		rdpClient.sendUnicodeKey(unicode);
    		if(keyDelay>0) {
				try {
					Thread.sleep(keyDelay);
				}catch(InterruptedException ex) {
				}
			}
    	}catch(Exception ex)
    	{
    		try {
				outInterface.sendMessage(new Message(2, Information.ERROR_GENERAL, ex.getMessage()));
			} catch (IOException e) {
			}
    		logger.log(Level.SEVERE, ex.getMessage(), ex);
    		exit();
    	}
    }
    
    /**
     * Packs the lock bits the same way as keyboardStatusFlags (caps 4, num 2, scroll 1) and passes
     * them to syncKeyboard.
     */
    public final void sendKeyboardSynchronize(boolean scroll, boolean num, boolean caps, int key)
    {
    	if(connected==false || rdpClient ==null){
    		return;
    	}
    	int flags = 0;
		if(caps){
			flags = 4;
		}
    	if(num){
    		flags  |= 2;
    	}
		if(scroll){
			flags |= 1;
		}
    	this.syncKeyboard(flags, key);
    }

    public final int getWidth(){
    	return config.width;
    }
    
	public final int getHeight(){
		return config.height;
	}
	
	/**
	 * Builds a 12-byte body: a byte of 1, three skipped bytes and the rectangle as four
	 * little-endian 16-bit values, then sends it as data PDU type 33. It only runs while the
	 * client reports connected.
	 */
	public final void refresh(int x, int y, int cx, int cy){
		if(connected==false || rdpClient ==null){
    		return;
    	}
		FastPathInputHandler client = this.rdpClient;
		if(client.connected) {
			DataView view = null;
			try {
				view = client.createPacket(12);
			} catch (RdpProtocolException e) {
			}
			view.setByte(1);
			view.skipPosition(3);
			view.setLittleEndian16(x);
			view.setLittleEndian16(y);
			view.setLittleEndian16(cx);
			view.setLittleEndian16(cy);
			view.markEnd();
			try {
				client.sendDataPdu(view, 33);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
	/**
	 * The first character picks the RemoteApp order and the rest holds tab-separated arguments.
	 * Missing parts or bad numbers throw inside the try, and are then logged and shown as a
	 * general error, as are channel send errors.
	 */
	public final void handleRailCommand(String cmd) {
		if(connected== false || railChannel==null) return;
		try {
			RailChannel channel = this.railChannel;
			char type = cmd.charAt(0);
			String args = cmd.substring(1);
			switch(type) {
				// Argument: window id only, sent as order 14 with body size 8.
				case '0': {
					int windowId = NumberUtil.parseInt(args);
					DataView view = RailChannel.createOrder(14, 8);
					view.setLittleEndian32(windowId);
					view.markEnd();
					channel.sendData(view);
					return;
				}
				// Arguments: window id, then left, top, right and bottom as 16-bit values in order
				// 8.
				case '1': {
					String[] parts = args.split("\t");
					int windowId = NumberUtil.parseInt(parts[0]);
					int left = NumberUtil.parseInt(parts[1]);
					int top = NumberUtil.parseInt(parts[2]);
					int right = NumberUtil.parseInt(parts[3]);
					int bottom = NumberUtil.parseInt(parts[4]);
					DataView view = RailChannel.createOrder(8, 16);
					view.setLittleEndian32(windowId);
					view.setLittleEndian16(left);
					view.setLittleEndian16(top);
					view.setLittleEndian16(right);
					view.setLittleEndian16(bottom);
					view.markEnd();
					channel.sendData(view);
					return;
				}
				case '2': {
					String[] parts = args.split("\t");
					int length = parts.length;
					String programArgs = length > 1 ? parts[1] : null;
					String workDir = length > 2 ? parts[2] : null;
					// applyRailPlugin may rewrite the program; sendExecute gets element 0 as the
					// program, element 2 as arguments and element 1 as working directory.
					String[] program = channel.applyRailPlugin(parts[0], workDir, programArgs);
					channel.sendExecute(program[0], program[2], program[1]);
					RailChannel.LOG.info("Execute RemoteApp, exe:" + program[0] + " args:" + program[2]);
					return;
				}
				case '3': {
					String[] parts = args.split("\t");
					// The window counts as enabled unless a second field equal to "0" is given.
					// Example: "3" + "17\t0" disables window 17, while "3" + "17" or "3" + "17\t1"
					// enables it.
					boolean enabled = !(parts.length != 1 && "0".equals(parts[1]));
					int windowId = NumberUtil.parseInt(parts[0]);
					DataView view = RailChannel.createOrder(2, 9);
					view.setLittleEndian32(windowId);
					view.setByte(enabled ? 1 : 0);
					view.markEnd();
					channel.sendData(view);
					return;
				}
				case '4': {
					String[] parts = args.split("\t");
					int windowId = NumberUtil.parseInt(parts[0]);
					int command = NumberUtil.parseInt(parts[1]);
					DataView view = RailChannel.createOrder(4, 10);
					view.setLittleEndian32(windowId);
					view.setLittleEndian16(command);
					view.markEnd();
					channel.sendData(view);
					return;
				}
				case '5': {
					RemoteAppInterface remoteAppPlugin = Config.getInstance().getRemoteAppPlugin();
					RailChannel.LOG.info("Close RemoteApp:" + args);
					// The close event goes to the plugin only when both a plugin and railParam
					// exist; otherwise nothing is sent.
					if(remoteAppPlugin != null && channel.railParam != null) {
						String[] parts = args.split("\t");
						String second = parts.length > 1 ? parts[1] : null;
						remoteAppPlugin.onClose(parts[0], second, channel.railParam);
						return;
					}
					break;
				}
				case '6':
					channel.handleRailSysParam(args);
					break;
				default:
					break;
			}
		}catch(Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			try {
				processor.showMessge(Information.ERROR_GENERAL, ex.getMessage());
			}catch (IOException e) {
				
			}
		}
	}
	
   /**
    * Handles binary data from the web client. With bit 0x80 of data[1] set and file copy allowed,
    * it is a clipboard file-transfer message; otherwise it is drive redirection data. Errors are
    * logged and shown, and nothing happens while disconnected.
    */
   public final void processChannelData(byte[] data, int clientId)
    {
    	if(connected){
    		try{
	    		// file copy through the clipboard
	    		if( ( data[1] & 0x80) != 0 && canCopyFile && clipboardHandler!=null && ( clipboardHandler.clipFlags & 4 )!=0){
	    			ClipboardChannel handler = this.clipboardHandler;
	    			switch(data[1] & 0x7f) {
	    				// Announces files to the server: the file formats are offered, then
	    				// descriptors are parsed from offset 2 until the data ends, and the
	    				// previous list is reused after clearing.
	    				case 0: {
	    					ArrayList<ClipboardFormat> formats = new ArrayList<ClipboardFormat>(1);
	    					formats.add(handler.formatRegistry.findFormat(49270, null));
	    					formats.add(handler.formatRegistry.findFormat(49276, null));
	    					handler.sendFormatList(formats, true, clientId);
	    					if(handler.fileTransfer == null) {
	    						handler.fileTransfer = new FileGroup();
	    					}else {
	    						handler.fileTransfer.entries.clear();
	    					}
	    					int pos = 2;
	    					int len = data.length;
	    					boolean skipAll = (handler.clipFlags & 4) == 0;
	    					while(pos < len) {
	    						FileDescriptor file = new FileDescriptor();
	    						pos = file.parse(data, pos);
	    						boolean blocked = false;
	    						String[] fileFilter = Config.getInstance().getFileFilter();
	    						int dot;
	    						// The extension is the text after the last dot, lower-cased. A dot
	    						// at index 0 gives no extension. Example: "docs/report.PDF" is
	    						// checked as "pdf", while ".profile" is never filtered.
	    						if(fileFilter.length > 0 && (dot = file.path.lastIndexOf('.')) > 0) {
	    							String ext = file.path.substring(dot + 1).toLowerCase();
	    							if(ArrayUtils.indexOf(fileFilter, ext, 0) != -1) {
	    								handler.clipboardListener.showMessge(Information.ERROR_FILE_TYPE_BLOCKED, " " + file.path + " =" + ext);
	    								blocked = true;
	    							}
	    						}
	    						if(!blocked && !skipAll) {
	    							handler.fileTransfer.addEntry(file, true);
	    							continue;
	    						}
	    						// A rejected file is opened and closed under id 9999 so the
	    						// listener sees it finished without any content.
	    						handler.clipboardListener.openFile(9999, file.encodedPath, 0L);
	    						handler.clipboardListener.closeFile(9999);
	    					}
	    					return;
	    				}
	    				// A file chunk has a 22-byte header: file index as 32 bits at offset 2,
	    				// position as 64 bits at 6 and length as 64 bits at 14, with the payload
	    				// following.
	    				case 3: {
	    					if(data.length < 22 || handler.fileTransfer == null) {
	    						ClipboardChannel.log.warning("No file list for file data");
	    						return;
	    					}
	    					int index = DataUtil.getLittleEndian32(data, 2);
	    					long position = DataUtil.getLittleEndian64(data, 6);
	    					long length = DataUtil.getLittleEndian64(data, 14);
	    					if(index < 0 || index >= handler.fileTransfer.entries.size()) {
	    						ClipboardChannel.log.warning("Invalid file index:" + index);
	    						return;
	    					}
	    					FileDescriptor file = handler.fileTransfer.getEntry(index);
	    					if(file == null) {
	    						ClipboardChannel.log.warning("No file at index:" + index);
	    						return;
	    					}
	    					if(file.position != position || file.requestedLength != length) {
	    						ClipboardChannel.log.severe("xxx not matched data");
	    					}
	    					// Response layout: 16-bit 9, 16-bit 1, 32-bit size, 32-bit file id,
	    					// the payload and a 32-bit zero. Example: a 122-byte message has 100
	    					// payload bytes, a size field of 104 and a 116-byte buffer.
	    					int dataLen = data.length - 22;
	    					int pduLen = dataLen + 4;
	    					DataView view = new DataView(pduLen + 12);
	    					view.setLittleEndian16(9);
	    					view.setLittleEndian16(1);
	    					view.setLittleEndian32(pduLen);
	    					view.setLittleEndian32(file.id);
	    					view.copyFromByteArray(data, 22, view.getPosition(), dataLen);
	    					view.skipPosition(dataLen);
	    					view.setLittleEndian32(0);
	    					view.markEnd();
	    					try {
	    						handler.sendData(view);
	    					} catch (Exception e) {
	    						ClipboardChannel.log.log(Level.SEVERE, e.getMessage(), e);
	    					}
	    					// Once the chunk reaches the file size the file is closed, and after
	    					// the last index the whole list is cleared for the next transfer.
	    					if(position + length >= file.size) {
	    						handler.clipboardListener.closeFile(index);
	    						if(index == handler.fileTransfer.entries.size() - 1) {
	    							handler.fileTransfer.entries.clear();
	    						}
	    					}
	    					return;
	    				}
	    				// Server-to-client file copy: when the pending format holds a file group,
	    				// its files are zipped into a new randomly named file in the disposable
	    				// web directory and pumped from the server.
	    				case 8: {
	    					if(handler.pendingFormat instanceof FileGroupHolder) {
	    						handler.fileTransfer = ((FileGroupHolder)handler.pendingFormat).group;
	    						FileGroup files = handler.fileTransfer;
	    						File wwwDisposable = Config.getInstance().getWWWDisposable();
	    						String zipName = UUID.randomUUID().toString() + ".zip";
	    						files.dispose();
	    						files.tempPath = zipName;
	    						files.zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(new File(wwwDisposable, zipName))));
	    						handler.pumpFileTransfer();
	    						return;
	    					}
	    					ClipboardChannel.log.warning("Current handler is not FileGroup");
	    					break;
	    				}
	    				default:
	    					break;
	    			}
	    			return;
	    		}
	    		
	    		// The first drive data after login or reconnect triggers onLoggedIn, which sets up
	    		// driveDirectory.
	    		if(driveMapped==false){
	    			this.onLoggedIn();
	    		}
	    		// drive redirection data
	    		if(driveDirectory!=null){
	    			// The redirector is created once, on first data, and takes its display name
	    			// and upload permission from the first configured device.
	    			if(this.driveRedirector==null){
	    				driveRedirector = new FileRedirector(driveDirectory.getAbsolutePath(), processor, usingTempDir, processor.sessionInfo);
	    				driveRedirector.setDisplayName(((DeviceInfo)this.config.devices[0]).getLongName());
	    				driveRedirector.setUpload(((DeviceInfo)this.config.devices[0]).uploadable());
	    			}
	    			driveRedirector.add(data);
	    		}
    		}catch(Throwable ex){
    			logger.log(Level.SEVERE, ex.getMessage(), ex);
    			try {
					processor.showMessge(Information.ERROR_GENERAL, ex.getMessage());
				} catch (IOException e) {					
				}
    		}
    	}
    }
	
	// we can get this from connecting thread when there is data from client, or from runner thread doing meta operation
	public final synchronized void reconnect(int width, int height){
		if(reconnecting) return;
		if(rdpClient==null){
			logger.warning("reconenct failed, null");
			return;
		}
		if(width>=200){
			this.config.width = width;
		}
		if(height>=200){
			// When the requested height is closer to the current one than |resizeStep|, the height
			// is moved by resizeStep instead, and the step's sign flips. Example: step -4, height
			// 800, request 802 gives height 796 and step +4.
			if(Math.abs(height - this.config.height)<Math.abs(resizeStep)){
				this.config.height = this.config.height + resizeStep;
				resizeStep = - resizeStep;
			}else{
				this.config.height = height;
			}
		}
		this.connected = false;
		driveMapped = false; // set to true again from onLoggedIn()
		reconnecting = true;
		rdpClient.disconnect();
		logger.info("reconnceting...");
		
	}

	public final int getReconnectDelay() {
		return 0;
	}
	
	
	/**
	 * The first character of text selects the action, so text must be non-empty. Actions 0, 1 and
	 * 3 only work while formatSendEnabled is set, and action 4 only with shared clipboard data.
	 */
	public final void processClipData(String text, int sessionId)
	{
		if(this.connected==false || this.clipboardHandler==null){ // clipboard handler can be null
			return;
		}
		ClipboardChannel handler = this.clipboardHandler;
		processor.isShadowing();
		if(ClipboardChannel.log.isLoggable(Level.FINER)) {
			ClipboardChannel.log.finer("** process clip data=" + text + " l=" + text.length() + " hash:" + handler.hashCode());
		}
		switch(text.charAt(0)) {
			case '0':
				if(handler.formatSendEnabled) {
					if(text.length() < 2) {
						ClipboardChannel.log.severe("No format!");
						return;
					}
					// Only the part before the first tab is used, split on commas into MIME names.
					// Example: "0text/plain,text/html\tx" gives the names text/plain and
					// text/html.
					String[] names = text.substring(1).split("\t")[0].split(",");
					boolean shared = handler.hasSharedData();
					if(ClipboardChannel.log.isLoggable(Level.FINER)) {
						ClipboardChannel.log.finer("Share clipboard:" + shared);
					}
					// With a shared clipboard active, the local format list is not sent; the
					// shared paste is only marked as pending.
					if(shared) {
						handler.sharedPasteStatus = 1;
						return;
					}
					List formats = handler.formatRegistry.formatsForMimeTypes(names);
					if(formats.size() <= 0) {
						ClipboardChannel.log.severe("Invalid format:" + text);
						return;
					}
					try {
						handler.sendFormatList(formats, true, sessionId);
					} catch (Exception e) {
						ClipboardChannel.log.log(Level.SEVERE, e.getMessage(), e);
						try {
							handler.clipboardListener.showMessge(Information.ERROR_GENERAL, e.getMessage());
						} catch (IOException e1) {
						}
					}
					return;
				}
				break;
			case '1':
				if(handler.formatSendEnabled) {
					// If the part between the action character and the first tab parses to a
					// format, the text after the tab is the value; otherwise everything after the
					// action character is the value with format 13. Example: "1hello" sends
					// "hello" as format 13.
					int tab = text.indexOf("\t");
					int format = 13;
					String value = null;
					if(tab == -1) {
						tab = text.length();
					}
					int parsed;
					if(tab < text.length() && (parsed = ClipFormats.parseFormat(text.substring(1, tab))) >= 0) {
						format = parsed;
						value = text.substring(tab + 1);
					}
					if(value == null) {
						value = text.substring(1);
					}
					// An empty value is ignored while shared data exists, so it does not overwrite
					// the shared content.
					if(value.length() == 0 && handler.hasSharedData()) {
						break;
					}
					ClipboardFormat formatHandler = handler.formatRegistry.findFormat(format, null);
					if(formatHandler != null) {
						byte[] data;
						try {
							data = formatHandler.getBytes(value);
						} catch (IOException e) {
							e.printStackTrace();
							data = new byte[0];
						}
						// The bytes are cached with a timestamp before they are sent as the format
						// data response.
						handler.lastRequestTime = System.currentTimeMillis();
						handler.cachedData = data;
						handler.sendFormatDataResponse(data, data.length);
						return;
					}
					// If no handler exists for the format, a failure response goes to the server
					// unless shared data can answer instead.
					if(!handler.hasSharedData()) {
						handler.sendFailResponse();
					}
					ClipboardChannel.log.warning("No clip handler for format:" + format);
					return;
				}
				break;
			case '3':
				if(handler.formatSendEnabled) {
					// Resets the pending cut/copy transfer that sendCutCopy returns.
					handler.transfer.data = null;
					handler.transfer.sent = false;
					return;
				}
				break;
			case '4':
				if(handler.hasSharedData()) {
					List formats = handler.getSharedFormats();
					if(formats != null) {
						try {
							handler.sendFormatList(formats, false, sessionId);
							if(ClipboardChannel.log.isLoggable(Level.FINER)) {
								ClipboardChannel.log.finer("sending format from shared clipbard");
							}
							return;
						} catch (Exception e) {
							e.printStackTrace();
							// If the shared formats cannot be sent, the share id is unregistered
							// both by id and by name.
							if(handler.shareClipboardId != null) {
								ClipboardUtil.unregister(handler.shareClipboardId); ClipboardUtil.unregisterByName(handler.shareClipboardId);
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Encodes touch contacts as one PDU on the dynamic input channel; it does nothing unless
	 * dvcChannel exists. The 32-bit field at offset 2 is skipped at first and filled with the
	 * total length at the end.
	 */
	public final void sendTouchEvent(TouchContact[] contacts){
		if(dvcChannel==null){// not registered
			return;
		}
		try{
			
			int count = contacts.length;
			
			DataView view = new DataView(236);
			view.setLittleEndian16(3);
			view.skipPosition(4);
			view.skipPosition(1);
			view.setByte(1);
			PacketWriter.encodeUnsigned16(view, count);
			view.setByte(0);
			for(int i=0;i<count;i++){
				TouchContact item = contacts[i];
				
				view.setByte(item.id);
				// Each contact is written as its id byte, a zero 16-bit value, signed x and y, and
				// then the flags in a variable-length form.
				PacketWriter.encodeUnsigned16(view, 0);
				PacketWriter.encodeSigned(view, item.x);
				PacketWriter.encodeSigned(view, item.y);
				// The top two bits of the first byte give the byte count. Example: 300 is below
				// 16384, so it is written as two bytes, 0x41 (1 | 0x40) and 0x2C.
				int delta = item.flags;
				if(delta < 64){
					view.setByte(delta);
				}else if(delta < 16384){
					view.setByte((delta>>8) | 0x40);
					view.setByte(delta & 0xFF);
				}else if (delta < 4194304){
					view.setByte((delta>>16) | 0x80);
					view.setByte((delta >> 8) & 0xFF);
					view.setByte(delta & 0xFF);
				}else if (delta < 1073741824){
					view.setByte((delta>>24) | 0xC0);
					view.setByte((delta >> 16) & 0xFF);
					view.setByte((delta >> 8) & 0xFF);
					view.setByte(delta & 0xFF);
				}
			}
			view.markEnd();
			// The final position is the PDU length; it is written back at offset 2 before the
			// fragmented send.
			int len = view.getPosition();
			view.setPosition(2);
			view.setLittleEndian32(len);
			dvcChannel.sendFragmented(view, dvcChannel.inputChannelId);
		}catch(Exception e){
    		logger.log(Level.SEVERE, e.getMessage(), e);
    	}
    }
	
	/**
	 * Sends the lock state to the server and makes the local flags match it, so that later
	 * lock-key toggles in sendScancode start from the synced state.
	 */
	public final synchronized void syncKeyboard(int flags, int key)
	{
		if(connected==false || rdpClient ==null){
    		return;
    	}
		rdpClient.sendSync(flags);
		this.capsLock = (flags & 4) != 0;
		this.numLock = (flags & 2) != 0;
		this.scrollLock = (flags & 1) != 0;
		this.sendKeyboardStatus(key);
	}
	
	/**
	 * Sends a fixed key event (flags 49152, scancode 29) when the client is connected, without
	 * touching the connected flag or the lock state.
	 */
	public final void keepAlive() {
		if(rdpClient ==null||!rdpClient.connected){
			return;
		}
		rdpClient.onKeyEvent(49152, 29);
	}
	
	/**
	 * Brings a joining processor up to the session's capabilities, size, depth and audio format
	 * before it receives output. An IOException from the processor is ignored.
	 */
	private final void initJoinedProcessor(DataProcessor dp) {
		try {
			RdpDataProcessor dp1 = (RdpDataProcessor)dp;
			dp1.isReadyToSend(config.serverCapability);
			dp.onReset(config.width, config.height, config.server_bpp,0,true);
			dp1.setAudioFormat(((RdpDataProcessor)this.processor).getAudioFormat());
			logger.info("initJoinedDataProcessor:" + dp.sessionInfo.getNumericId());
		} catch (IOException e) {
		}
	}
	
	/**
	 * Sends only the first four bytes of the request array to the processor.
	 */
	private final static void sendHistoryRequest(DataProcessor dp) {
		byte flag[] = new byte[]{0x1d, 0, 1, 0,0};
		try {
			dp.send(flag, 0, 4, false);
		} catch (IOException e1) {
			logger.log(Level.SEVERE, e1.getMessage(), e1);
		}
	}
	
	/**
	 * Under the joiningProcessors lock, reconnects at the current size and then attaches each
	 * queued processor as a child and asks it for history, so every queued joiner shares one
	 * reconnect.
	 */
	public final void tiemeoutFired() { // no further join request arrived in time, reconnect and ask for history
		synchronized(joiningProcessors) {
			this.reconnect(getWidth(), getHeight());
			for(DataProcessor dp: joiningProcessors) {
				if(dp!=null) {
					processor.addChild(dp);
					sendHistoryRequest(dp);
				}
			}
			joiningProcessors.clear();
		}
	}
	
	/**
	 * Adds a viewer to this session in one of three ways. Before connection it joins directly.
	 * With resetOnJoin, joins are batched and the session reconnects. Otherwise the current screen
	 * history is requested from the main client and forwarded by processHistory.
	 */
	public final void addShadowProcessor(DataProcessor dp){
		int fromId = dp.sessionInfo.getNumericId();
		if(outInterface!=null && outInterface.isUsingThread()==false) {
			outInterface.useThread();
		}
		// A direct join needs no history, because the coming connection sends full output to every
		// attached processor.
		if(this.connected == false) {// join without history
			super.addShadowProcessor(dp);
			initJoinedProcessor(dp);
			if(logger.isLoggable(Level.FINE)) {
				logger.fine("Join without histroty transfer, from:" + fromId);
			}
			sendHistoryRequest(dp);
			return;
		}
		else {
			if(Config.getInstance().resetOnJoin()) {
				historyWaitMillis = 0;
				synchronized(this.joiningProcessors) {
					joiningProcessors.add(dp);
					// The first join starts a 2800 ms timer and each further join resets it to
					// 1800 ms, so a burst of joins causes a single reconnect in tiemeoutFired.
					if(joinTimer!=null && joinTimer.isRunning()) {
						joinTimer.reset(1800L);
					}else {
						joinTimer = new TimeoutTimer(2800L, this);
						joinTimer.start();
					}
				}
				return;
			}
		}
		synchronized(this.historyLock) {
			int elapsed = 0;
			// Waits while an earlier joiner's history is in flight. After 31 waits of 999 ms
			// (30969 ms, above 30000) all queued joiners are closed and the join state is reset.
			while(this.historyArrived && this.joiningProcessors.size() > 0) {// other previous joining processor is waiting for histroy, holding
				try {
					if(logger.isLoggable(Level.FINER)) {
						logger.finer("Previous session joiniing in process, wait 999 for " + fromId);
					}
					this.historyLock.wait(999);
					elapsed+=999;
					if(elapsed > 1000 *30) {
						logger.severe("Waiting for history terminated, closing the joining sessions");
						historyWaitMillis = 0;
						synchronized(this.joiningProcessors) {
							joiningProcessors.notifyAll();
						}
						for(int nw = joiningProcessors.size();nw-->0;) {
							DataProcessor ddd = joiningProcessors.get(nw);
							ddd.close();
						}
						joiningProcessors.clear();
						historyArrived = false;
						return;
					}
				}catch(InterruptedException ex) {
				}
			}
		}
		
		this.historyWaitMillis = 333;
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("Join add, history size:" + joiningProcessors.size()+ "historyArrived:" + historyArrived +", from:" + fromId);
		}
		// Output is paused so the joiner does not receive live updates before the history it will
		// replay.
		if(!processor.isPaused()) {
			processor.pause();// freeze child thread, if there is any
		}
		initJoinedProcessor(dp);
		
		this.historyWaitMillis = 333;
		joiningProcessors.add(dp);
		
		// Only the first queued joiner triggers a history request; later ones are added to the
		// same batch.
		if(joiningProcessors.size()==1) { // if this is the one joinging, ask histroy
			try {
				if(this.config.serverCapability.suppressOutputSupport > 0) {
					this.suppressOutput(true, 0,0,0,0);
				}
				// The three-byte request goes through this session's own output, or else through
				// the first child's output, and that target becomes joinedProcessor.
				byte flag[] = new byte[3];
				flag[0] = 0x1d;
				flag[2] = 0;
				if(outInterface!=null) { // this session has GatewayChannel
					outInterface.send(flag, 0, flag.length);
					this.joinedProcessor  = dp;
				}else {
					DataProcessor p_dp = processor.getFirstChild();
					p_dp.getOutput().send(flag, 0, flag.length);
					this.joinedProcessor  = p_dp;
				}
			} catch (Throwable e2) {
				processor.resume();
				super.addShadowProcessor(dp);
				return;
			}
			if(logger.isLoggable(Level.FINE)) {
				logger.fine("Join: Ask for history");
			}
		}else {
			if(logger.isLoggable(Level.FINE)) {
				logger.fine("Join: No need to ask for history, from:" + fromId);
			}
		}
		historyWaitMillis = 333;
	}
	
	/**
	 * Forwards a history chunk to every queued joiner. It first waits until historyWaitMillis
	 * stays at zero, and then uses data[3] to decide whether to register the joiners and whether
	 * the join is complete.
	 */
	public final void processHistory(byte data[])
	{
		synchronized(this.joiningProcessors) {
			// Each pass takes the current wait, zeroes it and sleeps; an addShadowProcessor call
			// during the sleep sets it to 333 again and extends the wait.
			while(this.historyWaitMillis > 0) {
				int wait = historyWaitMillis; 
				historyWaitMillis = 0;// to wait the last addShadowProcessor to exit
				if(logger.isLoggable(Level.FINER)) {
					logger.finer("History processing, wait " + wait);
				}
				try {
					joiningProcessors.wait(wait);
				}catch(InterruptedException e) {
				}
			}
		}
		int len = data.length;
		boolean first_part = data[3] == 0;
		boolean last_part = data[3] == 1;
		if(last_part && logger.isLoggable(Level.FINE)) {
			logger.fine("Join: processHistory start");
		}
		int count = joiningProcessors.size();
		try {
			for(int i=0;i<count;i++){ 
				try{
					// A chunk with data[3] == 1 registers each joiner as a shadow before sending;
					// every other chunk only marks history as arrived.
					if(last_part) {
						super.addShadowProcessor(joiningProcessors.get(i));
					}else {
						historyArrived = true;
					}
					joiningProcessors.get(i).send(data, 0, len, false);
					if(logger.isLoggable(Level.FINER)) {
						logger.finer("Histrory data type:" + data[3] + " for " + joiningProcessors.get(i).sessionInfo.getNumericId() + " size:" + data.length );
					}
				}catch(Throwable e){
					logger.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}catch(Throwable e2) {// in case we have exception
			if(first_part) {
				if(config.serverCapability.suppressOutputSupport > 0) {
					this.suppressOutput(false, 0,0,config.width-1,config.height-1);
				}
				processor.resume();
				joiningProcessors.clear();
				historyArrived = false;
				joinedProcessor  = null;
				int flags = keyboardStatusFlags();

				if(flags!=0) {
					try {
						processor.sendKeyboardStatus(flags, processor.sessionInfo.getNumericId());
					}catch(IOException e1) {
						logger.log(Level.WARNING, e1.getMessage(), e1);
					}
				}
				if(logger.isLoggable(Level.FINER)) {
					logger.finer("Join Histrory done, main session id:" + processor.sessionInfo.getNumericId());
				}
				synchronized(historyLock) {
					historyLock.notifyAll();
				}
			}
			throw e2;
		}
		// A chunk with data[3] == 0 completes the join: full output is restored, the queue is
		// emptied, the lock state is re-sent if any lock is on, and waiters on historyLock are
		// woken.
		if(first_part){
			if(config.serverCapability.suppressOutputSupport > 0) {
				this.suppressOutput(false, 0,0,config.width-1,config.height-1);
			}
			processor.resume();
			joiningProcessors.clear();
			historyArrived = false;
			joinedProcessor  = null;
			int flags = keyboardStatusFlags();
			if(flags!=0) {
				try {
					processor.sendKeyboardStatus(flags, processor.sessionInfo.getNumericId());
				}catch(IOException e1) {
					logger.log(Level.WARNING, e1.getMessage(), e1);
				}
			}
			if(logger.isLoggable(Level.FINER)) {
				logger.finer("Join Histrory done, main session id:" + processor.sessionInfo.getNumericId());
			}
			synchronized(historyLock) {
				historyLock.notifyAll();
			}
		}
	}
	
	/**
	 * Removing the processor that carried the history request ends the whole session, because the
	 * join cannot complete without it.
	 */
	public final void removeShadowProcessor(DataProcessor p_dp){
		boolean reset = p_dp == this.joinedProcessor;
		super.removeShadowProcessor(p_dp);
		if(reset){
			logger.severe("Joining a session which is closing");
			this.exit();
		}
	}
	
	/**
	 * Sends data PDU type 35. Suppressing sends a 4-byte body with the byte 0; resuming sends a
	 * byte of 1 followed by the rectangle in a 12-byte body.
	 */
	public final void suppressOutput(boolean suppress, int x, int y, int w, int h){
		if(this.connected==false || this.rdpClient ==null){
    		return;
    	}
		FastPathInputHandler client = this.rdpClient;
		int size = 4;
		if(!suppress) {
			size += 8;
		}
		DataView view = null;
		try {
			view = client.createPacket(size);
		} catch (RdpProtocolException e) {
		}
		view.setByte(suppress ? 0 : 1);
		view.skipPosition(3);
		if(!suppress) {
			view.setLittleEndian16(x);
			view.setLittleEndian16(y);
			view.setLittleEndian16(w);
			view.setLittleEndian16(h);
		}
		view.markEnd();
		try {
			client.sendDataPdu(view, 35);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Checks the connection by asking for a redraw of the tiny ping rectangle; it always reports
	 * true.
	 */
	public final boolean ping() {
		this.refresh(pingX, pingY, pingWidth, pingHeight);
		return true;
	}

    public static void doNothing() {
	}

    /**
     * Registers the mapped drive with the device channel once per connection. It needs an "rdpdr"
     * channel and mapDisk; driveMapped blocks repeats until reconnect() clears it.
     */
    public final synchronized void onLoggedIn() {
		AbstractChannel ch = this.channelFactory.getChannelByName("rdpdr");
		if(logger.isLoggable(Level.FINER)) {
			logger.finer("onLoggedin dirve channel:" + (ch!=null));
		}
		if(ch==null|| !this.config.mapDisk){
			return;
		}
		if(this.driveMapped){
			return;
		}
		this.driveMapped = true;
		Config config = Config.getInstance();
		String tmp = config.getTmpDir();
		this.usingTempDir = false;
		if(this.config.devices!=null && this.config.devices.length >0){
			DeviceInfo disk = (DeviceInfo)this.config.devices[0];
			disk.writeDelay = config.getDriveWriteDelay();
			String path = disk.getDevicePath();
			// A configured device is used only if it has a path and action bit 2; tags in the path
			// are expanded, and a changed path is stored back and created if missing.
			if(path!=null && (disk.getActions() & 2) != 0) {
				String p_path = expandTags(path, this.config, this.tag);
				this.driveDirectory = new File(p_path);
				if(path.equals(p_path) == false) {
					disk.setDevicePath(this.driveDirectory.getAbsolutePath());
					if(!this.driveDirectory.exists()){
						this.driveDirectory.mkdirs();
					}
				}
			}else{
				logger.severe("No directory found for disk mapping");
				return;
			}
			try {
				DeviceRedirectChannel rac = (DeviceRedirectChannel) ch;
				rac.addDevice(disk);
			} catch (Exception e1) {
				logger.log(Level.SEVERE, e1.getMessage(), e1);
			}
		}else{
			// With no configured device, the global temp dir is used. If tag expansion changes it,
			// the expanded directory is kept (usingTempDir false); otherwise a fresh temporary
			// directory is created that exit() deletes.
			this.usingTempDir = true;
			if(tmp!=null){
				String t = expandTags(tmp, this.config, this.tag);
				if(tmp.equals(t) == false) {
					this.driveDirectory = new File(t);
					this.usingTempDir = false;
					if(!this.driveDirectory.exists()){
						this.driveDirectory.mkdirs();
					}
				}else {
					this.driveDirectory = DriveRedirector.createTempDir(tmp);
				}
			}
			if(this.driveDirectory == null){
				logger.severe("failed to create temp dir:" + tmp);
				return;
			}
			String diskName = this.config.diskName;
			if(diskName == null) {
				diskName = config.getDiskName();
			}
			// Without any disk name the drive appears as "Cloud Storage" with the DOS name
			// "Storage"; a configured name is used for both.
			String displayName = diskName;
			if(displayName==null){
				displayName = "Cloud Storage";
				diskName = "Storage";
			}
			DeviceInfo disk = new DeviceInfo(this.driveDirectory.getAbsolutePath());
			disk.setDeviceId(0);
			disk.dosName = diskName;
			disk.setLongName(displayName);
			disk.setActions(this.config.diskAction);
			disk.writeDelay = config.getDriveWriteDelay();
			// The generated device replaces config.devices, so processChannelData later reads its
			// name and upload permission from index 0.
			this.config.devices = new DeviceInfo[]{disk};
			try {
				DeviceRedirectChannel rac = (DeviceRedirectChannel) ch;
				rac.addDevice(disk);
			} catch (Exception e1) {
				logger.log(Level.SEVERE, e1.getMessage(), e1);
			}
		}
		// A missing directory cancels mapping by nulling driveDirectory, so processChannelData
		// never creates a redirector.
		if(!this.driveDirectory.exists()){
			logger.severe("Directory does not exist:" + this.driveDirectory.getAbsolutePath());
			this.driveDirectory = null;
			return;
		}
		try {
			this.driveDirectory = this.driveDirectory.getCanonicalFile();
			if(logger.isLoggable(Level.FINER)) logger.finer("Loading drive rediretion:" + this.driveDirectory.getAbsolutePath());
		} catch (IOException e) {
			logger.warning(e.getMessage());
		}
	}
	
	@Override
	public final boolean isConnected() {
		return connected;
	}
	
	/**
	 * Makes the server cut (scancode 45) or copy (46) and returns the clipboard transfer. If a
	 * 29/157 key is held, only the letter is sent; otherwise a 29 press and the letter are
	 * injected, and the client's matching echoes are swallowed once by sendScancode.
	 */
	public final ClipboardData sendCutCopy(String action, int uid) {
		ClipboardChannel handler = this.clipboardHandler;
		if(handler==null) return null;
		handler.pendingCopyUid = uid;
		int scan = "cut".equals(action) ? 45 : 46;// c : 46
		if(keyDown) {
			if(lastScancode == 29 || lastScancode == 157) {
				this.sendScancode(0, scan, 0);
				this.pendingRepeatKey = scan;
			}
			else if(lastScancode!=scan) {
				logger.warning("Unexpected scancode:" + lastScancode);
			}
		}else {
			this.sendScancode(0, 29, 0);
			this.sendScancode(0, scan, 0);
			this.ctrlSentForCut = true;
			this.pendingRepeatKey = scan;
		}
		lastScancode = 0;
		// The 333 ms pause gives the server time to react to the injected keys before the transfer
		// object is returned.
		if(ctrlSentForCut || this.pendingRepeatKey > 0) {
			try {
				Thread.sleep(333);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return this.clipboardHandler.transfer;
	}
	
	/**
	 * Stops both clipboard format sending and file copy on the existing handler; it does nothing
	 * if clipboard mapping was never set up.
	 */
	public final void disableClipboard() {
		if(this.clipboardHandler!=null) {
			this.clipboardHandler.formatSendEnabled = false;
			this.clipboardHandler.fileCopyEnabled = false;
		}
		
	}
	
	public final SessionConfig getConfig() {
		return this.config;
	}
}
