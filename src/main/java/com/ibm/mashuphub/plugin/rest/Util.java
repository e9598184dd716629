package com.ibm.mashuphub.plugin.rest;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.internal.extension.HubRequestContext;
import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.plugin.rest.httpclient.CredentialHttpClient;
import com.ibm.mashuphub.plugin.rest.service.Parameter;
import com.ibm.mashuphub.plugin.rest.service.ParameterValueList;
import com.ibm.mashuphub.plugin.rest.service.RestException;
import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.BASE64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers for the REST plugin: request parameter values, credential-backed HTTP clients,
 * entry resources stored as bytes, and Base64 text.
 */
public class Util {

	static String copyright(){return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";}
	
	private static Log log = LogFactory.getLog(Util.class);
	
	/**
	 * Retrieves parameter value from request, and brings them together with the Parameters
	 * 
	 * @param parameters
	 * @param rdata
	 * @return
	 */
	public static ParameterValueList getParameterValueList(List<? extends Parameter> parameters, RequestData rdata)
	{
		// Every parameter gets an entry. A parameter absent from the request maps to "", so the
		// value list never holds null.
		Map<Parameter, String> parameterValue = new HashMap<Parameter, String>();
		for (Parameter parameter : parameters)
		{
			String value = rdata.getParameter(parameter.getName());
			if (value != null)
			{
				parameterValue.put(parameter, value);
			} else
			{
				parameterValue.put(parameter, "");
			}
		}
		return new ParameterValueList(parameterValue);
	}
	
	/**
	 * Use the credential services to get connection to account 
	 * @param rdata
	 * @param pluginId
	 * @param entry
	 * @return
	 * @throws RestException
	 * @throws CoreException
	 * @throws CredentialServiceException
	 */
	public static CredentialHttpClient getHttpClient(RequestData rdata, String pluginId,
			Entry entry) throws RestException, CoreException, CredentialServiceException
	{
		
		String objectId = entry.getObjectId();
		ICredentialService provider = (ICredentialService) rdata.getService(ICredentialService.class);
		// Slot name has the form "rest:<pluginId>:<objectId>", e.g. "rest:p1:42", which keys the
		// credential by plugin and object.
		String slotName =  "rest:" + pluginId + ":" + objectId;
		HubRequestContext requestContext = new HubRequestContext(rdata, entry);
		return new CredentialHttpClient(provider,slotName,requestContext);
	}
	
	/**
	 * Check if the given entry has the resource with given name
	 * 
	 * @param name
	 * @param entry
	 * @return
	 */
	public static boolean findData(String name, Entry entry) 
	{		
		Resource res = entry.getResource(name);
		if (res == null)
			return false;
		return true;
	}
	
	
	/**
	 * Retrieve information in integer from the resource
	 * 
	 * @param name - Resource name
	 * @param entry - Entry
	 * @return
	 * @throws RestException
	 * @throws IOException
	 */
	public static int getIntData(String name, Entry entry) throws RestException, IOException
	{
		Resource res = entry.getResource(name);
		if (res == null)
		{
			throw new RestException("Unable to get resource");
		}
		// The resource holds the four bytes written by setIntData; see intToBytes for the layout.
		return bytesToInt(res.loadResource());
	}

	/**
	 * Upload the integer information to the resource with given name
	 * 
	 * @param data - Integer information to save into the resource
	 * @param name - Resource name
	 * @param entry - Entry
	 * @throws HubException
	 * @throws IOException
	 */
	public static void setIntData(int data, String name, Entry entry) throws HubException, IOException
	{
		Resource res = new Resource(true);
		res.setObjectid(entry.getObjectId());
		res.setFilename(name);
		res.setMimetype("application/octet-stream");
		res.uploadResource(intToBytes(data));
		entry.addResource(name, res);
	}
	
	/**
	 * Retrieve the information in byte array from the resource with given name
	 * 
	 * @param name - Resource name
	 * @param entry - Entry
	 * @return
	 * @throws RestException
	 * @throws IOException
	 */
	public static byte[] getBinaryData(String name, Entry entry) throws RestException, IOException
	{
		Resource res = entry.getResource(name);
		if (res == null)
		{
			throw new RestException("Unable to get resource");
		}
		return res.loadResource();
	}

	/**
	 * Upload the byte array information to the resource with given name
	 * 
	 * @param data - Byte array information to save into the resource
	 * @param name - Resource name
	 * @param entry - Entry
	 * @throws HubException
	 * @throws IOException
	 */
	public static void setBinaryData(byte[] data, String name, Entry entry) throws HubException, IOException
	{
		Resource res = new Resource(true);
		res.setObjectid(entry.getObjectId());
		res.setFilename(name);
		res.setMimetype("application/octet-stream");
		res.uploadResource(data);
		entry.addResource(name, res);
	}
	
	/**
	 * Convert byte array to integer
	 * 
	 * @param bytes - Byte array
	 * @return
	 */
	public static int bytesToInt(byte[] bytes)
	{
		// Reads only the first four bytes, most significant first. A shorter array throws
		// ArrayIndexOutOfBoundsException, and extra bytes are ignored. Example: {0x00, 0x00, 0x01,
		// 0x2C} gives 300.
		int mask = 0xFF;
		int temp = 0;
		int res = 0;
		for (int i = 0; i < 4; i++)
		{
			res <<= 8;
			// The mask stops sign extension. Without it, byte 0xFF would become -1 and set every
			// higher bit of res.
			temp = bytes[i] & mask;
			res |= temp;
		}		
		return res;
	}
	
	/**
	 * Convert integer to byte array
	 * 
	 * @param num - Integer to convert
	 * @return
	 */
	public static byte[] intToBytes(int num)
	{
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			// Subtraction binds tighter than the shift, so this shifts by 24, 16, 8, then 0, and
			// the cast keeps the low eight bits. Example: 300 gives {0, 0, 1, 44}.
			bytes[i] = (byte) (num >>> 24 - i * 8);
		}
		return bytes;
	}
	
	/**
	 * Retrieve resource from URL
	 * 
	 * @param url - Resource URL
	 * @return
	 */
	public static byte[] loadUrlResource(String url) {
		// Returns null on any I/O failure instead of throwing, so callers must check for null.
		InputStream is = null;
		try {
			// MalformedURLException is an IOException, so a bad URL also ends in the null return.
			URL serviceUrl = new URL(url);
			is = serviceUrl.openStream();

			// read down the result into a bytearray
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Copies the stream in 4 KB chunks until read returns -1 at end of stream.
			byte buf[] = new byte[4096];
			int len = 0;

			while ((len = is.read(buf)) != -1) {
				output.write(buf, 0, len);
			}
			return output.toByteArray();
		} catch (IOException e) {
			log.error(e);
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					log.error(e);
					return null;
				}
			}
		}
	}

	/**
	 * Retrieve the resource URL
	 * 
	 * @param rdata - Request data
	 * @return
	 */
	public static String getResourceUrl(RequestData rdata)
	{		
		// The base URL is used as is, so a trailing slash on it produces a double slash before
		// "plugins".
		return (rdata.getBaseUrl() + "/plugins/com.ibm.mashuphub.plugin.rest");		
	}	
	
	/**
	 * Encode a string to BASE64 encoding
	 * 
	 * @param str - String to encode
	 * @return
	 */
	public static String encodeToBase64(String str)
	{
		BASE64Encoder encoder = new BASE64Encoder();
		try
		{
			// Java's "Unicode" charset encodes UTF-16 with a byte-order mark, not UTF-8.
			// decodeFromBase64 uses the same charset, so the two must change together.
			return encoder.encode(str.getBytes("Unicode"));
		} catch (Exception e)
		{
			// Any exception, including a null str, yields null.
			return null;
		}
	}
	
	/**
	 * Decode the BASE64-encoded string
	 * 
	 * @param base64 - String to decode
	 * @return
	 */
	public static String decodeFromBase64(String base64)
	{
		BASE64Decoder decoder = new BASE64Decoder();
		try
		{
			return new String(decoder.decodeBuffer(base64), "Unicode");
		} catch (Exception e)
		{
			// Any exception, including from a null or malformed argument, yields null.
			return null;
		}
	}
}
