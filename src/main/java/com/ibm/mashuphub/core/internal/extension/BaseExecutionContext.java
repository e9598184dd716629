package com.ibm.mashuphub.core.internal.extension;

import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.extension.IExecutionContext;
import com.ibm.mashuphub.core.extension.IRequestContext;
import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.model.IResource;
import com.ibm.mashuphub.core.model.impl.EntryImpl;
import com.ibm.mashuphub.core.model.impl.ResourceImpl;
import com.ibm.mashuphub.core.runtime.ILog;
import com.ibm.mashuphub.core.runtime.IPluginDescriptor;
import com.ibm.mashuphub.core.service.IConnectionService;
import com.ibm.mashuphub.core.service.IDBConnectionService;
import com.ibm.mashuphub.core.service.IHubService;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.impl.ConnectionServiceProvider;
import com.ibm.mashuphub.core.service.impl.DBConnectionServiceProvider;
import com.ibm.mashuphub.credentialservice.CredentialServiceProvider;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.util.Util;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A base implementation of an execution context.
 */
public class BaseExecutionContext implements IExecutionContext {
	/**
	 * The request context is created once and reused. The error list and context map live as long
	 * as this context and are never reset by it.
	 */
	static final String copyright(){
	    return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$
	}
	
	private static final Log log = LogFactory.getLog(BaseExecutionContext.class);
    private static boolean isDebug = log.isDebugEnabled();
    
    
    private HubRequestContext requestContext;
    
    private RequestData rdata;
    
    private IPluginDescriptor descriptor;
    
    private IEntry entryImpl;
    
    /**
     * Errors stay in the order they were added. Neither this list nor its methods are
     * synchronized, unlike getRequestContext.
     */
    private List<Throwable> errors = new ArrayList<Throwable>();
    
    /**
     * getContextMap hands out this map itself, so every caller reads and writes the same entries.
     */
    private Map<String, Object> contextMap = new HashMap<String, Object>();
	
	
    /**
     * Creates a new instance of context from the given request data.
     * @param rdata a request data.
     */
	public BaseExecutionContext(RequestData rdata) {
		// rdata must be set before the entry lookup, because getInternalEntryById reads the entry
		// id, plugin id and action from it.
		this.rdata = rdata;
		String pid = rdata.getPluginID();
		// With no plugin id the descriptor stays null, and getLog then returns null.
		if (pid != null) {
			descriptor = PluginHelper.getPluginDescriptorById(pid);
		}
		
		String eid = rdata.getEntryID();
		if (eid != null) {
			// The lookup can also switch rdata to MHUB logon parameters as a side effect. With no
			// entry id, currentEntry retries later.
			entryImpl = getEntryById(eid);
		}
	}

	/**
	 * Constructs a new instance.
	 */
	public BaseExecutionContext() {
		
	}
	
	
	/**
	 * Returns the request data wrapped by this context.
	 * @return request data.
	 */
	public RequestData getRequestData() {
		return rdata;
	}
	

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#getRequestContext()
	 */
	@Override
	public IRequestContext getRequestContext() {
		// The request context is built once under this object's lock. Later calls return the same
		// instance.
		synchronized(this) {
			if (requestContext == null) {
				requestContext = new HubRequestContext(rdata, this);
			}
		}
		
		return requestContext;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#addError(java.lang.Throwable)
	 */
	@Override
	public void addError(Throwable t) {
		errors.add(t);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#clearErrors()
	 */
	@Override
	public void clearErrors() {
		errors.clear();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#currentEntry()
	 */
	@Override
	public IEntry currentEntry() {
		// A null result is not cached, so each call repeats the lookup until an entry is found or
		// set. This needs request data; the no-arg constructor leaves rdata null.
		if (entryImpl == null) {
			entryImpl = getEntryById(rdata.getEntryID());
		}
		return entryImpl;
	}
	
	/**
	 * getService and the resource fallbacks read this field directly, so an entry set here is what
	 * they use.
	 */
	public void setEntry(IEntry entry) {
		entryImpl = entry;
	}

	/**
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#getAction()
	 */
	@Override
	public String getAction() {
		return rdata.getAction();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#getPluginDescriptor()
	 */
	@Override
	public IPluginDescriptor getPluginDescriptor() {
		return descriptor;
	}
	
	/**
	 * Returns the entry id associated with this  
	 * execution context.
	 * @return the entry object id.
	 */
	public String getEntryId() {
		IEntry entry = currentEntry();
		if (entry == null) return null;
		return entry.getObjectId();
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#getErrors()
	 */
	@Override
	public Throwable[] getErrors() {
		// Returns a new array each time. Errors added afterwards do not appear in an array already
		// returned.
		return errors.toArray(new Throwable[0]);
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#getLocale()
	 */
	@Override
	public Locale getLocale() {
		return rdata.getLocale();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#getContextMap()
	 */
	@Override
	public Map<String, Object> getContextMap() {
		return contextMap;
	}

	/**
	 * Returns the plugin id associated with this request data.
	 * @return a plugin id, or <code>null</code>.
	 */
	public String getPluginId() {
		return rdata.getPluginID();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#getRequest()
	 */
	public HttpServletRequest getRequest() {
		return rdata.getRequest();
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#getRequestURI()
	 */
	public String getRequestURI() {
		return rdata.getRequestURI();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#getRequestor()
	 */
	@Override
	public String getRequestor() {
		return rdata.getUsername();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#getResource(java.lang.String)
	 */
	@Override
	public IResource getResource(String key) {
		
		Resource oldRes = rdata.getResource(key); 
		
		// Only the exact value "edit" marks an edit upload.
		String edit = rdata.getParameter("editupload");
		boolean isEdit = false;
		if (edit != null && "edit".equals(edit)) {
			isEdit = true;
		}
		
		// Return cached version
		if (isEdit && oldRes == null) {
			// In edit mode with no new upload under this key, the resource comes from the stored
			// entry. That entry must already have been loaded by the constructor, currentEntry or
			// setEntry.
			return entryImpl.getResource(key);
		}
		// Outside edit mode a key with no upload in this request has no resource.
		if (oldRes == null) {
			return null;
		}
			
		// Only id, object id, mime type, file name and timestamp are carried into the new
		// ResourceImpl.
		ResourceImpl res = new ResourceImpl(oldRes.isUseTmpTable());
		res.setId(oldRes.getId());
		res.setObjectid(oldRes.getObjectid());
		res.setMimetype(oldRes.getMimetype());
		res.setFilename(oldRes.getFilename());
		res.setTimestamp(oldRes.getTimestamp());
			
		return res;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#getResources()
	 */
	@Override
	public Map<String, IResource> getResources() {
		Map<String, Resource> resources = rdata.getAllResources();
		
		String edit = rdata.getParameter("editupload");
		boolean isEdit = false;
		if (edit != null && "edit".equals(edit)) {
			isEdit = true;
		}
		
		// Force cached version
		if( isEdit && (resources == null || resources.size() == 0) )
		{
			return entryImpl.getResources();
		}
		
		Map<String, IResource> newResources = new HashMap<String, IResource>();
		if (resources == null) {
			return newResources;
		}
		for (Resource oldRes : resources.values()) {
			ResourceImpl res = new ResourceImpl(oldRes.isUseTmpTable());
			res.setId(oldRes.getId());
			res.setObjectid(oldRes.getObjectid());
			res.setMimetype(oldRes.getMimetype());
			res.setFilename(oldRes.getFilename());
			res.setTimestamp(oldRes.getTimestamp());
				
			// The result is keyed by file name, not by upload key. Two uploads with the same file
			// name keep only the one iterated last.
			newResources.put(oldRes.getFilename(), res);
		}

		return newResources;	
	}
	
	public String getUserAgent() {
		return rdata.getUserAgent();
	}
	
	public String getUsername() {
		return rdata.getUsername();
	}
	
	private IEntry getEntryById(String entryId) {
		return getInternalEntryById(entryId);
	}

	
	
	/**
	 * Returns a destination object by its id.
	 * @param id a destination object id.
	 * @return an entry object, or <code>null</code> if not found.
	 */
	private IEntry getInternalEntryById(String id) {
		IEntry entry = null;

		// A null id returns null without any lookup.
		if (id == null) {
			return null;
		}
		boolean isCurrentEntry = false;
		// use the entry in the current request only if we have an exact match for the entry id
		String eid = rdata.getEntryID();
		// The request's entry counts as current only on an exact id match.
		if (eid != null && eid.equals(id)) {
			isCurrentEntry = true;
		}
		String pid = rdata.getPluginID();
		
        // The shadowed copy is used only when all three hold: the id is the request's entry, the
        // plugin requires the temp-table transaction, and the action is "ajax". For action
        // "generate" the stored entry is always loaded.
        boolean useTmpTablesXAct = !isCurrentEntry ? false : ObjectHelper.requiresObjectTmpTablesXAct(pid) && AJAX_ACTION.equals(rdata.getAction());

		/*
		 * Check if we are processing an AJAX request, then we load the entry
		 * from current request. This makes sure we don't overwrite any values 
		 * entered.
		 * 
		 * For non-AJAX activities, always load the entry from mashuphub.
		 */
        if (!useTmpTablesXAct){
            entry = PluginHelper.getEntryById(id);
        } else {
            entry = PluginHelper.getShadowedEntryById(id);
        }
                
        if( entry != null && entry instanceof EntryImpl)
        {
            EntryImpl entryImpl = (EntryImpl) entry;
            // the connections (credential slots) go where the entry keeps its attributes: the
            // shadowed copy's tmp tables, or (a new entry without one) the real tables
            entryImpl.setAppTransaction(entryImpl.shouldUseTmpTable());
            // This re-sets rdata's own parameters with the logon flag true. It runs on every
            // successful lookup of such an entry, including currentEntry retries.
            if( entryImpl.useMHUBLOGIN() )
            {
                // copying the parameters and setting MHUB logon to be used.
                rdata.setParameters(rdata.getParameters(),true);
            }      
        }
                
		return entry;
	}
	
	/**
	 * Only the text between the first and second '?' is parsed. Pairs without '=' are skipped,
	 * only the first '=' splits, and a repeated name keeps its last value. Example:
	 * "p?x=1&y=a+b=c&z" gives {x=1, y="a b=c"}.
	 */
	private HashMap<String, String> getParametersFromUrl( String url )
	{
		HashMap<String, String> params = new HashMap<String, String>();
		
		
		String[] arguments = url.split("\\?");
		if( arguments.length > 1 )
		{
			StringTokenizer st = new StringTokenizer( arguments[ 1 ],"&");
			while( st.hasMoreTokens(  ) )
			{
				String s = st.nextToken( );
				String[] p = s.split("=", 2);
				if( p.length > 1 )
				{
					params.put(getUnescapeUrlPart(p[0]),getUnescapeUrlPart(p[1]));
				}
			}
		}
		return params;
	}
	
	private String getUnescapeUrlPart( String arg )
	{
		try
		{
			// URLDecoder turns '+' into a space and throws on a bad escape such as "%zz". The
			// fallback handles that case.
			arg = URLDecoder.decode( arg.trim(), "UTF-8" );
		}
		catch( Exception e )
		{
			arg = Util.unescapeUrlString( arg.trim( ) );
		}
		return arg;
	}
	/**
	 * Round-trips through URL and URI. Input that either rejects, such as one containing an
	 * unencoded space, yields "".
	 */
	private String getURI( String sUrl )
	{	
		try
		{
			URL url = new URL(sUrl);
			URI uri = new URI(url.toString());
			return uri.toString();
		} catch (final MalformedURLException e1)
		{
			return "";
		} catch (final URISyntaxException e)
		{
			return "";
		}
	}
	
	
	
	private static final String HTTP_METHOD_GET = "GET";
	private static final String HTTP_METHOD_POST = "POST";
	private static final String AJAX_ACTION = "ajax";
	
	
	private static final  String DEFAULT_SERVERNAME = "localhost";
	
	
	/**
	 * The new request always has action "generate". Base URL and locale come from this request;
	 * parameters and request URI come from sUrl.
	 */
	private RequestData createRequestData( String sUrl, String requestUser, String httpMethod, boolean bUseMHUBLOGIN ){
		RequestData reqData = new RequestData(requestUser);

		reqData.setAction("generate");
		reqData.setBaseUrl( rdata.getBaseUrl() );
		reqData.setHTTPMethod( httpMethod );
		reqData.setLocale(rdata.getLocale());
		reqData.setParameters(getParametersFromUrl(sUrl), bUseMHUBLOGIN);
		reqData.setRequestURI(getURI( sUrl ));
		return reqData;

	}
	
	
	
	/**
	 * Creates a new instance of <code>IExecutionContext</code>
	 * from a request data.
	 * @param rdata a request data.
	 * @return a new instance of execution context.
	 */
	private static BaseExecutionContext createExecutionContext(RequestData rdata) {
		IExecutionContext context =  new BaseExecutionContext(rdata);
		return (BaseExecutionContext)context;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#getService(java.lang.Class)
	 */
	@Override
	public IHubService getService(Class<?> c) throws CoreException {
		// Services are matched by simple class name only, and each call returns a new provider.
		String targetName = c.getSimpleName();
		
		if( targetName.equals(ICredentialService.class.getSimpleName())){
			CredentialServiceProvider provider = new CredentialServiceProvider();
			
			// Empty configuration for the credential service
			Map<String, Object> config = new HashMap<String, Object>();
			
			try {
				// The credential provider is initialised with an empty configuration. Any failure
				// is rethrown as CoreException.
				provider.init(config);
			} catch (Exception ex) {
				throw new CoreException(ex);
			}
			
			return provider;
		} else if( targetName.equals(IDBConnectionService.class.getSimpleName())){
            // Uses the entry field as it stands, which may be null. The temp-table variant is
            // chosen only for an EntryImpl that asks for it.
            if (entryImpl instanceof EntryImpl && ((EntryImpl)entryImpl).shouldUseTmpTable()) {
                return new DBConnectionServiceProvider(entryImpl, true);
            }
            return new DBConnectionServiceProvider(entryImpl);
        } else if(targetName.equals(IConnectionService.class.getSimpleName())){
            if (entryImpl instanceof EntryImpl && ((EntryImpl)entryImpl).shouldUseTmpTable()) {
                return new ConnectionServiceProvider(entryImpl, true);
            }
		    return new ConnectionServiceProvider(entryImpl);
		} else {
			throw new CoreException("No Service Available");	
		}
	}

	/**
	 * Returns an ILog implementation for writing information to a log.
	 */
	@Override
	public ILog getLog() {
		// Returns null when there is no descriptor or the plugin's log cannot be obtained, so
		// callers must check for null.
		ILog logger = null;
		
		if (descriptor != null) {
			try {
				logger = descriptor.getPlugin().getLog();
			}
			catch (Exception ex) {
				log.error("Failed to get log", ex);
			}
		}
		
		return logger;
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#getClientId()
	 */
	@Override
	public String getClientId() {
		// Null when no entry can be found.
		String clientId = null;
		IEntry entry = currentEntry();
		if (entry != null) {
			clientId = PluginHelper.getClientId(entry.getPluginId(), entry.getObjectId());
		}
		return clientId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.extension.IExecutionContext#getClientMe()
	 */
	@Override
	public String getClientMe() {
		String clientMe = null;
		IEntry entry = currentEntry();
		if (entry != null) {
			clientMe = PluginHelper.getClientMe(entry.getPluginId(), entry.getObjectId());
		}
		return clientMe;
	}
	
	
	
}
