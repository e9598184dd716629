package com.ibm.comm.example;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;

/**
 * Example of the com.ibm.comm driver: opens two serial ports joined by a line (for example the two
 * ends of a socat pseudo-terminal pair), sends a line from the first, receives it on the second
 * after a data-available event, echoes it back in upper case and reads the echo on the first.
 * Arguments: the two port names.
 */
public class CommExample {

    public static void main(String[] args) throws Exception {
        SerialPort a = null;
        SerialPort b = null;
        try {
            a = (SerialPort) CommPortIdentifier.getPortIdentifier(args[0]).open("CommExample", 2000);
            b = (SerialPort) CommPortIdentifier.getPortIdentifier(args[1]).open("CommExample", 2000);
            a.setSerialPortParams(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            b.setSerialPortParams(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            System.out.println(a.getName() + ": " + a.getBaudRate() + " baud, " + a.getDataBits() + " data bits");
            BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
            b.addEventListener(ev -> events.add(ev.getEventType()));
            b.notifyOnDataAvailable(true);
            a.enableReceiveTimeout(2000);
            b.enableReceiveTimeout(2000);

            a.getOutputStream().write("ping\n".getBytes());
            Integer event = events.poll(5, TimeUnit.SECONDS);
            System.out.println(b.getName() + ": event "
                    + (event != null && event == SerialPortEvent.DATA_AVAILABLE ? "DATA_AVAILABLE" : event));
            String line = readLine(b.getInputStream());
            System.out.println(b.getName() + ": read " + line);
            b.getOutputStream().write((line.toUpperCase() + "\n").getBytes());
            System.out.println(a.getName() + ": echo " + readLine(a.getInputStream()));
        } finally {
            if (a != null) {
                a.close();
            }
            if (b != null) {
                b.close();
            }
        }
    }

    /** Reads up to a newline, or what came before the receive timeout. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            sb.append((char) c);
        }
        return sb.toString();
    }
}
