package com.obmelio.core.utility;

/**
 * Class that implements checksum verification for NMEA data packets.
 * <p/>
 * The checksum is calculated by XOR'ing all the characters after a leading $ (if present) up to, but not including,
 * the first * character (or up to the end if there is none). The result is presented as a two character hexadecimal
 * string (using uppercase A to F).
 */
public class NmeaChecksumVerifier implements IChecksumVerifier
{
    @Override
    public String getSum(String data)
    {
        if (data.startsWith("$"))
        {
            // Strip starting $ for checksum calculation
            data = data.substring(1, data.length());
        }

        int checksumIndex = data.indexOf('*');

        if (checksumIndex == -1)
        {
            checksumIndex = data.length();
        }

        int checkSum = 0x0;

        for (int i = 0; i < checksumIndex; ++i)
        {
            checkSum = checkSum ^ data.charAt(i);
        }

        String checkSumHex = Integer.toHexString(checkSum);

        // Pad with a leading zero if sum-hex < 2 digits.
        String appendHex = checkSumHex.length() == 1 ? "0" + checkSumHex : checkSumHex;

        return appendHex.toUpperCase();
    }

    @Override
    public boolean checkSum(String data, String expectedSum)
    {
        return getSum(data).equals(expectedSum);
    }
}
