package com.obmelio.core.sms;

import com.obmelio.core.command.TrackerCommand;

public interface ISmsCommandProcessor {
    boolean addCommandParser(ISmsCommandParser parser);
    boolean removeCommandParser(ISmsCommandParser parser);
    int getProcessorCount();
    TrackerCommand parse(String text);
}
