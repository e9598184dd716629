package com.ibm.mashuphub.core.ui;

/**
 * The answer to an editor's AJAX call, written as JSON: code, action, text, method, strings
 * and the rendered components as the payload. With transport <code>iframe</code> the JSON is
 * wrapped in a textarea of an HTML page.
 */
public class JSONAJAXResponseViewBean extends ContainerViewBean {

	private String action;
	private String code;
	private String text;
	private String method;
	private String transport;
	private String[] stringArray;
	private String encoding;

	public String getViewPath() {
		return "/server/ui/plugin/viewbeans/jsonajaxresponse.jsp"; //$NON-NLS-1$
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getTransport() {
		return transport;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	public String[] getStringArray() {
		return stringArray;
	}

	public void setStringArray(String[] stringArray) {
		this.stringArray = stringArray;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
