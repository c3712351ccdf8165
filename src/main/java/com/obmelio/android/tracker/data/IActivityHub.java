package com.obmelio.android.tracker.data;

/**
 * Hands each detected activity on to its subscribers.
 */
public interface IActivityHub {
    void subscribeToActivityUpdates(IActivitySubscriber subscriber);
    void unsubscribeFromActivityUpdates(IActivitySubscriber subscriber);
}
