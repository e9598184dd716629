/*
 * Writes bytes to an open serial port through native calls that take the port handle and the
 * port's native per-port data. A native result of -2 becomes an IOException. Flush passes the
 * handle alone. The stream does not own the handle, so close does nothing.
 */
package com.ibm.comm;

import java.io.IOException;
import java.io.OutputStream;

public class IBMSerialOutputStream extends OutputStream {

    // Handle of open port
    private long handle = 0;
    
    //Per Port Data
    private long iPerPortData = 0;
 
    // *********************************************************
    // ************************Constructor**********************
    // *********************************************************

    //sHand is the native handle of the port
    public IBMSerialOutputStream(long sHand, long perPortData) {
        super();
        handle = sHand;
        iPerPortData = perPortData;
    }
 
    // *********************************************************
    // ************************Public Methods*******************
    // *********************************************************

    /**
     * Write to the dll. Throw IOException if there is an error
     *
     * @exception java.io.IOException Throw IOException if the native write fails
     **/
    public void write(int i) throws IOException {
        int iWriteResult = _WriteByteSerial(handle, i, iPerPortData);

        // Only -2 counts as failure; any other native result is discarded.
        if(iWriteResult == -2) {
            throw new IOException();
        }
    }

    public void write(byte[] buffer) throws IOException {
        // Writes the whole array. A null buffer fails on buffer.length before native code is
        // reached.
        int iWriteResult = _WriteByteArraySerial(handle, buffer, 0, buffer.length, iPerPortData);

        if(iWriteResult == -2) {
            throw new IOException();
        }
    }

    public void write(byte[] buffer, int off, int len) throws IOException {
        // Offset and length are passed to native code as given, with no range check in Java.
        int iWriteResult = _WriteByteArraySerial(handle, buffer, off, len, iPerPortData);

        if(iWriteResult == -2) {
            throw new IOException();
        }
    }

    public void flush() throws IOException {
        // Flush takes no per-port data, unlike the writes, but reports failure the same way.
        int iWriteResult = _WriteSerialFlush(handle);

        if(iWriteResult == -2) {
            throw new IOException();
        }
    }
 
    //Does nothing
    public void close() throws IOException {
    }

    // *********************************************************
    // ************************Native Methods*******************
    // *********************************************************
 
    private native int _WriteByteSerial(long h, int b, long perPortData);
    private native int _WriteByteArraySerial(long h, byte[] b, int off, int len, long perPortData); 
    private native int _WriteSerialFlush(long h);
}
