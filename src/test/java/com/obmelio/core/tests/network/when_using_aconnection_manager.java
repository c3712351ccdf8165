/*
 * Runs a real ConnectionManager against a local endpoint, with mocked connection information and a
 * mocked command handler; the class is marked @Ignore, so JUnit skips it unless it is run by hand.
 * The inline logger sends every level to standard output with a bracketed level prefix and drops
 * the tag. The single test subscribes a handler, starts the manager, sends one ping sentence and
 * then waits.
 */
package com.obmelio.core.tests.network;

import com.obmelio.core.ServerEndpoint;
import com.obmelio.core.command.TrackerCommand;
import com.obmelio.core.logging.ILogger;
import com.obmelio.core.network.ConnectionManager;
import com.obmelio.core.network.IConnectionInformation;
import com.obmelio.core.network.ISocketEventHandler;
import com.obmelio.core.network.ITrackerCommandHandler;
import com.obmelio.core.network.OutgoingCommand;
import com.obmelio.core.nmea.Sentence;
import com.obmelio.core.nmea.SentenceBuilder;

import org.junit.Ignore;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

@Ignore
public class when_using_aconnection_manager {

    ILogger logger = new ILogger() {

        @Override
        public void v(String tag, String message) {
            System.out.println("[v]: " + message);
        }

        @Override
        public void d(String tag, String message) {
            System.out.println("[d]: " + message);
        }

        @Override
        public void i(String tag, String message) {
            System.out.println("[i]: " + message);
        }

        @Override
        public void w(String tag, String message) {
            System.out.println("[w]: " + message);
        }

        @Override
        public void e(String tag, String message) {
            System.out.println("[e]: " + message);
        }

        @Override
        public void wtf(String tag, String message) {
            System.out.println("[wtf]: " + message);
        }

        // There is nothing to release here, because each method writes straight to System.out.
        @Override
        public void tidy() {

        }
    };

    @Test
    public void can_return_a_ping_command_to_subscriber() throws Exception {
        ISocketEventHandler eventHandler = Mockito.mock(ISocketEventHandler.class);
        IConnectionInformation connectionInfo = Mockito.mock(IConnectionInformation.class);
        ConnectionManager cm = new ConnectionManager(logger, connectionInfo);
        ServerEndpoint endpoint = new ServerEndpoint("localhost", 30175);
        SentenceBuilder pingRequestBuilder = new SentenceBuilder();

        // The sentence carries the $FRCMD command and three fields, the second of which is _Ping.
        pingRequestBuilder.setCommand("$FRCMD");
        pingRequestBuilder.setField(1, "3895140200");
        pingRequestBuilder.setField(2, "_Ping");
        pingRequestBuilder.setField(3, "Inline");

        Sentence command = pingRequestBuilder.toSentence();
        ITrackerCommandHandler trackerCommandHandler = Mockito.mock(ITrackerCommandHandler.class);
        // The stub answers true for any TrackerCommand, so the handler claims every command it is
        // offered; subscribing before start registers it before any traffic can arrive.
        Mockito.when(trackerCommandHandler.doesHandleCommand((TrackerCommand)Matchers.anyObject())).thenReturn(true);
        cm.subscribeToCommand(trackerCommandHandler);
        cm.start(endpoint);

        cm.sendCommand(new OutgoingCommand(command, true, null));

        // No assertions follow; the 20-second sleep keeps the test thread alive so any work that
        // continues after sendCommand returns can appear in the console output.
        Thread.sleep(20000);
    }
}
