/*
 * Represents one open parallel port for javax.comm, built by the driver around a native handle.
 * The constructor fetches native per-port data, which the lazily built input stream shares. The
 * output stream, the status queries and the mode query use the handle alone. A single listener
 * starts an IBMParallelNotifyThread, and notifyOnError and notifyOnBuffer forward to it only while
 * that listener is set. Threshold, timeout, framing and mode setting are not supported. close
 * tears everything down in a fixed order before releasing the handle and the per-port data.
 */
package com.ibm.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.ParallelPort;
import javax.comm.ParallelPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class IBMParallelPort extends ParallelPort {
 
    /**
     * The thread exists only while a listener is registered; removeEventListener and close stop it
     * and drop it.
     */
    private IBMParallelNotifyThread notifyThread = null;
    private ParallelPortEventListener listener;
    // handle for current file
    private long handle;
    private String Portname;

    private IBMParallelInputStream is = null;
    private IBMParallelOutputStream os = null;

    //
    //Flag for notfiying on error
    //
    public static final int ON_ERROR = 0x00000001;
    //
    //Flag for notfiying on buffer events
    //
    public static final int ON_BUFFER = 0x00000002;

    //Per Port Data
    private long iPerPortData = 0;

    //Set once the native handle and per-port data have been released
    private boolean closed = false;

    //*************************************************************************
    //* Constructor *
    //*************************************************************************

    public IBMParallelPort(String sName, long hFile) {
        super(sName);
        Portname = sName;
        handle = hFile;
        // The per-port data is fetched once here and freed only in close.
        iPerPortData = _getPerPortData(hFile, sName);
    }

    //*************************************************************************
    //* Methods defined in ParallelPort *
    //*************************************************************************

    //
    //add event listener
    //
    public void addEventListener(ParallelPortEventListener lsnr) throws TooManyListenersException {
        // The first listener starts the notify thread, and adding the same listener again does
        // nothing. A different listener throws until removeEventListener clears the slot.
        if(listener == null) {
            listener = lsnr;
            notifyThread = new IBMParallelNotifyThread(this, handle, lsnr);
            notifyThread.start();
        } 
        else {
            if(listener != lsnr) {
                throw new TooManyListenersException();
            }
        }
    }

    //
    //Remove event listener
    //
    public void removeEventListener() {
        listener =  null;

        // A later addEventListener builds a fresh thread with every notification off, so earlier
        // notifyOn settings must be made again.
        if(notifyThread != null) {
            notifyThread.setStopFlag();
            notifyThread = null;
        }      
    }

    //
    //Register this port for event notification
    //
    public void notifyOnError(boolean bSet) {
        // Calls made before a listener is added are dropped, not remembered.
        if((notifyThread != null) && (listener != null)) {
            notifyThread.AddNotify(IBMParallelPort.ON_ERROR, bSet);
        }
    }

    public void notifyOnBuffer(boolean bSet) {
        if((notifyThread != null) && (listener != null)) {
            notifyThread.AddNotify(IBMParallelPort.ON_BUFFER, bSet);
        }
    }

    public int getOutputBufferFree() {
        //
        //no meaning, just return -1
        //
        return -1;
    }

    public boolean isPaperOut() {
        // Each status query asks native code on every call; nothing is cached.
        return _isPaperOut(handle);
    }

    public boolean isPrinterBusy() {
        return _isPrinterBusy(handle);
    }

    public boolean isPrinterSelected() { 
        return _isPrinterSelected(handle);
    }

    public boolean isPrinterTimedOut() {
        return _isPrinterTimedOut(handle);
    }

    public boolean isPrinterError() {
        return _isPrinterError(handle);
    }
 
    public void restart() {
    }

    public void suspend() {
    }

    public int getMode() {
        return _getMode(handle);
    }

    public int setMode(int i) throws UnsupportedCommOperationException {
        // The mode can be read through getMode but can never be set.
        throw new UnsupportedCommOperationException();
    }
 
    //
    //getInputStream, return created IBMParallelInputStream
    //
    public InputStream getInputStream() throws IOException {
        if(closed) {
            throw new IOException("Port closed");
        }
        // The stream is built once and reused, so every caller shares one stream and its single
        // reading thread.
        if(is == null) {
            is = new IBMParallelInputStream(this, handle, iPerPortData);
        }

        return is;
    }

    //
    //getOutputStream, return created IBMParallelOutputStream
    //
    public OutputStream getOutputStream() throws IOException {
        if(closed) {
            throw new IOException("Port closed");
        }
        if(os == null) {
            os = new IBMParallelOutputStream(handle);
        } 

        return os;
    }

    /**
     * Threshold, timeout and framing are all unsupported: enabling throws, disabling does nothing,
     * and the getters report disabled and -1.
     */
    public void enableReceiveThreshold(int i) throws UnsupportedCommOperationException {
        throw new UnsupportedCommOperationException();
    }

    public void disableReceiveThreshold() {
    }

    public boolean isReceiveThresholdEnabled() {
        return false;
    }
 
    public int getReceiveThreshold() {
        return -1;
    }
 
    public void enableReceiveTimeout(int i) throws UnsupportedCommOperationException {
        throw new UnsupportedCommOperationException();
    }
 
    public void disableReceiveTimeout() {
    }
 
    public boolean isReceiveTimeoutEnabled() {
        return false;
    }
 
    public int getReceiveTimeout() {
        return -1;
    }
 
    public void enableReceiveFraming(int i) throws UnsupportedCommOperationException {
        throw new UnsupportedCommOperationException();
    }
 
    public void disableReceiveFraming() {
    }
 
    public boolean isReceiveFramingEnabled() {
        return false;
    }
 
    public int getReceiveFramingByte() {
        return -1;
    }
 
    public void setInputBufferSize(int i) {
    }
 
    public int getInputBufferSize() {
        // Both buffer sizes are fixed, and the setters ignore their argument.
        return 1024;
    }
 
    public void setOutputBufferSize(int i) {
    }
 
    public int getOutputBufferSize() {
        return 1024;
    }
 
    /**
     * Shuts the port, closes input and output stream.
     */
    public void close() {
        // The closed flag makes repeated close calls harmless and makes both stream getters throw
        // afterwards.
        if(closed) {
            return;
        }
        closed = true;

        // The threads are told to stop before the native handle and per-port data are released
        // below.
        if(notifyThread != null) {
            notifyThread.setStopFlag();
            notifyThread = null;
        }
      
        if(os != null) {
            try {
                os.close();
                os = null;
            } catch(IOException e) {
            }
        }

        if(is != null) {
            try {
                // Closing the input stream signals its reading thread. Any IOException is ignored
                // so that teardown always continues.
                is.close();
                is = null;
            } catch(IOException e) {
            }
        }

        // The handle is released before its per-port data, and only then does the superclass
        // finish its own close.
        _close(handle, Portname);

	_freePerPortData(iPerPortData);

        super.close();
    }

    //*************************************************************************
    //* Native methods *
    //*************************************************************************
    //
    //DLL stuff, call C++ stuff
    //
    private native boolean _isPaperOut(long hFile);
    private native boolean _isPrinterBusy(long hFile);
    private native boolean _isPrinterSelected(long hFile);
    private native boolean _isPrinterTimedOut(long hFile);
    private native boolean _isPrinterError(long hFile);
    private native int _getMode(long hFile);
    private native void _close(long hFile, String sName);
    private native long _getPerPortData(long hFile, String sName);
    private native long _freePerPortData(long perPortData);
}
