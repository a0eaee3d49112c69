/*
 * Checked exception built from a message or a cause, with public domain and computer name fields.
 */
package com.privitra;

public final class RdpException extends Exception {
	
	public String dnsDomain, netbiosDomain, netbiosComputer;
	
	public RdpException (String msg) {
		super (msg);
	}
	
	public RdpException (Throwable e) {
		super (e);
	}
}
