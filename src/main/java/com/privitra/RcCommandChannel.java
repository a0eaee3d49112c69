/*
 * Exchanges remote-control commands under the name 71, each as a single XML element in
 * NUL-terminated UTF-16. handle parses an incoming element and copies its attributes into a
 * ControlCommand. It then maps five command names to messages or to start and stop calls on the
 * owning channel's callback. sendCommand builds the same kind of element from a ControlCommand and
 * sends it.
 */
package com.privitra;

import com.privitra.tools.Html;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public final class RcCommandChannel extends ProtocolMessage
{

	@Override
	public final String getTypeName() {
		return "71";
	}

	@Override
	public final void handle(DataView packet) throws IOException, CryptoException
	{
		// The command takes up the whole rest of the packet.
		int cmdLen = packet.getEnd() - packet.getPosition();
		String line = packet.getUnicodeString(cmdLen, true);
		
		ControlCommand cmd = new ControlCommand();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the command comes from the remote side, so no DOCTYPE or external entities are allowed
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(line));
			Document doc = builder.parse(is);
			
			// Attributes are read from the root element only; nested elements are ignored.
			Element element = doc.getDocumentElement();
			cmd.name = element.getAttribute("NAME");
			cmd.fileName = element.getAttribute("FILENAME");
			cmd.fileSize = element.getAttribute("FILESIZE");
			cmd.channelId = element.getAttribute("CHANNELID");
			cmd.internalData = element.getAttribute("INTERNALDATA");
			cmd.voipVer = element.getAttribute("VOIPVER");
			cmd.voipGoKey = element.getAttribute("VOIPGOKEY");
			cmd.voipIpList = element.getAttribute("VOIPIPLIST");
			cmd.property = element.getAttribute("PROPERTY");
			cmd.expertIpData = element.getAttribute("EXPERTIPDATA");
			cmd.value = element.getAttribute("VALUE");
		}
		catch (Exception e)
		{
			// Any parse or configuration failure comes out as an IOException, before any command
			// is acted on.
			throw new IOException(e);
		}
				
		System.out.println("** cmd:"+line);
		// Names other than the five checked here are parsed but cause no action.
		if ("REJECTRC".equals(cmd.name))
		{
			channel.session.showMessge(4, null);
		}
		else if ("ACCEPTRC".equals(cmd.name))
		{
			channel.callback.start();
		}
		else if ("TAKECONTROL".equals(cmd.name) || "ESCRC".equals(cmd.name))
		{
			channel.callback.stop();
		}
		else if ("DENIEDRC".equals(cmd.name))
		{
			channel.session.showMessge(8, null);
		}
	}
	
	
	/**
	 * Builds a self-closing RCCOMMAND element. Only non-null fields are written, always in this
	 * fixed order. Values other than the name are escaped for the attribute text.
	 */
	public final void sendCommand(ControlCommand cmd) throws IOException, CryptoException
	{
		StringBuilder out = new StringBuilder();
		StringBuilder xml = new StringBuilder();
        xml.append("<RCCOMMAND NAME=\"");
        // The name goes in unescaped, so callers must pass one without quotes or angle brackets.
        xml.append(cmd.name);
        xml.append("\" ");

        // Each optional attribute is written only when it is non-null, followed by a space before
        // the next attribute or the closing />.
        if (cmd.fileName != null)
        {
            xml.append("FILENAME=\"");
            xml.append(Html.fromText(cmd.fileName));
            xml.append("\" ");
        }

        if (cmd.fileSize != null)
        {
            xml.append("FILESIZE=\"");
            xml.append(Html.fromText(cmd.fileSize));
            xml.append("\" ");
        }

        if (cmd.channelId != null)
        {
            xml.append("CHANNELID=\"");
            xml.append(Html.fromText(cmd.channelId));
            xml.append("\" ");
        }

        if (cmd.internalData != null)
        {
            xml.append("INTERNALDATA=\"");
            xml.append(Html.fromText(cmd.internalData));
            xml.append("\" ");
        }

        if (cmd.voipVer != null)
        {
            xml.append("VOIPVER=\"");
            xml.append(Html.fromText(cmd.voipVer));
            xml.append("\" ");
        }

    	if (cmd.voipGoKey != null)
    	{
    		xml.append("VOIPGOKEY=\"");
    		xml.append(Html.fromText(cmd.voipGoKey));
    		xml.append("\" ");
    	}
    	
    	if (cmd.voipIpList != null)
    	{
    		xml.append("VOIPIPLIST=\"");
    		xml.append(Html.fromText(cmd.voipIpList));
    		xml.append("\" ");
    	}
    	
    	if (cmd.expertIpData != null)
    	{
    		xml.append("EXPERTIPDATA=\"");
    		xml.append(Html.fromText(cmd.expertIpData));
			xml.append("\" ");
		} 
    	
    	if (cmd.property != null)
    	{
    		xml.append("PROPERTY=\"");
    		xml.append(Html.fromText(cmd.property));
			xml.append("\" ");
		} 

    	if (cmd.value != null)
    	{
    		xml.append("VALUE=\"");
    		xml.append(Html.fromText(cmd.value));
			xml.append("\" ");
		}
    	
    	xml.append("/>");
    	
        // The NUL terminator is part of the sent string. With only NAME="X" set, the element is 22
        // characters, or 23 with the NUL.
        out.append(xml.toString()).append("\0");

        // Each UTF-16 character takes two bytes, so the example above needs 46 bytes.
        DataView pdu = this.createMessage(out.length() << 1);
        pdu.setUnicodeString(out.toString());
        pdu.markEnd();
        this.send(pdu);
	}

	@Override
	public final int getNameLength()
	{
		return 4;
	}
}
