/*
 * Writes bytes to an open parallel port through native calls on the port handle, turning a native
 * result of -2 into an IOException. The handle belongs to IBMParallelPort, so close here does
 * nothing and the port releases the handle itself.
 */
package com.ibm.comm;

import java.io.IOException;
import java.io.OutputStream;

public class IBMParallelOutputStream extends OutputStream {

    // Handle of open port
    private long handle = 0;

    // *********************************************************
    // ************************Constructor**********************
    // *********************************************************

    //pHand is the native handle of the port
    public IBMParallelOutputStream(long pHand) {
        super();
        handle = pHand;
    }

    // *********************************************************
    // ************************Public Methods*******************
    // *********************************************************

    /**
     * Write to the dll
     **/
    public void write(int i) throws IOException {
        int iWriteResult = _WriteByteParallel(handle, i);

        // Only -2 counts as failure; any other native result is discarded.
        if(iWriteResult == -2) {
            throw new IOException();
        }
    }

    public void write(byte[] buffer) throws IOException {
        // Writes the whole array. A null buffer fails on buffer.length before any native call is
        // made.
        int iWriteResult = _WriteByteArrayParallel(handle, buffer, 0, buffer.length);

        if(iWriteResult == -2) {
            throw new IOException();
        }
    }

    public void write(byte[] buffer, int off, int len) throws IOException {
        int iWriteResult = _WriteByteArrayParallel(handle, buffer, off, len);

        if(iWriteResult == -2) {
            throw new IOException();
        }
    }

    public void flush() throws IOException {
        // Flush acts on the handle alone and reports failure the same way as the writes.
        int iWriteResult = _WriteParallelFlush(handle);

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

    private native int _WriteByteParallel(long h, int b);
    private native int _WriteByteArrayParallel(long h, byte[] b, int off, int len);
    private native int _WriteParallelFlush(long h);
}
