package com.obmelio.core.utility;

/**
 * Contract for a service that can calculate and verify checksums for data
 */
public interface IChecksumVerifier
{
    /**
     * Calculates the checksum of the given data and compares it with the given.
     *
     * @param data Data
     * @param expectedSum Checksum to compare
     * @return True if given and calculated checksums match, False otherwise
     */
    boolean checkSum(String data, String expectedSum);

    /**
     * Calculates a checksum for the given data
     *
     * @param data Data
     * @return A checksum
     */
    String getSum(String data);
}
