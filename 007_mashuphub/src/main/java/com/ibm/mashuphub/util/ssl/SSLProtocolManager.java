package com.ibm.mashuphub.util.ssl;

import com.ibm.mashuphub.helper.ConfigFileHelper;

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
		// Use the IBM JSSE2 socket factory as the security provider default
		Security.setProperty("ssl.SocketFactory.provider", "com.ibm.jsse2.SSLSocketFactoryImpl");
		
		EasySSLProtocolSocketFactory easySSLFactory = new EasySSLProtocolSocketFactory();
		
		Protocol easyhttps = new Protocol("https", easySSLFactory, ConfigFileHelper.getSslPort());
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
