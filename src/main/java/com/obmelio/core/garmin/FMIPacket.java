/*
 * Accumulates the raw bytes of one framed packet and reads fields from them. addRange appends into
 * a growable array, and getPacketID reads the type byte that follows the leading byte. For
 * fleet-management packets, getFMPacketID first collapses doubled 0x10 bytes with unstuff and then
 * reads a 16-bit subtype. isValid also unstuffs before it compares the checksum byte.
 */
package com.obmelio.core.garmin;

import java.util.Arrays;

public class FMIPacket
{
    private byte[] data = new byte[512];
    private int length;

    public PacketID getPacketID()
    {
        // Frames shorter than 6 bytes report Empty; otherwise the type is the byte at index 1.
        if (length >= 6)
            return PacketID.convert(data[1]);

        return PacketID.Empty;
    }

    public boolean requiresAck()
    {
        return getPacketID() == PacketID.FleetManagement;
    }

    public FMIPacketID getFMPacketID()
    {
        FMIPacketID result = FMIPacketID.Empty;

        if (length >= 6 && getPacketID() == PacketID.FleetManagement) {
            // Unstuffing first keeps doubled 0x10 bytes from shifting the offsets. The id is
            // little-endian at indexes 3 and 4, so bytes 0x01 then 0x02 give 0x0201, which is
            // ETAData.
            byte[] unstuffedData = unstuff(toByteArray());

            int id = (unstuffedData[4] & 0xFF) << 8;
            id = id | (unstuffedData[3] & 0xFF);
            result = FMIPacketID.convert((short) id);
        }

        return result;
    }

    public int getLength()
    {
        return length;
    }

    public void addRange(byte[] packet)
    {
        int required = length + packet.length;
        if (required > data.length) {
            // Grows to at least double the current capacity, so repeated appends copy rarely.
            data = Arrays.copyOf(data, Math.max(required, data.length * 2));
        }

        for (int i = 0; i < packet.length; i++) {
            data[length++] = packet[i];
        }
    }

    public boolean isValid()
    {
        byte[] unstuffedData = unstuff(toByteArray());

        if (unstuffedData.length < 6)
            return false;

        // The checksum byte sits third from the end, before the two closing bytes. The sum covers
        // everything before it, and calculateChecksum skips index 0.
        byte checksum = calculateChecksum(Arrays.copyOfRange(unstuffedData, 0, unstuffedData.length - 3));

        return checksum == unstuffedData[unstuffedData.length - 3];
    }

    public byte[] toByteArray()
    {
        return Arrays.copyOfRange(data, 0, length);
    }

    private static byte calculateChecksum(byte[] data)
    {
        byte sum = 0;

        for (int i = 1; i < data.length; i++) {
            sum += data[i];
        }

        // Two's complement of the byte sum, so the sum plus the checksum is 0 mod 256. For
        // example, a sum of 0x10 gives 0xF0.
        return (byte) ((sum ^ 0xFF) + 1);
    }

    public static byte[] unstuff(byte[] data)
    {
        byte[] unstuffed = new byte[data.length];

        int j = 0;

        // Each pair of consecutive 0x10 bytes is copied once, so the output is never longer than
        // the input. For example, 10 10 03 becomes 10 03.
        for (int i = 0; i < data.length; i++) {
            unstuffed[j++] = data[i];
            if (i + 1 < data.length) {
                if (data[i] == 0x10 && data[i + 1] == 0x10)
                    i++;
            }
        }

        return Arrays.copyOfRange(unstuffed, 0, j);
    }
}
