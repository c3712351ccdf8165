/*
 * Accepts a block of raw binary data as a byte array.
 */
package com.obmelio.core.network;

public interface ITunnelHandler {

    void handleBinaryData(byte[] bytes);
}
