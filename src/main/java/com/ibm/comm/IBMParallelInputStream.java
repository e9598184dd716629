/*
 * Reads bytes from an open parallel port by passing the port handle and the native per-port data
 * to native read calls. A native result of -2 becomes an IOException, and any other result is
 * passed back unchanged. Building the stream starts a ReadParallelThread given this stream, and
 * readPort and stopReading give that thread access to the native pending-read calls. close only
 * signals that thread and leaves the handle open for IBMParallelPort.close to release. Skip, mark
 * and reset do nothing.
 */
package com.ibm.comm;

import java.io.IOException;
import java.io.InputStream;

public class IBMParallelInputStream extends InputStream {
    private IBMParallelPort pPort = null;
    //
    //Thread keeping a pending read going on the port
    //
    private ReadParallelThread rpt = null;
    //
    //A handle for the open port, will be NULL if the port is not yet open
    //
    private long handle = 0;
    /**
     * Native per-port data fetched by IBMParallelPort; the port and this stream share it, and
     * every native call here receives it.
     */
    private long iPerPortData = 0;

    //*************************************************************************
    //* Constructor *
    //*************************************************************************
    //pp is IBMParallelPort, pHandle is the address of the handle for IO
    public IBMParallelInputStream(IBMParallelPort pp, long pHandle, long perPortData) {
        handle = pHandle;
        pPort = pp;

        iPerPortData = perPortData;

        // The thread starts as soon as the stream exists, and IBMParallelPort builds at most one
        // stream per port, so there is at most one such thread per port.
        rpt = new ReadParallelThread(this);
        rpt.start();
    }

    //*************************************************************************
    //* Methods defined in InputStream *
    //*************************************************************************

    public int read() throws IOException {
        int readResult = _ReadByteParallel(handle, iPerPortData);

        // Only -2 is treated as failure; every other value, including other negative ones, goes
        // back to the caller as is.
        if(readResult == -2) {
            throw new IOException();
        }

        return readResult;
    }

    public int read(byte[] buffer) throws IOException {
        int readResult = _ReadByteArrayParallel(handle, buffer, 0, buffer.length, iPerPortData);

        if(readResult == -2) {
            throw new IOException();
        }

        return readResult;
    }

    public int read(byte[] buffer, int off, int length) throws IOException {
        int readResult = _ReadByteArrayParallel(handle, buffer, off, length, iPerPortData);

        if(readResult == -2) {
            throw new IOException();
        }

        return readResult;
    }

    public int available() throws IOException {
        // Unlike the reads, the count comes from the per-port data alone, without the handle.
        int available = _ReadParallelAvailable(iPerPortData);

        if(available == -2) {
            throw new IOException();
        }

        return available;
    }

    public void close() throws IOException {
        //Notify the other thread that it's the end
        if(rpt != null) {
            // Only the thread is told to stop, and the port handle stays open; clearing rpt makes
            // a second close do nothing.
            rpt.setStopFlag();
        }
        rpt = null;
    }

    public long skip(long n) throws IOException {
        // No bytes are ever skipped, whatever n is.
        return 0;
    }

    public synchronized void mark(int readlimit) {
    }

    public synchronized void reset() throws IOException{
    }

    public boolean markSupported() {
        return false;
    }


    //*************************************************************************
    //* Methods required by ReadParallelThread *
    //*************************************************************************
    
    //
    //Helpers that call into the native read code
    //
    public void readPort() {
        // Both helpers pass only the per-port data and discard the native result.
        _readPort(iPerPortData); 
    }
    
    public void stopReading () {
        _stopReading(iPerPortData);
    }
    
    //*************************************************************************
    //* Native methods *
    //*************************************************************************
    private native int _ReadByteParallel(long hFile, long perPortData);
    private native int _ReadByteArrayParallel(long hFile, byte[] b, int off, int len, long perPortData);
    private native int _ReadParallelAvailable(long perPortData);
    
    private native int _readPort(long perPortData);
    private native int _stopReading(long perPortData);     
}
