package com.ibm.mashuphub.util.ssl;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.protocol.Protocol;

public class SSLProtocolManager {

	private static HostnameVerifier _hostnameVerifier;
	private static TrustManager[] _trustManagers;

	public static void registerMhubSSLFactory(){
		// Use the IBM JSSE2 socket factory as the security provider default, where the JDK has it
		// (naming a missing class breaks SSLSocketFactory.getDefault())
		try {
			Class.forName("com.ibm.jsse2.SSLSocketFactoryImpl");
			Security.setProperty("ssl.SocketFactory.provider", "com.ibm.jsse2.SSLSocketFactoryImpl");
		} catch (ClassNotFoundException e) {
			// not an IBM JDK: keep the JDK's default factory
		}
		
		EasySSLProtocolSocketFactory easySSLFactory = new EasySSLProtocolSocketFactory();
		
		// 443 is the port of https URLs that name none
		Protocol easyhttps = new Protocol("https", easySSLFactory, 443);
		Protocol.registerProtocol("https", easyhttps);
		
		HttpsURLConnection.setDefaultSSLSocketFactory(new DefaultSSLProtocolSocketFactory());
	}

	/**
	 * Disables hostname verification for HTTPS connections. 
	 */
	public static void allowHostnames() {
		if( _hostnameVerifier == null ) {
			_hostnameVerifier = new DummyHostnameVerifier();
		}
		
		HttpsURLConnection.setDefaultHostnameVerifier(_hostnameVerifier);
	}
	
	/**
	 * Accepts any server certificate, including self-signed ones, for HTTPS connections. 
	 */
	public static void allowCertificates() {
		if( _trustManagers == null ) {
			_trustManagers = new TrustManager[] { new DummyX509TrustManager() };
		}
		
		SSLContext sslContext;
        try {
			sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, _trustManagers, new SecureRandom());
		} catch (GeneralSecurityException gse) {
			throw new IllegalStateException(gse.getMessage());
		}
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	}
}
