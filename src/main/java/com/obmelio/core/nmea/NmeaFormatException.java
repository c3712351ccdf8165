/*
 * Checked exception thrown by ParseSentence that carries only a message.
 */
package com.obmelio.core.nmea;

public class NmeaFormatException extends Exception {

    public NmeaFormatException(String msg) {
        super(msg);
    }
}
