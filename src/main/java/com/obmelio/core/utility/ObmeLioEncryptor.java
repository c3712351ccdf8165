package com.obmelio.core.utility;

/**
 * Class ObmeLioEncryptor
 */
public class ObmeLioEncryptor implements IEncryptor
{
    /**
     * encryptPassword
     * <p/>
     * This method simply encodes the password (or any string) provided. The password is reversed,
     * letters A to Z are inverted with their case swapped and numbers 0 to 9 are inverted as well.
     * Any other characters are dropped.
     *
     * @param password - String that need to be encrypted/encoded.
     * @return String - the encrypted/encoded representation of the password.
     */
    @Override
    public String encryptPassword(String password)
    {
        StringBuilder encodedPassword = null;

        if (password != null)
        {
            encodedPassword = new StringBuilder();

            for (int i = password.length() - 1; i >= 0; --i)
            {
                int characterValue = password.charAt(i);

                if (characterValue >= 48 && characterValue <= 57)
                {
                    // 0 - 9
                    int encodingValue = characterValue - 48;

                    encodedPassword.append((char) (57 - encodingValue));
                }
                else if (characterValue >= 97 && characterValue <= 122)
                {
                    // a - z
                    int encodingValue = characterValue - 97;

                    encodedPassword.append((char) (90 - encodingValue));
                }
                else if (characterValue >= 65 && characterValue <= 90)
                {
                    // A - Z
                    int encodingValue = characterValue - 65;

                    encodedPassword.append((char) (122 - encodingValue));
                }
            }
        }

        return encodedPassword != null ? encodedPassword.toString() : null;
    }
}
