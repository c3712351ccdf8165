/*
 * Declares writing bytes in, reading a buffer out, and resetting.
 */
package com.obmelio.core.nmea;

public interface IPoolParser {
    int write(byte[] data);
    byte[] readBuffer();
    void reset();
}
