/*
 * Checked exception that carries only a message.
 */
package com.obmelio.core.nmea;

public class NmeaBuildException extends Exception {

    public NmeaBuildException(String msg) {
        super(msg);
    }
}
