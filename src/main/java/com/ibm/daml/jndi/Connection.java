package com.ibm.daml.jndi;

import javax.naming.NamingException;

/**
 * A pooled socket connection and the time it was last handed back.
 */
class Connection
{
	private SocketConnection	socketConn;
	private long				lastAccess;

	public Connection( SocketConnection socketConn )
	{
		this.socketConn = socketConn;
		lastAccess = System.currentTimeMillis();
	}

	/**
	 * True if the connection was used at or after the given time (ms)
	 */
	public boolean accessedSince( long time )
	{
		return lastAccess >= time;
	}

	public long getLastAccess()
	{
		return lastAccess;
	}

	public SocketConnection getSocket()
	{
		return socketConn;
	}

	public void close() throws NamingException
	{
		socketConn.close();
	}
}
