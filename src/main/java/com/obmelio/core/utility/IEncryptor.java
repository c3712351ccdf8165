package com.obmelio.core.utility;

/**
 * Contract for a password encryptor
 */
public interface IEncryptor
{
    /**
     * Encrypts a given password
     * @param password Plain text password
     * @return Encrypted password
     */
    String encryptPassword(String password);
}
