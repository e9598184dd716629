/*
 * Runs the given notify thread's secondRun method on a thread of its own.
 */
package com.ibm.comm;

class SecondHandlerThread extends java.lang.Thread {
    IBMSerialNotifyThread mainThread;


    public SecondHandlerThread(IBMSerialNotifyThread iT){
   	
        mainThread = iT;
    }
        
    public void run(){
    
    	mainThread.secondRun();
    }
}
