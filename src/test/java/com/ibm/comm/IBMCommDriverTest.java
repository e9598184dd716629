/*
 * Exercises the javax.comm driver end to end, with no real hardware. startLine runs once before
 * the tests: it has socat link two pseudo-terminals, creates a plain file in place of a printer,
 * and puts both sets of paths into the system properties the tests' driver setup uses. The serial
 * tests open both ends of the pair, so bytes written at one end are read at the other. The last
 * test runs the example program in a child JVM. stopLine kills socat after the last test.
 */
package com.ibm.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.CommPortIdentifier;
import javax.comm.ParallelPort;
import javax.comm.ParallelPortEvent;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.UnsupportedCommOperationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The driver as javax.comm loads it, over a socat pseudo-terminal pair standing in for a serial
 * line, and a file standing in for the printer on a parallel port.
 */
class IBMCommDriverTest {

    /**
     * Shared by every test: the socat process and the paths it links, plus the file used as the
     * parallel port.
     */
    private static Process socat;
    private static Path tty0, tty1, lp;

    @BeforeAll
    static void startLine() throws Exception {
        Path dir = Files.createTempDirectory("ibmcomm");
        tty0 = dir.resolve("ttyV0");
        tty1 = dir.resolve("ttyV1");
        lp = Files.createFile(dir.resolve("lp0"));
        try {
            // Each pty address makes socat create a raw pseudo-terminal with echo off and link it
            // under the given path, so the two paths act as the two ends of one serial line.
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty0, "pty,raw,echo=0,link=" + tty1)
                    .redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
        } catch (IOException e) {
            fail("socat is needed for the pseudo-terminal pair: apt-get install socat", e);
        }
        // socat creates the links asynchronously, so this waits up to 100 × 50 ms = 5 s for both
        // to appear before the assertion below checks them.
        for (int i = 0; i < 100 && !(Files.exists(tty0) && Files.exists(tty1)); i++) {
            Thread.sleep(50);
        }
        assertTrue(Files.exists(tty0) && Files.exists(tty1), "socat made no pseudo-terminal pair");
        // Both properties are set here, before any test looks up a port identifier; the two serial
        // paths are joined with a colon.
        System.setProperty("com.ibm.comm.serialports", tty0 + ":" + tty1);
        System.setProperty("com.ibm.comm.parallelports", lp.toString());
    }

    @AfterAll
    static void stopLine() {
        if (socat != null) {
            socat.destroy();
        }
    }

    /**
     * Opens the port for owner "test", waiting up to 1000 ms if another owner holds it.
     */
    private static SerialPort serial(Path name) throws Exception {
        return (SerialPort) CommPortIdentifier.getPortIdentifier(name.toString()).open("test", 1000);
    }

    /**
     * The 2 s receive timeout makes read return instead of blocking forever when nothing arrives.
     * Math.max turns a -1 result into an empty string, so the assertion fails and shows what was
     * read.
     */
    private static String read(SerialPort port, int len) throws Exception {
        byte[] buf = new byte[len];
        port.enableReceiveTimeout(2000);
        int n = port.getInputStream().read(buf);
        return new String(buf, 0, Math.max(n, 0));
    }

    @Test
    void serialWriteReadAndSettings() throws Exception {
        SerialPort a = serial(tty0);
        SerialPort b = serial(tty1);
        try {
            a.setSerialPortParams(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE);
            a.getOutputStream().write("ping".getBytes());
            assertEquals("ping", read(b, 4));
            b.getOutputStream().write("pong".getBytes());
            assertEquals("pong", read(a, 4));
            // Closing and reopening tty0 checks that the line settings made before the close
            // (19200 baud, 8 data bits, 2 stop bits, no parity) are reported again on the new
            // handle.
            a.close();
            a = serial(tty0);
            assertEquals(19200, a.getBaudRate());
            assertEquals(SerialPort.DATABITS_8, a.getDataBits());
            assertEquals(SerialPort.STOPBITS_2, a.getStopBits());
            assertEquals(SerialPort.PARITY_NONE, a.getParity());
        } finally {
            a.close();
            b.close();
        }
    }

    @Test
    void dataAvailableEvent() throws Exception {
        SerialPort a = serial(tty0);
        SerialPort b = serial(tty1);
        try {
            BlockingQueue<SerialPortEvent> events = new LinkedBlockingQueue<SerialPortEvent>();
            b.addEventListener(events::add);
            // Events are delivered only once notifyOnDataAvailable is on. The listener feeds a
            // queue, so the test thread can wait up to 5 s for the first event.
            b.notifyOnDataAvailable(true);
            a.getOutputStream().write('x');
            SerialPortEvent ev = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(ev, "no event");
            assertEquals(SerialPortEvent.DATA_AVAILABLE, ev.getEventType());
            assertSame(b, ev.getSource());
            // Reading after the event shows that the event leaves the byte waiting in the input
            // stream.
            assertEquals("x", read(b, 1));
        } finally {
            a.close();
            b.close();
        }
    }

    @Test
    void unsupportedSettingIsRefused() throws Exception {
        SerialPort a = serial(tty0);
        try {
            a.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            assertThrows(UnsupportedCommOperationException.class,
                    () -> a.setSerialPortParams(9600, 9, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE));
            assertThrows(UnsupportedCommOperationException.class,
                    () -> a.setSerialPortParams(12345, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE));
            // Both rejected calls (9 data bits, 12345 baud) must leave the settings accepted
            // earlier in place.
            assertEquals(9600, a.getBaudRate());
            assertEquals(SerialPort.DATABITS_8, a.getDataBits());
        } finally {
            a.close();
        }
    }

    @Test
    void parallelOpenAndWrite() throws Exception {
        ParallelPort p = (ParallelPort) CommPortIdentifier.getPortIdentifier(lp.toString()).open("test", 1000);
        try {
            BlockingQueue<ParallelPortEvent> events = new LinkedBlockingQueue<ParallelPortEvent>();
            p.addEventListener(events::add);
            p.notifyOnBuffer(true);
            p.getOutputStream().write("hello\n".getBytes());
            p.getOutputStream().flush();
            ParallelPortEvent ev = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(ev, "no event");
            assertEquals(ParallelPortEvent.PAR_EV_BUFFER, ev.getEventType());
        } finally {
            p.close();
        }
        // The file is read after close, so everything written has been flushed by then.
        assertEquals("hello\n", Files.readString(lp));
    }

    @Test
    void exampleExitsOnUnknownPort() throws Exception {
        Path out = Files.createTempFile("commexample", ".log");
        // The child JVM gets the same library path and class path, and sees only the
        // pseudo-terminal pair as serial ports, so the second port name cannot be found.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Dcom.ibm.comm.serialports=" + tty0 + ":" + tty1, "-cp", System.getProperty("java.class.path"),
                "com.ibm.comm.example.CommExample", tty0.toString(), "/dev/ttyNoSuchPort")
                .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        boolean exited = p.waitFor(20, TimeUnit.SECONDS);
        // The process is killed whether or not it exited, so a hung example cannot outlive the
        // test; its captured output is used as the failure message.
        p.destroyForcibly();
        assertTrue(exited, "the example did not exit");
        assertTrue(Files.readString(out).contains("NoSuchPortException"), Files.readString(out));
    }
}
