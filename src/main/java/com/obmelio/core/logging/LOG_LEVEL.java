/*
 * Lists five log severities in order from VERBOSE up to ERROR.
 */
package com.obmelio.core.logging;

public enum LOG_LEVEL {
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
}
