/*
 * Holds one clipboard key-value pair, a lock object and a sent flag.
 */
package com.privitra;

public final class ClipboardData {
	
	
	public KeyValuePair data;
	public Object lock=new Object();
	
	
	public boolean sent;
}
