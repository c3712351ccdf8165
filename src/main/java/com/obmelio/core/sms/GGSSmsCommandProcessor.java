package com.obmelio.core.sms;

import com.obmelio.core.command.TrackerCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a command text such as "REG,host,port" to the parser named by its first token. Parsers
 * are told apart by command name: one parser per name.
 */
public class GGSSmsCommandProcessor implements ISmsCommandProcessor {
    private final List<ISmsCommandParser> parsers;

    public GGSSmsCommandProcessor() {
        this(new ArrayList<ISmsCommandParser>());
    }

    public GGSSmsCommandProcessor(List<ISmsCommandParser> parsers) {
        this.parsers = new ArrayList<ISmsCommandParser>(parsers);
    }

    @Override
    public boolean addCommandParser(ISmsCommandParser parser) {
        if (findParser(parser.getCommandName()) != null) {
            return false;
        }
        return parsers.add(parser);
    }

    @Override
    public boolean removeCommandParser(ISmsCommandParser parser) {
        ISmsCommandParser existing = findParser(parser.getCommandName());
        return existing != null && parsers.remove(existing);
    }

    @Override
    public int getProcessorCount() {
        return parsers.size();
    }

    @Override
    public TrackerCommand parse(String text) {
        if (text == null) {
            return null;
        }
        String[] tokens = text.trim().split(",", -1);
        ISmsCommandParser parser = findParser(tokens[0]);
        return parser != null ? parser.parse(tokens) : null;
    }

    private ISmsCommandParser findParser(String commandName) {
        for (ISmsCommandParser parser : parsers) {
            String name = parser.getCommandName();
            if (name == null ? commandName == null : name.equals(commandName)) {
                return parser;
            }
        }
        return null;
    }
}
