package com.ibm.mashuphub.plugin.spacetemplate;

import java.io.ByteArrayOutputStream;

import com.ibm.mashuphub.util.HttpClient;
import com.ibm.mashuphub.util.HttpClientException;

/**
 * Fetches a space template package from its URL with the cookies of the request that publishes it.
 */
public class PackageGetter {

	private final String cookie;

	public PackageGetter(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * @return the package's bytes
	 * @throws IllegalArgumentException if it cannot be fetched
	 */
	public byte[] get(String url) {
		HttpClient client = new HttpClient();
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
