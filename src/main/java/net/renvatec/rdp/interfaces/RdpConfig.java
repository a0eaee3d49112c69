package net.renvatec.rdp.interfaces;

import com.privitra.HandleTable;
import com.privitra.gateway.SessionConfig;
import com.privitra.RedirectedDevice;
import com.privitra.PrintJobListener;
import com.privitra.FastPathInputHandler;
import com.privitra.RdpLayer;
import com.privitra.AssistanceInfo;
import com.privitra.ServerCapability;
import com.privitra.ClientCapability;
import com.privitra.RdpDataListener;
import com.privitra.RedirectInfo;
import com.privitra.tools.NumberUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Objects;

import net.renvatec.mcs.DeviceInfo;

/**
 * Fields such as server, port, username, domain, width and height are assigned here without being
 * declared, so they come from SessionConfig.
 */
public class RdpConfig extends SessionConfig implements Cloneable {

	// playsound
	/**
	 * Bring sounds to local.
	 */
	public final static int BRING_SOUND_TO_LOCAL = 0;
	/**
	 * Do not play sound
	 */
	public final static int DO_NOT_PLAY_SOUND = 1;
	/**
	 * Leave Sound 
	 */
	public final static int LEAVE_SOUND = 2;

	/**
	 * Use tls v1
	 */
	public static final String RDP_TLS_V1[] = { "SSL_RSA_WITH_RC4_128_SHA" };

    /**
     * Keyboard layout
     */
    public long keylayout = 1033; /*0x0409*/
    public long fallbackKeylayout = 1033; /*0x0409*/

    /**
     * Subkeyboard layout.
     */
    public int subKeylayout = 0;

    /**
     * Password.
     */
    public String password = "";

    /**
     * Hostname.
     */
    public String hostname = "";
    /**
     * Host Address.
     */
    public String hostaddress = "";

    /**
     * Hardware id.
     */
    public byte[] hardwareId;

    /**
     * Running programe in command line.
     */
    public String command = "";
    /**
     * Initial directory.
     */
    public String directory = "";
    /**
     * Use simple licence.
     */
    // Support for built in RDP licence...
    public boolean built_in_licence = false; /*
											 * If set, we'll support building in
											 * a simple RDP licence
											 */
    /**
     * Load Licence.
     */
    public boolean load_licence = false; /*
										 * if set, try to load existing licence
										 * from licence
										 */
    /**
     * Save Licence.
     */
    public boolean save_licence = false; /*
										 * If set, save the licence after
										 * getting it from the server
										 */
    /**
     * Licence path.
     */
    public String licence_path = "./"; /* path to the afore mentioned licence */

    /**
     * Server side bits per pixel.
     */
    public int server_bpp = 16;
    public boolean touchRemoting;
    public boolean randomIP;
    /**
     * The file key bitmapcachepersistenable sets precache_bitmaps, not this field.
     */
    public boolean persistentBitmap = false;
    public boolean bitmap_caching = true;
    /**
     * Using disk cache bitmaps.
     */
    public boolean precache_bitmaps = false;
    /**
     * Use polygon/ellipse orders.
     */
    public boolean polygon_ellipse_orders = false;
    /**
     * Use console.
     */
    public boolean useConsole = false;
    /**
     * Using TLS.
     */
    public boolean use_ssl = false;
    // flags
    /**
     * Map clip board.
     */
    public boolean mapClipboard = false;

    public String shareClipboardId;

    /**
     * Map disk.
     */
    public boolean mapDisk = false;
    public String diskName;
    // sound playing settings
    /**
     * 0 = Bring sounds to client(0 is TS_REDIRECT_AUDIO) <BR/>
     * 1 = Do not play sounds(1 is TS_PLAY_AUDIO)
     * 2 = Leave at the remote computer(2 is TS_PLAY_IN_SESSION)
     */
    public int playSound = DO_NOT_PLAY_SOUND;
    /**
     * Default performance flags.
     */
    public final static int DEFAULT_PERFORMANCE_FLAGS = RdpLayer.FLAG_DISABLE_CURSOR_SHADOW
                                                        | RdpLayer.FLAG_DISABLE_CURSOR_SETTINGS
                                                        | RdpLayer.FLAG_DISABLE_FULL_WINDOW_DRAG
                                                        | RdpLayer.FLAG_DISABLE_MENU_ANIMATIONS
                                                        | RdpLayer.FLAG_DISABLE_THEMING
                                                        | RdpLayer.FLAG_DISABLE_WALLPAPER;
    /**
     * Performance flags
     */
    public int performanceflags = DEFAULT_PERFORMANCE_FLAGS;
    public boolean save_graphics = false;

    /**
     * Licence
     */
    public boolean licence = true;

    /**
     * RDP low layer API.
     */
    public FastPathInputHandler rdp = null;
    /**
     * keyboard type.
     */
    public int keyboard_type = 4;
    /**
     * Keboard sub type.
     */
    public int keyboard_subtype = 0;
    /**
     * Key board functoionkeys.
     */
    public int keyboard_functionkeys = 12;

    /**
     * RDP connected or not.
     */
    public boolean isConnected = false;

    public HandleTable playerFactory;
    public byte[] routingToken;
    public int selectedProtocol = -1;

    /**
     * true means support compression
     */
    public boolean compression = true;
    
    /**
     * Compress Types or BufferSize.
     */
    public int bufferSize = 6;
    /**
     * Either "remote audio recording" or "audiocapturemode" sets this, and saveConfigFile writes
     * both keys with the same value.
     */
    public boolean audioRecord = false;

    public boolean legacyMode = false;
    public boolean decompressingRDP61 = false;

    /**
     * Set from remoteapplicationmode; the remote program and its arguments come from the other
     * remoteapplication keys. remoteWorkDir takes the same value as directory from "shell working
     * directory".
     */
    public boolean isRail = false;
    public String remoteProgram;
    public String remoteWorkDir;
    public String remoteArgs;
    
    /**
     * False
     */
    public static final int CREDSSP_FALSE = 0;
    /**
     * True
     */
    public static final int CREDSSP_TRUE = 1;
    /**
     * Auto
     */
    public static final int CREDSSP_AUTO = 2;
    /**
     * CredSPP use configuration.
     */
    public int useCredSSP = CREDSSP_FALSE;
    public boolean mapPrinter;
    public boolean mapSmartCard;

    public int sessionId = 0;    
    public SessionInfo session;

    /**
     * Filled from drivestoredirect with one DeviceInfo per entry; saveConfigFile writes back the
     * paths of DeviceInfo entries only.
     */
    public RedirectedDevice devices[];
    public String rdpfilename;
    public PrintJobListener fileCallback;
    public RdpDataListener dataProcessor;
    
    public int waWidth;
    public int dpWidth;
    
    public int waHeight;
    public int dpHeight;

    public String timZone;
    public String timeZoneName;
    public long time;
    public boolean fips = false;

    public String printer;

    public int soundPref;
    
    /**
     * isHyperV treats any vmid longer than 10 characters as a Hyper-V target. isHyperVEnhacedMode
     * also needs the text "EnhancedMode=1" somewhere past the first character.
     */
    public String vmid = null;

    public ServerCapability serverCapability = new ServerCapability();
    public ClientCapability clientCapability = new ClientCapability();
    
    // Sent by remote hosts be redirection
    public RedirectInfo redirect;
    
    public AssistanceInfo assistance;

    public boolean audioStream;

    /**
     * Bitmap codec to be used
     */
    
    /** using NSCodec */
    public final static int CODEC_NSCODEC = 1;
    /** using RemoteFX */
    public final static int CODEC_REMOTEFX = 2;
    /** Use all codecs */
    public final static int CODEC_ALL = CODEC_NSCODEC | CODEC_REMOTEFX;
    
    /**
     * Bit set of the CODEC_ values, so CODEC_ALL is 3; the default 0 has neither bit set.
     */
    public int bitmapCodecs = 0;
    /**
     * Connect type.
     */
    public final static int CONNECTION_TYPE_MODEM = 0x01;
    public final static int CONNECTION_TYPE_BROADBAND_LOW = 0x02;
    public final static int CONNECTION_TYPE_SATELLITE = 0x03;
    public final static int CONNECTION_TYPE_BROADBAND_HIGH = 0x04;
    public final static int CONNECTION_TYPE_WAN = 0x05;
    public final static int CONNECTION_TYPE_LAN = 0x06;
    public final static int CONNECTION_TYPE_AUTODETECT = 0x07;
    /**
     * A file value of CONNECTION_TYPE_AUTODETECT (7) is replaced by CONNECTION_TYPE_WAN on import,
     * so reading a file never leaves 7 here.
     */
    public int connectType = CONNECTION_TYPE_WAN;

    public boolean offscreenBitmap = false;

    public boolean supportGFX = false;


    /**
     * Read from gatewayhostname and written back only when not null.
     */
    public String msGatewayHostName;
    public boolean passwordIsPin;
    
    /**
     * Min resize width.
     */
    public int minWidth;
    
    /**
     * Min resize height.
     */
    public int minHeight;
    public boolean copyTextOnly;
    public boolean enableTLSV1;
    public boolean copyToLocal = true;
    public boolean copyToRemote = true;
    public int diskAction = 7;
    /**
     * Used to read a file only when it starts with the FF FE byte order mark, and always used for
     * writing.
     */
    private final static String FILE_ENCODING = "UTF-16LE";
    
    /**
     * Create RDP Configure.
     */
    public RdpConfig() {
        // A "server port" line or the port part of "full address" later overrides this default.
        port = 3389; /* set the default port for RDP clients to windows rdp default */
    }
    
    public RdpConfig(String filePath) throws IOException{
    	this(new File(filePath));
    }

    /**
     * this() runs first, so the default port is in place before the file's values override it.
     */
    public RdpConfig(File file) throws IOException{
    	this();
    	rdpfilename = file.getAbsolutePath();
    	initRdpconfig(file);
    }

    /**
     * Read Rdp config from file.
     * 
     * @param file file
     */
    public void initRdpconfig(File file) throws IOException {
        this.initRdpconfig(new FileInputStream(file));
    }
    
    /**
     * The stream is wrapped in a BufferedInputStream when needed, so that mark and reset work for
     * the byte order mark check below.
     */
    public void initRdpconfig(InputStream stream) throws IOException{
    	BufferedInputStream bufStream;
    	if (stream instanceof BufferedInputStream){
    		bufStream = (BufferedInputStream)stream;
    	}else{
    		bufStream = new BufferedInputStream(stream);
    	}

    	// If the first byte is not 0xFF, only one byte is read; in either non-matching case reset
    	// rewinds to the start so no text is lost.
    	bufStream.mark(2);
    	boolean unicode = false;
    	if (bufStream.read() == 0xFF && bufStream.read() == 0xFE){
    		unicode = true;
    	}
    	if (!unicode){
    		bufStream.reset();
    	}

		// Without the mark, the platform default charset decodes the file.
		InputStreamReader isr = unicode ? new InputStreamReader(bufStream, FILE_ENCODING) : new InputStreamReader(bufStream);  
        BufferedReader r = new BufferedReader(isr);

        // Reset flags before reading the file
        performanceflags = RdpLayer.FLAG_DISABLE_CURSOR_SHADOW;

		// Before this loop performanceflags holds only the cursor shadow flag, so every other
		// disable or enable flag is present afterwards only if a file line turned it on.
		for (String line;(line = r.readLine()) != null;){
			processLine(line);
		}

    	// Closing the reader closes the wrapped streams as well.
    	r.close();
    	bufStream.close();
    	// Runs after every line, so a domain line anywhere in the file takes priority over a
    	// prefix in the username.
    	parseDomain();
    
    }
    
    /**
     * Skips blank lines and lines with no colon or with the colon first (empty key). The type
     * letter between the colons is never checked, so "i" and "s" are read alike.
     */
    private void processLine(String line){
    	int colon = 0;
    	line = line.trim();
		if (line.length() <= 0)
			return;
		colon = line.indexOf(':');
		if (colon <= 0)
			return;
		// Lines follow the "key:type:value" form. For "desktopwidth:i:1024" the first colon is at
		// 12, the type letter at 13 and the second colon at 14, so the value starts at colon + 3
		// and is "1024". A line that ends before the second colon is skipped.
		if (line.length() < colon + 3 || line.charAt(colon + 2) != ':'){
			return;
		}
		String key = line.substring(0, colon).trim();
		String value = line.substring(colon + 3).trim();
		if (key.length() <= 0 || value.length() <=0){
			return;
		}
		importKeyValue(key, value);
    }
    
    /**
     * Parse rdp configure lines.
     * 
     * @param content rdp content
     */
    public void initRdpconfig(String content){
    	// Only CRLF separates lines here, as written by saveConfigFile. Unlike the stream
    	// overload, this does not reset performanceflags first, so flags already set stay set.
    	String lines[] = content.split("\r\n");
    	for(String line : lines){
    		processLine(line);
    	}
    	parseDomain();
    }
    
    /**
     * The key is lower-cased, so matching ignores case; the value keeps its case. Only the port
     * parses catch NumberFormatException and keep the earlier port. Other numeric keys have no
     * catch, so whatever NumberUtil.parseInt does on bad text reaches the caller.
     */
    private final void importKeyValue(String key, String value){
    	key = key.toLowerCase();
    	// This check stands apart from the chain below; no branch there matches "server port", so
    	// it has no other effect.
    	if ("server port".equals(key)) {
    		try {
    			port = NumberUtil.parseInt(value);
    		}
    		catch (NumberFormatException e) {}
    	}
        if (key.equals("session bpp")) {
            this.server_bpp = NumberUtil.parseInt(value);
        } else if (key.equals("desktopwidth")) {
            this.width = NumberUtil.parseInt(value);
        } else if (key.equals("desktopheight")) {
            this.height = NumberUtil.parseInt(value);
        } else if (key.equals("redirectclipboard")) {
            this.mapClipboard = ("1").equals(value);
        } else if (key.equals("remote audio recording") || key.equals("audiocapturemode")) {
            this.audioRecord = ("1").equals(value);
        } else if (key.equals("full address")) {
            // "host.example:3390" gives server "host.example" and port 3390; with no colon only
            // server is set and port keeps its value.
            String tmp[] = value.split(":");
            this.server = tmp[0];
            if(tmp.length > 1){
            	try{
            		this.port = NumberUtil.parseInt(tmp[1]);
            	}catch(NumberFormatException ext){}
            }
        } else if (key.equals("username")) {
            this.username = value;
        } else if (key.equals("username")) {
            this.username = value;
        } else if (key.equals("pwd")) {
            this.password = value;
        } else if (key.equals("domain")) {
            this.domain = value;
        } else if (key.equals("connect to console")) {
            this.useConsole = ("1").equals(value);
        } else if (key.equals("audiomode")) {
            this.playSound = NumberUtil.parseInt(value);
        } else if (key.equals("alternate shell")) {
            this.command = value;
        } else if (key.equals("shell working directory")) {
            this.directory = this.remoteWorkDir = value;         
        } else if (key.equals("shell working directory")) {
            this.directory = value;          
        } else if ("remoteapplicationmode".equals(key)){
        	this.isRail = "1".equals(value);
        } else if ("remoteapplicationprogram".equals(key)){
        	this.remoteProgram = value;
        } else if ("remoteapplicationcmdline".equals(key)){
        	this.remoteArgs = value;
        } else if(key.equals("drivestoredirect")){
        	// String.split drops trailing empty pieces, so the trailing ';' saveConfigFile writes
        	// adds no entry, and a value of only ";" yields no devices.
        	String ds[] = value.split(";");
        	if(ds.length > 0){
        		this.devices = new RedirectedDevice[ds.length];
        		for(int i=0; i<ds.length; i++){
        			String path = ds[i];
        			// Entries may look like "Name(path)"; keep only the path
        			int s = path.indexOf('(');
        			// "Docs(/home/u/docs)" becomes "/home/u/docs", whose last name part "docs"
        			// becomes the DOS name; s > 0 needs a name before the parenthesis.
        			if(s > 0 && path.endsWith(")")){
        				path = path.substring(s+1, path.length()-1);
        			}
        			File f = new File(path);
        			DeviceInfo dv = new DeviceInfo(path);
        			dv.setDeviceId(i);
        			String d=f.getName();
        			dv.dosName = d;
        			dv.setLongName(path);
        			dv.setSerial(1233+i);
        			this.devices[i] = dv;
        		}
        	}
        } else if ("disable cursor setting".equals(key)){
        	// A "0" value ORs in the disable flag and any other value leaves the flags unchanged;
        	// no branch here clears a flag.
        	if ("0".equals(value))
        		performanceflags |= RdpLayer.FLAG_DISABLE_CURSOR_SETTINGS;
        } else if ("disable full window drag".equals(key)){
        	if ("0".equals(value))
        		performanceflags |= RdpLayer.FLAG_DISABLE_FULL_WINDOW_DRAG;
        } else if ("disable menu anims".equals(key)){
        	if ("0".equals(value))
        		performanceflags |= RdpLayer.FLAG_DISABLE_MENU_ANIMATIONS;
        } else if ("disable themes".equals(key)){
        	if ("0".equals(value))
        		performanceflags |= RdpLayer.FLAG_DISABLE_THEMING;
        } else if ("disable wallpaper".equals(key)){
        	if ("0".equals(value))
        		performanceflags |= RdpLayer.FLAG_DISABLE_WALLPAPER;
        } else if ("allow font smoothing".equals(key)){
        	// The two enable flags go the other way, set only by a value of "1".
        	if ("1".equals(value))
        		performanceflags |=  RdpLayer.FLAG_ENABLE_FONT_SMOOTHING;
        } else if ("allow desktop composition".equals(key)){
        	if ("1".equals(value))
        		performanceflags |=  RdpLayer.FLAG_ENABLE_DESKTOP_COMPOSITION;
        } else if ("bitmapcachepersistenable".equals(key)){
        	if ("1".equals(value))
        		this.precache_bitmaps = true;
        } else if("redirectprinters".equals(key)){
        	this.mapPrinter = "1".equals(value);
        } else if("redirectdrives".equals(key)){
        	this.mapDisk = "1".equals(value);
        } else if("loadbalanceinfo".equals(key) && value.length() > 0){
        	// The token bytes come from the platform default charset, which saveConfigFile also
        	// uses to turn them back into text.
        	this.routingToken = value.getBytes();
        } else if("connection type".equals(key)){
        	this.connectType = NumberUtil.parseInt(value);
        	if (connectType == CONNECTION_TYPE_AUTODETECT){
        		connectType = CONNECTION_TYPE_WAN;
        	}
        } else if ("gatewayhostname".equals(key)){
        	this.msGatewayHostName = value;
        } else if("redirectsmartcards".equals(key)){
        	this.mapSmartCard = "1".equals(value);
		}
    }
    
    /**
     * Save rdp config.
     * 
     * @param file Output file
     * @param savePassword Save password or not.
     * @throws IOException IO Exception.
     */
    public void saveConfigFile(File file, boolean savePassword) throws IOException{
    	String config = "\uFEFF";
    	// Output is UTF-16LE with CRLF line ends, led by the byte order mark (FF FE) that
    	// initRdpconfig looks for. The whole text is built first and written in one call.
    	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), FILE_ENCODING));
    	
    	// Every key is written with the type letter shown, and the reader ignores that letter. A
    	// null field is written as the text "null", which reads back as that string.
    	config += "full address:i:" + server + ":" + port + "\r\n";
    	config += "username:s:"+ username + "\r\n";
    	// When the password is not saved the value is empty, and processLine drops empty values,
    	// so reading that file leaves password as it was.
    	config += "pwd:s:" + (savePassword ? password : "") + "\r\n";
    	config += "domain:s:" + domain + "\r\n";
    	config += "connect to console:i:" + (useConsole ? "1" : "0") + "\r\n";
    	config += "desktopwidth:i:" + width + "\r\n";
    	config += "desktopheight:i:" + height + "\r\n";
    	config += "session bpp:i:" + server_bpp + "\r\n";
    	config += "audiomode:i:" + playSound + "\r\n";
    	config += "alternate shell:s:" + command + "\r\n"; 
    	config += "shell working directory:s:" + directory + "\r\n";
    	config += "redirectclipboard:i:" + (mapClipboard ? "1" : "0") + "\r\n";
    	
    	config += "remote audio recording:i:" + (audioRecord ? "1" : "0") + "\r\n";
    	config += "audiocapturemode:i:" + (audioRecord ? "1" : "0") + "\r\n";
    	// Performance flags.
    	config += "disable wallpaper:i:" + ((performanceflags & RdpLayer.FLAG_DISABLE_WALLPAPER) == RdpLayer.FLAG_DISABLE_WALLPAPER ? "0" : "1") + "\r\n";
    	config += "allow font smoothing:i:" + ((performanceflags & RdpLayer.FLAG_ENABLE_FONT_SMOOTHING) == RdpLayer.FLAG_ENABLE_FONT_SMOOTHING ?  "1" : "0") + "\r\n";
    	config += "allow desktop composition:i:" + ((performanceflags & RdpLayer.FLAG_ENABLE_DESKTOP_COMPOSITION) == RdpLayer.FLAG_ENABLE_DESKTOP_COMPOSITION ? "1" : "0") + "\r\n";
    	config += "disable full window drag:i:" + ((performanceflags & RdpLayer.FLAG_DISABLE_FULL_WINDOW_DRAG) == RdpLayer.FLAG_DISABLE_FULL_WINDOW_DRAG  ? "0" : "1") + "\r\n";
    	config += "disable menu anims:i:" + ((performanceflags & RdpLayer.FLAG_DISABLE_MENU_ANIMATIONS) == RdpLayer.FLAG_DISABLE_MENU_ANIMATIONS ? "0" : "1") + "\r\n";
    	config += "disable themes:i:" + ((performanceflags & RdpLayer.FLAG_DISABLE_THEMING) == RdpLayer.FLAG_DISABLE_THEMING ? "0" : "1") + "\r\n";
    	config += "disable cursor setting:i:" +((performanceflags & RdpLayer.FLAG_DISABLE_CURSOR_SETTINGS) == RdpLayer.FLAG_DISABLE_CURSOR_SETTINGS ? "0" : "1") + "\r\n";
    	// End performance flags
    	config += "bitmapcachepersistenable:i:" + (this.precache_bitmaps ? "1" : "0") + "\r\n";
    	// Written as "LoadBalanceInfo" but found on reading because importKeyValue lower-cases
    	// keys.
    	if(this.routingToken != null && this.routingToken.length >0){
    		config += "LoadBalanceInfo:s:"+ new String(this.routingToken) + "\r\n";
    	}
    	// Each path is followed by ';', the separator importKeyValue splits on.
    	if(this.devices != null && this.devices.length > 0){
    		String ds = "";
    		for(int i=0; i<this.devices.length; i++){
    			if(this.devices[i] instanceof DeviceInfo)
    				ds += ((DeviceInfo)this.devices[i]).getDevicePath() + ";";
    		}
    		config += "drivestoredirect:s:" + ds + "\r\n";
    	}
    	if (msGatewayHostName != null){
    		config += "gatewayhostname:s:" + msGatewayHostName + "\r\n";
    	}
    	
    	config += "redirectsmartcards:i:" + (this.mapSmartCard ? "1" : "0") + "\r\n";
    	writer.write(config);
    	writer.close();
    }

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public boolean isHyperV() {
		if (this.vmid != null && this.vmid.length() > 10) {
			return true;
		}
		return false;
	}
	
	public boolean isHyperVEnhacedMode() {
		if (this.vmid != null && this.vmid.indexOf("EnhancedMode=1") > 0) {
			return true;
		}
		return false;
	}


	/**
	 * Null-safe string comparison: two nulls are equal, and null against a non-null string is
	 * unequal.
	 */
	private final boolean _equals(String s1, String s2) { 
		if (s1 == s2) {
			return true;
		}
		if (s1 != null) {
			return s1.equals(s2);
		}
		if (s2 != null) {
			return s2.equals(s1);
		}
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		// Only server, port, username and domain count, so configs that differ in password or any
		// other setting are still equal.
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RdpConfig)) {
			return false;
		}
		RdpConfig config = (RdpConfig)obj;
		if (_equals(server, config.server)
		    && port == config.port
		    && _equals(username, config.username)		    
		    && _equals(domain, config.domain)) {
			return true;
		}
		return false;
	}

	/**
	 * From the same four fields as equals, so equal configs hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(server, port, username, domain);
	}

	public int getHashCode() {
		// Unlike hashCode, this also mixes in the password, so two configs that are equal can give
		// different values here. Null fields are appended as "null".
		StringBuilder builder = new StringBuilder();
		builder.append(server);
		builder.append(port);
		builder.append(username);
		builder.append(password);
		builder.append(domain);
		return builder.toString().hashCode();
	}
	
	/**
	 * Convert value-string to integer.
	 * 
	 * @param value CredSSP setting ("true", "auto", "false" or a number)
	 * @return CredSSP mode
	 */
	public static int parseCredSSPValue(String value) {
		// Matching is case-sensitive: "True" is not matched and goes to NumberUtil.parseInt, while
		// "2" gives 2, the value of CREDSSP_AUTO.
		if (value == null)
			return CREDSSP_TRUE; // default to true if not set
		if ("true".equals(value)) {
			return CREDSSP_TRUE;
		} else if ("auto".equals(value)) {
			return CREDSSP_AUTO;
		} else if ("false".equals(value)) {
			return CREDSSP_FALSE;
		} else {
			return NumberUtil.parseInt(value);
		}
	}
	
	/**
	 * Parse Domain from username.
	 */
	public void parseDomain(){
		if((this.domain == null || this.domain.length() == 0) && username != null){
			String r = username;
			int at = r.indexOf("\\");
			if(at <= 0)
				return;
			this.domain = r.substring(0, at);
			this.username = r.substring(at+1);
		}
	}
	
	@Override
	public String toString(){
		// Leaves out the password and port.
		return new StringBuilder().append("server: ").append(this.server).
				append(" user: ").append(this.username).append(" domain: ").append(this.domain).toString();
	}
}
