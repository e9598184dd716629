package com.ibm.mashuphub.plugin.wsdl;

import com.ibm.mashuphub.core.ui.UploadFormViewBean;
import com.ibm.mashuphub.plugin.wsdl.wsrr.WSRRConnection;

import java.util.Map;

/**
 * Exposes the upload form choices that the WSDL plugin stores as entry attributes.
 */
public class WSDLUploadFormViewBean extends UploadFormViewBean {
	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.ui.ViewBean#getViewPath()
	 */
	@Override
	public String getViewPath() {
		return "/server/plugins/com.ibm.mashuphub.plugin.wsdl/uploadform.jsp";
	}

	/**
	 * Get upload option
	 */
	public String getUploadOption() {
		return getValue("uploadOption");
	}

	/**
	 * Get upload form type 
	 */
	public boolean isFileUpload() {
		// getValue never returns null, so these equals calls cannot throw on an unset option. Any
		// option other than exactly url or wsrr, including an unset one, counts as a file upload.
		String method = getValue("uploadOption");
		
		if (!method.equals("url") && !method.equals("wsrr")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get upload form type 
	 */
	public boolean isURLUpload() {
		String method = getValue("uploadOption");
		
		if (method.equals("url")) {
			return true;
		}
		
		return false;
	}
	
	public boolean isWSRRUpload() {
		String method = getValue("uploadOption");
		
		if (method.equals("wsrrUrl")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get upload URL
	 */
	public String getUploadURL() {
		return getValue("url");
	}
	
	/**
	 * Get file name
	 */
	public String getFileName() {
		return getValue("filedata");	
	}
	
	/**
	 * Get the WSRR connection info
	 */
	public String[] getWSRRConnectionInfo() {
		// Always returns three elements: URL, user name and password. All three are empty strings
		// when no connection exists or the lookup throws.
		try {
			WSRRConnection conn = WSRRConnection.getWSRRConnection(getEntry().getObjectId());
			if (conn != null) {
				return new String[] {conn.getWsrrURL(), conn.getWsrrUserName(), conn.getWsrrPassword()};
			}
		} catch (Exception e) {
		}
		
		return new String[] {"", "", ""};
	}
	
	public Map<String,String> getConstants(){
		return WsdlPluginConstants.getConstants();
	}
	
	/**
	 * Helper function to get the value of an attribute. If the value is
	 * null or blank, then an empty string is returned.
	 * @param attrName
	 */
	private String getValue(String attrName) {
		// Whitespace-only values also become an empty string. Non-blank values are returned
		// untrimmed.
		String value = getEntry().getAttribute(attrName);
		
		if (value == null || value.trim().length() <= 0) {
			return "";
		}
		
		return value;
	}
}
