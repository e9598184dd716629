package com.ibm.comm;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads go straight to native code with no reader thread. A native result of -2 becomes an
 * IOException; every other value is returned as is.
 */
public class IBMSerialInputStream extends InputStream {

    private IBMSerialPort sPort = null;
    //
    //A handle for the open port, will be NULL if the port is not yet open
    //
    private long handle = 0;
    
    //Per Port Data
    private long iPerPortData = 0;
 
    //*************************************************************************
    //* Constructor *
    //*************************************************************************
    //s is IBMSerialPort, sHand is the address of the handle for IO
    public IBMSerialInputStream(IBMSerialPort s, long sHand, long perPortData) {
        handle = sHand;
        sPort = s;
        iPerPortData = perPortData;
    }
 
    //*************************************************************************
    //* Methods defined in InputStream *
    //*************************************************************************

    public int read() throws IOException {
        int readResult = _ReadByteSerial(handle, iPerPortData);

        if(readResult == -2) {
            //
            //Something bad must have happen when reading
            //port may not be there any more?
            //Throw the IOException
            //
            throw new IOException();
        }

        return readResult;
    }
 
    public int read(byte[] buffer) throws IOException {
        // The port's minimum read count is fetched on each call, so a change on the port applies
        // from the next read on.
        int readResult = _ReadByteArraySerial(handle, buffer, 0, buffer.length, getMinRead(), iPerPortData);

        if(readResult == -2) {
            throw new IOException();
        }

        return readResult;
    }
 
    public int read(byte[] buffer, int off, int length) throws IOException {
        int readResult = _ReadByteArraySerial(handle, buffer, off, length, getMinRead(), iPerPortData);

        if(readResult == -2) {
            throw new IOException();
        }

        return readResult;
    }
 
    private int getMinRead() {
        // Always asks the port, so the value is never cached in this stream.
        return sPort.getMinRead();
    }
 
    public int available() throws IOException {
        // Unlike the parallel stream, this passes the handle as well as the per-port data.
        int available = _ReadSerialAvailable(handle, iPerPortData);

        if(available == -2) {
            throw new IOException();
        }

        return available;

    }
 
    /**
     * Does nothing; the handle and per-port data stay open and reads still reach native code.
     */
    public void close() throws IOException {
    }
 
    public long skip(long n) throws IOException {
        // Skipping is not supported; this always returns 0.
        return 0;
    }
 
    public synchronized void mark(int readlimit) {
    }
 
    public synchronized void reset() throws IOException {
    }
 
    public boolean markSupported() {
        return false;
    }
 
    //*************************************************************************
    //* Native methods *
    //*************************************************************************
 
    //
    //DLL stuff, call C++ stuff
    //
    private native int _ReadByteSerial(long hFile, long perPortData);
    private native int _ReadByteArraySerial(long hFile, byte[] b, int off, int len, int iMinReadSpec, long perPortData);
    private native int _ReadSerialAvailable(long hFile, long perPortData); 
}
