package com.obmelio.core.utility;

/**
 * Utility class for common tasks involving string objects
 */
public class StringUtils
{
    /**
     * Finds the lowest index of any provided strings within a given string
     *
     * @param source Source string to search
     * @param search Strings to search for
     * @return Index at which a match was found, -1 if none are present
     */
    public static int indexOfAny(String source, String[] search)
    {
        int firstMatchIndex = -1;

        if (source != null && search != null)
        {
            int lowestMatchIndex = Integer.MAX_VALUE;

            for (String searchString : search)
            {
                if (searchString != null)
                {
                    int currentIndex = source.indexOf(searchString);

                    if (currentIndex != -1 && currentIndex < lowestMatchIndex)
                    {
                        lowestMatchIndex = currentIndex;
                    }
                }

            }

            if (lowestMatchIndex != Integer.MAX_VALUE)
            {
                firstMatchIndex = lowestMatchIndex;
            }
        }

        return firstMatchIndex;
    }

    /**
     * Finds the lowest index of any provided characters within a given string
     *
     * @param source Source string to search
     * @param search Chars to search for
     * @return Index at which a match was found, -1 if none are present
     */
    public static int indexOfAny(String source, char[] search)
    {
        int firstMatchIndex = -1;

        if (source != null && search != null)
        {
            int lowestMatchIndex = Integer.MAX_VALUE;

            for (char searchChar : search)
            {
                int currentIndex = source.indexOf(searchChar);

                if (currentIndex != -1 && currentIndex < lowestMatchIndex)
                {
                    lowestMatchIndex = currentIndex;
                }

            }

            if (lowestMatchIndex != Integer.MAX_VALUE)
            {
                firstMatchIndex = lowestMatchIndex;
            }
        }

        return firstMatchIndex;
    }
}
