// Stand-in for the javax.comm API (not served by any registry): a parallel (printer) port as a
// driver implements it.
package javax.comm;

import java.util.TooManyListenersException;

/**
 * Abstract parallel port: a driver implements its status, event and mode operations, and getMode
 * and setMode exchange the LPT_MODE codes.
 */
public abstract class ParallelPort extends CommPort {

    public static final int LPT_MODE_ANY = 0;
    public static final int LPT_MODE_SPP = 1;
    public static final int LPT_MODE_PS2 = 2;
    public static final int LPT_MODE_EPP = 3;
    public static final int LPT_MODE_ECP = 4;
    public static final int LPT_MODE_NIBBLE = 5;

    protected ParallelPort(String name) {
        super(name);
    }

    public abstract void addEventListener(ParallelPortEventListener lsnr) throws TooManyListenersException;

    public abstract void removeEventListener();

    public abstract void notifyOnError(boolean notify);

    public abstract void notifyOnBuffer(boolean notify);

    public abstract int getOutputBufferFree();

    public abstract boolean isPaperOut();

    public abstract boolean isPrinterBusy();

    public abstract boolean isPrinterSelected();

    public abstract boolean isPrinterTimedOut();

    public abstract boolean isPrinterError();

    public abstract void restart();

    public abstract void suspend();

    public abstract int getMode();

    public abstract int setMode(int mode) throws UnsupportedCommOperationException;
}
