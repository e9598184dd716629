package com.ibm.comm;

import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

public class IBMCommDriver implements CommDriver {

    //*************************************************************************
    //* Constructor *
    //*************************************************************************

    public IBMCommDriver() {
    }


    //**********************************************************************
    //* Methods defined in CommDriver *
    //**********************************************************************

    /**
     * Initialize the driver
     */
    public void initialize() {

        //
        //Single out com ports
        //
        Vector v = new Vector();
        // The native call fills the vector with serial port names; its int result is ignored. Each
        // name is registered with this driver as owner, so opening that port calls back into
        // getCommPort.
        readRegistrySerial(v);
        Enumeration ee = v.elements();
        while(ee.hasMoreElements()) {
            //Add port names with PORT_SERIAL type
            CommPortIdentifier.addPortName((String)(ee.nextElement()),CommPortIdentifier.PORT_SERIAL,this);
        }

        //
        //Single out lpt ports
        //
        Vector v2 = new Vector();
        readRegistryParallel(v2);
        Enumeration e = v2.elements();
        while(e.hasMoreElements()) {
            //Add port names with PORT_PARALLEL type
            CommPortIdentifier.addPortName((String)(e.nextElement()),CommPortIdentifier.PORT_PARALLEL,this); 
        } 
   
    }



    /**
     * Gets CommPort
     *
     * @return Return the opened port, or null if it is not available
     */
    public CommPort getCommPort(String name, int type) {
        // -1 is the native result for "no handle"; nothing is created for that port.
        long hFile = _getPortHandle(name);
        CommPort sPort;

        //
        //No handle could be obtained for this port,
        //return null to tell Java that this port is not available
        //
        if(hFile == -1) {
            return null;
        }

        // A type other than serial or parallel returns null even when a handle was obtained.
        switch(type) {
            case CommPortIdentifier.PORT_SERIAL:
                sPort = new IBMSerialPort(name, hFile);
                break;

            case CommPortIdentifier.PORT_PARALLEL:
                sPort = new IBMParallelPort(name, hFile);
                break;

            default:
                sPort = null;
                break;
        }

        return sPort;
    }

    //
    //Native methods
    //
    private native Object[] _QueryPorts(byte[] pName);
    private native long _getPortHandle(String name);
    private static native int readRegistrySerial(Vector v);
    private static native int readRegistryParallel(Vector v);

    //
    //Load dll
    //
    static {
        // Loaded in a static block so the library is present before any native method of this
        // class can run; a missing library fails class initialization.
        System.loadLibrary("ibmcomm");
    }
}
