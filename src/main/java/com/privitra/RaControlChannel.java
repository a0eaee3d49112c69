/*
 * Handles the remote-assistance login's control messages under the name RC_CTL. A type-6 message
 * from the other side starts the login. Which messages follow depends on whether the encomsp
 * channel has already reported its status, and each one is built with createMessage and sent with
 * send. A type-2 message carries a result code. That code either ends quietly, shows a message and
 * continues, or shows a message and throws.
 */
package com.privitra;

import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class RaControlChannel extends ProtocolMessage
{
	private final String userName;
	private final String password;
	
	private String machineName;
	
	public RaControlChannel(String username, String password, String machineName)
	{
		Logger.getLogger(RaControlChannel.class.getName());
		this.userName = username;
		this.password = password;
		this.machineName = machineName;
	}

	@Override
	public final String getTypeName()
	{
		return "RC_CTL";
	}
	
	@Override
	public final int getNameLength()
	{
		return 16 << 2;
	}

	@Override
	public final void handle(DataView packet) throws IOException, CryptoException
	{
		int cmd = packet.getLittleEndian32();
		
		System.out.println("RC_CTRL:"+cmd+" len:"+(packet.getEnd()-packet.getPosition()));
		
		switch (cmd)
		{
			case 2:
			{
				int errCode = packet.getLittleEndian32();
				// The three known refusal codes throw a RuntimeException, which
				// AssistanceChannel.process does not catch. Any other nonzero code only shows
				// message 3005 with the code and carries on.
				switch (errCode)
				{
					case 26:
						channel.session.showMessge(7, null);
						throw new RuntimeException("The password is not correct");
					case 302:
						channel.session.showMessge(9, null);
						throw new RuntimeException("The user is already under remote control");
					case 37:
						channel.session.showMessge(8, null);
						throw new RuntimeException("Remtoe control was denied due to group policy settings");
					case 0:
						return;
					default:
						int errId = 3005;
						channel.session.showMessge(errId, "Remote assistance error code:" + errCode); 
				}
				
				break;
			}

			case 6:
			{
				int major = packet.getLittleEndian32();
				int minor = packet.getLittleEndian32();
				
				System.out.println("RA major:"+major+" minor:"+minor);
				
				// the encomsp channel reports its status only on the later protocol version
				int version = channel.encomspChannel.initialized ? 2 : 1;
				
				// Version 1 sends encryption-enabled, then the user name and password, then the
				// client name status. Version 2 sends the client name, when one is set, and then
				// the password.
				if (version == 1)
				{
					this.sendEncryptionEnabledData();
					this.sendUserNameAndPassword(userName, password);
					this.sendClientNameStatus(userName);
				}
				else
				{
					this.sendClientName();
					this.sendPassword(password);
				}

				break;
			}
			
			case 7:
			{
				break;
			}

			case 4:
			{
				break;
			}

			default:break;
		}

	}
	
    private void sendClientName() throws IOException, CryptoException
    {
    	if (machineName != null)
    	{
    		String clientName = this.machineName + "\0";
    		
    		// The length field counts the UTF-16 name with its NUL, plus 4. For "PC1" that is 8 +
    		// 4 = 12, and the message size is 16.
    		int clientLen = (clientName.length() << 1) + 4;
    		DataView pdu = this.createMessage(clientLen + 4);
    		pdu.setLittleEndian32(9);
    		pdu.setLittleEndian32(clientLen);
    		
    		pdu.setUnicodeString(clientName);
    		pdu.markEnd();
    		this.send(pdu);
    	}
    }
    
	private void sendPassword(String password) throws IOException, CryptoException
	{
		String pass = password + "\0";
		DataView pdu = this.createMessage(4 + (pass.length() << 1));
		pdu.setLittleEndian32(8);
		pdu.setUnicodeString(pass);
		pdu.markEnd();
		this.send(pdu);
	}

    
    private void sendEncryptionEnabledData() throws IOException, CryptoException
    {
    	DataView pdu = this.createMessage(12);
    	pdu.setLittleEndian32(6);
		pdu.setLittleEndian32(1);
		pdu.setLittleEndian32(3);
		pdu.markEnd();
		this.send(pdu);
    }
    
    private void sendUserNameAndPassword(String userName, String password) throws IOException, CryptoException
    {
    	String user = userName + "\0";
    	String pass = password + "\0";
    	// The shift applies after the addition, so the characters of both strings are doubled
    	// together. User "u" and password "p" give 4 + (2 + 2) * 2 = 12.
    	DataView pdu = this.createMessage(4 + (user.length() + pass.length() << 1));
		pdu.setLittleEndian32(3);
		pdu.setUnicodeString(user);
		pdu.setUnicodeString(pass);
		pdu.markEnd();
		this.send(pdu);
    }
    
    private void sendClientNameStatus(String userName) throws IOException, CryptoException
    {
    	String user = userName + "\0";
    	DataView pdu = this.createMessage(4 + (user.length() << 1));
    	pdu.setLittleEndian32(0x1);
		pdu.setUnicodeString(user);
		pdu.markEnd();
		this.send(pdu);
    }
    
	
	
}
