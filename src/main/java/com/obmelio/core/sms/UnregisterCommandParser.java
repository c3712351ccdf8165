package com.obmelio.core.sms;

import com.obmelio.core.command.CommandDirection;
import com.obmelio.core.command.TrackerCommand;

public class UnregisterCommandParser implements ISmsCommandParser {
    @Override
    public String getCommandName() {
        return "UNR";
    }

    @Override
    public TrackerCommand parse(String[] tokens) {
        return new TrackerCommand(getCommandName(), CommandDirection.Incoming, null);
    }
}
