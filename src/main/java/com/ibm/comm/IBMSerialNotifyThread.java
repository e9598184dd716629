/*
 * Delivers serial port events to a listener using two waiting loops on the same port. run, on this
 * thread, waits in native code with the current event mask and keeps only bit 0, the
 * data-available bit. secondRun waits on a separate native call and keeps every other bit. Both
 * pass their bits to EventHandler, which checks the matching On flag and builds a SerialPortEvent,
 * so the listener may be called from either loop. AddNotify keeps each flag in step with its mask
 * bit and pushes the mask while a wait is pending. setStopFlag ends both loops once their waits
 * return.
 */
package com.ibm.comm;

import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public class IBMSerialNotifyThread extends Thread {
    //
    //Thread must have an instance variable so we can determin which port 
    //got an event
    //
    private IBMSerialPort sPort = null;
    //
    //handle for current file
    //
    private long hFile = 0;
 
    /**
     * The listener is set after construction through setListener; events raised before then are
     * dropped.
     */
    private SerialPortEventListener lsnr = null;
 
    private volatile boolean bThreadStop;
 
    /**
     * Each flag says whether its event is reported, and AddNotify keeps it equal to its bit in
     * iEventMask.
     */
    private boolean OnDataAvail = false;
    private boolean OnOutputEmpty = false;
    private boolean OnBreakInt = false;
    private boolean OnCts = false;
    private boolean OnDsr = false;
    private boolean OnRi = false;
    private boolean OnCd = false;
    private boolean OnOverrun = false;
    private boolean OnParityError = false;
    private boolean OnFrameError = false;
 
    //
    //Or't these to get 1 if it's Data threshold handler
    //
    private final int EV_MAIN = 0x00000001;
    //
    //or't these to get -2 if it's other handler
    //
    private final int EV_OTHER = 0xfffffffe;
 
    /**
     * These are bits of the event word returned by the native waits and of the mask passed to
     * them; only some of them are acted on below.
     */
    private final int EV_RXCHAR = 0x0001; //Any Character received
    private final int EV_RXFLAG = 0x0002; //Received certain character
    private final int EV_TXEMPTY = 0x0004; //Transmit Queue Empty
    private final int EV_CTS = 0x0008; //CTS changed state
    private final int EV_DSR = 0x0010; //DSR changed state
    private final int EV_RLSD = 0x0020; //RLSD changed state
    private final int EV_BREAK = 0x0040; //BREAK received
    private final int EV_ERR = 0x0080; //Line status error occurred
    private final int EV_RING = 0x0100; //Ring signal detected
    private final int EV_PERR = 0x0200; //Printer error occured
    private final int EV_RX80FULL = 0x0400; //Receive buffer is 80 percent full
    private final int EV_EVENT1 = 0x0800; //Provider specific event 1
    private final int EV_EVENT2 = 0x1000; //Provider specific event 2
 
    /**
     * The line error bits share the event word with the EV_ bits, sitting above them, and go into
     * the mask unchanged.
     */
    private final int ER_Overrun = 0x100000;
    private final int ER_ParityErr = 0x200000;
    private final int ER_FrameErr = 0x400000;
    private final int ER_MASK = 0x300000; //Overrun and parity error bits
    /**
     * Modem status bits, tested against the result of _getCommStatus rather than against the event
     * word.
     */
    private final int MS_CTS_ON = 0x0010;
    private final int MS_DSR_ON = 0x0020;
    private final int MS_RING_ON = 0x0040;
    private final int MS_RLSD_ON = 0x0080;
 
    //
    //Bit$n of iEventMask indicates the n-th event of EV_ list is set
    //i.e. if Bit$2 is set, EV_TXEMPTY is set
    //
    private volatile int iEventMask = 0;
 
    //
    //Record how many thread are waiting for a comm event
    //
    private volatile int iWaiting = 0;
    
    //Per Port Data
    private long iPerPortData = 0;
 
    private int iSecondHandlerEvent = 0;
 
    //************************************************************************
    //*************************Constructor************************************
    //************************************************************************    
    public IBMSerialNotifyThread(IBMSerialPort sPortTemp, long hFileTemp, long perPortData) {
        super();
        sPort = sPortTemp;
        hFile = hFileTemp;
        bThreadStop = false;
        
        // Every native call in this class receives this per-port data.
        iPerPortData = perPortData;
        
        // The second handler thread starts here in the constructor, independently of start() on
        // this thread.
        sht = new SecondHandlerThread(this);
 
        sht.start();
    }
 
    //************************************************************************
    //******************************Accessor**********************************
    //************************************************************************
    protected void setListener(SerialPortEventListener listener) {
        lsnr = listener;
    }
 
    //************************************************************************
    //***********************Public Methods***********************************
    //************************************************************************ 
    public void setStopFlag() {
        // Both loops test this flag, but each exits only after its pending native wait returns.
        // Zeroing iWaiting stops AddNotify from pushing masks, and dropping sht leaves that thread
        // to end on its own.
        bThreadStop = true;
        iWaiting = 0;
        sht = null;
    }
 
    public void run() {        
        int iEvent = 0;
 
        while(!bThreadStop) {
            // The counter goes up before the wait so that AddNotify knows a native wait may be
            // pending and pushes mask changes straight to it.
            iWaiting++;
 
            //
            //Only the data threshold event is handled here
            //
            iEvent = ((_waitForCommEvent(iEventMask, hFile, iPerPortData) & EV_MAIN));
 
            //
            //If there is no error, and it's not closed, then eventhandle
            //
            if((iEvent != 0) && !bThreadStop) {
                // For example, a wait returning 0x0009 keeps 0x0001 here, so only data available
                // can fire. The CTS bit 0x0008 is left for secondRun.
                EventHandler(iEvent);
            }
 
            //
            //Always remember to update this when leaving
            //
            if(iWaiting > 0) {
                // The guard is needed because setStopFlag may zero the counter during the wait.
                iWaiting--;
            }
        }//while(!bThreadStop) 
    }//end mehtod run()
 
    //************************************************************************
    //***********************Event Handler***********************************
    //************************************************************************
    public void EventHandler(int iEvent) {
        //
        //Data threshold handler
        //
        if(((iEvent & EV_MAIN) != 0) && OnDataAvail && ((iEvent & EV_RXCHAR) != 0)) {
            // EV_MAIN and EV_RXCHAR are the same bit, so this needs bit 0 set and OnDataAvail on.
            constructEvent(SerialPortEvent.DATA_AVAILABLE, false, true);   
        }
 
        //
        //Other handlers
        //
        if((iEvent & EV_OTHER) != 0)
        {
 
            // This block is reached when any bit other than bit 0 is set. Each check below fires
            // independently, so one event word can raise several events in this order.
            if(OnOutputEmpty && ((iEvent & EV_TXEMPTY) != 0)) {
                constructEvent(SerialPortEvent.OUTPUT_BUFFER_EMPTY, false, true);
            }
 
            if(OnBreakInt && ((iEvent & EV_BREAK) != 0)) {
                constructEvent(SerialPortEvent.BI, false, true);
            }
 
            // A line fires when its change bit is in the event word; its new state is read
            // fresh, and the old value is the negation of it: CTS status 0x0010 gives old false
            // and new true.
            int iStatus = _getCommStatus(hFile, iPerPortData); 
   
            // The status read once above serves all four line checks. It is read even when none of
            // them is enabled.
            if(OnCts && ((iEvent & EV_CTS) != 0)) {
                boolean bCTSStatus;
                bCTSStatus = ((iStatus & MS_CTS_ON) != 0);
                constructEvent(SerialPortEvent.CTS, !bCTSStatus, bCTSStatus);
            }
 
            if(OnDsr && ((iEvent & EV_DSR) != 0)) {
                boolean bDSRStatus;
                bDSRStatus = ((iStatus & MS_DSR_ON) != 0);
                constructEvent(SerialPortEvent.DSR, !bDSRStatus, bDSRStatus);
            }
 
            if(OnRi && ((iEvent & EV_RING) != 0)) {
                boolean bRIStatus;
                bRIStatus = ((iStatus & MS_RING_ON) != 0);
                constructEvent(SerialPortEvent.RI, !bRIStatus, bRIStatus);
            }
 
            if(OnCd && ((iEvent & EV_RLSD) != 0)) {
                boolean bCDStatus;
                bCDStatus = ((iStatus & MS_RLSD_ON) != 0);
                constructEvent(SerialPortEvent.CD, !bCDStatus, bCDStatus);
            }
 
            // Error events report old false, new true, like the other one-shot events.
            if(OnOverrun && ((iEvent & ER_Overrun) != 0)) {
                constructEvent(SerialPortEvent.OE, false, true);
            }
 
            if(OnParityError && ((iEvent & ER_ParityErr) != 0)) {
                constructEvent(SerialPortEvent.PE, false, true);
            }
 
            if(OnFrameError && ((iEvent & ER_FrameErr) != 0)) {
                constructEvent(SerialPortEvent.FE, false, true);
            }
        }
    }
 
    public void AddNotify(int iType, boolean bSet) {
        switch(iType) {
            // Data available maps to EV_MAIN, bit 0, which is the only bit run keeps from its wait
            // result.
            case SerialPortEvent.DATA_AVAILABLE:
                // Every case follows the same pattern. The bit changes only when the flag flips,
                // and the new mask is pushed only if a wait may be pending. The flag is then
                // stored in every case.
                if(OnDataAvail != bSet) {
                    if(bSet) {
                        iEventMask |= EV_MAIN;
                    } 
                    else {
                        iEventMask &= ~EV_MAIN;
                    }
                    
                    // With no wait pending, run picks up the new mask on its next pass.
                    if(iWaiting > 0) {
                        _setEventMask(iEventMask, hFile, iPerPortData);
                    }
                }
                OnDataAvail = bSet;
                break;
 
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                if(OnOutputEmpty != bSet) {
                    if(bSet) {
                        iEventMask |= EV_TXEMPTY;
                    } 
                    else {
                        iEventMask &= ~EV_TXEMPTY;
                    }
 
                    if(iWaiting > 0) {
                        _setEventMask(iEventMask, hFile, iPerPortData);
                    }
                }
                OnOutputEmpty = bSet;
                break;
 
            case SerialPortEvent.CTS:
                // For example, turning CTS on while the mask is 0x0001 gives 0x0009; repeating the
                // call leaves the mask unchanged.
                if(OnCts != bSet) {
                    if(bSet) {
                        iEventMask |= EV_CTS;
                    } 
                    else {
                        iEventMask &= ~EV_CTS;
                    }
 
                    if(iWaiting > 0) {
                        _setEventMask(iEventMask, hFile, iPerPortData);
                    }
                }
                OnCts = bSet;
                break;
 
            case SerialPortEvent.DSR:
                if(OnDsr != bSet) {
                    if(bSet) {
                        iEventMask |= EV_DSR;
                    } 
                    else {
                        iEventMask &=~EV_DSR;
                    }
 
                    if(iWaiting > 0) {
                        _setEventMask(iEventMask, hFile, iPerPortData);
                    }
                }
                OnDsr = bSet;
                break;
 
            case SerialPortEvent.RI:
                if(OnRi != bSet) {
                    if(bSet) {
                        iEventMask |= EV_RING;
                    } 
                    else {
                        iEventMask &= ~EV_RING;
                    }
 
                    if(iWaiting > 0) {
                        _setEventMask(iEventMask, hFile, iPerPortData);
                    }
                }
                OnRi = bSet;
                break;
 
            case SerialPortEvent.CD:
                if(OnCd != bSet) {
                    if(bSet) {
                        iEventMask |= EV_RLSD;
                    } 
                    else {
                        iEventMask &= ~EV_RLSD;
                    }
 
                    if(iWaiting > 0) {
                        _setEventMask(iEventMask, hFile, iPerPortData);
                    }
                }
                OnCd = bSet;
                break;
 
            case SerialPortEvent.OE:
                if(OnOverrun != bSet) {
                    if(bSet) {
                        // Error notifications use the ER_ values, so enabling overrun on a mask of
                        // 0x0001 gives 0x100001.
                        iEventMask = iEventMask | ER_Overrun;
                    } 
                    else {
                        iEventMask = iEventMask & ~ER_Overrun;
                    }
 
                    if(iWaiting > 0) {
                        _setEventMask(iEventMask, hFile, iPerPortData);
                    }
                }
                OnOverrun = bSet;
                break;
 
            case SerialPortEvent.PE:
                if(OnParityError != bSet) {
                    if(bSet) {
                        iEventMask = iEventMask | ER_ParityErr;
                    } 
                    else {
                        iEventMask = iEventMask & ~ER_ParityErr;
                    }
 
                    if(iWaiting > 0) {
                        _setEventMask(iEventMask, hFile, iPerPortData);
                    }
                }
                OnParityError = bSet;
                break;
 
            case SerialPortEvent.FE:
                if(OnFrameError != bSet) {
                    if(bSet) {
                        iEventMask = iEventMask | ER_FrameErr;
                    } 
                    else {
                        iEventMask = iEventMask & ~ER_FrameErr;
                    }
 
                    if(iWaiting > 0) {
                        _setEventMask(iEventMask, hFile, iPerPortData);
                    }
                }
                OnFrameError = bSet;
                break;
 
            case SerialPortEvent.BI:
                if(OnBreakInt != bSet) {
                    if(bSet) {
                        iEventMask |= EV_BREAK;
                    } 
                    else {
                        iEventMask &= ~EV_BREAK;
                    }
 
                    if(iWaiting > 0) {
                        _setEventMask(iEventMask, hFile, iPerPortData);
                    }
                }
                OnBreakInt = bSet;
                break;
 
            // Unknown types are ignored, and both flags and mask stay unchanged.
            default:
                break;
        }
    }
 
    private void constructEvent(int iType, boolean ov, boolean nv) {
        // Without a listener the event is dropped. Otherwise the listener runs on whichever loop
        // found the event.
        if(lsnr != null) {
            SerialPortEvent evt = new SerialPortEvent(sPort, iType, ov, nv);
            lsnr.serialEvent(evt);
        }
    }
 
    //************************************************************************
    //***********************Second Thread************************************
    //************************************************************************
 
    //
    //Second thread for handling events other than data available
    //
    private volatile SecondHandlerThread sht;
 
    //
    //Implement the run() method
    //
    protected void secondRun() {
        int iEvent;
        while(!bThreadStop) {
            // Bit 0 is masked off so that data available stays with run and is never reported
            // twice. This loop keeps no waiting count, so AddNotify pushes masks only on the
            // strength of run's counter.
            iEvent = _waitForSHEvent(iPerPortData) & EV_OTHER;
            {
                //
                //If there is no error, and it's not closed, then eventhandle
                //
                if((iEvent != 0) && !bThreadStop) {
                    EventHandler(iEvent);
                }
            }
        }
    }
 
    //************************************************************************
    //***************************Native Methods*****************************
    //************************************************************************
    private native int _getCommStatus(long hFile, long perPortData);
    private native int _waitForCommEvent(int iExpect, long hFile, long perPortData);
    private native int _setEventMask(int iMask, long hFile, long perPortData);
    private native int _waitForSHEvent(long perPortData);
}
