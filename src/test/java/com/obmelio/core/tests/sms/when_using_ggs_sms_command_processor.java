/*
 * Tests GGSSmsCommandProcessor through the ISmsCommandProcessor interface, using Mockito mocks of
 * ISmsCommandParser. The tests pin down two behaviours. Parsers are keyed by getCommandName: a
 * second parser with an equal name is refused, and removal matches by name rather than by
 * instance. In parsing, the text before the first comma is expected to pick the parser, and a
 * command comes back only when a registered parser's name matches. Each test builds its own
 * processor, so no state carries between tests.
 */
package com.obmelio.core.tests.sms;

import com.obmelio.core.command.CommandDirection;
import com.obmelio.core.command.TrackerCommand;
import com.obmelio.core.sms.GGSSmsCommandProcessor;
import com.obmelio.core.sms.ISmsCommandParser;
import com.obmelio.core.sms.ISmsCommandProcessor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class when_using_ggs_sms_command_processor {
    @Test
    public void can_add_command_parsers_to_new_processor()
    {
        ISmsCommandProcessor processor = new GGSSmsCommandProcessor();

        Boolean result = processor.addCommandParser(mock(ISmsCommandParser.class));

        assertTrue(result);
        // getProcessorCount reports how many parsers are registered, so a successful add of one
        // parser leaves exactly one.
        assertEquals(1, processor.getProcessorCount());
    }

    @Test
    public void can_remove_command_parsers_matching_action_from_processor()
    {
        ISmsCommandParser mockCommandParser1 = mock(ISmsCommandParser.class);
        // Only the name is stubbed, because registration and removal never call parse.
        when(mockCommandParser1.getCommandName()).thenReturn("TestParser");

        List<ISmsCommandParser> processors = new ArrayList<ISmsCommandParser>();
        processors.add(mockCommandParser1);

        // The list constructor seeds the processor, so the count starts at 1 before anything is
        // removed.
        ISmsCommandProcessor processor = new GGSSmsCommandProcessor(processors);

        ISmsCommandParser mockCommandParser2 = mock(ISmsCommandParser.class);
        when(mockCommandParser2.getCommandName()).thenReturn("TestParser");

        // parser2 is a different mock object from the one registered; success here shows removal
        // is expected to match on command name, not object identity.
        Boolean removeResult = processor.removeCommandParser(mockCommandParser2);
        assertTrue(removeResult);
        assertEquals(0, processor.getProcessorCount());
    }

    @Test
    public void cannot_add_two_parsers_for_same_action()
    {
        ISmsCommandParser mockCommandParser1 = mock(ISmsCommandParser.class);
        when(mockCommandParser1.getCommandName()).thenReturn("TestParser");

        ISmsCommandParser mockCommandParser2 = mock(ISmsCommandParser.class);
        when(mockCommandParser2.getCommandName()).thenReturn("TestParser");

        ISmsCommandProcessor processor = new GGSSmsCommandProcessor();

        boolean add1Result = processor.addCommandParser(mockCommandParser1);
        // This parser has the same name as parser1, so the processor is expected to refuse it with
        // false and leave the count at 1.
        boolean add2Result = processor.addCommandParser(mockCommandParser2);

        assertTrue(add1Result);
        assertFalse(add2Result);
        assertEquals(1, processor.getProcessorCount());
    }

    @Test
    public void it_will_recognise_valid_obmelio_sms_commands()
    {
        ISmsCommandProcessor processor = new GGSSmsCommandProcessor();

        ISmsCommandParser mockCommandParser = mock(ISmsCommandParser.class);
        when(mockCommandParser.getCommandName()).thenReturn("TEST");
        // any(String[].class) makes parse return a command for whatever argument array it
        // receives; the test only checks that the result is non-null.
        when(mockCommandParser.parse(any(String[].class))).thenReturn(new TrackerCommand(null, CommandDirection.Incoming, null));

        processor.addCommandParser(mockCommandParser);

        // "TEST" before the comma selects the mocked parser, and "arg" is left as its argument.
        TrackerCommand result = processor.parse("TEST,arg");

        assertNotNull(result);
    }

    @Test
    public void it_will_not_recognise_non_obmelio_sms_commands()
    {
        ISmsCommandProcessor processor = new GGSSmsCommandProcessor();

        ISmsCommandParser mockCommandParser = mock(ISmsCommandParser.class);
        when(mockCommandParser.getCommandName()).thenReturn("TEST");
        when(mockCommandParser.parse(any(String[].class))).thenReturn(new TrackerCommand(null, CommandDirection.Incoming, null));

        processor.addCommandParser(mockCommandParser);

        // The first field is "NotGGS", which matches no registered name, so null is expected even
        // though TEST appears later in the message.
        TrackerCommand result = processor.parse("NotGGS,TEST,arg");

        assertNull(result);
    }

    @Test
    public void it_will_not_recognise_obmelio_sms_commands_with_no_action()
    {
        ISmsCommandProcessor processor = new GGSSmsCommandProcessor();

        ISmsCommandParser mockCommandParser = mock(ISmsCommandParser.class);
        when(mockCommandParser.getCommandName()).thenReturn("TEST");
        when(mockCommandParser.parse(any(String[].class))).thenReturn(new TrackerCommand(null, CommandDirection.Incoming, null));

        processor.addCommandParser(mockCommandParser);

        // A lone "GGS" matches no registered action name, so no command is produced.
        TrackerCommand result = processor.parse("GGS");

        assertNull(result);
    }

    @Test
    public void it_will_recognise_obmelio_sms_commands_with_action_but_no_args()
    {
        ISmsCommandProcessor processor = new GGSSmsCommandProcessor();

        ISmsCommandParser mockCommandParser = mock(ISmsCommandParser.class);
        when(mockCommandParser.getCommandName()).thenReturn("TEST");
        when(mockCommandParser.parse(any(String[].class))).thenReturn(new TrackerCommand(null, CommandDirection.Incoming, null));

        processor.addCommandParser(mockCommandParser);

        // With no comma, the whole message is expected to act as the action name, and the parser
        // still runs with no arguments.
        TrackerCommand result = processor.parse("TEST");

        assertNotNull(result);
    }

    @Test
    public void it_will_recognise_but_not_process_valid_obmelio_sms_commands_with_no_parser()
    {
        ISmsCommandProcessor processor = new GGSSmsCommandProcessor();

        ISmsCommandParser mockCommandParser = mock(ISmsCommandParser.class);
        when(mockCommandParser.getCommandName()).thenReturn("TEST");
        when(mockCommandParser.parse(any(String[].class))).thenReturn(new TrackerCommand(null, CommandDirection.Incoming, null));

        processor.addCommandParser(mockCommandParser);

        // WHATEVER has no registered parser, so parse is expected to return null rather than
        // throw.
        TrackerCommand result = processor.parse("WHATEVER,arg");

        assertNull(result);
    }
}
