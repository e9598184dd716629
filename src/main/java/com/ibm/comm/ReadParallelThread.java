/*
 * Background thread that calls readPort on its parallel input stream over and over until
 * setStopFlag sets the flag and calls stopReading.
 */
package com.ibm.comm;

class ReadParallelThread extends java.lang.Thread {
    IBMParallelInputStream pis;
    boolean iStopFlag = false;

    public ReadParallelThread(IBMParallelInputStream ipis)	{
	  pis = ipis;
        }

    public void run(){
       
    
    while ( !iStopFlag) 
    	{
			pis.readPort();
  	}	      
    
   }	

   public void setStopFlag(){
        iStopFlag = true;
        pis.stopReading();
   }
}
