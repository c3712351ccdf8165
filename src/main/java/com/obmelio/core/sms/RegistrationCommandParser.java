package com.obmelio.core.sms;

import com.obmelio.core.Parameters;
import com.obmelio.core.command.CommandDirection;
import com.obmelio.core.command.TrackerCommand;

import java.util.HashMap;
import java.util.Map;

/**
 * "REG,host[,port[,key]]" gives the server to register with, and the port and key when present.
 */
public class RegistrationCommandParser implements ISmsCommandParser {
    @Override
    public String getCommandName() {
        return "REG";
    }

    @Override
    public TrackerCommand parse(String[] tokens) {
        if (tokens.length < 2) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put(Parameters.IP_ADDRESS, tokens[1].trim());
        if (tokens.length > 2) {
            params.put(Parameters.PORT_NUMBER, tokens[2].trim());
        }
        if (tokens.length > 3) {
            params.put(Parameters.REGISTRATION_KEY, tokens[3].trim());
        }
        return new TrackerCommand(getCommandName(), CommandDirection.Incoming, params);
    }
}
