/*
 * Defines the single checked exception that CredentialHttpClient.send throws, adding no fields and
 * passing the message and cause straight to HttpClientException.
 */
package com.ibm.mashuphub.plugin.rest.httpclient;

import com.ibm.mashuphub.util.HttpClientException;

public class CredentialHttpClientException extends HttpClientException
{
	@SuppressWarnings("unused")
	static
	final String copyright() { return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }

	private static final long serialVersionUID = 7440062960539429037L;

	/*
	 * Constructor.
	 */
	public CredentialHttpClientException( Throwable t )
	{
		// send uses this constructor, so the cause of the failure is the exception that send
		// caught.
		super( t );
	}

	/*
	 * Constructor.
	 */
	public CredentialHttpClientException( String message )
	{
		super( message );
	}

	/*
	 * Constructor.
	 */
	public CredentialHttpClientException( String message, Throwable t )
	{
		super( message, t );
	}
}
