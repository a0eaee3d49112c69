package com.privitra;

import com.privitra.gateway.Config;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

public abstract class ClipboardFormat {
	protected static Logger logger=Logger.getLogger(ClipboardFormat.class.getName());
	public static File tempDir;

	/**
	 * The id the remote listed this format under, which a format data request asks for: a
	 * registered format (such as HTML Format) keeps the id given to setListedFormatId.
	 */
	public abstract int getListedFormatId();
	
	protected String baseUrl="";
	
	/**
	 * This is read from Config once, when the class loads.
	 */
	public static int copySize=Config.getInstance().getCopySize();
	
	public abstract String getFormatName();
	
	public final ClipboardFormat setBaseUrl(String baseUrl){
		this.baseUrl=baseUrl;return this;
	}
	
	public abstract int getFormatId();
	
	public abstract void setListedFormatId(int listedFormatId);


	
	public abstract KeyValuePair parseData(DataView buffer, int size);

	public static String getMimeType(int formatId){
		switch(formatId){
		case 1://CF_TEXT
		case 7://CF_OEMTEXT
		case 13://CF_UNICODETEXT
			return "text/plain";

		// PNG falls through to CF_DIB, so both report image/png.
		case 49630://PNG
			
		case 8://CF_DIB
			return "image/png";
		
		case 49338://HTML Format
			return "text/html";

		case 49386://Rich Text Format
			return "text/richtext";

		case 49270://FileGroupDescriptorW
			return "application/x-filegroup";

		}
		
		// Unrecognised ids give the string "Unknown", never null.
		return "Unknown";
	}
	
	public abstract byte[] getBytes(String str) throws IOException;
}
