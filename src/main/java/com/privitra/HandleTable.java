package com.privitra;

/**
 * Type of RdpConfig.playerFactory; the configuration only carries the reference.
 */
public final class HandleTable {
}
