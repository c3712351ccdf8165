/*
 * Unit tests that fix when BearingFilter advises discarding a track point. Each test builds two
 * TrackPoint values, stubs the direction-change setting at 20 and asserts the boolean returned by
 * shouldDiscardTrackpoint. When both points carry a bearing, the tests expect a discard for a
 * difference of 20 or less and expect the point to be kept for more than 20. When one point has a
 * null bearing, the tests instead move the other point's position relative to it. The first five
 * tests pass the points as (last, latest), and the later ones pass the newer point first.
 */
package com.obmelio.core.tests.filtering;

import com.obmelio.core.DynamicTrackingInterval;
import com.obmelio.core.TrackPoint;
import com.obmelio.core.filtering.BearingFilter;
import com.obmelio.core.filtering.ITrackpointFilter;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.settings.SettingsProfile;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Holds no fields; every test builds its own mocks and points, so the tests share no state and can
 * run in any order.
 */
public class when_using_bearing_filter {
    
    
    /**
     * Bearings 45.0 and 44.9 differ by about 0.1, well under the threshold of 20, so a discard is
     * expected.
     */
    @Test
    public void if_bearing_present_and_difference_negatively_less_than_settings_filter_recommends_discard() {
        
        //Fixture setup
        final SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        final ILogger loggerMock = Mockito.mock(ILogger.class);
        final DynamicTrackingInterval dynamicTrackingIntervalMock = Mockito.mock(DynamicTrackingInterval.class);
        
        // Only this getter is stubbed; because SettingsProfile is a Mockito mock, any other getter
        // returns 0 or null.
        Mockito.when(settingsProfileMock.getTrackerDirectionChange()).thenReturn(20);
        
        final Double altitude = 1.0d;
        final Double latitude = 1.0d;
        final Double longitude = 1.0d;
        final Float accuracy = 1.0f;
        final Float bearing = 45.0f;
        // Speed reuses the accuracy value of 1.0.
        final Float speed = accuracy;
        
        // Both points share position, altitude, accuracy and speed, so the bearing is the only
        // field that differs, apart from timestamps taken moments apart.
        final TrackPoint last = new TrackPoint(latitude, longitude, altitude, accuracy, bearing, speed, new Date());
        final TrackPoint latest = new TrackPoint(latitude, longitude, altitude, accuracy, 44.9f, speed, new Date());
        
        final ITrackpointFilter sut = new BearingFilter(loggerMock);
        
        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(last, latest, settingsProfileMock, dynamicTrackingIntervalMock);
        
        //Verify outcome
        Assert.assertTrue(result);
        
    }

    /**
     * 45.1 minus 45.0 is about 0.1, under 20; this mirrors the previous test with the turn going
     * the other way.
     */
    @Test
    public void if_bearing_present_and_difference_positively_less_than_settings_filter_recommends_discard() {
        
        //Fixture setup
        final SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        final ILogger loggerMock = Mockito.mock(ILogger.class);
        final DynamicTrackingInterval dynamicTrackingIntervalMock = Mockito.mock(DynamicTrackingInterval.class);
        
        Mockito.when(settingsProfileMock.getTrackerDirectionChange()).thenReturn(20);
        
        final Double altitude = 1.0d;
        final Double latitude = 1.0d;
        final Double longitude = 1.0d;
        final Float accuracy = 1.0f;
        final Float bearing = 45.0f;
        final Float speed = accuracy;
        
        final TrackPoint last = new TrackPoint(latitude, longitude, altitude, accuracy, bearing, speed, new Date());
        final TrackPoint latest = new TrackPoint(latitude, longitude, altitude, accuracy, 45.1f, speed, new Date());
        
        final ITrackpointFilter sut = new BearingFilter(loggerMock);
        
        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(last, latest, settingsProfileMock, dynamicTrackingIntervalMock);
        
        //Verify outcome
        Assert.assertTrue(result);
        
    }

    /**
     * 65.1 minus 45.0 is 20.1, just over the threshold of 20, so the point is kept; accuracy is
     * 0.0 here rather than 1.0.
     */
    @Test
    public void if_bearing_present_and_difference_positively_more_than_settings_filter_doesnt_recommend_discard() {
        
        //Fixture setup
        final SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        final ILogger loggerMock = Mockito.mock(ILogger.class);
        final DynamicTrackingInterval dynamicTrackingIntervalMock = Mockito.mock(DynamicTrackingInterval.class);
        
        Mockito.when(settingsProfileMock.getTrackerDirectionChange()).thenReturn(20);
        
        final Double altitude = 1.0d;
        final Double latitude = 1.0d;
        final Double longitude = 1.0d;
        final Float accuracy = 0.0f;
        final Float bearing = 45.0f;
        final Float speed = 1.0f;
        
        final TrackPoint last = new TrackPoint(latitude, longitude, altitude, accuracy, bearing, speed, new Date());
        final TrackPoint latest = new TrackPoint(latitude, longitude, altitude, accuracy, 65.1f, speed, new Date());
        
        final ITrackpointFilter sut = new BearingFilter(loggerMock);
        
        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(last, latest, settingsProfileMock, dynamicTrackingIntervalMock);
        
        //Verify outcome
        Assert.assertFalse(result);
        
    }

    /**
     * 45.0 minus 24.9 is 20.1, just over 20 in the counter-clockwise direction, so no discard is
     * expected.
     */
    @Test
    public void if_bearing_present_and_difference_negatively_more_than_settings_filter_doesnt_recommend_discard() {
     
        //Fixture setup
        final SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        final ILogger loggerMock = Mockito.mock(ILogger.class);
        final DynamicTrackingInterval dynamicTrackingIntervalMock = Mockito.mock(DynamicTrackingInterval.class);

        Mockito.when(settingsProfileMock.getTrackerDirectionChange()).thenReturn(20);

        final Double altitude = 1.0d;
        final Double latitude = 1.0d;
        final Double longitude = 1.0d;
        final Float accuracy = 0.0f;
        final Float bearing = 45.0f;
        final Float speed = 1.0f;

        final TrackPoint last = new TrackPoint(latitude, longitude, altitude, accuracy, bearing, speed, new Date());
        final TrackPoint latest = new TrackPoint(latitude, longitude, altitude, accuracy, 24.9f, speed, new Date());

        final ITrackpointFilter sut = new BearingFilter(loggerMock);

        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(last, latest, settingsProfileMock, dynamicTrackingIntervalMock);

        //Verify outcome
        Assert.assertFalse(result);

    }

    /**
     * Both points get the same bearing of 45.0, a difference of zero, and a discard is expected.
     */
    @Test
    public void if_bearing_present_and_difference_equal_to_settings_filter_recommends_discard() {
    	//Fixture setup
        final SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        final ILogger loggerMock = Mockito.mock(ILogger.class);
        final DynamicTrackingInterval dynamicTrackingIntervalMock = Mockito.mock(DynamicTrackingInterval.class);
        
        Mockito.when(settingsProfileMock.getTrackerDirectionChange()).thenReturn(20);
        
        final Double altitude = 1.0d;
        final Double latitude = 1.0d;
        final Double longitude = 1.0d;
        final Float accuracy = 0.0f;
        final Float bearing = 45.0f;
        final Float speed = 1.0f;
        
        final TrackPoint last = new TrackPoint(latitude, longitude, altitude, accuracy, bearing, speed, new Date());
        final TrackPoint latest = new TrackPoint(latitude, longitude, altitude, accuracy, bearing, speed, new Date());
        
        final ITrackpointFilter sut = new BearingFilter(loggerMock);
        
        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(last, latest, settingsProfileMock, dynamicTrackingIntervalMock);
        
        //Verify outcome
        Assert.assertTrue(result);
    }

    /**
     * The point built from the null bearing variable is passed second; the point passed first has
     * bearing 45.0 and sits one degree further north and east; no discard is expected.
     */
    @Test
    public void if_bearing_not_present_on_last_trackpoint_filter_doesnt_recommend_discard() {
        
        //Fixture setup
        final SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        final ILogger loggerMock = Mockito.mock(ILogger.class);
        final DynamicTrackingInterval dynamicTrackingIntervalMock = Mockito.mock(DynamicTrackingInterval.class);
        
        Mockito.when(settingsProfileMock.getTrackerDirectionChange()).thenReturn(20);
        
        // Altitude, accuracy, bearing and speed are all null here, so the TrackPoint constructor
        // has to accept null for each of these boxed fields.
        final Double altitude = null;
        final Double latitude = 1.0d;
        final Double longitude = 1.0d;
        final Float accuracy = null;
        final Float bearing = null;
        final Float speed = null;
        
        final TrackPoint latest = new TrackPoint(latitude + 1.0d, longitude + 1.0d, altitude, accuracy, 45.0f, speed, new Date());
        final TrackPoint last = new TrackPoint(latitude, longitude, altitude, accuracy, bearing, speed, new Date());
        
        final ITrackpointFilter sut = new BearingFilter(loggerMock);
        
        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(latest, last, settingsProfileMock, dynamicTrackingIntervalMock);
        
        //Verify outcome
        Assert.assertFalse(result);
        
    }

    /**
     * The newer point has a null bearing and the older one has 0.0; moving 1.0 in latitude and 0.1
     * in longitude is a heading of about 5.7 degrees east of north, since atan(0.1) is about 5.7
     * and near the equator a degree of each is about the same length, which is within 20 of 0, so
     * a discard is expected.
     */
    @Test
    public void if_bearing_not_present_and_difference_positively_less_than_settings_filter_recommends_discard() {
        
        //Fixture setup
        final SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        final ILogger loggerMock = Mockito.mock(ILogger.class);
        final DynamicTrackingInterval dynamicTrackingIntervalMock = Mockito.mock(DynamicTrackingInterval.class);
        
        Mockito.when(settingsProfileMock.getTrackerDirectionChange()).thenReturn(20);
        
        final Double altitude = null;
        final Double latitude = 1.0d;
        final Double longitude = 1.0d;
        final Float accuracy = null;
        final Float bearing = null;
        final Float speed = null;
        
        final TrackPoint latest = new TrackPoint(latitude + 1.0d, longitude + 0.1d, altitude, accuracy, bearing, speed, new Date());
        final TrackPoint last = new TrackPoint(latitude, longitude, altitude, accuracy, 0.0f, speed, new Date());
        
        final ITrackpointFilter sut = new BearingFilter(loggerMock);
        
        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(latest, last, settingsProfileMock, dynamicTrackingIntervalMock);
        
        //Verify outcome
        Assert.assertTrue(result);
        
    }
    
    /**
     * Same as the previous test with longitude reduced by 0.1, a heading of about 5.7 degrees west
     * of north (about 354.3), which is a turn of about 5.7 from 0 across north, so a discard is
     * expected.
     */
    @Test
    public void if_bearing_not_present_and_difference_negatively_less_than_settings_filter_recommends_discard() {
        
        //Fixture setup
        final SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        final ILogger loggerMock = Mockito.mock(ILogger.class);
        final DynamicTrackingInterval dynamicTrackingIntervalMock = Mockito.mock(DynamicTrackingInterval.class);
        
        Mockito.when(settingsProfileMock.getTrackerDirectionChange()).thenReturn(20);
        
        final Double altitude = null;
        final Double latitude = 1.0d;
        final Double longitude = 1.0d;
        final Float accuracy = null;
        final Float bearing = null;
        final Float speed = null;
        
        final TrackPoint latest = new TrackPoint(latitude + 1.0d, longitude - 0.1d, altitude, accuracy, bearing, speed, new Date());
        final TrackPoint last = new TrackPoint(latitude, longitude, altitude, accuracy, 0.0f, speed, new Date());
        
        final ITrackpointFilter sut = new BearingFilter(loggerMock);
        
        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(latest, last, settingsProfileMock, dynamicTrackingIntervalMock);
        
        //Verify outcome
        Assert.assertTrue(result);
        
    }
    
    /**
     * Moving 1.0 north and 1.0 east is a heading of 45 degrees, which is 45 away from bearing 0.0,
     * more than 20, so the point is kept.
     */
    @Test
    public void if_bearing_not_present_and_difference_positively_more_than_settings_filter_doesnt_recommend_discard() {
        
        //Fixture setup
        final SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        final ILogger loggerMock = Mockito.mock(ILogger.class);
        final DynamicTrackingInterval dynamicTrackingIntervalMock = Mockito.mock(DynamicTrackingInterval.class);
        
        Mockito.when(settingsProfileMock.getTrackerDirectionChange()).thenReturn(20);
        
        final Double altitude = null;
        final Double latitude = 1.0d;
        final Double longitude = 1.0d;
        final Float accuracy = null;
        final Float bearing = null;
        final Float speed = null;
        
        final TrackPoint latest = new TrackPoint(latitude + 1.0d, longitude + 1.0d, altitude, accuracy, bearing, speed, new Date());
        final TrackPoint last = new TrackPoint(latitude, longitude, altitude, accuracy, 0.0f, speed, new Date());
        
        final ITrackpointFilter sut = new BearingFilter(loggerMock);
        
        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(latest, last, settingsProfileMock, dynamicTrackingIntervalMock);
        
        //Verify outcome
        Assert.assertFalse(result);
        
    }
    
    /**
     * Moving 2.0 south and 2.0 west is a heading of about 225 degrees, a turn of 135 from 0.0
     * either way, so no discard is expected.
     */
    @Test
    public void if_bearing_not_present_and_difference_negatively_more_than_settings_filter_doesnt_recommend_discard() {
        
        //Fixture setup
        final SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        final ILogger loggerMock = Mockito.mock(ILogger.class);
        final DynamicTrackingInterval dynamicTrackingIntervalMock = Mockito.mock(DynamicTrackingInterval.class);
        
        Mockito.when(settingsProfileMock.getTrackerDirectionChange()).thenReturn(20);
        
        final Double altitude = null;
        final Double latitude = 1.0d;
        final Double longitude = 1.0d;
        final Float accuracy = null;
        final Float bearing = null;
        final Float speed = null;
        
        final TrackPoint latest = new TrackPoint(latitude - 2.0d, longitude - 2.0d, altitude, accuracy, bearing, speed, new Date());
        final TrackPoint last = new TrackPoint(latitude, longitude, altitude, accuracy, 0.0f, speed, new Date());
        
        final ITrackpointFilter sut = new BearingFilter(loggerMock);
        
        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(latest, last, settingsProfileMock, dynamicTrackingIntervalMock);
        
        //Verify outcome
        Assert.assertFalse(result);
        
    }

    /**
     * The newer point lies 1.0 due north, a heading of 0 that matches the bearing of 0.0 exactly;
     * a zero difference is expected to be discarded.
     */
    @Test
    public void if_bearing_not_present_and_difference_equal_to_settings_filter_recommends_discard() {
        
    	//Fixture setup
        final SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        final ILogger loggerMock = Mockito.mock(ILogger.class);
        final DynamicTrackingInterval dynamicTrackingIntervalMock = Mockito.mock(DynamicTrackingInterval.class);
        
        Mockito.when(settingsProfileMock.getTrackerDirectionChange()).thenReturn(20);
        
        final Double altitude = null;
        final Double latitude = 1.0d;
        final Double longitude = 1.0d;
        final Float accuracy = null;
        final Float bearing = null;
        final Float speed = null;
        
        final TrackPoint latest = new TrackPoint(latitude + 1.0d, longitude, altitude, accuracy, bearing, speed, new Date());
        final TrackPoint last = new TrackPoint(latitude, longitude, altitude, accuracy, 0.0f, speed, new Date());
        
        final ITrackpointFilter sut = new BearingFilter(loggerMock);
        
        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(latest, last, settingsProfileMock, dynamicTrackingIntervalMock);
        
        //Verify outcome
        Assert.assertTrue(result);
        
    }

    /**
     * Both points carry bearings, with the newer point passed first; it also moves 0.001 north, so
     * the positions are not identical. A 4-degree turn is within 20, so a discard is expected.
     */
    @Test
    public void if_bearing_crosses_north_clockwise_by_less_than_settings_filter_recommends_discard() {
        final SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        Mockito.when(settingsProfileMock.getTrackerDirectionChange()).thenReturn(20);

        // From 358 to 2 degrees is a turn of 4, though the plain difference is 356.
        final TrackPoint last = new TrackPoint(1.0d, 1.0d, 1.0d, 1.0f, 358.0f, 1.0f, new Date());
        final TrackPoint latest = new TrackPoint(1.001d, 1.0d, 1.0d, 1.0f, 2.0f, 1.0f, new Date());

        final ITrackpointFilter sut = new BearingFilter(Mockito.mock(ILogger.class));

        // The DynamicTrackingInterval mock is created inline because no test stubs any of its
        // methods.
        Assert.assertTrue(sut.shouldDiscardTrackpoint(latest, last, settingsProfileMock, Mockito.mock(DynamicTrackingInterval.class)));
    }

}
