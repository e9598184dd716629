package com.ibm.mashuphub.plugin.spacetemplate;

import java.io.ByteArrayOutputStream;

import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.util.HttpClient;
import com.ibm.mashuphub.util.HttpClientException;

/**
 * Fetches a space template package from its URL with the cookies of the request that publishes it.
 */
public class PackageGetter {

	private final String cookie;
	private final RequestData rdata;

	public PackageGetter(String cookie) {
		this.cookie = cookie;
		this.rdata = null;
	}

	/** Fetches with the request's SSO token, or its cookies when the package is on the host the request came to. */
	public PackageGetter(RequestData rdata) {
		this.cookie = null;
		this.rdata = rdata;
	}

	/**
	 * @return the package's bytes
	 * @throws IllegalArgumentException if it cannot be fetched
	 */
	public byte[] get(String url) {
		HttpClient client = rdata != null ? new HttpClient(rdata) : new HttpClient();
		try {
			client.setUrl(url);
			if (cookie != null) {
				client.setRequestHeader("Cookie", cookie); //$NON-NLS-1$
			}
			client.send();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			client.writeTo(bytes);
			return bytes.toByteArray();
		} catch (HttpClientException e) {
			throw new IllegalArgumentException("The package could not be fetched from " + url, e); //$NON-NLS-1$
		} finally {
			client.close();
		}
	}
}
