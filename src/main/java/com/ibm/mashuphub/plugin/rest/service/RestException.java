package com.ibm.mashuphub.plugin.rest.service;

/**
 * A failure of the REST plug-in. The code is the key of its message in the bundle
 * com.ibm.mashuphub.plugin.rest.nls.rest, e.g. "CDHFD1661E".
 */
public class RestException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String code = null;

	public RestException(String code)
	{
		super(code);
		this.code = code;
	}

	public RestException(String code, Throwable cause)
	{
		super(code, cause);
		this.code = code;
	}

	public String getCode()
	{
		return (code);
	}
}
