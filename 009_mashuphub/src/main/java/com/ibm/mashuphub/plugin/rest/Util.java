/*
 * Reads REST plugin inputs and persists small values for the REST plugin, and builds the HTTP
 * client it calls services with. getParameterValueList turns request parameters into a
 * ParameterValueList, and getHttpClient builds a CredentialHttpClient bound to a credential slot
 * for the current entry. The int and binary helpers store bytes as entry resources and read them
 * back by name. The byte-stream readers, URL and parameter converters, and Base64 helpers are
 * independent static functions with no shared state beyond the logger.
 */
package com.ibm.mashuphub.plugin.rest;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.extension.IGeneratorContext;
import com.ibm.mashuphub.core.extension.IRequestContext;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IParameter;
import com.ibm.mashuphub.core.model.IResource;
import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.plugin.rest.httpclient.CredentialHttpClient;
import com.ibm.mashuphub.plugin.rest.service.Parameter;
import com.ibm.mashuphub.plugin.rest.service.ParameterValueList;
import com.ibm.mashuphub.plugin.rest.service.RestException;
import com.ibm.mashuphub.plugin.rest.service.RestParameter;
import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.BASE64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Util
{
	static
	String copyright() { return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; }
	
    private static Log log = LogFactory.getLog(Util.class);
    //utility function to get parameters of a rest service.
    public static ParameterValueList getParameterValueList( 
        List<? extends Parameter> parameters, IGeneratorContext context ) {
        // A HashMap keyed by Parameter, so a later parameter equal to an earlier one replaces the
        // earlier value rather than adding a second entry.
        Map<Parameter, String> parameterValue = new HashMap<Parameter, String>();
        IRequestContext request = context.getRequestContext();

        //get parameters values from the request by parameter name,
        //missing values become empty strings.
        for ( Parameter parameter : parameters ) {
            // The lookup is by name only; a null result becomes "" so every parameter in the list
            // always has a non-null value in the map.
            String value = request.getParameter( parameter.getName() );
            if (value != null)
                parameterValue.put( parameter, value );
            else
                parameterValue.put( parameter, "" );
        }

        ParameterValueList parameterValueList = new ParameterValueList(
            parameterValue );

        return parameterValueList;
    }

    /**
     * @param context
     * @return CredentialHttpClient
     * @throws RestException
     * @throws CoreException
     * @throws CredentialServiceException 
     */
    public static CredentialHttpClient getHttpClient( IGeneratorContext context )
        throws RestException, CoreException, CredentialServiceException
    {
        IRequestContext requestContext = context.getRequestContext();
        IEntry entry = context.currentEntry();
        String objectId = entry.getObjectId();
        String pluginId = context.getPluginDescriptor().getId();

        // The credential service is looked up per call from the context, so the client uses
        // whatever service the context provides at that moment.
        ICredentialService provider = (ICredentialService) context.getService( ICredentialService.class );
        // The slot name ties stored credentials to both the plugin and the entry, e.g. plugin id
        // "p" and object id "42" give "rest:p:42".
        String slotName = "rest:" + pluginId + ":" + objectId;

        return new CredentialHttpClient(provider, slotName, requestContext );
    }
    
    public static boolean findData(String name, IEntry entry)
    {
    	// Returns true exactly when the entry has a resource under this name, without reading its
    	// bytes.
    	IResource res = entry.getResource(name);
    	if (res == null)
    	{
    		return false;
    	}
    	return true;
    }
    
    /**
     * @param name  
     * @param entry
     * @return  integer value
     * @throws RestException
     * @throws IOException
     */
    public static int getIntData(String name, IEntry entry)
		throws RestException, IOException
    {
    	int data;
    	// A missing resource raises RestException; a present one is decoded from its first four
    	// bytes, the layout setIntData writes.
    	IResource res = entry.getResource(name);
    	if (res == null)
    		throw new RestException("Unable to get resource");
		data = bytesToInt(res.getBytes());	
		return data;
    }
    
    /**
     * @param data
     * @param name 
     * @param entry 
     * @throws CoreException
     * @throws IOException
     */
    public static void setIntData(int data, String name, IEntry entry)
		throws CoreException, IOException
    {
		// Stores the value as a new octet-stream resource holding the four big-endian bytes from
		// intToBytes, which is the form getIntData decodes.
		IResource res = entry.createResource();
		res.setFilename(name);
		res.setMimetype("application/octet-stream");
		res.setBytes(intToBytes(data));
		entry.addResource(res);
    }
    
    /**
     * @param name
     * @param entry
     * @return byte array
     * @throws RestException
     * @throws IOException
     */
    public static byte[] getBinaryData(String name, IEntry entry)
		throws RestException, IOException
    {
    	byte[] data;
    	// Same missing-resource rule as getIntData, but the stored bytes are returned whole with
    	// no decoding.
    	IResource res = entry.getResource(name);
    	if (res == null)
    		throw new RestException("Unable to get resource");
		data = res.getBytes();	
		return data;
    }
    
    /**
     * @param data byte array
     * @param name 
     * @param entry 
     * @throws CoreException
     * @throws IOException
     */
    public static void setBinaryData(byte[] data, String name, IEntry entry)
		throws CoreException, IOException
    {
		// Wraps the bytes unchanged in a new octet-stream resource named by the given filename and
		// attaches it to the entry.
		IResource res = entry.createResource();
		res.setFilename(name);
		res.setMimetype("application/octet-stream");
		res.setBytes(data);
		entry.addResource(res);
    }
    
	// reads the first four bytes as a big-endian int
	public static int bytesToInt(byte[] bytes) {
		// Masking with 0xff stops a negative byte from sign-extending over the bits already
		// shifted in; without it byte 0xFE would OR in as -2 and set all the high bits.
		int mask = 0xff;
		int temp = 0;
		int res = 0;
		
		int count = 4;
		
		// Exactly four bytes are read, most significant first: {0,0,1,2} gives (1<<8)|2 = 258;
		// extra bytes are ignored and fewer than four throw ArrayIndexOutOfBoundsException.
		for(int i=0; i<count; i++){
			res <<= 8;
			temp = bytes[i] & mask;
			res |= temp;
		}
		
		return res;
	}
	
	// writes the int as four big-endian bytes
	public static byte[] intToBytes(int num) {   
        byte[] bytes = new byte[4];   
        int len = 4;   
        for (int i = 0; i < len; i++) {   
            // The unsigned shift moves each byte into the low eight bits before the cast keeps
            // them: 258 yields {0,0,1,2}, and -2 yields {0xFF,0xFF,0xFF,0xFE}, which bytesToInt
            // turns back into -2.
            bytes[i] = (byte) (num >>> (24 - i * 8));   
        }   
        return bytes;   
    }   
	
	public static byte[] loadUrlResource(String url) {
		InputStream is = null;
        try {
			// A malformed URL raises MalformedURLException, a kind of IOException, so it and any
			// read failure are logged and end in a null return.
			URL serviceUrl = new URL(url);
			is = serviceUrl.openStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// The stream is copied in 4096-byte chunks until read returns -1, so the whole body is
			// held in memory.
			byte[] buf = new byte[4096];
			int len = 0;

			// Read the whole stream
			while ((len = is.read(buf)) != -1) {
				output.write(buf, 0, len);
			}

			return output.toByteArray();
		} catch (IOException e) {			
			log.error("Error occurred: " + e.getMessage(), e);
		} finally {
            if (is != null) {
                try {
                    is.close();
                }catch (IOException e) {
                	log.error("Error occurred: " + e.getMessage(), e);
                	return null;
                }
            }
        }	
		return null;
	}
	
	public static byte[] loadUrlResource(InputStream is) {
        try {
			// Same copy loop as the URL variant, but the caller supplies the stream; it is closed
			// here either way, so the caller must not reuse it.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len = 0;

			// Read the whole stream
			while ((len = is.read(buf)) != -1) {
				output.write(buf, 0, len);
			}

			return output.toByteArray();
		} catch (IOException e) {			
			log.error("Error occurred: " + e.getMessage(), e);
		} finally {
            if (is != null) {
                try {
                    is.close();
                }catch (IOException e) {
                	log.error("Error occurred: " + e.getMessage(), e);
                	return null;
                }
            }
        }	
		return null;
	}
	
	public static String getResourceUrl(String baseUrl)
	{
		return (baseUrl + "/plugins/com.ibm.mashuphub.plugin.rest");
	}
	
	public static List<IParameter> convertParameters(IEntry entry, List<RestParameter> params)
	{
		// Builds one IParameter per RestParameter, in input order; the REST description becomes
		// the help text.
		List<IParameter> p = new ArrayList<IParameter>();
		for (RestParameter param : params)
		{
			IParameter ip = entry.createParameter();
			ip.setName(param.getName());
			ip.setDefaultValue(param.getDefaultValue());
			ip.setHelpText(param.getDescription());
			p.add(ip);
		}
		return p;
	}
	
	public static String encodeToBase64(String str){
	  	BASE64Encoder encoder = new BASE64Encoder();
	  	try {
	  	   	// Any exception, including a null input, returns null; decodeFromBase64 uses the same
	  	   	// "Unicode" charset name so it reverses this encoding.
	  	   	String base64 = encoder.encode(str.getBytes("Unicode"));
	  	   	return base64;
	  	} catch (Exception e) {
	  		return null;
	  	}
	}
	
	public static String decodeFromBase64(String base64) {
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			// Failures in decoding the Base64 text or converting the bytes are both reported as
			// null, not as an exception.
			String str = new String(decoder.decodeBuffer(base64), "Unicode");
			return str;
		} catch (Exception e) {
	  		return null;
		}
	}
}
