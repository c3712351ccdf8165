/*
 * Checks that a GGSSmsCommandProcessor fitted with the registration, unregister and wake parsers
 * turns SMS texts into incoming commands. The comma-separated fields of a REG text become the
 * address, port and key, and a REG text without them gives null.
 */
package com.obmelio.core.tests.sms;

import com.obmelio.core.Parameters;
import com.obmelio.core.command.CommandDirection;
import com.obmelio.core.command.TrackerCommand;
import com.obmelio.core.sms.GGSSmsCommandProcessor;
import com.obmelio.core.sms.ISmsCommandProcessor;
import com.obmelio.core.sms.RegistrationCommandParser;
import com.obmelio.core.sms.UnregisterCommandParser;
import com.obmelio.core.sms.WakeCommandParser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class when_using_sms_command_parsers {
    @Test
    public void a_registration_text_gives_the_server_port_and_key() {
        // Set up as GlobalApplication.getNewSmsCommandProcessor does.
        ISmsCommandProcessor processor = new GGSSmsCommandProcessor();
        processor.addCommandParser(new RegistrationCommandParser());
        processor.addCommandParser(new UnregisterCommandParser());
        processor.addCommandParser(new WakeCommandParser());

        // The three values after REG land under IP_ADDRESS, PORT_NUMBER and REGISTRATION_KEY in
        // that order, and the port stays a string.
        TrackerCommand command = processor.parse("REG,tracker.example,30175,KEY1");

        assertEquals("REG", command.getAction());
        assertEquals(CommandDirection.Incoming, command.getDirection());
        assertEquals("tracker.example", command.getParameter(Parameters.IP_ADDRESS));
        assertEquals("30175", command.getParameter(Parameters.PORT_NUMBER));
        assertEquals("KEY1", command.getParameter(Parameters.REGISTRATION_KEY));
        assertEquals("UNR", processor.parse("UNR").getAction());
        assertEquals("WAKE", processor.parse("WAKE").getAction());
        // A bare REG has none of its fields, so parse gives null instead of a command.
        assertNull(processor.parse("REG"));
    }
}
