/*
 * Buffers incoming bytes in a 2048-byte circular buffer and extracts framed packets from them.
 * write appends data and reset clears it. nextPackage moves to the next 0x10 byte, then tries each
 * following 0x10 0x03 pair as the frame end until one candidate passes FMIPacket.isValid. Only a
 * valid packet is consumed and returned; otherwise null is returned.
 */
package com.obmelio.core.garmin;

import com.obmelio.core.nmea.Circular;

public class FMIParser
{
    public static final byte ETX = 0x03;
    public static final byte DLE = 0x10;
    /**
     * Limits both the start positions tried and the end markers tried per start within one call,
     * so a noisy buffer cannot keep nextPackage looping.
     */
    private final static int MAX_ITER = 20;

    private Circular buffer = null;

    public FMIParser()
    {
        buffer = new Circular(2048);
    }

    public void write(byte[] bytes, int start, int stop)
    {
        buffer.write(bytes, start, stop);
    }

    public void write(byte[] bytes)
    {
        write(bytes, 0, bytes.length);
    }

    public void reset()
    {
        buffer.reset();
    }

    public FMIPacket nextPackage() {

        FMIPacket result = null;

        int dataLength = buffer.getUsedLength();

        // Fewer than 6 buffered bytes cannot hold a frame, so nothing is searched.
        if (dataLength >= 6) {
            int index;
            int rounds = 0;
            do {
                // Reset on each round, so the search for a start always begins at the buffer's
                // current position.
                index = 0;

                index = buffer.findData(DLE, index);

                if (index == -1)
                    return result;

                rounds++;
                buffer.seek(index);

                int endIndex = 0;
                int iter = 0;

                do {
                    // The search starts from endIndex. After an invalid candidate, endIndex++
                    // moves past that 0x10 0x03 pair to the next one.
                    endIndex = buffer.findData(new byte[] {DLE, ETX}, endIndex );

                    if (endIndex != -1 && ++iter <= MAX_ITER) {

                        // Packet length including the trailing DLE ETX
                        int packetLength = endIndex + 2;

                        // An end marker this close to the start cannot close a frame. The inner
                        // loop stops here, and the outer loop steps past this start.
                        if (packetLength < 6)
                            break;

                        byte[] bytes = new byte[packetLength];

                        buffer.read(bytes, 0, packetLength, true);

                        FMIPacket packet = new FMIPacket();
                        packet.addRange(bytes);

                        if (packet.isValid()) {
                            // Only a valid packet advances the buffer by its full length, which
                            // includes the closing 0x10 0x03.
                            buffer.seek(packetLength);
                            result = packet;
                            break;
                        }
                        endIndex++;
                    }
                    else
                        break;

                } while (true);

                // A start whose end markers gave no valid frame is stepped past, so the next round
                // tries the next DLE. A frame whose end has not arrived yet stays for more bytes.
                if (result == null) {
                    if (iter == 0)
                        return result;
                    buffer.seek(1);
                }
            } while (rounds <= MAX_ITER && result == null);
        }

        return result;
    }
}
