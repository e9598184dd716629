/*
 * Implements a javax.comm SerialPort on top of native methods, each of which takes the handle
 * returned by _initSerialPort in the constructor. Line settings, flow control, timeout, framing
 * and threshold choices are cached in fields. The modem-line getters first call _setPortValues and
 * then return the matching field. Events go through a single IBMSerialNotifyThread, which is built
 * for the handle and per-port data, started when a listener is added, and stopped on removal or
 * close. The input and output streams are created lazily, share the same handle and per-port data,
 * and are closed before close frees that data.
 */
package com.ibm.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class IBMSerialPort extends SerialPort
{

    /**
     * Native handle from _initSerialPort; -1 marks a failed open, and in that case the constructor
     * builds no notify thread and leaves Portname empty.
     */
    private long handle = 0;
    private String Portname = "";
    private int BaudRate = 0;
    private int Parity = 0;
    private int StopBits = 0;
    private int DataBits = 0;
    /**
     * Stays -1 until setFlowControlMode succeeds; while it is -1, getFlowControlMode asks the
     * native code instead.
     */
    private int FlowControl = -1;
    /**
     * Modem-line states. No Java code here assigns them, so each is* getter returns whatever the
     * field holds once _setPortValues has returned.
     */
    private boolean DTR = false;
    private boolean RTS = false;
    private boolean CTS = false;
    private boolean DSR = false;
    private boolean RI = false;
    private boolean CD = false;
    private SerialPortEventListener listener;
    private boolean ReadTimeoutEnabled = false;
    /**
     * Holds the caller's value while a timeout is enabled and -1 once it is disabled.
     */
    private int ReadTimeoutMill = -1;
    private boolean FramingByteEnabled = false;
    private int FramingByte = -1;
    private boolean ThresholdEnabled = false;
    private int ThresholdNumber = -1;
    /**
     * Value exposed by getMinRead: 0 while a receive timeout is enabled, otherwise the threshold
     * if one is enabled, otherwise 1.
     */
    private int MinRead = 1;
    private IBMSerialInputStream is = null;
    private IBMSerialOutputStream os = null;
    /**
     * Volatile; close clears it and removeEventListener replaces it.
     */
    private volatile IBMSerialNotifyThread notifyThread = null;

    /**
     * Native per-port data from _getPerPortData, handed to the notify thread and to both streams,
     * and freed only at the end of close.
     */
    private long iPerPortData;
    //Set once the native handle and per-port data have been released
    private boolean closed = false;

    /**
     * Event codes that the notifyOn* methods pass to the notify thread's AddNotify.
     */
    public static final int DATA_AVAIL = 1;
    public static final int OUT_EMPTY = 2;
    public static final int ON_CTS = 3;
    public static final int ON_DSR = 4;
    public static final int ON_RI = 5;
    public static final int ON_CD = 6;
    public static final int ON_OVERRUN = 7;
    public static final int PAR_ERROR = 8;
    public static final int FRAME_ERROR = 9;
    public static final int BREAK_INT = 10;

    public IBMSerialPort(String name, long instance)
    {

        super(name);

        // Fetched before the port is opened and kept even when _initSerialPort returns -1.
        iPerPortData = _getPerPortData(instance, name);

        handle = _initSerialPort(name, instance);
        if (handle != -1)
        {
            Portname = name;
            // Translates raw values held in the fields into javax.comm constants; with the initial
            // zeros, DataBits matches no case and stays 0, StopBits 0 becomes STOPBITS_1 and
            // Parity 0 becomes PARITY_NONE.
            switch (DataBits)
            {
                case 5:
                    DataBits = SerialPort.DATABITS_5;
                    break;
                case 6:
                    DataBits = SerialPort.DATABITS_6;
                    break;
                case 7:
                    DataBits = SerialPort.DATABITS_7;
                    break;
                case 8:
                    DataBits = SerialPort.DATABITS_8;
                    break;
            }
            switch (StopBits)
            {

                case 0:
                    StopBits = SerialPort.STOPBITS_1;
                    break;
                case 1:
                    StopBits = SerialPort.STOPBITS_1_5;
                    break;
                case 2:
                    StopBits = SerialPort.STOPBITS_2;
                    break;
            }
            switch (Parity)
            {
                case 0:
                    Parity = SerialPort.PARITY_NONE;
                    break;
                case 1:
                    Parity = SerialPort.PARITY_ODD;
                    break;
                case 2:
                    Parity = SerialPort.PARITY_EVEN;
                    break;
                case 3:
                    Parity = SerialPort.PARITY_MARK;
                    break;
                case 4:
                    Parity = SerialPort.PARITY_SPACE;
                    break;
            }
            // Created but not started; addEventListener starts it.
            notifyThread = new IBMSerialNotifyThread(this, handle, iPerPortData);
        }


    }

    private native long _initSerialPort(String name, long instance);

    private native int _setFlowControlMode(long hopen, int Value);

    private native int _getFlowControlMode(long hopen);

    private native int _setPortParams(
            long hopen,
            int Baud,
            int Data,
            int Stop,
            int Parity);

    private native void _sendBreak(long hopen, int time);

    private native int _setDTR(long hopen, boolean onoff);

    private native int _setRTS(long hopen, boolean onoff);

    private native int _enableReceiveTimeout(int Timeout, long hopen);

    private native int _disableReceiveTimeout(long hopen);

    private native int _getInputBufferSize(long hopen);

    private native int _getOutputBufferSize(long hopen);

    private native void _close(long hopen, String PortName);

    private native void _setPortValues(long hopen);

    private native int _enableThreshold(long hopen);

    private native long _getPerPortData(long instance, String portname);

    private native long _freePerPortData(long perPortData);

    public int getBaudRate()
    {
        return BaudRate;
    }

    public int getDataBits()
    {
        return DataBits;
    }

    public int getStopBits()
    {
        return StopBits;
    }

    public int getParity()
    {
        return Parity;
    }

    public void sendBreak(int millis)
    {
        _sendBreak(handle, millis);
    }

    public void setFlowControlMode(int flowcontrolmode) throws UnsupportedCommOperationException
    {
        // A nonzero native result throws and leaves the cached mode unchanged.
        if (_setFlowControlMode(handle, flowcontrolmode) == 0)
        {
            FlowControl = flowcontrolmode;
        }
        else
        {
            throw new UnsupportedCommOperationException();
        }
    }

    public int getFlowControlMode()
    {
        if (FlowControl != -1)
            return FlowControl;
        return _getFlowControlMode(handle);
    }

    /**
     * Converts javax.comm constants to native codes: data bits become 5 to 8, stop bits 1, 1.5 and
     * 2 become 0, 1 and 2, parity none, odd, even, mark and space become 0 to 4, and any other
     * value becomes 99. For example, 9600, DATABITS_8, STOPBITS_1, PARITY_NONE reaches the native
     * call as 9600, 8, 0, 0.
     */
    public void setSerialPortParams(int b, int d, int s, int p) throws UnsupportedCommOperationException
    {
        int Data = 0;
        int Stop = 0;
        // This local shadows the field, which is why the field is written below as this.Parity.
        int Parity = 0;
        switch (d)
        {
            case DATABITS_5:
                Data = 5;
                break;
            case DATABITS_6:
                Data = 6;
                break;
            case DATABITS_7:
                Data = 7;
                break;
            case DATABITS_8:
                Data = 8;
                break;
            default:
                Data = 99;
        }
        switch (s)
        {
            case SerialPort.STOPBITS_1:
                Stop = 0;
                break;
            case SerialPort.STOPBITS_2:
                Stop = 2;
                break;
            case SerialPort.STOPBITS_1_5:
                Stop = 1;
                break;
            default:
                Stop = 99; // 99 is for unsupported value
        }
        switch (p)
        {
            case PARITY_NONE:
                Parity = 0;
                break;
            case PARITY_ODD:
                Parity = 1;
                break;
            case PARITY_EVEN:
                Parity = 2;
                break;
            case PARITY_MARK:
                Parity = 3;
                break;
            case PARITY_SPACE:
                Parity = 4;
                break;
            default:
                Parity = 99; // 99 is for unsupported value
        }
        // The fields change only after the native call succeeds, so a rejected setting leaves the
        // getters reporting the previous values, which are javax.comm constants rather than native
        // codes.
        if (_setPortParams(handle, b, Data, Stop, Parity) != 0)
        {
            throw new UnsupportedCommOperationException();
        }
        BaudRate = b;
        this.Parity = p;
        this.StopBits = s;
        this.DataBits = d;
    }

    public void setDTR(boolean onoff)
    {
        _setDTR(handle, onoff);
    }

    public void setRTS(boolean onoff)
    {
        _setRTS(handle, onoff);
    }

    public boolean isRTS()
    {
        // Refreshes the modem-line fields before one of them is read; every is* getter repeats
        // this call.
        _setPortValues(handle);
        return RTS;
    }

    public boolean isCTS()
    {
        _setPortValues(handle);
        return CTS;
    }

    public boolean isDSR()
    {
        _setPortValues(handle);
        return DSR;
    }

    public boolean isRI()
    {
        _setPortValues(handle);
        return RI;
    }

    public boolean isCD()
    {
        _setPortValues(handle);
        return CD;
    }

    public boolean isDTR()
    {
        _setPortValues(handle);
        return DTR;
    }

    public void addEventListener(SerialPortEventListener lsnr) throws TooManyListenersException {
    // Only one listener is kept; adding the same listener again does nothing, and adding a
    // different one throws.
    if (listener == null)
    {
        this.listener = lsnr;
        // The thread is null after close or a failed open, so one is built here before it is
        // started.
        if (notifyThread == null)
        {
            notifyThread = new IBMSerialNotifyThread(this, handle, iPerPortData);
        }
        notifyThread.setListener(lsnr);
        // MAX_PRIORITY - 3 is 7 on Java's scale of 1 to 10.
        notifyThread.setPriority(Thread.MAX_PRIORITY - 3);
        notifyThread.start();
    }
    else if(listener != lsnr){
        throw new TooManyListenersException();
    }
}

    public void removeEventListener()
    {
        listener = null;
        if (notifyThread != null)
        {
            notifyThread.setStopFlag();
            // Stop Notify Thread
            notifyThread = null;
            // A fresh, unstarted thread replaces the stopped one because a Java Thread cannot be
            // started twice; this lets a later addEventListener start it.
            notifyThread = new IBMSerialNotifyThread(this, handle, iPerPortData);
        }
    }

    public void notifyOnDataAvailable(boolean on)
    {
        // Does nothing when no notify thread exists, such as after close or a failed open; each
        // notifyOn* method follows this pattern with its own event code.
        if (notifyThread != null)
        {
            notifyThread.AddNotify(DATA_AVAIL, on);
        }
    }

    public void notifyOnOutputEmpty(boolean on)
    {
        if (notifyThread != null)
        {
            notifyThread.AddNotify(OUT_EMPTY, on);
        }
    }

    public void notifyOnCTS(boolean on)
    {
        if (notifyThread != null)
        {
            notifyThread.AddNotify(ON_CTS, on);
        }
    }

    public void notifyOnDSR(boolean on)
    {
        if (notifyThread != null)
        {
            notifyThread.AddNotify(ON_DSR, on);
        }
    }

    public void notifyOnRingIndicator(boolean on)
    {
        if (notifyThread != null)
        {
            notifyThread.AddNotify(ON_RI, on);
        }
    }

    public void notifyOnCarrierDetect(boolean on)
    {
        if (notifyThread != null)
        {
            notifyThread.AddNotify(ON_CD, on);
        }
    }

    public void notifyOnOverrunError(boolean on)
    {
        if (notifyThread != null)
        {
            notifyThread.AddNotify(ON_OVERRUN, on);
        }
    }

    public void notifyOnParityError(boolean on)
    {
        if (notifyThread != null)
        {
            notifyThread.AddNotify(PAR_ERROR, on);
        }
    }

    public void notifyOnFramingError(boolean on)
    {
        if (notifyThread != null)
        {
            notifyThread.AddNotify(FRAME_ERROR, on);
        }
    }

    public void notifyOnBreakInterrupt(boolean on)
    {
        if (notifyThread != null)
        {
            notifyThread.AddNotify(BREAK_INT, on);
        }
    }

    public InputStream getInputStream() throws IOException
    {
        // Once the port is closed, both stream getters throw instead of handing out streams over
        // the released handle.
        if (closed)
        {
            throw new IOException("Port closed");
        }
        // Created once and returned again on every later call.
        if (is == null)
        {
            is = new IBMSerialInputStream(this, handle, iPerPortData);
        }
        return is;
    }

    public OutputStream getOutputStream() throws IOException
    {
        if (closed)
        {
            throw new IOException("Port closed");
        }
        if (os == null)
        {
            os = new IBMSerialOutputStream(handle, iPerPortData);
        }
        return os;
    }

    public void enableReceiveTimeout(int rcvtime) throws UnsupportedCommOperationException
    {
        ReadTimeoutEnabled = true;
        ReadTimeoutMill = rcvtime;

        // A timeout of zero or less reaches native code as 0x7530, while getReceiveTimeout still
        // returns the caller's value; for example, enableReceiveTimeout(0) stores 0 and sends
        // 0x7530.
        int temp = (ReadTimeoutMill > 0) ? ReadTimeoutMill : 0x7530;
        _enableReceiveTimeout(temp, handle);
        MinRead = 0;
    }

    public void disableReceiveTimeout()
    {
        ReadTimeoutEnabled = false;
        ReadTimeoutMill = -1;
        // Restores MinRead from the threshold state. For example, a threshold of 10, then enabling
        // a timeout, then disabling it gives MinRead values of 10, 0 and 10.
        if (ThresholdEnabled == true)
            MinRead = ThresholdNumber;
        else
            MinRead = 1;
        _disableReceiveTimeout(handle);
    }

    public boolean isReceiveTimeoutEnabled()
    {
        return ReadTimeoutEnabled;
    }

    public int getReceiveTimeout()
    {
        return ReadTimeoutMill;
    }

    public int getInputBufferSize()
    {
        return _getInputBufferSize(handle);
    }

    public int getOutputBufferSize()
    {
        return _getOutputBufferSize(handle);
    }

    /**
     * The requested size is ignored; getInputBufferSize still reports the native value, and the
     * output setter below behaves the same way.
     */
    public void setInputBufferSize(int InputBufferSize)
    {
    }

    public void setOutputBufferSize(int OutputBufferSize)
    {
    }

    public void close()
    {
        // Repeat calls return here, so the handle and per-port data are released only once.
        if (closed)
        {
            return;
        }
        closed = true;
        // The notify thread is told to stop before the native close.
        if (notifyThread != null)
        {
            notifyThread.setStopFlag();
            // Stop Notify Thread
            notifyThread = null;
        }
        _close(handle, Portname);
        if (os != null)
        {
            try
            {
                os.close();
                // Cleared only when the close succeeds; an IOException is caught and leaves the
                // reference set, and the input stream below is handled the same way.
                os = null;
            } catch (IOException io)
            {
            }
        }
        if (is != null)
        {
            try
            {
                is.close();
                is = null;
            } catch (IOException io)
            {
            }
        }
        // Freed after the thread is stopped and both streams are closed, since each of them was
        // created with this pointer.
        _freePerPortData(iPerPortData);
        super.close();
    }

    /**
     * Public entry point for refreshing the modem-line fields through the native call.
     */
    public void setPortValues()
    {
        _setPortValues(handle);
    }

    public void setRcvFifoTrigger(int valueFifoTrigger)
    {
    }

    public void enableReceiveFraming(int frame_char) throws UnsupportedCommOperationException
    {
        FramingByteEnabled = true;
        // Keeps the low eight bits, so 0x141 is stored as 0x41; nothing is passed to native code.
        FramingByte = 255 & frame_char;
    }

    public void disableReceiveFraming()
    {
        FramingByteEnabled = false;
    }

    public boolean isReceiveFramingEnabled()
    {
        return FramingByteEnabled;
    }

    public int getReceiveFramingByte()
    {
        return FramingByte;
    }

    public void enableReceiveThreshold(int threshold) throws UnsupportedCommOperationException
    {
        ThresholdEnabled = true;
        ThresholdNumber = threshold;
        // A timeout takes precedence: MinRead stays 0 while a timeout is enabled, otherwise it
        // becomes the threshold.
        if (ReadTimeoutEnabled == true)
            MinRead = 0;
        else
            MinRead = ThresholdNumber;
    }

    public void disableReceiveThreshold()
    {
        ThresholdEnabled = false;
        ThresholdNumber = -1;
        // Falls back to 1, or to 0 while a timeout is enabled.
        if (ReadTimeoutEnabled == true)
            MinRead = 0;
        else
            MinRead = 1;
    }

    public boolean isReceiveThresholdEnabled()
    {
        return ThresholdEnabled;
    }

    public int getReceiveThreshold()
    {
        return ThresholdNumber;
    }

    public int getMinRead()
    {
        return MinRead;
    }


}
