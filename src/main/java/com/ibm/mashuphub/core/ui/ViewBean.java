package com.ibm.mashuphub.core.ui;

import com.ibm.mashuphub.core.model.IEntry;
import com.ibm.mashuphub.core.runtime.IPluginDescriptor;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base class for all server-side representations of UI bindings (views)
 * to data (implemented by ViewBeans)
 */
public abstract class ViewBean implements IViewBean {
    
    /**
     * The package copyright.
     * @return String copyright
     */
    private static final String copyright() {
        return   "\n\nLicensed Materials - Property of Sample Vendor\n"

                + "Package: com.ibm.mashuphub\n"
                + "(C) Copyright Sample Vendor 2007,2008. All Rights Reserved.\n"
                + "US Government Users Restricted Rights - Use, duplication or\n"
                + "disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
    }
    
    private static final String JAVA_PACKAGE_PREFIX = "java."; //$NON-NLS-1$

    private static final Log log = LogFactory.getLog(ViewBean.class);
    
    /**
     * Read once when the class loads, so a later change to the log level does not affect the debug
     * output in getResourceBundle.
     */
    private static final boolean isDebug = log.isDebugEnabled();
    
    private static final String DEFAULT_CONTENT_TYPE = "text/html";
    
    private String contentType = DEFAULT_CONTENT_TYPE;
    private String name = ""; //$NON-NLS-1$
    private IEntry entry;
    private String I18NProperties;
    private String pluginId;
    private String baseURL;
    private String pluginName = ""; //$NON-NLS-1$
    private String iconPath = ""; //$NON-NLS-1$
    /**
     * Holds only null values or values whose class is in a java.* package, as enforced by
     * addAttribute.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();
    
    public ViewBean() {
        super();
    }
    
    public abstract String getViewPath();
    
    /**
     * Get the viewbean from the request given it's view path.  
     * 
     * @param request
     * @return ViewBean if one exists in the request at the viewPath; null if no
     * viewbean exists
     */
    public ViewBean getViewBeanFromRequest(HttpServletRequest request) {
        try {
            // A ClassCastException or any other failure gives null, the same as when nothing is
            // stored under this view path.
            return (ViewBean) request.getAttribute(getViewPath());
        } catch (Exception e) {
            return null;
        }
    }
    
    public void putViewBeanIntoRequest(HttpServletRequest request) {
        // The base URL is computed from the first request seen. Later calls keep that value.
        if (this.baseURL == null) {
            setBaseURL(Util.getBaseURL(request));
        }
        // Stored under two keys. The shared key marks the current view, and the view path lets
        // getViewBeanFromRequest find this bean after another one becomes current.
        request.setAttribute(ViewBean.REQUEST_ATTRIBUTE_VIEWBEAN, this);
        request.setAttribute(getViewPath(), this);
    }
    
    public String getPluginId() {
        // if pluginId has not been set, take it from the entry
        if (pluginId == null && entry != null) {
            pluginId = entry.getPluginId();
        }
        
        return this.pluginId;
    }
    
    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }
    
    public String getI18NProperties () {
        return I18NProperties;
    }
    
    public void setI18NProperties (String properties) {
        I18NProperties = properties;
    }
    
    public IEntry getEntry() {
        return this.entry;
    }
    
    public void setEntry(IEntry entry) {
        this.entry = entry;
    }
    
    public String getBaseURL()
    {
        return this.baseURL;
    }
    
    public void setBaseURL(String baseURL)
    {
        this.baseURL = baseURL;
    }
    
    
    @Override
    public String getPluginName() {
        return pluginName;
    }
    
    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    @Override
    public String getIconPath() {
        return this.iconPath;
    }
    
    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
    
    public String getClientId() {
        String clientId = null;
        if (this.entry != null) {
            // Computed from the entry's plugin id on every call, not from the cached pluginId or a
            // value given to setPluginId.
            clientId = PluginHelper.getClientId(this.entry.getPluginId(), this.entry.getObjectId());
        }
            
        return clientId;
    }
    
    public String getClientMe() {
        String clientMe = null;
        if (this.entry != null) {
            clientMe = PluginHelper.getClientMe(this.entry.getPluginId(), this.entry.getObjectId());
        }
            
        return clientMe;
    }
    
    /**
     * Get the contentType that is returned when this entry is rendered.
     * @return String that represents the contentType of this entry
     */
    public String getContentType() {
        return this.contentType;
    }
    
    /**
     * Sets the contentType for this entry.
     */
    public void setContentType(String contentType) {
        // Rejects null and empty values, so contentType is never null and stays text/html unless a
        // non-empty value is set.
        if (contentType != null && !"".equals(contentType))
            this.contentType = contentType;
        else
            throw new IllegalArgumentException("contentType cannot be null or empty string"); //$NON-NLS-1$
    }

    /**
     * Return the name of this view.  Unless explicitly set, this will return 
     * the simple name of this class
     */
    public String getName() 
    {
        // An empty name falls back to the simple class name. setName rejects null but accepts "".
        // An anonymous subclass has an empty simple name, so the result is "".
        if (this.name != null && !"".equals(this.name)) { 
            return this.name;
        } else {
            return this.getClass().getSimpleName();
        }
    }
    
    public void setName(String name) {
        if (name == null)
            throw new IllegalArgumentException("name cannot be null"); //$NON-NLS-1$
        this.name = name;
    }
    
    /**
     * Returns the value of the named attribute as an <code>Object</code>, 
     * or <code>null</code> if no attribute of the given name exists.
     * @param key name of the attribute
     * @return Object that represents the named attribute
     */
    public Object getAttribute(String key) {
        return attributes.get(key);
    }
    
    /**
     * Returns true if one or more attributes has been set for this viewbean.
     * @return boolean representing whether the viewbean contains attributes
     */
    public boolean hasAttributes() {
        return !attributes.isEmpty();
    }
    
    /**
     * Sets an attribute to be sent to the view at render-time
     * @param key String representing the key to this object in the view
     * @param value Object to be rendered in the view 
     */
    public void addAttribute(String key, Object value) {
        if (value != null) {
            //only Java core objects allowed to be added
            Package p = value.getClass().getPackage();
            // Only the value's own class package counts. java.util.ArrayList is accepted, but
            // javax.* classes and subclasses declared elsewhere are rejected. Arrays and
            // primitives have no Package, so they are rejected too.
            if (p != null && p.getName().startsWith(JAVA_PACKAGE_PREFIX)) {
                attributes.put(key, value);
            } else {
                throw new IllegalArgumentException("Object must be from Java core package"); //$NON-NLS-1$
            }   
        } else {
            // A null value is stored under its key, so getAttribute returns null both for such
            // keys and for missing keys, yet hasAttributes() counts the key.
            attributes.put(key, value);
        }
    }
    
    public void removeAttribute(String key) {
        attributes.remove(key);
    }
    
    public void clearAttributes() {
        attributes.clear();
    }
    
    /**
     * Returns a Map of currently set attributes.  This returned map is 
     * unmodifiable.
     * @return unmodifiable Map of attributes
     */
    public Map<String, Object> getAttributes() {
        // A read-only view over the live map, so later addAttribute calls show through it.
        return Collections.unmodifiableMap(attributes);
    }
    
    /**
     * Returns a ResourceBundle using ViewBean's bundle name and pluginId. If
     * a locale is passed in and a resource bundle exists using that locale, the reference
     * to locale specific ResourceBundle will be returned. If a locale is passed in and
     * a resource bundle does not exist with that particular locale, then bundle for the
     * default locale will be returned.  If locale is passed in as null, then bundle for
     * the default locale will be fetched and returned.
     * @param locale - Locale
     * @return ResourceBundle
     */
    public ResourceBundle getResourceBundle (Locale locale) {
        ResourceBundle bundle = null;
        
        if (locale == null)
        {
            if (isDebug) {
                log.debug("locale is null, using default locale"); //$NON-NLS-1$
            }
            // A null locale is replaced with the JVM default before the bundle lookup.
            locale = Locale.getDefault();
        }
        
        String bundleName = getI18NProperties(); 
        // A missing bundle name logs an error and returns null instead of throwing.
        if (bundleName == null || "".equals(bundleName)) { //$NON-NLS-1$
            log.error("bundle name is null or empty string"); //$NON-NLS-1$
            return null;
        }
        
        IPluginDescriptor descriptor = 
                PluginHelper.getPluginDescriptorById(getPluginId());
        
        ClassLoader cl = getClass().getClassLoader();
        // The plugin's class loader is preferred. Otherwise the loader of the concrete subclass is
        // used.
        if (descriptor != null && descriptor.getPluginClassLoader() != null) {
            cl = descriptor.getPluginClassLoader();
        }
        
        // getBundle falls back from the given locale to the default locale and then to the base
        // bundle. If none exists, it throws MissingResourceException.
        bundle = ResourceBundle.getBundle(bundleName, locale, cl);
        return bundle;
    }
}
