/*
 * Tests SimpleDistanceFilter against a tracker-distance setting of 400. Two points about 32 metres
 * apart must be discarded, and two points about 440 metres apart must be kept. Only
 * getTrackerDistance is stubbed, and the points carry just coordinates and a timestamp, with every
 * other field null.
 */
package com.obmelio.core.tests.filtering;

import com.obmelio.core.DynamicTrackingInterval;
import com.obmelio.core.TrackPoint;
import com.obmelio.core.filtering.ITrackpointFilter;
import com.obmelio.core.filtering.SimpleDistanceFilter;
import com.obmelio.core.settings.SettingsProfile;

import java.util.Date;

import junit.framework.TestCase;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class when_using_simple_distance_filter {

    @Test
    public void distances_traveled_under_the_settings_threshold_recommend_discard() {
         
        //Fixture setup
        SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        DynamicTrackingInterval dynamicTrackingIntervalStub = Mockito.mock(DynamicTrackingInterval.class);

        Mockito.when(settingsProfileMock.getTrackerDistance()).thenReturn(400);
        
        // The two points differ by 0.00026 degrees in both latitude and longitude. At latitude
        // 59.34 a degree of longitude is about 0.51 of a degree of latitude, giving about 29 m
        // north-south and 15 m east-west, roughly 32 m in all.
        TrackPoint lastTrackPointStub = new TrackPoint(59.34079d, 18.06016d, null, null, null, null, new Date());
        
        TrackPoint currentTrackPoint = new TrackPoint(59.34053d, 18.06042d, null, null, null, null, new Date());
        
        ITrackpointFilter sut = new SimpleDistanceFilter();
        
        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(lastTrackPointStub, currentTrackPoint, settingsProfileMock, dynamicTrackingIntervalStub);

        //Verify outcome
        Assert.assertTrue(result);
    }
    
    @Test
    public void distances_traveled_over_the_settings_threshold_dont_recommend_discard() {

        //Fixture setup
        SettingsProfile settingsProfileMock = Mockito.mock(SettingsProfile.class);
        DynamicTrackingInterval dynamicTrackingIntervalStub = Mockito.mock(DynamicTrackingInterval.class);

        Mockito.when(settingsProfileMock.getTrackerDistance()).thenReturn(400);

        // Latitude grows by 0.00357 (about 397 m) and longitude shrinks by 0.00337 (about 191 m at
        // this latitude), so the points are roughly 440 m apart.
        TrackPoint lastTrackPointStub = new TrackPoint(59.34039d, 18.05892d, null, null, null, null, new Date());

        TrackPoint currentTrackPoint = new TrackPoint(59.34396d, 18.05555d, null, null, null, null, new Date());

        ITrackpointFilter sut = new SimpleDistanceFilter();

        //Exercise system
        boolean result = sut.shouldDiscardTrackpoint(lastTrackPointStub, currentTrackPoint, settingsProfileMock, dynamicTrackingIntervalStub);

        //Verify outcome
        TestCase.assertFalse(result);
    }

    
}
