package com.ibm.mashuphub.core.ui;

import com.ibm.mashuphub.core.model.IEntry;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Contract for server-side views. ViewBean.putViewBeanIntoRequest stores the current bean under
 * REQUEST_ATTRIBUTE_VIEWBEAN, and ContainerViewBean saves and restores that attribute around each
 * component. getEntry may return null, in which case ViewBean's getClientId and getClientMe also
 * return null. In ViewBean, getAttributes is a read-only view, and values can be added only
 * through addAttribute, which accepts only java.* classes or null.
 */
public interface IViewBean extends IView {
    /**
     * Request scope attribute used to represent this view.  Users of 
     * IViewBean can get the current IViewBean from the request using this key.
     */
    public static final String REQUEST_ATTRIBUTE_VIEWBEAN = "com.ibm.mashuphub.ui.viewbean"; //$NON-NLS-1$
    /**
     * Get the path to the view representing this ViewBean
     */
    public String getViewPath();
    
    /**
     * Get the plugin that represents this ViewBean
     */
    public String getPluginId();
    
    /**
     * Get the entry that represents this viewbean and returns null if one does 
     * not exist.
     */
    public IEntry getEntry();
    
    /**
     * Get the resource bundle reference for I18N messages 
     */
    public String getI18NProperties();
    
    /**
     * Returns the base url of this view.
     */
    public String getBaseURL();
    
    /**
     * Get the plugin name for this view.
     */
    public String getPluginName();
    
    /**
     * Get the icon path for this view.
     */
    public String getIconPath();
    
    /**
     * Get the id of the client
     */
    public String getClientId();
    
    /**
     * Get the client "me" reference for this view.
     */
    public String getClientMe();
    
    /**
     * Returns the value of the named attribute as an <code>Object</code>, 
     * or <code>null</code> if no attribute of the given name exists.
     * @param key name of the attribute
     * @return Object that represents the named attribute
     */
    public Object getAttribute(String key);
    
    /**
     * Returns true if one or more attributes has been set for this viewbean.
     * @return boolean representing whether the viewbean contains attributes
     */
    public boolean hasAttributes();
    
    /**
     * Returns a Map of currently set attributes.  This returned map is 
     * unmodifiable.
     * @return unmodifiable Map of attributes
     */
    public Map<String, Object> getAttributes();
    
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
    public ResourceBundle getResourceBundle (Locale locale);
}
