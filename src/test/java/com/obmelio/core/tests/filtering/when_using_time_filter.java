/*
 * Tests TimeFilter with a tracker-interval setting of 20. Each test checks a newer point,
 * timestamped a fixed number of seconds after now, against an older point stamped now. Both tests,
 * at offsets of 70 and 50 seconds, assert that no discard is advised. The point under test is
 * passed first and the older point second.
 */
package com.obmelio.core.tests.filtering;

import com.obmelio.core.DynamicTrackingInterval;
import com.obmelio.core.TrackPoint;
import com.obmelio.core.filtering.ITrackpointFilter;
import com.obmelio.core.filtering.TimeFilter;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.settings.SettingsProfile;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class when_using_time_filter {
 
    @Test
    public void if_time_elapsed_more_than_settings_interval_elapsed_dont_recommend_filter() {
        
        //Fixture setup
        final SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        final ILogger loggerMock = Mockito.mock(ILogger.class);
        final DynamicTrackingInterval dynamicTrackingIntervalMock = Mockito.mock(DynamicTrackingInterval.class);
        
        // Only getTrackerInterval is stubbed; the DynamicTrackingInterval mock returns default
        // values for any call.
        Mockito.when(settingsProfileMock.getTrackerInterval()).thenReturn(20);
        
        final ITrackpointFilter sut = new TimeFilter(loggerMock);
        
        // Date.setSeconds is lenient, so a value past 59 rolls over into the following minute;
        // adding 70 therefore moves the timestamp 70 seconds ahead instead of failing.
        final Date dateInFuture = new Date();
        dateInFuture.setSeconds(dateInFuture.getSeconds() + 70);
        
        final TrackPoint toBeCheckedTrackPoint = new TrackPoint(1.0d, 1.0d, null, null, null, null, dateInFuture);
        // The older point is stamped at construction time and carries a bearing of 0.0, while the
        // point under test has a null bearing.
        final TrackPoint lastTrackPoint = new TrackPoint(1.0d, 1.0d, null, null, 0.0f, null, new Date());
        
        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(toBeCheckedTrackPoint, lastTrackPoint, settingsProfileMock, dynamicTrackingIntervalMock);
        
        //Verify outcome
        Assert.assertFalse(result);
        
    }

    /**
     * The newer point is 50 seconds ahead, which still exceeds the interval value of 20; as in the
     * previous test, the assertion is that the point is kept.
     */
    @Test
    public void if_time_elapsed_less_than_settings_interval_elapsed_recommend_filter() {
        
        //Fixture setup
        final SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        final ILogger loggerMock = Mockito.mock(ILogger.class);
        final DynamicTrackingInterval dynamicTrackingIntervalMock = Mockito.mock(DynamicTrackingInterval.class);

        Mockito.when(settingsProfileMock.getTrackerInterval()).thenReturn(20);

        final ITrackpointFilter sut = new TimeFilter(loggerMock);

        final Date dateInFuture = new Date();
        // Adding 50 to the current second often passes 59, and the same rollover carries the extra
        // seconds into the next minute.
        dateInFuture.setSeconds(dateInFuture.getSeconds() + 50);

        final TrackPoint toBeCheckedTrackPoint = new TrackPoint(1.0d, 1.0d, null, null, null, null, dateInFuture);
        final TrackPoint lastTrackPoint = new TrackPoint(1.0d, 1.0d, null, null, 0.0f, null, new Date());

        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(toBeCheckedTrackPoint, lastTrackPoint, settingsProfileMock, dynamicTrackingIntervalMock);

        //Verify outcome
        Assert.assertFalse(result);

    }

}
