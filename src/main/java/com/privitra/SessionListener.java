package com.privitra;

import net.renvatec.utils.DataView;

/**
 * Session listener.
 */
public interface SessionListener {
    /**
     * Called to start the session.
     */
    void start2();

    void stop();

    void onData(final DataView p0);
}
