/*
 * Holds the settings for signing in through a web form: the user id and password values, the names
 * of the form fields that carry them, login and logout URLs and extra form data. The constructor
 * sets everything once and the getters only read it back, with getUsername and getPassword serving
 * the Authentication interface from the form user id and password.
 */
package com.ibm.mashuphub.plugin.rest.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FormAuthentication implements Authentication
{

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\n" + 
			   "Package: com.ibm.mashuphub\n" +
			   "(C) Copyright Example Corp. 2007,2011. All Rights Reserved.\n" +
			   "US Government Users Restricted Rights - Use, duplication or\n" +
			   "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static Log log = LogFactory.getLog(BasicAuthentication.class);

	//character properties that define an authentication
	private String type = null;
	private String formuserid = null;
	private String formpassword = null;
	/**
	 * Field names posted in the form, not the credential values themselves; RestConstants has keys
	 * with the same text as these field names.
	 */
	private String formuseridname = null;
	private String formpasswordname = null;
	private String formloginurl = null;
	private String formlogouturl = null;
	private String formdata = null;
	
	/**
	 * Stores each argument as given, without checks, so any getter may return null.
	 */
	public FormAuthentication(
							String type, 
							    String formuserid, 
								String formpassword, 
								String formuseridname, 
								String formpasswordname, 
								String formloginurl, 
								String formlogouturl,
								String formdata) {
		this.type = type;
		this.formuserid = formuserid;
		this.formpassword = formpassword;
		this.formuseridname = formuseridname;
		this.formpasswordname = formpasswordname;
		this.formloginurl = formloginurl;
		this.formlogouturl = formlogouturl;
		this.formdata = formdata;
	}

	public String getType()
	{
	
		return (this.type);
	
	}
	
	public String getUsername() 
	{
		return (this.formuserid);
	}
	
	public String getPassword() 
	{
		return (this.formpassword);
	}
	
	public String getUserIdName() 
	{
		return (this.formuseridname);
	}
	
	public String getPwordName() 
	{
		return (this.formpasswordname);
	}
	
	public String getLoginUrl() 
	{
		return (this.formloginurl);
	}
	
	public String getLogoutUrl() 
	{
		return (this.formlogouturl);
	}
	
	public String getFormData() 
	{
		return (this.formdata);
	}
	

}
