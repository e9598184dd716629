package com.ibm.mashuphub.plugin.iwidgets;

import com.ibm.mashuphub.util.HttpClient;
import com.ibm.mashuphub.util.HttpClientException;

/**
 * Helper checks for integers and URLs.
 */
public class Validator {
	
	/**
	 * gets the copyright statement for this class
	 * @return the copyright statement for this class
	 */
	static final String copyright(){
		return "\n\nLicensed Materials - Property of IBM\n" +
				"Package: com.ibm.mashuphub\n" +
				"(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\n" +
				"US Government Users Restricted Rights - Use, duplication or\n" +
				"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	}
	
    /**
     * Determines if a given string is an integer number
     * @param str The string which is to be checked
     * @return True if the given string is an integer number, otherwise false
     */
    public static boolean isInteger( String str ){
    	return str.matches("^[\\+-]?[\\d]+$");
    }
    
    /**
     * Determines if a given string is a URL; currently accepts every string
     * @param url the url to be checked
     * @return always true
     */
    public static boolean isURL(String url){
    	//TODO implement
    	return true;
    }
    
    /**
     * Determines if a given string is an accessible URL. The URL might be an external resource.
     * @param url The url to open
     * @return True if the given string is an accessible URL, otherwise false
     */
    public static boolean isAccessibleURL(String url){
    	HttpClient httpclient = new HttpClient();
        httpclient.setUrl(url);
        try{
        	httpclient.send();
        	int status = httpclient.getStatus();
        	//if the response status is success, the return value of isAccessibleURL() should be true
        	if((status>=200)&&(status<300)){
        		return true;
        	}
        	return false;
        }catch(HttpClientException e){
        	//if the url is not accessible, an exception will be thrown by send()
        	return false;
        }finally{
        	httpclient.close();
        }
    }

}
