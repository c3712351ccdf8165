/*
 * Provides a fixed-capacity ring buffer of bytes with stream-style reads and writes, peeking,
 * seeking and byte-pattern search. Two counters only move forward: writes go to the end index and
 * reads come from the start index, and each maps to a slot by taking it modulo the capacity. The
 * used length is therefore simply end minus start. When a read or seek leaves the buffer empty,
 * both counters go back to zero. Search results are offsets from the current read position, ready
 * to pass to seek or peek.
 */
package com.obmelio.core.nmea;

public class Circular {

    private byte[] m_buffer = null;
    /**
     * Capacity in bytes, fixed by the constructor.
     */
    int m_iLength;
    /**
     * Logical position of the next unread byte; it can exceed the capacity until the next reset.
     */
    int m_iStartIndex = 0;
    int m_iEndIndex = 0;

    public Circular(int iLength) {
        m_buffer = new byte[iLength];
        m_iLength = iLength;
        m_iStartIndex = 0;
        m_iEndIndex = 0;
    }

    public int getUsedLength() {
        return m_iEndIndex - m_iStartIndex;
    }

    public int getEmptyLength() {
        return m_iLength - getUsedLength();
    }

    public int getLength() {
        return m_iLength;
    }

    public void reset() {
        m_iStartIndex = 0;
        m_iEndIndex = 0;
    }

    public void clear() {
        reset();
    }

    /**
     * Copies at most as many bytes as there is free space and returns the count actually taken; a
     * null array writes nothing. Example: capacity 8 with start 4 and end 6 has 6 free slots, so
     * writing 7 bytes takes 6, which land in slots 6, 7, 0, 1, 2 and 3, and end becomes 12.
     */
    public int write(byte[] data, int offset, int length) {
        if (data == null) length = 0;
        else {
            if (length > getEmptyLength()) {
                length = getEmptyLength();
            }
            for (int i = offset; i < length + offset; i++) {
                m_buffer[m_iEndIndex % m_iLength] = data[i];
                m_iEndIndex++;
            }
        }
        return length;
    }

    public int write(byte[] data) {
        if (data != null)
            return write(data, 0, data.length);
        else
            return 0;
    }

    public byte[] readAndAppend(int length, byte[] datain) {
        return readAndAppend(length, datain, false);
    }

    /**
     * Returns the requested buffered bytes followed by datain. With peek set, the read position
     * stays where it is.
     */
    public byte[] readAndAppend(int length, byte[] datain, boolean peek) {
        byte[] resp = new byte[datain.length + length];
        read(resp, 0, length, peek);
        System.arraycopy(datain, 0, resp, length, datain.length);

        return resp;
    }

    public byte[] read(int length) {
        return read(length, false);
    }

    /**
     * Clamps the length to what is buffered, so asking for more returns a shorter array. Without
     * peek the start index advances, and a buffer left empty is reset.
     */
    public byte[] read(int length, boolean peek) {
        int i;
        if (length > getUsedLength())
            length = getUsedLength();
        byte[] resp = new byte[length];
        for (i = 0; i < length; i++) {
            resp[i] = m_buffer[(m_iStartIndex + i) % m_iLength];
        }

        if (!peek) {
            m_iStartIndex += length;
        }

        if (m_iStartIndex == m_iEndIndex)
            reset();

        return resp;
    }

    public int read(byte[] dest, int offset, int length) {
        return read(dest, offset, length, false);
    }

    /**
     * Works like the array-returning read but fills dest from offset and returns the count copied,
     * so dest must have room for that many bytes.
     */
    public int read(byte[] dest, int offset, int length, boolean peek) {
        int i;
        //if length > available data then only return available data
        if (length > getUsedLength())
            length = getUsedLength();
        for (i = 0; i < length; i++) {
            dest[offset + i] = m_buffer[(m_iStartIndex + i) % m_iLength];
        }

        if (!peek) {
            m_iStartIndex += length;
        }
        if (m_iStartIndex == m_iEndIndex)
            reset();

        return length;
    }

    /**
     * Consumes four bytes and combines them most- or least-significant byte first; big-endian 0x01
     * 0x02 0x03 0x04 gives 0x01020304. It throws instead of reading a partial value when fewer
     * than four bytes are buffered.
     */
    public int readInteger(boolean bigEndian) {
        if (getUsedLength() < 4) {
            throw new IndexOutOfBoundsException("Must be at least 4 bytes left in buffer");
        }
        int res = 0;
        byte[] data = read(4);
        if (bigEndian) {
            res = (data[0] << 24) + ((data[1] & 0xFF) << 16) + ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
        } else {
            res = (data[3] << 24) + ((data[2] & 0xFF) << 16) + ((data[1] & 0xFF) << 8) + (data[0] & 0xFF);
        }
        return res;
    }

    /**
     * Consumes two bytes without masking the high byte, so the result is a signed 16-bit value.
     * For big-endian 0xFF 0xFE, -1 shifted left by 8 is -256, and adding 254 gives -2.
     */
    public int readShort(boolean bigEndian) {
        if (getUsedLength() < 2) {
            throw new IndexOutOfBoundsException("Must be at least 2 bytes left in buffer");
        }
        int res = 0;
        byte[] data = read(2);
        if (bigEndian) {
            res = (data[0] << 8) + (data[1] & 0xFF);
        } else {
            res = (data[1] << 8) + (data[0] & 0xFF);
        }
        return res;
    }

    /**
     * Consumes one byte and returns it sign-extended, from -128 to 127, or -1 when nothing is
     * buffered. Unlike read, it does not reset the counters when the buffer empties.
     */
    public int readByte() {
        int res = -1;
        if (getUsedLength() > 0) {
            res = m_buffer[(m_iStartIndex++) % m_iLength];
        }
        return res;
    }

    /**
     * Same result as readByte, but the read position does not move.
     */
    public int peekByte() {
        int res = -1;
        if (getUsedLength() > 0) {
            res = m_buffer[m_iStartIndex % m_iLength];
        }
        return res;
    }

    /**
     * Copies length bytes starting start bytes past the read position without consuming them, and
     * returns null when that range runs past the buffered data.
     */
    public byte[] peek(int start, int length) {
        byte[] res;
        int i;
        if (start + length <= getUsedLength()) {
            res = new byte[length];

            for (i = 0; i < length; i++) {
                res[i] = m_buffer[(m_iStartIndex + start + i) % m_iLength];
            }
        } else
            res = null;
        return res;
    }

    /**
     * Skips length unread bytes; a negative length throws, and skipping to or past the end
     * discards everything by resetting.
     */
    public void seek(int length) {
        if (length < 0)
            throw new IndexOutOfBoundsException();
        else {
            m_iStartIndex += length;
            if (m_iStartIndex >= m_iEndIndex) {
                reset();
            }
        }


    }

    public int findData(byte[][] datas) {
        return findData(datas, 0);
    }

    /**
     * Searches for each byte sequence in full and returns the smallest offset found, or -1. With
     * unread A B C D, the patterns {C D} and {B} give 1.
     */
    public int findData(byte[][] datas, int startIndex) {
        int index = -1;
        int res;
        for (byte[] data : datas) {
            if ((res = findData(data, false, startIndex)) != -1 && (index == -1 || index > res)) {
                index = res;
            }
        }
        return index;
    }

    public int findData(byte data) {
        return findData(data, 0);
    }

    /**
     * Scans from startIndex bytes past the read position and returns the first match as an offset
     * from the read position, or -1.
     */
    public int findData(byte data, int startIndex) {
        int i;
        int index = -1;
        for (i = startIndex + m_iStartIndex; i < m_iEndIndex; i++) {
            if (m_buffer[i % m_iLength] == data) {
                index = i - m_iStartIndex;
                break;
            }
        }
        return index;
    }

    public int findData(byte[] data, boolean oneOf) {
        return findData(data, oneOf, 0);
    }

    /**
     * With oneOf true, any single byte of data counts and the earliest hit wins; with oneOf false,
     * the whole array must appear in order.
     */
    public int findData(byte[] data, boolean oneOf, int startIndex) {
        if (!oneOf) {
            return findData(data, startIndex);
        } else {
            // only one needs to be present
            int index = -1;
            int res;
            for (byte entry : data) {
                res = findData(entry, startIndex);
                if (res != -1 && (index == -1 || res < index)) {
                    index = res;
                }
            }
            return index;
        }
    }

    public int findData(byte[] data) {
        return findData(data, 0);
    }

    /**
     * Tries each position where the pattern still fits before the end index and compares byte by
     * byte, stopping at the first mismatch; a null or empty pattern returns -1. For unread A B A
     * C, searching A C tests offsets 0, 1 and 2 and returns 2.
     */
    public int findData(byte[] data, int startIndex) {
        int i;
        int s;
        int index = -1;

        if (data == null || data.length == 0) {
            return index;
        }

        int length = data.length;

        for (i = m_iStartIndex + startIndex; i <= m_iEndIndex - length; i++) {
            int dataIndex = 0;
            for (s = i; s < i + length; s++) {
                if (m_buffer[s % m_iLength] == data[dataIndex]) {
                    dataIndex++;
                    if (dataIndex == length) {
                        index = i - m_iStartIndex;
                        break;
                    }
                } else
                    break;
            }
            if (index != -1) break;
        }
        return index;
    }

    /**
     * Returns a new array holding length bytes copied from source at offset, or null when source
     * is null.
     */
    public static byte[] CopyArray(byte[] source, int offset, int length) {
        byte[] dest = null;
        if (source != null) {
            dest = new byte[length];
            System.arraycopy(source, offset, dest, 0, length);
        }
        return dest;
    }

    /**
     * Converts a string to a byte array.
     * NOTE: Only the lower 8-bits of each character is copied!
     * I.e. 0x0048 0x0065 0x006C 0x006C 0x006F is copied as 0x48 0x65 0x6C 0x6C 0x6F
     *
     * @param string String to convert to bytearray.
     * @returns ByteArray.
     */
    public static byte[] StringToByteArray(String string) {
        char[] chars = string.toCharArray();
        int length = chars.length;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    @Override
    public String toString() {
        return "UsedLength: " + getUsedLength();
    }
}
