// Stand-in for the javax.comm API (not served by any registry): an event of a serial port. The
// type codes are the ones the driver's notify thread switches on.
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {

    public static final int DATA_AVAILABLE = 1;
    public static final int OUTPUT_BUFFER_EMPTY = 2;
    public static final int CTS = 3;
    public static final int DSR = 4;
    public static final int RI = 5;
    public static final int CD = 6;
    public static final int OE = 7;
    public static final int PE = 8;
    public static final int FE = 9;
    public static final int BI = 10;

    private final int eventType;

    public SerialPortEvent(SerialPort src, int eventType, boolean oldValue, boolean newValue) {
        super(src);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
