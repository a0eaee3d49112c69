/*
 * Declares no members; PacketWriter extends it without inheriting any behaviour.
 */
package com.privitra;

public abstract class IntegerCodecBase {

}
