/*
 * Maps the single type byte found at index 1 of a frame to a constant. convert scans all six
 * values and returns Empty (0x00) for any other byte.
 */
package com.obmelio.core.garmin;

public enum PacketID
{
    Empty((byte)0x00),
    ACK((byte)0x06),
    Command((byte)0x0A),
    NAK((byte)0x15),
    PvtData((byte)0x33),
    /**
     * 0xA1 is negative as a Java byte. It still matches because both sides of the comparison are
     * signed bytes.
     */
    FleetManagement((byte)0xA1);


    private final byte id;
    PacketID(byte id) { this.id = id; }
    public byte getId() {
        return id;
    }

    public static PacketID convert(byte id)
    {
        for (PacketID value : PacketID.values()) {
            if (value.getId() == id)
                return value;
        }
        return PacketID.Empty;
    }
}
