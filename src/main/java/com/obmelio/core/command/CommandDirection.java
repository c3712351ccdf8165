/*
 * Two-value enum marking a tracker command as outgoing or incoming.
 */
package com.obmelio.core.command;

public enum CommandDirection {
    Outgoing,
    Incoming
}
