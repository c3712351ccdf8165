/*
 * Sets and reads the location listener interval, in milliseconds.
 */
package com.obmelio.core;

public interface ILocationMonitorConfigurer {
    void setListenerInterval(int milliseconds);
    int getListenerInterval();
}
