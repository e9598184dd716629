/*
 * Exposes one request's data through IRequestContext, mostly by passing each getter straight to
 * the wrapped RequestData. Each of the three constructors sets up the entry details: from the
 * execution context's current entry, from a given Entry, or by looking the entry up from the
 * request's own entry id. The creator id and the app-transaction flag are copied once at
 * construction and are not refreshed later.
 */
package com.ibm.mashuphub.core.internal.extension;

import com.ibm.mashuphub.core.extension.IExecutionContext;
import com.ibm.mashuphub.core.extension.IRequestContext;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Entry;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HubRequestContext implements IRequestContext
{
	private RequestData rdata;
	private BaseExecutionContext execContext;
	private String creatorId;
	private String entryId;
	private boolean inAppTransaction;
	
	public HubRequestContext(RequestData rdata, BaseExecutionContext execContext) {
		this.rdata = rdata;
		this.execContext = execContext;
		// If there is no current entry, creatorId and entryId stay null and inAppTransaction stays
		// false.
		IEntry entry = execContext.currentEntry();
		if (entry !=null){
			entryId = entry.getObjectId();
			creatorId = entry.getCreatorId();
			inAppTransaction = entry.isInAppTransaction();
		}
	}
	/**
	 * Builds a context without an execution context.
	 * @param rdata
	 * @param entry
	 */
	public HubRequestContext(RequestData rdata, Entry entry) {
		// execContext is never set here, so getExecutionContext returns null for contexts built
		// this way.
		this.rdata = rdata;
		entryId = entry.getObjectId();
		creatorId = entry.getCreatorId();
		inAppTransaction = entry.isInAppTransaction();
	}
	public HubRequestContext(HttpServletRequest req) {
		rdata = new RequestData(req);
		entryId = rdata.getEntryID();
		// The request's entry id must resolve to an entry, because its creator and flag are read
		// from the result without a null check.
		IEntry entry = PluginHelper.getEntryById(entryId);
		creatorId = entry.getCreatorId();
		inAppTransaction = entry.isInAppTransaction();
	}
	public String getEntryCreatorId()
	{
		return creatorId;
	}
	public boolean isInAppTransaction()
	{
		return inAppTransaction;
	}
	/**
	 * Returns null unless the RequestData and execution context constructor was used.
	 */
	public IExecutionContext getExecutionContext() {
		return execContext;
	}
	@Override
    public String getAction() {
		return rdata.getAction();
	}

    @Override
	public String getBaseUrl() {
		return rdata.getBaseUrl();
	}

    @Override
	public String getContextPath() {
		return rdata.getContextPath();
	}

    @Override
	public String getEntryId() {
		// Read from the request data on each call rather than from the entryId field copied at
		// construction.
		return rdata.getEntryID();
	}

    @Override
	public String getHTTPMethod() {
		return rdata.getHTTPMethod();
	}

    @Override
	public Locale getLocale() {
		return rdata.getLocale();
	}

    @Override
	public String getParameter(String arg) {
		return rdata.getParameter(arg);
	}

    @Override
	public String getParameter(String arg, String defaultValue) {
		return rdata.getParameter(arg, defaultValue);
	}

    @Override
	public Map<String, String> getParameters() {
		return rdata.getParameters();
	}

    public String getHeader(String name){
    	return rdata.getRequestHeader(name);
    }
    
    public Enumeration getHeaders(String name){
    	return rdata.getRequestHeaders(name);
    }
    
    public Enumeration getHeaderNames(){
    	return rdata.getRequestHeaderNames();
    }
    
    public String getPluginId(){
    	return rdata.getPluginID();
    }

    @Override
    public HttpServletRequest getRequest()
    {
    	return rdata.getRequest();
    }

    @Override
    public String getRequestURI() {
		return rdata.getRequestURI();
	}

    @Override
    public String getUserAgent() {
		return rdata.getUserAgent();
	}

    @Override
    public String getUsername() {
		return rdata.getUsername();
	}
}
