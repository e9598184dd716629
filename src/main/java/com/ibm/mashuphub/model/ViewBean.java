package com.ibm.mashuphub.model;

import com.ibm.mashuphub.model.dataobject.Entry;
import com.ibm.mashuphub.util.Util;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The base of the view beans of the old-generation plug-ins: the data a JSP (named by
 * {@link #getJSPPath()}) renders. The JSP finds its bean in the request attribute
 * {@link #REQUEST_ATTRIBUTE_VIEWBEAN} or under its JSP path.
 */
public abstract class ViewBean {

	public static final String REQUEST_ATTRIBUTE_VIEWBEAN = "com.ibm.mashuphub.ui.viewbean"; //$NON-NLS-1$

	private Entry entry;
	private String pluginId;
	private String pluginName = ""; //$NON-NLS-1$
	private String icon32Path = ""; //$NON-NLS-1$
	private String baseURL;
	private String I18NProperties;

	/**
	 * Returns the path of the JSP that renders this bean.
	 */
	public abstract String getJSPPath();

	/**
	 * Makes this bean the current one of the request, also stored under its JSP path.
	 */
	public void putViewBeanIntoRequest(HttpServletRequest request) {
		if (this.baseURL == null) {
			setBaseURL(Util.getBaseURL(request));
		}
		request.setAttribute(REQUEST_ATTRIBUTE_VIEWBEAN, this);
		request.setAttribute(getJSPPath(), this);
	}

	/**
	 * Returns the bean of the request stored under this bean's JSP path, or <code>null</code>.
	 */
	public ViewBean getViewBeanFromRequest(HttpServletRequest request) {
		Object bean = request.getAttribute(getJSPPath());
		return bean instanceof ViewBean ? (ViewBean) bean : null;
	}

	public Entry getEntry() {
		return entry;
	}

	public void setEntry(Entry entry) {
		this.entry = entry;
	}

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getIcon32Path() {
		return icon32Path;
	}

	public void setIcon32Path(String icon32Path) {
		this.icon32Path = icon32Path;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public String getI18NProperties() {
		return I18NProperties;
	}

	public void setI18NProperties(String properties) {
		I18NProperties = properties;
	}

	/**
	 * Returns the bean's message bundle, loaded with the class loader of the bean's class.
	 * @param locale a locale, or <code>null</code> for the default.
	 * @return the bundle, or <code>null</code> when the bean names none.
	 */
	public ResourceBundle getResourceBundle(Locale locale) {
		if (I18NProperties == null || I18NProperties.length() == 0) {
			return null;
		}
		return ResourceBundle.getBundle(I18NProperties, locale != null ? locale : Locale.getDefault(), getClass().getClassLoader());
	}
}
