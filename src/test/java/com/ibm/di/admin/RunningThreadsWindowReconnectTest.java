/*
 * Opens the log viewer, connects a socket to its port and closes it at once, then sends a log4j
 * event through a SocketAppender. It polls the viewer's text areas for up to about five seconds
 * until the message shows. The test expects the viewer to keep accepting clients after one has
 * left without sending anything.
 */
package com.ibm.di.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Socket;

import javax.swing.JTextArea;

import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;
import org.junit.jupiter.api.Test;

/** In a class of its own: the viewer keeps its fixed port for the life of the JVM. */
class RunningThreadsWindowReconnectTest
{
    static
    {
        // The static block runs before the test creates any window, so Swing works with no
        // display.
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    void logViewerAcceptsAfterClientClosedEarly() throws Exception
    {
        RunningThreadsWindow viewer = new RunningThreadsWindow(null);
        // Gives the viewer time to start listening before a client connects.
        Thread.sleep(300);
        // a client that closes before sending anything
        new Socket("localhost", 9987).close();
        Thread.sleep(300);

        Logger log = Logger.getLogger("server");
        SocketAppender appender = new SocketAppender("localhost", 9987);
        log.addAppender(appender);
        log.info("AssemblyLine started");

        String text = "";
        // Up to 50 rounds of 100 ms, ending early once the message appears.
        for (int i = 0; i < 50 && !text.contains("AssemblyLine started"); i++)
        {
            Thread.sleep(100);
            // The text is rebuilt each round from every text area, since the message may land in
            // any of them.
            text = "";
            for (JTextArea area : Swing.find(viewer, JTextArea.class))
                text += area.getText();
        }
        // Removing and closing the appender stops later logging on the "server" logger from trying
        // to reach the viewer's port.
        log.removeAppender(appender);
        appender.close();
        assertTrue(text.contains("AssemblyLine started"), text);
    }
}
