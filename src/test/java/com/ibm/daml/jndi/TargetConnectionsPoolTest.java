/*
 * Tests the pool of idle SocketConnections kept per target URL against a real ServerSocket on the
 * loopback address, which is opened before each test and closed after it. Each test opens
 * connections through connect, hands them to the pool with returnConnection, and then checks what
 * getConnection gives back. The peer end accepted by the server shows whether the pool closed a
 * socket. The tests expect URLs to match regardless of letter case, an idle connection to be
 * closed once it is stale, and the oldest connection across all URLs to be closed when the total
 * limit is reached.
 */
package com.ibm.daml.jndi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TargetConnectionsPoolTest {
	private ServerSocket target;

	@BeforeEach
	void startTarget() throws Exception {
		// Port 0 lets the system choose a free port, and binding to loopback keeps every
		// connection on this machine.
		target = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	}

	@AfterEach
	void stopTarget() throws Exception {
		target.close();
	}

	/** Connects to the target; returns the connection and, in peer[0], the target's end. */
	private SocketConnection connect(Socket[] peer) throws Exception {
		SocketConnection conn = new SocketConnection("localhost", target.getLocalPort());
		// The client's connect lands in the listen backlog, so accept returns that same
		// connection; accept blocks until a client arrives, so it must come after the
		// SocketConnection is built.
		peer[0] = target.accept();
		// With a 2000 ms read timeout, closedByPool fails with a timeout instead of hanging when
		// the pool has left the connection open.
		peer[0].setSoTimeout(2000);
		return conn;
	}

	private static boolean closedByPool(Socket peer) throws Exception {
		// A read of -1 is end of stream, meaning the other side closed; nothing is ever sent, so
		// no data byte can arrive first.
		return peer.getInputStream().read() == -1;
	}

	@Test
	void returnedConnectionIsTakenAgainUnderAnyCase() throws Exception {
		TargetConnectionsPool pool = new TargetConnectionsPool(10, 300, 2);
		SocketConnection conn = connect(new Socket[1]);
		assertTrue(pool.returnConnection("daml://Agent:45580", conn));
		// The scheme and host differ in case from the URL used when returning, yet the same object
		// comes back; taking it removes it, so the next get finds nothing.
		assertSame(conn, pool.getConnection("DAML://agent:45580"));
		assertNull(pool.getConnection("daml://agent:45580"));
		// A pool built with 0 as its first argument accepts nothing, and returnConnection reports
		// this by returning false.
		assertFalse(new TargetConnectionsPool(0, 300, 2).returnConnection("daml://agent:45580", conn));
	}

	@Test
	void staleConnectionIsClosedNotHandedOut() throws Exception {
		TargetConnectionsPool pool = new TargetConnectionsPool(10, 1, 2);
		Socket[] peer = new Socket[1];
		pool.returnConnection("daml://agent:45580", connect(peer));
		// Waits just over one second, past the stale time given as 1, so the connection is stale
		// by the time getConnection looks.
		Thread.sleep(1100);
		assertNull(pool.getConnection("daml://agent:45580"));
		assertTrue(closedByPool(peer[0]));
	}

	@Test
	void atTheTotalLimitTheOldestConnectionOfAllPoolsIsClosed() throws Exception {
		// With 3 as the first argument, the fourth returned connection pushes the pool over its
		// total.
		TargetConnectionsPool pool = new TargetConnectionsPool(3, 300, 5);
		Socket[] oldest = new Socket[1];
		pool.returnConnection("daml://a:1", connect(oldest));
		// The short sleeps give each connection a distinct return time, so the first one, on URL
		// a, is clearly the oldest.
		Thread.sleep(5);
		pool.returnConnection("daml://b:1", connect(new Socket[1]));
		Thread.sleep(5);
		pool.returnConnection("daml://a:1", connect(new Socket[1]));
		Thread.sleep(5);
		pool.returnConnection("daml://b:1", connect(new Socket[1]));
		// The connection closed is the first one on a, not one on b, the URL of the fourth return.
		assertTrue(closedByPool(oldest[0]));
	}
}
