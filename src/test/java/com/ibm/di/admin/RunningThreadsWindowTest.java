/*
 * Opens the log viewer and sends one log4j event from the "server" logger to its port through a
 * SocketAppender. It then polls the viewer's first text area for at most 50 rounds of 100 ms until
 * the message appears, and expects the message on its own line after the thread name in brackets.
 */
package com.ibm.di.admin;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JTextArea;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SocketAppender;
import org.junit.jupiter.api.Test;

class RunningThreadsWindowTest
{
    static
    {
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    void logViewerShowsReceivedLine() throws Exception
    {
        RunningThreadsWindow viewer = new RunningThreadsWindow(null);
        Thread.sleep(300);
        Logger log = Logger.getLogger("server");
        SocketAppender appender = new SocketAppender("localhost", 9987);
        log.addAppender(appender);
        log.info("AssemblyLine started");

        String text = "";
        for (int i = 0; i < 50 && !text.contains("AssemblyLine started"); i++)
        {
            Thread.sleep(100);
            // Until a text area exists, the text stays empty and the loop keeps waiting instead of
            // failing on get(0).
            text = Swing.find(viewer, JTextArea.class).isEmpty() ? "" : Swing.find(viewer, JTextArea.class).get(0).getText();
        }
        log.removeAppender(appender);
        appender.close();
        // (?s) lets the dot match newlines, so the line may sit anywhere in the text.
        assertTrue(text.matches("(?s).* \\[main\\] AssemblyLine started\n.*"), text);
    }
}
