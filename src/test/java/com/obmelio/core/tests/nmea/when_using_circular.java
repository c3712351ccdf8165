/*
 * Tests for a fixed-capacity byte ring buffer: consuming and peeking reads, writes that stop when
 * the buffer is full, big- and little-endian short and int reads, seeking, and searches for a
 * byte, a byte sequence or any of a set of bytes. Init runs before every test and builds a new
 * 32-byte buffer, so tests share no state. Within a test, each assertion depends on the writes,
 * reads and seeks before it, so changing their order changes the expected values.
 */
package com.obmelio.core.tests.nmea;

import com.obmelio.core.nmea.Circular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class when_using_circular {

	// Class under test
    private Circular m_cirbuf = null;
    /**
     * Capacity of the buffer under test; the fill checks rely on 32 = 13 + 13 + 6 when the 13-byte
     * input is written three times.
     */
    private final int BUFFER_SIZE = 32;

    @Before
    public void Init () {
    	// A fresh instance per test keeps the read position and fill level from leaking between
    	// tests.
    	m_cirbuf = new Circular (BUFFER_SIZE);
    }

    @Test
    public void ReadByteShortInteger () {
        byte [] in = new byte [] { 0, 1, 2 };

        m_cirbuf.write (in);

        assertEquals (0, m_cirbuf.readByte ());
        assertEquals (1, m_cirbuf.readByte ());
        assertEquals (2, m_cirbuf.readByte ());
        // An empty buffer makes readByte return -1, which no stored byte can be confused with,
        // because the test reads values such as 0 and 2 back as non-negative ints.
        assertEquals (-1, m_cirbuf.readByte ());

        byte [] s = new byte[] {16, 32, 48, 64};        
        m_cirbuf.write (s);
        // With true the first byte is the high one: 16 and 32 are 0x10 and 0x20, giving 0x1020.
        assertEquals (0x1020, m_cirbuf.readShort (true));
        // With false the first byte is the low one: 48 and 64 are 0x30 and 0x40, giving 0x4030.
        assertEquals (0x4030, m_cirbuf.readShort (false));     
        Boolean overflowOccured = false;
        try
        {
        	// The buffer is empty here, and readShort must throw IndexOutOfBoundsException instead
        	// of returning -1 as readByte does.
        	m_cirbuf.readShort (true);
        	overflowOccured = false;
        }
        catch(IndexOutOfBoundsException ex)
        {
        	overflowOccured = true;
        }
        assertEquals(true, overflowOccured);
     
        byte [] i = new byte[] {16, 32, 48, 64, 80, 96, 112, 121};  
        m_cirbuf.write (i);
        // Big-endian: 0x10, 0x20, 0x30, 0x40 become 0x10203040.
        assertEquals (0x10203040, m_cirbuf.readInteger (true));
        // Little-endian: 80, 96, 112, 121 are 0x50, 0x60, 0x70, 0x79, read back as 0x79706050.
        assertEquals (0x79706050, m_cirbuf.readInteger (false));
        overflowOccured = false;
        try
        {
        	// All eight bytes were consumed, so even a two-byte read must fail.
        	m_cirbuf.readShort (true);
        	overflowOccured = false;
        }
        catch(IndexOutOfBoundsException ex)
        {
        	overflowOccured = true;
        }
        assertEquals(true, overflowOccured);
    }

    @Test
    public void TestPeekByte () {
        //
        // Testing peekByte
        //
        assertTrue (m_cirbuf.peekByte () == -1);
        m_cirbuf.write (new byte[] { 1, 2 });
        assertTrue (m_cirbuf.peekByte () == 0x01);
        // Peeking twice returns the same byte, so peekByte does not advance the read position.
        assertTrue (m_cirbuf.peekByte () == 0x01);
        m_cirbuf.seek (1);
        assertTrue (m_cirbuf.peekByte () == 0x02);
        // After skipping both bytes, peekByte reports -1 for an empty buffer.
        m_cirbuf.seek (1);
        assertTrue (m_cirbuf.peekByte () == -1);
    }

    @Test
    public void TestFindDataArrayOfByteArrays () {
        //
        // Testing findData
        //
        m_cirbuf.write (new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 });
        byte [][] a = new byte[][] { new byte[] { 8, 9 }, new byte[] { 3, 4 } };
        // With several patterns the earliest match wins, whatever order the patterns are listed
        // in: {3,4} at offset 3 beats {8,9} at offset 8.
        assertEquals (m_cirbuf.findData (a), 3);

        a = new byte[][] { new byte[] { 1, 2 }, new byte[] { 6 } };
        assertEquals (m_cirbuf.findData (a), 1);
        // Searching from offset 2 skips the {1,2} match at 1, so {6} at 6 is found.
        assertEquals (m_cirbuf.findData (a, 2), 6);
    }

    @Test
    public void TestReadAndAppendPeek () {
        byte [] val = new byte[] { (byte)30, (byte)40 };

        m_cirbuf.write (new byte[] { 0, 1, 2 });
        // The result is the 3 buffered bytes followed by the 2 appended bytes, so its length is 5.
        byte [] b = m_cirbuf.readAndAppend (3, val, true);
        assertEquals (b.length, 5);
        assertEquals (b [0], (byte)0);
        assertEquals (b [1], (byte)1);
        assertEquals (b [2], (byte)2);
        assertEquals (b [3], (byte)30);
        assertEquals (b [4], (byte)40);
        // With peek true the three bytes stay in the buffer.
        assertEquals (m_cirbuf.getUsedLength (), 3);

        // Repeat with peek == false
        b = m_cirbuf.readAndAppend (3, val, false);
        assertEquals (b.length, 5);
        assertEquals (b [0], (byte)0);
        assertEquals (b [1], (byte)1);
        assertEquals (b [2], (byte)2);
        assertEquals (b [3], (byte)30);
        assertEquals (b [4], (byte)40);
        // With peek false the same bytes are returned but consumed, leaving the buffer empty.
        assertEquals (m_cirbuf.getUsedLength (), 0);
    }

    @Test
    public void TestReadAndAppend () {
        m_cirbuf.write (new byte[] { 0, 1, 2 });
        // Read and append
        byte [] b = m_cirbuf.readAndAppend (3, new byte[] { (byte)30,(byte)40 });

        assertEquals (b.length, 5);

        assertEquals (b [0], (byte)0);
        assertEquals (b [1], (byte)1);
        assertEquals (b [2], (byte)2);
        assertEquals (b [3], (byte)30);
        assertEquals (b [4], (byte)40);
    }

     
    @Test (expected=IndexOutOfBoundsException.class) 
    public void TestSeekNegative () {
        // A negative seek distance must throw IndexOutOfBoundsException.
        m_cirbuf.seek (-1);
    }

    @Test
    public void TestPeek () {
        byte[] in = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
        m_cirbuf.write (in);

        byte[] b = m_cirbuf.read (2, true);

        assertEquals (b.length, 2);
        assertEquals (b [0], 0);
        assertEquals (b [1], 1);

        // A peeking read leaves all 13 bytes in place.
        assertEquals (m_cirbuf.getUsedLength (), 13);

        // Repeat with peek == false;
        b = m_cirbuf.read (2, false);

        // The consuming read returns 0 and 1 again, because the earlier peek did not move the read
        // position.
        assertEquals (b.length, 2);
        assertEquals (b [0], 0);
        assertEquals (b [1], 1);

        assertEquals (m_cirbuf.getUsedLength (), 11);

        //-------------------------------------------
        // Repeat whole thing reading into a caller-supplied array

        m_cirbuf.clear ();
        // Add information
        m_cirbuf.write (in);

        // Now read part of it
        b = new byte[2];
        // The four-argument form fills the caller's array from offset 0 and returns the bytes
        // there.
        m_cirbuf.read (b, 0, 2, true);

        assertEquals (b.length, 2);

        assertEquals (b [0], 0);
        assertEquals (b [1], 1);

        assertEquals (m_cirbuf.getUsedLength (), 13);

        // Repeat with peek == false;
        m_cirbuf.read (b, 0, 2, false);

        assertEquals (b.length, 2);

        assertEquals (b [0], 0);
        assertEquals (b [1], 1);

        assertEquals (m_cirbuf.getUsedLength (), 11);
   
    }

    @Test
    public void TestReadWrite () {
        final byte [] in = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
        // Test initial lengths
        assertEquals (m_cirbuf.getLength (), BUFFER_SIZE);
        assertEquals (m_cirbuf.getEmptyLength (), BUFFER_SIZE);
        assertEquals (m_cirbuf.getUsedLength (), 0);

        // write returns how many bytes were stored, here all 2 requested.
        int x = m_cirbuf.write (in, 0, 2);

        assertEquals (x, 2);
        assertEquals (m_cirbuf.getEmptyLength (), BUFFER_SIZE - 2);
        assertEquals (m_cirbuf.getUsedLength (), 2);

        // Now get information (and expect only 2 bytes to be returned)
        byte [] b = m_cirbuf.read (256);

        // Asking for 256 bytes returns only the 2 available, not a padded array.
        assertEquals (b.length, 2);
        assertEquals (b [0], 0);
        assertEquals (b [1], 1);
        assertEquals (m_cirbuf.getUsedLength (), 0);

        // Add information again
        m_cirbuf.write (in, 0, 2);
        m_cirbuf.write (in, 0, 2);
        m_cirbuf.write (in, 0, 2);

        assertEquals (m_cirbuf.getUsedLength (), 6);

        b = m_cirbuf.read (4);

        assertEquals (b.length, 4);
        assertEquals (m_cirbuf.getUsedLength (), 2);
        // The three writes stored 0,1,0,1,0,1, so the third and fourth bytes read are again 0 and
        // 1.
        assertEquals (b [2], 0); // First byte from in
        assertEquals (b [3], 1); // Second byte from in

        b = m_cirbuf.read (4);

        // Only 2 of the 4 requested bytes remain, so the array is shorter.
        assertEquals (b.length, 2);

        m_cirbuf.reset ();

        x = m_cirbuf.write (in);

        // We should be able to write all we have
        assertEquals (13, x);
        assertEquals (13, m_cirbuf.getUsedLength ());
        assertEquals (m_cirbuf.getLength () - m_cirbuf.getUsedLength (), m_cirbuf.getEmptyLength ());

        // and once again; the write after that only fits 6 bytes
        x = m_cirbuf.write (in);
        assertEquals (13, x);
        assertEquals (m_cirbuf.getUsedLength (), 26);
        x = m_cirbuf.write (in);
        // 26 bytes are stored and only 32 - 26 = 6 are free, so the write stores 6 of 13 bytes and
        // does not throw.
        assertEquals (x, 6);
        assertEquals (m_cirbuf.getUsedLength (), BUFFER_SIZE);
        x = m_cirbuf.write (in);
        // A full buffer accepts nothing and reports 0.
        assertEquals (x, 0);
        assertEquals (m_cirbuf.getUsedLength (), BUFFER_SIZE);

        // Now take all bytes again
        b = m_cirbuf.read (BUFFER_SIZE);

        assertEquals (b.length, 32);
        assertEquals (m_cirbuf.getUsedLength (), 0);

        for (int i = 0; i < BUFFER_SIZE; i++) {
            // The content is in, in and the first 6 bytes of in, so byte i is i % 13; for example
            // i = 26 gives 0 and i = 31 gives 5.
            assertEquals (b [i], i % 13);
        }

        // All eaten up at this point, so try another little test
        m_cirbuf.write (in, 0, 10);
        m_cirbuf.read (5);

        assertEquals (m_cirbuf.getUsedLength (), 5);

        m_cirbuf.write (in, 0, 10);
        m_cirbuf.read (5);

        assertEquals (m_cirbuf.getUsedLength (), 10);

        m_cirbuf.write (in, 0, 10);
        m_cirbuf.read (10);

        assertEquals (m_cirbuf.getUsedLength (), 10);

        m_cirbuf.write (in, 0, 10);

        assertEquals (m_cirbuf.getUsedLength (), 20);

        b = m_cirbuf.read (256);

        assertEquals (b.length, 20);

        for (int i = 0; i < 20; i++) {
            // Trace: 5..9 remain after the first read, 0..9 after the second and third, and the
            // last write adds 0..9 again, so byte i is i % 10.
            assertEquals (b [i] , i % 10);
        }
    }

    @Test
    public void TestReadWrite2 () {
        final byte [] in = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

        byte [] buffOut = new byte [256];
        
        // Test initial lengths
        assertEquals (m_cirbuf.getLength (), BUFFER_SIZE);
        assertEquals (m_cirbuf.getEmptyLength (), BUFFER_SIZE);
        assertEquals (m_cirbuf.getUsedLength (), 0);

        int x = m_cirbuf.write (in, 0, 2);

        assertEquals (x, 2);
        assertEquals (m_cirbuf.getEmptyLength (), BUFFER_SIZE - 2);
        assertEquals (m_cirbuf.getUsedLength (), 2);

        // Now test read
        x = m_cirbuf.read (buffOut, 0, 256);

        // The array form also returns the count actually copied, 2 of the 256 requested.
        assertEquals (x, 2);
        assertEquals (buffOut [0], 0);
        assertEquals (buffOut [1], 1);
        assertEquals (m_cirbuf.getUsedLength (), 0);

        m_cirbuf.write (in, 0, 2);
        m_cirbuf.write (in, 0, 2);
        m_cirbuf.write (in, 0, 2);

        assertEquals (m_cirbuf.getUsedLength (), 6);

        // Offset 2, Count 4 to buffOut
        x = m_cirbuf.read (buffOut, 2, 4);

        assertEquals (x, 4);
        assertEquals (m_cirbuf.getUsedLength (), 2);
        // Bytes go to buffOut from offset 2, so 0,1,0,1 land at 2..5 and positions 4 and 5 hold
        // the second 0,1 pair.
        assertEquals (buffOut [4], 0); // First byte from in
        assertEquals (buffOut [5], 1); // Second byte from in

        // Offset 0, Count 4 to buffOut
        x = m_cirbuf.read (buffOut, 0, 4);

        // Only the last 2 of the 6 written bytes were left.
        assertEquals (x, 2);

        m_cirbuf.clear ();

        x = m_cirbuf.write (in);

        // We should be able to write all 
        assertEquals (13, x);
        assertEquals (13, m_cirbuf.getUsedLength ());
        assertEquals (m_cirbuf.getLength () - m_cirbuf.getUsedLength (), m_cirbuf.getEmptyLength ());

        // and once again; the write after that only fits 6 bytes
        x = m_cirbuf.write (in);
        assertEquals (13, x);
        assertEquals (m_cirbuf.getUsedLength (), 26);

        x = m_cirbuf.write (in);
        assertEquals (x, 6);
        assertEquals (m_cirbuf.getUsedLength (), BUFFER_SIZE);

        x = m_cirbuf.write (in);
        assertEquals (x, 0);
        assertEquals (m_cirbuf.getUsedLength (), BUFFER_SIZE);

        // Now take all bytes again
        x = m_cirbuf.read (buffOut, 0, BUFFER_SIZE);

        assertEquals (x, BUFFER_SIZE);
        assertEquals (m_cirbuf.getUsedLength (), 0);

        for (int i = 0; i < BUFFER_SIZE; i++) {
            assertEquals (buffOut [i], i % 13);
        }

        // All eaten up at this point. Try another little test
        m_cirbuf.write (in, 0, 10);
        m_cirbuf.read (5);

        assertEquals (m_cirbuf.getUsedLength (), 5);

        m_cirbuf.write (in, 0, 10);
        m_cirbuf.read (5);

        assertEquals (m_cirbuf.getUsedLength (), 10);

        m_cirbuf.write (in, 0, 10);
        m_cirbuf.read (10);

        assertEquals (m_cirbuf.getUsedLength (), 10);

        m_cirbuf.write (in, 0, 10);

        assertEquals (m_cirbuf.getUsedLength (), 20);

        x = m_cirbuf.read (buffOut, 0, 256);

        assertEquals (x, 20);

        for (int i = 0; i < 20; i++) {
            assertEquals (buffOut [i], i % 10);
        }
    }


    @Test
    public void TestFindDataWithOffset ()
    {
        final byte[] search = new byte[] {1, 2};
        m_cirbuf.write (new byte[] {0, 1,1,0,1,2,3,2,4,5,11,1,2});

        // A single-byte search from offset 2 finds the 1 at index 2 and skips the one at 1.
        assertEquals (2, m_cirbuf.findData ((byte)1, 2));
        // With true, a match is any single byte from the set, so from 3 the first 1 or 2 is the 1
        // at index 4.
        assertEquals (4, m_cirbuf.findData (search,true, 3));
        // From 6 the first byte in the set {1,2} is the lone 2 at index 7, even though it is not
        // followed by the sequence.
        assertEquals (7, m_cirbuf.findData (search,true, 6));
        // Without the flag the whole sequence must match, as with false on the next line: the only
        // {1,2} at or after 6 starts at 11.
        assertEquals (11, m_cirbuf.findData (search, 6));
        assertEquals (11, m_cirbuf.findData (search, false, 6));
        // The first full {1,2} sequence starts at index 4, at 0 and 1 there is only 1,1.
        assertEquals (4, m_cirbuf.findData (search, 0));
    }

    @Test
    public void TestFindData () {
        final byte [] in   = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
        final byte [] find = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        final byte [] fnf  = new byte[] { 0x43, 0x05, 0x03, 4};
        final byte [] find2 = new byte[] { 7,8 };

        m_cirbuf.write (in, 0, 10);

        assertEquals (m_cirbuf.findData (in [7]), 7);
        assertEquals (m_cirbuf.findData (find2), 7);
        m_cirbuf.reset ();

        m_cirbuf.write (in, 0, 10);
        m_cirbuf.write (in, 0, 10);
        // These steps read 30 bytes in all, yet the searches below return 0 for the first byte, so
        // offsets count from the oldest unread byte.
        m_cirbuf.read (10);

        m_cirbuf.write (in, 0, 10);
        m_cirbuf.read (10);

        m_cirbuf.write (in, 0, 10);
        m_cirbuf.read (10);

        assertEquals (m_cirbuf.findData (find), 0);
        assertEquals (m_cirbuf.findData (find2), 7);
        assertEquals (m_cirbuf.findData (find, false), 0);
        assertEquals (m_cirbuf.findData (find2, false), 7);

        assertEquals (m_cirbuf.findData ((byte)6), 6);
        assertEquals (m_cirbuf.findData (find, true), 0);
        // In any-byte mode the first stored value found in {0x43,5,3,4} is 3, at offset 3.
        assertEquals (m_cirbuf.findData (fnf, true), 3);
        // An empty pattern finds nothing and yields -1.
        assertEquals (m_cirbuf.findData (new byte [] {}), -1);

    }

    @Test
    public void TestSeek () {
        byte [] in = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
        
        m_cirbuf.write (in);

        // Test seek
        m_cirbuf.seek (5);
        // seek consumes bytes: skipping 5 of 13 leaves 8.
        assertEquals (m_cirbuf.getUsedLength (), 8);

        byte [] s = m_cirbuf.read (256);

        // Inspect data
        assertEquals (s [0], 5);
        assertEquals (s [7], 12);
        assertEquals (s.length, 8);

        m_cirbuf.write (in);
        m_cirbuf.write (in);
        // The buffer was empty, so these writes store 13, 13 and then only 6 bytes, 32 in all.
        m_cirbuf.write (in);

        m_cirbuf.seek (20);

        // Offset 20 lies inside the second copy of in, at index 20 - 13 = 7, so the next byte is
        // 7.
        assertEquals (m_cirbuf.read (256) [0], 7);
        // The read(256) above consumed the remaining 12 bytes, so this seeks by 0, which must be
        // accepted and leave the buffer empty.
        m_cirbuf.seek (m_cirbuf.getUsedLength ());

        assertEquals (m_cirbuf.getUsedLength (), 0);
    }
}
