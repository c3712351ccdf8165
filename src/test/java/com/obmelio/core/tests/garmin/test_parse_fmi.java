/*
 * Feeds raw byte frames into FMIParser through write, pulls decoded packets out with nextPackage,
 * and checks each packet's ID and fleet-management sub-ID. The parser keeps bytes between calls,
 * so the tests cover several cases: one frame per write, two frames queued before any read, a
 * frame split across two writes, junk bytes around a frame, a frame with a bad checksum ahead of a
 * valid one, and a payload holding doubled 0x10 bytes. The last test calls the static
 * FMIPacket.unstuff directly.
 */
package com.obmelio.core.tests.garmin;

import com.obmelio.core.garmin.FMIPacket;
import com.obmelio.core.garmin.FMIPacketID;
import com.obmelio.core.garmin.FMIParser;
import com.obmelio.core.garmin.PacketID;

import org.junit.Assert;
import org.junit.Test;

public class test_parse_fmi {

    @Test
    public void test_simple_ack() {
        // An ACK frame with an empty fleet-management sub-ID; later tests reuse these same eight
        // bytes as the known-good short frame.
        byte[] data = new byte[] {0x10, 0x06, 0x02, (byte)0xa1, (byte)0x00, 0x57, 0x10, 0x03};

        FMIParser parser = new FMIParser();

        parser.write(data, 0, data.length);
        // write must come before this call, since nextPackage can only return what has been
        // buffered; if it found no whole frame and returned null, the assertions below would throw
        // NullPointerException.
        FMIPacket p = parser.nextPackage();

        Assert.assertTrue(p.getPacketID() == PacketID.ACK);
        Assert.assertTrue(p.getFMPacketID() == FMIPacketID.Empty);
    }

    @Test
    public void test_parse_product_id() {

        // A single long frame that starts with 16 and ends with 16, 3; parse_multiple and
        // parse_partial reuse exactly these bytes.
        byte[] data = new byte[] {16, -95, -38, 3, 0, 80, 0, 0, 76, 1, 0, 65, 10,
                0, 65, -12, 1, 68, -11, 1, 65, 88, 2, 68, 88, 2, 65, 89, 2, 68, 89, 2, 65,
                90, 2, 68, 90, 2, 65, 91, 2, 68, 91, 2, 65, 92, 2, 68, 92, 2, 65, 93, 2, 68,
                93, 2, 65, 94, 2, 68, 94, 2, 65, 95, 2, 68, 95, 2, 65, 96, 2, 68, 96, 2, 65,
                97, 2, 68, 97, 2, 65, 98, 2, 68, 98, 2, 65, 99, 2, 68, 99, 2, 65, 100, 2, 68,
                100, 2, 65, 101, 2, 68, 101, 2, 65, 102, 2, 68, 102, 2, 65, 103, 2, 68, 103,
                2, 65, 104, 2, 68, 104, 2, 65, 105, 2, 68, 105, 2, 65, 106, 2, 68, 106, 2, 65,
                107, 2, 68, 107, 2, 65, 108, 2, 68, 108, 2, 65, -68, 2, 68, -68, 2, 65, -124, 3,
                65, -122, 3, 65, -121, 3, 65, -120, 3, 65, -119, 3, 68, -124, 3, 65, -117, 3, 68,
                -117, 3, 68, -116, 3, 68, -115, 3, 68, -114, 3, 65, -116, 3, 68, -113, 3, 65, -112, 3,
                68, -112, 3, 65, -111, 3, 68, -111, 3, 65, -108, 3, 65, -107, 3, 68, -107, 3, 65, -105, 3, 65, -106, 3,
                68, -106, 3, -35, 16, 3};

        FMIParser parser = new FMIParser();

        parser.write(data, 0, data.length);
        FMIPacket p = parser.nextPackage();

        Assert.assertTrue(p.getPacketID() == PacketID.FleetManagement);
        Assert.assertTrue(p.getFMPacketID() == FMIPacketID.ProtocolSupport);
    }


    @Test
    public void parse_multiple() {

        byte[] data1 = new byte[] {0x10, 0x06, 0x02, (byte)0xa1, (byte)0x00, 0x57, 0x10, 0x03};
        byte[] data2 = new byte[] {16, -95, -38, 3, 0, 80, 0, 0, 76, 1, 0, 65, 10,
                0, 65, -12, 1, 68, -11, 1, 65, 88, 2, 68, 88, 2, 65, 89, 2, 68, 89, 2, 65,
                90, 2, 68, 90, 2, 65, 91, 2, 68, 91, 2, 65, 92, 2, 68, 92, 2, 65, 93, 2, 68,
                93, 2, 65, 94, 2, 68, 94, 2, 65, 95, 2, 68, 95, 2, 65, 96, 2, 68, 96, 2, 65,
                97, 2, 68, 97, 2, 65, 98, 2, 68, 98, 2, 65, 99, 2, 68, 99, 2, 65, 100, 2, 68,
                100, 2, 65, 101, 2, 68, 101, 2, 65, 102, 2, 68, 102, 2, 65, 103, 2, 68, 103,
                2, 65, 104, 2, 68, 104, 2, 65, 105, 2, 68, 105, 2, 65, 106, 2, 68, 106, 2, 65,
                107, 2, 68, 107, 2, 65, 108, 2, 68, 108, 2, 65, -68, 2, 68, -68, 2, 65, -124, 3,
                65, -122, 3, 65, -121, 3, 65, -120, 3, 65, -119, 3, 68, -124, 3, 65, -117, 3, 68,
                -117, 3, 68, -116, 3, 68, -115, 3, 68, -114, 3, 65, -116, 3, 68, -113, 3, 65, -112, 3,
                68, -112, 3, 65, -111, 3, 68, -111, 3, 65, -108, 3, 65, -107, 3, 68, -107, 3, 65, -105, 3, 65, -106, 3,
                68, -106, 3, -35, 16, 3};

        FMIParser parser = new FMIParser();

        // Both frames are buffered before the first read, so the parser must hand them back one
        // per call in arrival order, the ACK first.
        parser.write(data1, 0, data1.length);
        parser.write(data2, 0, data2.length);
        FMIPacket p1 = parser.nextPackage();

        Assert.assertTrue(p1.getPacketID() == PacketID.ACK);
        Assert.assertTrue(p1.getFMPacketID() == FMIPacketID.Empty);

        FMIPacket p2 = parser.nextPackage();

        Assert.assertTrue(p2.getPacketID() == PacketID.FleetManagement);
        Assert.assertTrue(p2.getFMPacketID() == FMIPacketID.ProtocolSupport);
    }

    /**
     * Tests parsing of a partial package, and completion of parsing when the rest of it arrives.
     */
    @Test
    public void parse_partial() {
        // data1 followed by data2 gives exactly the frame from test_parse_product_id; the cut
        // falls inside the payload, so data1 alone holds no closing 16, 3 pair.
        byte[] data1 = new byte[] {16, -95, -38, 3, 0, 80, 0, 0, 76, 1, 0, 65, 10,
                0, 65, -12, 1, 68, -11, 1, 65, 88, 2, 68, 88, 2, 65, 89, 2, 68};

        byte[] data2 = new byte[] {89, 2, 65,
                90, 2, 68, 90, 2, 65, 91, 2, 68, 91, 2, 65, 92, 2, 68, 92, 2, 65, 93, 2, 68,
                93, 2, 65, 94, 2, 68, 94, 2, 65, 95, 2, 68, 95, 2, 65, 96, 2, 68, 96, 2, 65,
                97, 2, 68, 97, 2, 65, 98, 2, 68, 98, 2, 65, 99, 2, 68, 99, 2, 65, 100, 2, 68,
                100, 2, 65, 101, 2, 68, 101, 2, 65, 102, 2, 68, 102, 2, 65, 103, 2, 68, 103,
                2, 65, 104, 2, 68, 104, 2, 65, 105, 2, 68, 105, 2, 65, 106, 2, 68, 106, 2, 65,
                107, 2, 68, 107, 2, 65, 108, 2, 68, 108, 2, 65, -68, 2, 68, -68, 2, 65, -124, 3,
                65, -122, 3, 65, -121, 3, 65, -120, 3, 65, -119, 3, 68, -124, 3, 65, -117, 3, 68,
                -117, 3, 68, -116, 3, 68, -115, 3, 68, -114, 3, 65, -116, 3, 68, -113, 3, 65, -112, 3,
                68, -112, 3, 65, -111, 3, 68, -111, 3, 65, -108, 3, 65, -107, 3, 68, -107, 3, 65, -105, 3, 65, -106, 3,
                68, -106, 3, -35, 16, 3};

        FMIParser parser = new FMIParser();

        parser.write(data1, 0, data1.length);
        // With only part of a frame buffered, nextPackage must return null and keep those bytes
        // rather than drop them, or the read after the second write could not complete the frame.
        FMIPacket p1 = parser.nextPackage();
        Assert.assertNull(p1);

        parser.write(data2, 0, data2.length);
        FMIPacket p2 = parser.nextPackage();

        Assert.assertTrue(p2.getPacketID() == PacketID.FleetManagement);
        Assert.assertTrue(p2.getFMPacketID() == FMIPacketID.ProtocolSupport);
    }

    @Test
    public void parse_with_trailing_and_leading_garbage() {
        // Three junk bytes come before the ACK frame and three come after it.
        byte[] data1 = new byte[] {0, 0, (byte)0xFF, 0x10, 0x06, 0x02, (byte)0xa1, (byte)0x00, 0x57, 0x10, 0x03, (byte)0xFE, (byte)0xFE, 0x00};

        FMIParser parser = new FMIParser();

        parser.write(data1, 0, data1.length);
        FMIPacket p1 = parser.nextPackage();

        Assert.assertTrue(p1.getPacketID() == PacketID.ACK);
        Assert.assertTrue(p1.getFMPacketID() == FMIPacketID.Empty);

        // Writing the same buffer again places the first copy's trailing junk directly ahead of
        // the second copy's leading junk, so up to six junk bytes can sit before the next frame
        // start, depending on what the first read consumed.
        parser.write(data1, 0, data1.length);
        FMIPacket p2 = parser.nextPackage();

        Assert.assertTrue(p2.getPacketID() == PacketID.ACK);
        Assert.assertTrue(p2.getFMPacketID() == FMIPacketID.Empty);
    }

    @Test
    public void parse_bad_frame_then_good_frame() {
        // The first frame's checksum is wrong. The parser must step past its start and return the
        // frame after it instead of trying the same start again.
        byte[] data = new byte[] {0x10, 0x06, 0x02, 0x60, 0x00, (byte)0x99, 0x10, 0x03,
                0x10, 0x06, 0x02, 0x60, 0x00, (byte)0x98, 0x10, 0x03};

        FMIParser parser = new FMIParser();

        parser.write(data, 0, data.length);
        FMIPacket p = parser.nextPackage();

        // toByteArray is expected to give back the second frame's bytes unchanged, which also
        // shows the parser did not return the bad first frame.
        Assert.assertArrayEquals(new byte[] {0x10, 0x06, 0x02, 0x60, 0x00, (byte)0x98, 0x10, 0x03}, p.toByteArray());
    }

    @Test
    public void fleet_management_stop_status_bug_fixed() {
        // The payload holds the run 0x10, 0x10, 0x03, which ends with the same two bytes that
        // close every frame in these tests; the parser must treat the doubled 0x10 as data and
        // read on to the final 0x10, 0x03 to report StopStatus.
        byte[] stopStatus = new byte[] {0x10, (byte)0xA1, 0xA, 0x11, 0x02, 0x10, 0x10, 0x03, 0x00, 0x00, 0x68, 0x00, (byte)0xFF, (byte)0xFF, (byte)0xC9, 0x10, 0x03};

        FMIParser parser = new FMIParser();

        parser.write(stopStatus, 0, stopStatus.length);
        FMIPacket p = parser.nextPackage();

        Assert.assertTrue(p.getPacketID() == PacketID.FleetManagement);
        Assert.assertTrue(p.getFMPacketID() == FMIPacketID.StopStatus);
    }

    @Test
    public void checking_double_stuff_unstuff_stuff() {
        byte[] data = new byte[] {0x10, 0x10, 0x10, 0x10};

        byte[] unstuffedData = FMIPacket.unstuff(data);

        // Each adjacent pair of 0x10 bytes collapses to one, so four bytes become two.
        Assert.assertArrayEquals(new byte[] {0x10, 0x10}, unstuffedData);

    }
}
