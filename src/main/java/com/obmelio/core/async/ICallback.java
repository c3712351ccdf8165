/*
 * Reports completion either as a bare success flag or as a flag with status and message strings.
 */
package com.obmelio.core.async;

public interface ICallback {
    void completed(boolean success);
    void completed(boolean success, String status, String message);
}
