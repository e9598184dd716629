package com.ibm.daml.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * This class contains methods and data to implement connection pooling
 * per target.
 * 
 */

class TargetConnectionsPool
{
	private long		 		maxAge;  	// converted to ms
	private long				staleCheckInterval;
	private long 		 		lastStaleCheckTime = 0;
	
	// maximum create/pool at any point in time in each pool
	private int	 				maxTotalConnections;
	private int	 				maxConnectionsPerPool;

	private Hashtable	 		connectionsPool = null;     // one pool for each target
	private long                totalConnectionsCount = 0;

	private TargetConnectionsPool() {}

 	/**
 	 * Constructor; a maxTotalConn of 0 disables pooling
 	 */
	public TargetConnectionsPool( int maxTotalConn, long maxA, int maxConnectionsPerTarget )
	{
		maxTotalConnections = maxTotalConn;
		connectionsPool = new Hashtable(200);
		maxConnectionsPerPool = maxConnectionsPerTarget;
		maxAge = maxA;
		// maxAge is kept in milliseconds from here on, while the constructor argument and the log
		// below stay in seconds.
		maxAge *= 1000;  						// secs to msecs
		// For ages of 60 seconds or more, staleness is checked four times per age, e.g. 120 s
		// gives 120000 ms and a check every 30000 ms. Shorter ages check once per age.
		if (maxA >= 60)
			staleCheckInterval = (long)(maxAge * 0.25);
		else
			staleCheckInterval = maxAge;	
		
		// log config parameters
		if (maxTotalConnections==0)
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "TargetConnectionsPool", "connection pooling disabled");
		else
			Logger.getInstance().logText(Level.DEBUG_MIN, this, "TargetConnectionsPool", "connection pooling initialized: " +
									 "max total connections = " + maxTotalConnections +
									 ", max connections/target = " + maxConnectionsPerPool +
									 ", max age (seconds) = " + maxA); 
													
	}
	

 	/**
 	 * Get a connection from the pool
 	 */
	public SocketConnection getConnection( String targetURL )
	{
		Connection    conn = null;
		
        // Pool keys are lowercased here and in returnConnection, so lookups ignore URL case.
        ConnectionPool   targetConnections = (ConnectionPool)connectionsPool.get( targetURL.toLowerCase() );
		    	
    	if (targetConnections != null)
    	{
    		// loop over the connections in the pool until we find 
			// one that is both not null and has not exceeded it's maximum age
			long now = System.currentTimeMillis();
			// A connection not accessed since this cutoff is stale, e.g. now 1000000 and maxAge
			// 120000 give 880000.
			long maxAgeTime = now - maxAge;
			// Stale connections are closed and dropped until the pool is empty or a fresh one
			// turns up.
			for (;;)
			{
				// Every connection taken out leaves the pool, stale or not, so the total drops for
				// each one.
				synchronized( connectionsPool)
				{
					conn = targetConnections.getConnection();
					if (conn != null)
						totalConnectionsCount--;
				}
				
				if (conn == null || conn.accessedSince(maxAgeTime)) 
					break;
				
				// we got a stale connection
				Logger.getInstance().logText(Level.DEBUG_MAX, this, "getConnection", 
											"removing & closing stale connection from resource connection pool (last access = " 
											+ (now-conn.getLastAccess())/1000 + " seconds ago");
	      		try 
	      		{ 
	      			conn.close(); 	
	      		} 
	      		catch (NamingException e) {/* nothing to do here */}		      
			}
			if (conn != null)
				Logger.getInstance().logText(Level.DEBUG_MAX, this, "getConnection","got a connection from pool for resource \"" + targetURL + "\"");   	  
		}
	    // Null means no pool for this target, an empty pool, or only stale entries.
	    return ((conn == null) ? null : conn.getSocket());
	}



 	/**
 	 * Return a connection to the pool
 	 */
 	public boolean returnConnection( String targetURL, SocketConnection socketConn )
 	{
 		return this.returnConnection(targetURL, new Connection(socketConn));
 	}
 	


 	/**
 	 * Return a connection to the pool
 	 */
 	public boolean returnConnection( String targetURL, Connection conn )
 	{
 		// With pooling disabled nothing is pooled, and the caller sees false.
 		if ( maxTotalConnections == 0)  //  pooling disabled ?
 			return false;
 			
 		// Trimming runs before the add, so stale or excess connections are freed first.
 		trimPoolSizes();
 		
 		boolean bReturned = true;
 		String  connectionHostURL = targetURL.toLowerCase();
	    ConnectionPool targetConnections = (ConnectionPool)connectionsPool.get(connectionHostURL);
	
        if( targetConnections == null) 
	      {
	      	
	      	// The lookup is repeated under the lock so two threads cannot each put a pool under
	      	// the same key.
	      	synchronized( connectionsPool)
	      	{
	      		// retest, just in case someone was quicker
	      	 	targetConnections = (ConnectionPool)connectionsPool.get(connectionHostURL);
	      	 	if ( targetConnections == null)
	      	 	{
      	 	
		      		targetConnections = new ConnectionPool(targetURL, this.maxConnectionsPerPool);
		        	connectionsPool.put( connectionHostURL, targetConnections);
	        	}
        	}
        	
	        if ( targetConnections != null) 
	        	Logger.getInstance().logText(Level.DEBUG_MAX, this, "returnConnection", "created connection pool for " + connectionHostURL);
	        else
	        {
	          	Logger.getInstance().logText(Level.DEBUG_MIN, this, "returnConnection", "unable to create connection pool for " + connectionHostURL);
	        	bReturned = false;
	         }
	      }
	
		  if (targetConnections != null) 
		  {
		  	// The total grows only by the change in pool size, so a connection the pool does not
		  	// keep adds nothing.
		  	synchronized( connectionsPool)
		  	{
		  		targetConnections = (ConnectionPool)connectionsPool.get(connectionHostURL);
		  		if ( targetConnections == null)
		  		{
		  			targetConnections = new ConnectionPool(targetURL, this.maxConnectionsPerPool);
		  			connectionsPool.put( connectionHostURL, targetConnections);
		  		}
		  		long nConnects = targetConnections.size();
		  		targetConnections.returnConnection( conn );
		  		totalConnectionsCount += targetConnections.size()-nConnects;
		  	}
        	Logger.getInstance().logText(Level.DEBUG_MAX, this, "returnConnection", 
        										 "target connection pool size now = " + targetConnections.size() +
        										 ", total size of all pools = " + totalConnectionsCount
        										 );
		  }
	    return bReturned;
  }



	/**
	 * Trim the size of all the resource connections pools down if necessary
	 */
	private void trimPoolSizes()
	{
		Vector<Connection> connectionsToFree = null;

		synchronized( connectionsPool)  // need to get exclusive lock on the pool
		{
			// A trim runs when the total reaches its limit or a stale-check interval has passed.
			if (  totalConnectionsCount >= maxTotalConnections ||
					 (lastStaleCheckTime+staleCheckInterval) < System.currentTimeMillis() 
			   )
			{ 
		
				lastStaleCheckTime = System.currentTimeMillis();
				connectionsToFree = new Vector<Connection>();
		
		   		Logger.getInstance().logText(Level.DEBUG_MAX, this, "trimPoolSizes", "checking for stale connections");
		
				ConnectionPool poolWithOldestEntry = null;
	         	long earliestTime = System.currentTimeMillis();
	         	
		        for (Enumeration en = connectionsPool.elements(); en.hasMoreElements();) 
	    	    {
	    	    	ConnectionPool nextPool = (ConnectionPool)en.nextElement();
	    	    	connectionsToFree.addAll( nextPool.getStaleConnections(maxAge));
	    	    	if (nextPool.getOldestAccess() < earliestTime)
	    	    	{
	    	    		poolWithOldestEntry = nextPool;
	     	    		earliestTime = poolWithOldestEntry.getOldestAccess();
	    	    	}
	        	}
		
				// didn't find any stale entries ? ==> must be too many connections in pool
				// remove one from pool that had oldest entry above
				if (connectionsToFree.size() == 0 && totalConnectionsCount >= maxTotalConnections && poolWithOldestEntry != null)	
				{
					Connection conn = poolWithOldestEntry.removeOldestConnection();
					if (conn != null) connectionsToFree.add(conn);  	    	    	
				}
				// The total is reduced under the lock, before the closes happen.
				totalConnectionsCount -= connectionsToFree.size();
			}
		}				
	
		// if necessary, close the stale connections outside the sync block
		if (connectionsToFree != null && connectionsToFree.size() > 0)
		{
		   	Logger.getInstance().logText(Level.DEBUG_MAX, this, "trimPoolSizes", 
		   			"removing & closing " + connectionsToFree.size() + " stale connections from resource connection pools");
    		for (Iterator it = connectionsToFree.iterator(); it.hasNext();)
    		{
    	    	Connection conn = (Connection)it.next();
    	    	try { conn.close(); } catch (NamingException e) {/*nothing to do */} 
    		}
        }
	}



	/**
	 * Close all the connections in the pool
	 */
	public synchronized void closeAll()
	{	
	   	Logger.getInstance().logText(Level.DEBUG_MIN, this, "closeAll", "entry");

		ConnectionPool   nextPool = null;
		synchronized( connectionsPool)
		{
			for (Iterator it = connectionsPool.values().iterator(); it.hasNext();)
			{
				nextPool = (ConnectionPool)it.next();
				it.remove();           // _remove_ pool from pools hashtable to prevent anyone else from returning more stuff
				nextPool.closeAll();
			}
			// All pools were removed above, so nothing remains to count.
			totalConnectionsCount = 0;
		}
    }
}
