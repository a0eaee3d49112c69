/*
 * Declares one operation, execute(), with no arguments and no result.
 */
package com.privitra;

public interface SessionTask {
    void execute();
}
