package com.ibm.mashuphub.util.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * The https socket factory of the hub for commons-httpclient: accepts self-signed certificates.
 */
public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {
	private SSLSocketFactory factory = null;

	private synchronized SSLSocketFactory getFactory() {
		if (factory == null)
			factory = DefaultSSLProtocolSocketFactory.createFactory();
		return factory;
	}

	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException {
		return getFactory().createSocket(host, port, clientHost, clientPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0)
			return createSocket(host, port, localAddress, localPort);
		Socket socket = getFactory().createSocket();
		try {
			socket.bind(new InetSocketAddress(localAddress, localPort));
			socket.connect(new InetSocketAddress(host, port), timeout);
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getFactory().createSocket(socket, host, port, autoClose);
	}
}
