/*
 * Mutable TsRequest fields; version defaults to 2 and errorCode to 0.
 */
package com.privitra;

final class TsRequest {
	
	public int version = 2;
	public byte[][] negoTokens;
	public int errorCode = 0;
	public byte[] pubKeyAuth;
	public byte[] authInfo;
	public byte[] clientNonce;

}
