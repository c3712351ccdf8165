package com.obmelio.core.sms;

import com.obmelio.core.command.CommandDirection;
import com.obmelio.core.command.TrackerCommand;

public class WakeCommandParser implements ISmsCommandParser {
    @Override
    public String getCommandName() {
        return "WAKE";
    }

    @Override
    public TrackerCommand parse(String[] tokens) {
        return new TrackerCommand(getCommandName(), CommandDirection.Incoming, null);
    }
}
