/*
 * Receives session start and stop notices and incoming data blocks.
 */
package com.privitra;

import net.renvatec.utils.DataView;

/**
 * Session listener.
 */
public interface SessionListener {
    void start();

    void stop();

    void onData(final DataView data);
}
