/*
 * Wraps a client Socket that is connected in the constructor and closed by close, reporting an I/O
 * failure of either as a NamingException with the IOException as root cause.
 */
package com.ibm.daml.jndi;

import java.io.IOException;
import java.net.Socket;

import javax.naming.NamingException;

/**
 * A socket connection to a target agent at host:port.
 */
public class SocketConnection
{
	private Socket socket;

	public SocketConnection( String host, int port ) throws NamingException
	{
		try
		{
			// Connects at once, so a refused or unreachable target fails construction.
			socket = new Socket(host, port);
		}
		catch (IOException e)
		{
			NamingException ne = new NamingException("unable to connect to " + host + ":" + port);
			ne.setRootCause(e);
			throw ne;
		}
	}

	/**
	 * Close the socket
	 */
	public void close() throws NamingException
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			NamingException ne = new NamingException("unable to close connection");
			ne.setRootCause(e);
			throw ne;
		}
	}
}
