package com.ibm.mashuphub.model;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.core.CoreException;
import com.ibm.mashuphub.core.internal.extension.BaseExecutionContext;
import com.ibm.mashuphub.core.service.IHubService;
import com.ibm.mashuphub.helper.LTPAHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.model.dataobject.Resource;
import com.ibm.mashuphub.model.exception.HubIllegalValueException;
import com.ibm.mashuphub.security.HttpHelper;
import com.ibm.mashuphub.security.SSOToken;
import com.ibm.mashuphub.util.Util;
import com.ibm.mashuphub.util.http.FileData;
import com.ibm.mashuphub.util.http.PostData;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestData {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of IBM\n"
				+ "Package: com.ibm.mashuphub\n"
				+ "(C) Copyright IBM Corp. 2007,2008. All Rights Reserved.\n"
				+ "US Government Users Restricted Rights - Use, duplication or\n"
				+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	}

	public final static String PARAM_PLUGIN_ID = "pluginid";
	public final static String PARAM_ENTRY_ID = "entryid";
	public final static String PARAM_METHOD = "method";
	public final static String PARAM_SOURCE = "source";
	public final static String PARAM_TRANSPORT = "transport";
	public final static String PARAM_CLONE_ENTRY = "cloneentry";
	private String controller; // controller is a name of the dispatcher
	// servlet
	private String action; // action is a name of dispatcher's servlet method
	private String HTTPMethod; // HTTP method of request
	private String requestURI; // full request URI, e.g. "/mashuphub/search"
	private Locale locale; // current locale
	private SSOToken ssoToken; // single sign-on token of the request
	private String userName; // owner of the request: user name
	private String baseClientURL; // base client URL, e.g.
	// "http://host.example:5562/mashuphub"
	private String contextPath; // context path of the client, e.g.
	// "/mashuphub"
	private HashMap<String, String> parameters = new HashMap<String, String>(); // map
	// of
	// request
	// parameters
	private HashMap<String, Resource> resources = new HashMap<String, Resource>(); // map
	// of
	// request
	// resources
	private HttpServletRequest request = null; // HttpServletRequest related to
	// current request
	private String userAgent; // user agent header value
	private String remoteAddr; // address of the client
	private List<String> mashupRequestors; // users a mashup is run for
	private HashMap<String, byte[]> inMemoryFileResources = new HashMap<String, byte[]>(); // uploads without an entry
	private List<Throwable> initErrors = new ArrayList<Throwable>(); // failures while reading the request

	/**
	 * Creates a new instance of RequestData object for JUnit tests.
	 */
	public RequestData() {

	}

	/**
	 * Creates a new instance of RequestData object. Use it for internal
	 * MashupHub log
	 * 
	 * @param requestUser
	 *            user name to be associated with this request
	 */
	public RequestData(String requestUser) {
		userName = requestUser;
	}

	/**
	 * Creates a new instance of RequestData object.
	 * 
	 * @param request
	 */
	public RequestData(HttpServletRequest request) {
		init(request);
	}

	private static final Log log = LogFactory.getLog(RequestData.class);

	private static final boolean isDebug = log.isDebugEnabled();

	/**
	 * Initializes the RequestData object.
	 * 
	 * @param request
	 */
	public void init(HttpServletRequest request) {
		if (isDebug) {
			log.debug("RequestData initialization started.");

		}
		this.request = request;

		/*
		 * Gets username from the request.
		 */
		userName = getUserName(request);
		String ltpaToken = LTPAHelper.getLTPAToken(request);
		if (ltpaToken != null)
			ssoToken = new SSOToken("LtpaToken2", ltpaToken,
					userName);
		/*
		 * Gets user agent from the request headers.
		 */
		userAgent = request.getHeader("User-Agent");
		remoteAddr = request.getRemoteAddr();

		/*
		 * Gets base client URL from request.
		 */
		baseClientURL = Util.getBaseURL(request);

		/*
		 * Gets HTTP method from request.
		 */
		HTTPMethod = request.getMethod();

		/*
		 * Gets full URI from request, e.g. "/mashuphub/atom/entry".
		 */
		requestURI = request.getRequestURI();

		/*
		 * Gets current locale from request.
		 */
		locale = request.getLocale();

		/*
		 * Gets context path from request, e.g. "/mashuphub".
		 */
		contextPath = request.getContextPath();

		String contextPathWithClient = contextPath + "/client";
		String address = requestURI.substring(contextPathWithClient.length());

		StringTokenizer st;

		/*
		 * Gets controller name from request URI, e.g. "atom".
		 */
		st = new StringTokenizer(address, "/");
		if (st.hasMoreTokens()) {
			controller = st.nextToken();
		}

		/*
		 * Gets action from request URI, e.g. "entry".
		 */
		if (st.hasMoreTokens()) {
			action = st.nextToken();
		}

		if (controller != null && controller.length() > 0 && action != null
				&& action.length() > 0) {
			/*
			 * Gets request URI part without controller and action, e.g.
			 * "id/226654". NamePart is a name of a parameter. valuePart is a
			 * value of a parameter.
			 */
			boolean isParamName = true;
			String tmpName = "";
			address = address.substring(controller.length() + action.length()
					+ 2).replace("//", "/~EMPTY_VALUE~/");

			/*
			 * Gets pairs of name-value parameters form request string.
			 */
			st = new StringTokenizer(address, "/");

			while (st.hasMoreTokens()) {
				if (isParamName) {
					tmpName = st.nextToken();
					isParamName = false;
				} else {
					String value = st.nextToken().replace("~EMPTY_VALUE~", "");
					parameters.put(getUnescapeUrlPart(tmpName),
							getUnescapeUrlPart(value));
					isParamName = true;
				}
			}
		}

		/*
		 * Gets fileData from request object. PostData parses the multipart
		 * POST to get a filename, content type and bytes
		 */
		String contentType = request.getContentType();

		if (contentType != null && contentType.toLowerCase().contains("multipart")) {
			int startIndex = contentType.indexOf("boundary=");
			String boundry = null;
			if (startIndex != -1)
			{
				startIndex = startIndex + "boundary=".length();
				int endIndex = (contentType.indexOf(";", startIndex) == -1) ? contentType
						.length()
						: Math.min(contentType.indexOf(";", startIndex),
								contentType.length());

				boundry = contentType.substring(startIndex, endIndex);
				if (isDebug == true) {
					log.debug("\trequest contentType = " + contentType);
					log.debug("\tsearch for the boundry element...");
					log
							.debug("\tstartIndex for substring = "
									+ startIndex);
					log.debug("\tendIndex for substring = " + endIndex);
					log.debug("\tboundry = " + boundry);
				}
			}

			if (boundry != null) {
				PostData post = new PostData(request);
				String tmp = null;
				FileData filedata = null;
				for (Enumeration en = post.getParameterNames(); en
						.hasMoreElements();) {
					tmp = en.nextElement().toString();
					filedata = post.getFileData(tmp);
					if (filedata != null && filedata.getFileName() != null) {
						try {
							if (isDebug) {
								log.debug("Got file in POST:");
								log.debug("\tfile name : "
										+ filedata.getFileName());
								log.debug("\tcontent type : "
										+ filedata.getContentType());
							}
							
							// Put content into resources, only when an entry ID is given; while the
							// entry is edited, into the edit's copy that save keeps and cancel drops
							String entryId = getParameter(PARAM_ENTRY_ID);	
							if ( entryId != null ) {
								Resource src = new Resource(ObjectHelper.checkIfObjectHasTmpData(entryId));
								src.setFilename(cutFileName(filedata
										.getFileName(), 60));
								src.setMimetype(filedata.getContentType());
								src.setObjectid(entryId);
								src
										.uploadResource(filedata.getByteData());
								resources.put(filedata.getFileName(), src);
							} else {
								inMemoryFileResources.put(filedata.getFileName(), filedata.getByteData());
							}
						} catch (Exception e) {
							log.warn("Failed to store a resource into DB.", e);
							initErrors.add(e);
						}
					}
					else {
						parameters.put(tmp, post.getParameter(tmp));
					}
				}
			}
			else {
				log.warn("Failed to determine the boundry element.");
			}
		} else {

			Enumeration en = request.getParameterNames();
			while (en.hasMoreElements()) {
				String elem = (String) en.nextElement();
				parameters.put(elem, request.getParameter(elem));
			}
		}
		// is there is the "url" parameter to upload a file from.
		// If yes - we need get a file content and put it into
		// Resource
		if ("url".equals(getParameter("uploadOption"))){
			
			String url = getParameter("url"); 
			try {
				if ( parameters.get("entryid") == null )
					throw new HubIllegalValueException("The entryid parameter is missed");
				URL src = new URL(url);
				String protocol = src.getProtocol();
				if (!"http".equalsIgnoreCase(protocol)
						&& !"https".equalsIgnoreCase(protocol))
					throw new MalformedURLException("Unsupported protocol: " + protocol);
				String name = getFileNameFromURL(src);
				URLConnection connection = src.openConnection();
				connection.connect();
				// download the file
				BufferedInputStream input = new BufferedInputStream(
						connection.getInputStream());
				ByteArrayOutputStream data = new ByteArrayOutputStream();
		

				byte[] bytes = new byte[1024];
				int length;
				try {
					while ((length = input.read(bytes, 0, 1024)) != -1) {
						data.write(bytes, 0, length);
					}
				} finally {
					input.close();
				}
				Resource res = new Resource(ObjectHelper.checkIfObjectHasTmpData(getParameter("entryid")));
				res.setFilename(cutFileName(name, 60));
				res.setMimetype(connection.getContentType());
				res.setObjectid(getParameter("entryid"));
				res.uploadResource(data.toByteArray());
				resources.put(name, res);
				data.close();
			} catch ( MalformedURLException e ) {
				log.warn("Invalid URL was passed in the \"url\" parameter to be uploaded - " + url, e);
				initErrors.add(e);
			} catch ( IOException e ) {
				log.warn("Failed to upload a file be uploaded from the URL " + url, e);
				initErrors.add(e);
			} catch ( HubIllegalValueException e ) {
				log.warn("Failed to get the entryid parameter from request", e);
				initErrors.add(e);
			} catch (Exception e) {
				log.warn("Failed to upload a file be uploaded from the URL " + url, e);
				initErrors.add(e);
			}		
		}
		if (isDebug) {
			log.debug("Finished RequestData initialization:");
			log.debug(toString());

		}
	}
	
	private String getFileNameFromURL( URL url ){
		String ret = null;		
		try {
			/*
			 * Use the token after the last / character. If the path
			 * ends with a slash, use the last non-empty token instead.
			 */
			int beginIndex = url.getPath().lastIndexOf('/');
			if (( beginIndex + 1 ) == url.getPath().length()) {
				// check parent path.
				ret = url.getPath().substring(url.getPath().lastIndexOf('/',beginIndex - 1) + 1, beginIndex);					
			} else {
				ret = url.getPath().substring(beginIndex + 1);
			}
		} catch ( Exception e ) {
			// Set generic file name.
			ret = "filedata";
			log.warn("Failed to get a file name from the URL - " + url.getPath(), e);
		}
		return ret;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n\nRequestData:");
		sb.append("\n\tUser: ");
		sb.append(userName);
		sb.append("\n\tcontroller: ");
		sb.append(controller);
		sb.append("\n\taction: ");
		sb.append(action);
		sb.append("\n\tUser Agent: ");
		sb.append(userAgent);		
		sb.append("\n\tparameters: ");
		for (Map.Entry<String, String> tmp : parameters.entrySet()) {
			sb.append("\n\t\t");
			sb.append(tmp.getKey());
			sb.append(" : ");
			sb.append(tmp.getValue());
		}
		sb.append("\n\tresources: ");
		for (Map.Entry<String, Resource> tmp : resources.entrySet()) {
			sb.append("\n\t\t");
			sb.append(tmp.getKey());
			sb.append(" : ");
			sb.append(tmp.getValue().toString());
		}

		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Returns action from the request URI, e.g. "entry".
	 * 
	 * @return String action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * Gets concrete parameter value from HashMap with parameters.
	 * 
	 * @param arg -
	 *            parameter name.
	 * @return String parameter value.
	 */
	public String getParameter(String arg) {
		return parameters.get(arg);
	}

	/**
	 * Gets concrete parameter value from HashMap with parameters. If such
	 * parameter is absent then this method returns default parameter value.
	 * 
	 * @param arg -
	 *            parameter name.
	 * @param defaultValue -
	 *            default parameter value.
	 * @return String parameter value.
	 */
	public String getParameter(String arg, String defaultValue) {
		if (parameters.containsKey(arg)) {
			return parameters.get(arg);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Gets HashMap with parameters.
	 * 
	 * @return HashMap with parameters.
	 */
	public Map<String, String> getAllParameters() {
		return parameters;
	}

	/**
	 * Returns HTTP method of request, e.g. "GET".
	 * 
	 * @return String HTTP method.
	 */
	public String getHTTPMethod() {
		return HTTPMethod;
	}

	/**
	 * Returns HashMap with resources, keyed by file name.
	 * 
	 * @return HashMap with request resources.
	 */
	public HashMap<String, Resource> getAllResources() {
		return resources;
	}

	/**
	 * Gets concrete resource from HashMap with resources.
	 * 
	 * @param key -
	 *            resource name.
	 * @return Resource with specified name.
	 */
	public Resource getResource(String key) {
		return resources.get(key);
	}

	/**
	 * Returns full URI from request, e.g.
	 * "/mashuphub/client/atom/entry".
	 * 
	 * @return String full URI.
	 */
	public String getRequestURI() {
		return requestURI;
	}

	/**
	 * Returns locale.
	 * 
	 * @return Locale locale.
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Returns base client URL, e.g. "http://localhost:1002/mashuphub".
	 * 
	 * @return String base client URL.
	 */
	public String getBaseUrl() {
		return baseClientURL;
	}

	/**
	 * Returns entry ID.
	 * 
	 * @return String entry ID.
	 */
	public String getEntryID() {
		return getParameter(PARAM_ENTRY_ID);
	}

	/**
	 * Returns plugin ID.
	 * 
	 * @return String plugin ID.
	 */
	public String getPluginID() {
		return getParameter(PARAM_PLUGIN_ID);
	}

	/**
	 * Gets HashMap with parameters.
	 * 
	 * @return HashMap with parameters.
	 */
	public HashMap<String, String> getParameters() {
		return parameters;
	}

	/**
	 * Sets HashMap with parameters.
	 * 
	 * @param parameters -
	 *            HashMap with parameters.
	 */
	public void setParameters(HashMap<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Sets the parameters; with <code>useMHUBLOGIN</code> the parameter MHUBLOGIN is set to the
	 * requesting user, whatever the request sent.
	 * 
	 * @param parameters -
	 *            HashMap with parameters.
	 * @param useMHUBLOGIN -
	 *            whether the feed is made for the requesting user.
	 */
	public void setParameters(HashMap<String, String> parameters, boolean useMHUBLOGIN) {
		this.parameters = parameters;
		if (useMHUBLOGIN) {
			if (userName != null) {
				parameters.put(HubConstants.kPARM_MHUBLOGIN, userName);
			} else {
				parameters.remove(HubConstants.kPARM_MHUBLOGIN);
			}
		}
	}

	/**
	 * Gets HashMap with resources.
	 * 
	 * @return HashMap with resources.
	 */
	public HashMap<String, Resource> getResources() {
		return resources;
	}

	/**
	 * Sets HashMap with resources.
	 * 
	 * @param resources -
	 *            HashMap with resources.
	 */
	public void setResources(HashMap<String, Resource> resources) {
		this.resources = resources;
	}

	/**
	 * Sets action value which shows what kind of action was sent with request.
	 * 
	 * @param action -
	 *            String action.
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Sets HTTP method value which shows what kind of method was used for
	 * sending this request, e.g. "GET".
	 * 
	 * @param method -
	 *            String HTTP method.
	 */
	public void setHTTPMethod(String method) {
		this.HTTPMethod = method;
	}

	/**
	 * Sets full URI from request, e.g. "/mashuphub/client/atom/entry".
	 * 
	 * @param requestURI -
	 *            String full URI.
	 */
	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}

	/**
	 * Sets current locale.
	 * 
	 * @param locale -
	 *            Locale locale.
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Sets base client URL, e.g. "http://localhost:1002/mashuphub".
	 * 
	 * @param url -
	 *            String base client URL.
	 */
	public void setBaseUrl(String url) {
		this.baseClientURL = url;
	}

	/**
	 * @return the request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * @return user name
	 */
	public String getUsername() {
		return this.userName;
	}

	public SSOToken getSSOToken() {
		return this.ssoToken;
	}
	/**
	 * Gets context path from request, e.g. "/mashuphub".
	 * 
	 * @return contextPath
	 */
	public String getContextPath() {
		return contextPath;
	}

	/**
	 * @param contextPath
	 *            context path of the client
	 */
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	/**
	 * User Agent
	 * @return user agent header value
	 */
	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * @return the address of the client
	 */
	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	/**
	 * @return the users a mashup is run for, or null
	 */
	public List<String> getMashupRequestors() {
		return mashupRequestors;
	}

	public void setMashupRequestors(List<String> mashupRequestors) {
		this.mashupRequestors = mashupRequestors;
	}

	/**
	 * @return a header of the request, or null when there is none or no request
	 */
	public String getRequestHeader(String name) {
		return request != null ? request.getHeader(name) : null;
	}

	/**
	 * @return the values of a header of the request, or null when there is no request
	 */
	public Enumeration<String> getRequestHeaders(String name) {
		return request != null ? request.getHeaders(name) : null;
	}

	/**
	 * @return the header names of the request, or null when there is no request
	 */
	public Enumeration<String> getRequestHeaderNames() {
		return request != null ? request.getHeaderNames() : null;
	}

	/**
	 * Files posted without an entry id, kept in memory by file name.
	 * 
	 * @return HashMap with file contents.
	 */
	public HashMap<String, byte[]> getInMemoryFileResources() {
		return inMemoryFileResources;
	}

	/**
	 * @return whether reading the request failed in part, such as an upload
	 */
	public boolean hasInitErrors() {
		return !initErrors.isEmpty();
	}

	public List<Throwable> getInitErrors() {
		return initErrors;
	}

	/**
	 * Returns a service of the hub for this request, as an execution context gives it.
	 * 
	 * @param c the service interface.
	 * @return the service.
	 * @throws CoreException if there is no such service.
	 */
	public IHubService getService(Class<?> c) throws CoreException {
		return new BaseExecutionContext(this).getService(c);
	}

	/**
	 * Drops the parameters, resources and uploads this request holds.
	 */
	void clear() {
		parameters.clear();
		resources.clear();
		inMemoryFileResources.clear();
	}

	// private methods
	/**
	 * Get un-escaped part of request as parameter name or value.
	 * 
	 * @param arg -
	 *            input request part.
	 * @return un-escaped request part.
	 */
	private String getUnescapeUrlPart(String arg) {
		try {
			arg = URLDecoder.decode(arg.trim(), "UTF-8");
		} catch (Exception e) {
			arg = Util.unescapeUrlString(arg.trim());
		}
		return arg;
	}

	/**
	 * Get user name from the request principal, or from HttpHelper if there
	 * is no principal.
	 * 
	 * @param request -
	 *            HttpServletRequest.
	 * @return request's user name.
	 */
	private String getUserName(HttpServletRequest request) {

		String usr = null;
		Principal principal = request.getUserPrincipal();
		if (principal != null) {
			usr = principal.getName();
		} else {
			usr = HttpHelper.getUserId();
		}
		return usr;
	}

	private String cutFileName(String name, int limit) {
		if (name.length() <= limit)
			return name;
		String repl = "..."; // ellipsis between the kept head and tail
		int ind = (limit - repl.length()) / 2;
		int ind2 = limit - ind - repl.length();
		name = name.substring(0, ind) + repl
				+ name.substring(name.length() - ind2);
		return name;
	}
}
