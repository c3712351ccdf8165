package com.obmelio.core.utility;

import java.util.Date;

/**
 * Date and time utilities
 */
public class DateUtils
{
    /**
     * Returns the absolute difference in seconds between two given dates
     *
     * @param date1 First date
     * @param date2 Second date
     * @return Absolute difference
     */
    public static long timeDifferenceInSecondsAbs(Date date1, Date date2)
    {
        return Math.abs(timeDifferenceInSeconds(date1, date2));
    }

    /**
     * Returns the difference in seconds between two given dates
     *
     * @param date1 First date
     * @param date2 Second date
     * @return Difference
     */
    public static long timeDifferenceInSeconds(Date date1, Date date2)
    {
        return (date1.getTime() - date2.getTime())/1000;
    }
}
