package com.obmelio.core.sms;

import com.obmelio.core.command.TrackerCommand;

/**
 * Parses the comma separated tokens of one command text; tokens[0] is the command name.
 */
public interface ISmsCommandParser {
    String getCommandName();
    TrackerCommand parse(String[] tokens);
}
