/*
 * Watches an open parallel port for native comm events and turns them into ParallelPortEvent calls
 * on one listener. run obtains a native memory block and then loops: each pass waits in native
 * code with the current event mask and hands a nonzero result to EventHandler. Once the stop flag
 * is set, run frees the block. AddNotify, reached from caller threads through IBMParallelPort,
 * flips the buffer and error flags and their mask bits. It pushes the new mask to native code only
 * while a wait may be pending. The listener is called on this thread.
 */
package com.ibm.comm;

import javax.comm.ParallelPortEvent;
import javax.comm.ParallelPortEventListener;

public class IBMParallelNotifyThread extends Thread {
    //
    //Thread must have an instance variable so we can determin which port 
    //got an event
    //
    private IBMParallelPort pPort = null;
    private ParallelPortEventListener lsnr = null;
    //
    //handle for current file
    //
    private long hFile = 0;
    /**
     * These volatile fields are written by caller threads through setStopFlag and AddNotify and
     * read by the run loop.
     */
    private volatile boolean bThreadStop;
    private volatile boolean OnBuffer = false;
    private volatile boolean OnError = false;

    private final int EV_TXEMPTY = 0x0004; //Transmit Queue Empty
    private final int EV_ERR = 0x0080;     //Error occured
    private volatile int iEventMask = 0;

    //
    //Record how many thread are waiting for a comm event
    //
    private int iWaiting = 0; 

    //
    //native memory obtained from _getMemory
    //
    private long iMemory = 0;

    //************************************************************************
    //*************************Constructor************************************
    //************************************************************************    
    public IBMParallelNotifyThread(IBMParallelPort pPortTemp, long hFileTemp, ParallelPortEventListener listener) {
        super();
        pPort = pPortTemp;
        hFile = hFileTemp;
        lsnr = listener;
        bThreadStop = false;
    }

    //************************************************************************
    //***********************Public Methods***********************************
    //************************************************************************ 
    public void setStopFlag() {
        bThreadStop = true;
        // Zeroing the counter keeps AddNotify from pushing a mask to native code after the stop.
        // The loop exits only when its current wait returns, and then frees the memory.
        iWaiting = 0;
    }

    public void run() {
        // The block must exist before the first wait. AddNotify only uses it while iWaiting is
        // above zero, which happens after this line.
        iMemory = _getMemory();
        int iEvent = 0;
        while(!bThreadStop) {
            iWaiting++;
            // The mask is read again on every pass, so a change made while no wait is pending
            // takes effect on the next wait.
            iEvent = _waitForCommEvent(iEventMask, hFile, iMemory);

            //
            //If there is no error, and it's not closed, then eventhandle
            //
            if((iEvent != 0) && !bThreadStop) {
                EventHandler(iEvent);
            }

            // The guard is needed because setStopFlag may have zeroed the counter during the wait.
            if (iWaiting > 0) {
                iWaiting--;
            }
        }//end while(!bThreadStop)
        _freeTheMemory(iMemory);
        iMemory = 0;
    }//end mehtod run()


    //************************************************************************
    //***********************Event Handler***********************************
    //************************************************************************ 
    public void EventHandler(int iEvent) {
        // The two checks are independent. With both notifications on, an event word of 0x0084
        // yields a buffer event and then an error event. Each event reports old false, new true.
        if(OnBuffer && (iEvent&EV_TXEMPTY) != 0) {
            constructEvent(ParallelPortEvent.PAR_EV_BUFFER, false, true);
        }

        if(OnError && (iEvent&EV_ERR) != 0) {
            constructEvent(ParallelPortEvent.PAR_EV_ERROR, false, true);
        }
    }

    public void AddNotify(int iType, boolean bSet) {
        switch(iType) {
            case IBMParallelPort.ON_ERROR:
                // The mask changes only when the flag really flips: turning error notification on
                // from off takes a mask of 0x0000 to 0x0080, and repeating the call changes
                // nothing. Unknown types are ignored.
                if(OnError != bSet) {
                    if(bSet) {
                        iEventMask |= EV_ERR;
                    } 
                    else {
                        iEventMask &= ~EV_ERR;
                    }

                    if(iWaiting > 0) {
                        _setEventMask(iEventMask, hFile, iMemory);
                    }
                }
                OnError = bSet;
                break;

            case IBMParallelPort.ON_BUFFER:
                if(OnBuffer != bSet) {
                    if(bSet) {
                        iEventMask |= EV_TXEMPTY;
                    } 
                    else {
                        iEventMask &= ~EV_TXEMPTY;
                    }

                    if(iWaiting > 0) {
                        _setEventMask(iEventMask, hFile, iMemory);
                    }
                }
                OnBuffer = bSet;
                break;

            default:
                break;
        }
    }

    private void constructEvent(int iType, boolean ov, boolean nv) {
        // With no listener the event is silently dropped.
        if(lsnr != null) {
            ParallelPortEvent evt = new ParallelPortEvent(pPort, iType, ov, nv);
            lsnr.parallelEvent(evt);
        }
    }

    //************************************************************************
    //***************************Native Methods*****************************
    //************************************************************************ 
    private native long _getMemory();
    private native int _freeTheMemory(long iMemory);
    private native int _waitForCommEvent(int iExpect, long hFile, long iMemory);
    private native int _setEventMask(int iMask, long hFile, long iMemory);
}
