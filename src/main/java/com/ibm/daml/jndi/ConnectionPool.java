package com.ibm.daml.jndi;

import com.ibm.itimagent.logging.Logger;
import com.ibm.log.Level;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * The pooled connections of one target, oldest first; the most recently returned one is
 * handed out first.
 */
class ConnectionPool
{
	private String					targetURL;
	private int						maxConnections;
	private LinkedList<Connection>	connections = new LinkedList<Connection>();

	public ConnectionPool( String targetURL, int maxPerPool )
	{
		this.targetURL = targetURL;
		maxConnections = maxPerPool;
	}

	/**
	 * Take a connection out of the pool; null if it is empty
	 */
	public synchronized Connection getConnection()
	{
		return connections.pollLast();
	}

	/**
	 * Put a connection in the pool, or close it if the pool is full
	 */
	public void returnConnection( Connection conn )
	{
		synchronized (this)
		{
			if (connections.size() < maxConnections)
			{
				connections.addLast(conn);
				return;
			}
		}
		Logger.getInstance().logText(Level.DEBUG_MAX, this, "returnConnection", "pool for " + targetURL + " is full, closing connection");
		try { conn.close(); } catch (NamingException e) {/* nothing to do */}
	}

	public synchronized int size()
	{
		return connections.size();
	}

	/**
	 * Remove and return the connections not accessed within the last maxAge ms
	 */
	public synchronized Collection<Connection> getStaleConnections( long maxAge )
	{
		Vector<Connection> stale = new Vector<Connection>();
		long maxAgeTime = System.currentTimeMillis() - maxAge;
		for (Iterator<Connection> it = connections.iterator(); it.hasNext();)
		{
			Connection conn = it.next();
			if (!conn.accessedSince(maxAgeTime))
			{
				it.remove();
				stale.add(conn);
			}
		}
		return stale;
	}

	/**
	 * Last access of the oldest connection; Long.MAX_VALUE if the pool is empty
	 */
	public synchronized long getOldestAccess()
	{
		return connections.isEmpty() ? Long.MAX_VALUE : connections.getFirst().getLastAccess();
	}

	public synchronized Connection removeOldestConnection()
	{
		return connections.pollFirst();
	}

	/**
	 * Close and remove all connections
	 */
	public synchronized void closeAll()
	{
		for (Connection conn : connections)
		{
			try { conn.close(); } catch (NamingException e) {/* nothing to do */}
		}
		connections.clear();
	}
}
