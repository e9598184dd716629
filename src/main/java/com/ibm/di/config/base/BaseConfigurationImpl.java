/*
 * Holds one config item's local string parameters, its link into a tree of containers and its
 * inherit-from reference. Reads check the local map first and then getInheritsFrom, which resolves
 * the reference through the owning config or, when the reference is blank, by position under the
 * parent. Each mutation calls fireChange, which walks up the parent chain. The full name and the
 * owning config are both derived through the parent link.
 */
package com.ibm.di.config.base;

import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.ContainerConfig;
import com.ibm.di.config.interfaces.MetamergeConfig;
import com.ibm.di.config.interfaces.MetamergeConfigChange;
import com.ibm.di.config.interfaces.MetamergeConfigChangeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

/**
 * A config item: string parameters, an inherit-from reference and change listeners. A value not
 * set here comes from the item it inherits from: the one its reference names, or else the
 * same-named child of the item its parent inherits from. Each change goes to the listeners of this
 * item and of its parents, then to the owning config.
 */
public class BaseConfigurationImpl implements BaseConfiguration, Cloneable
{
    /** The XML element name. */
    protected String type = "Config";
    /**
     * The stored name; for "A/B", getShortName gives "B".
     */
    private String name;
    private String inheritsFromRef;
    /**
     * Insertion-ordered, so clones and flatten keep the order in which keys were set.
     */
    private Map parameters = new LinkedHashMap();
    private MetamergeConfig metamergeConfig;
    private List listeners = new ArrayList();
    /**
     * Set by ContainerConfigImpl.attach and cleared by removeConfig; it is null for a root or a
     * fresh clone.
     */
    ContainerConfigImpl parent;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    /** The live parameter map (local values only). */
    public Map getParameters()
    {
        return parameters;
    }

    public String getName()
    {
        // A root returns its stored name unchanged. A child "Connection" under a parent named
        // "Connectors/FileConn" reports "Connectors/FileConn/Connection". A parent with a null or
        // empty name adds no prefix.
        if (parent == null)
            return name;
        String parentName = parent.getName();
        if (parentName == null || parentName.length() == 0)
            return getShortName();
        return parentName + "/" + getShortName();
    }

    public void setName(String name)
    {
        this.name = name;
        fireChange("name", MetamergeConfigChange.RENAME);
    }

    public String getShortName()
    {
        if (name == null)
            return null;
        // lastIndexOf gives -1 when there is no slash, so the whole name is kept.
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public MetamergeConfig getMetamergeConfig()
    {
        // A locally set config wins; otherwise children find the config stored on an ancestor.
        if (metamergeConfig == null && parent != null)
            return parent.getMetamergeConfig();
        return metamergeConfig;
    }

    public void setMetamergeConfig(MetamergeConfig mc)
    {
        metamergeConfig = mc;
    }

    public Object getClone()
    {
        try
        {
            // super.clone copies fields shallowly, so the map, the listener list and the parent
            // link are replaced below.
            BaseConfigurationImpl c = (BaseConfigurationImpl) super.clone();
            // The clone is detached, so the full path and the owning config found through the old
            // parent are frozen into it here.
            c.name = getName();
            c.metamergeConfig = getMetamergeConfig();
            c.parent = null;
            // Edits to the clone's map do not reach this item; the String values are shared.
            c.parameters = new LinkedHashMap(parameters);
            c.listeners = new ArrayList();
            return c;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void getReferences(List refs)
    {
        // Skips blank and repeated references, so refs holds distinct paths.
        if (inheritsFromRef != null && inheritsFromRef.length() > 0 && !refs.contains(inheritsFromRef))
            refs.add(inheritsFromRef);
    }

    public void flatten(List done)
    {
        // Nearer items are visited first and a key already present is never overwritten, so nearer
        // values win. The walk stops at null or at an item that is not a BaseConfigurationImpl.
        for (BaseConfiguration from = getInheritsFrom(); from instanceof BaseConfigurationImpl; from = from.getInheritsFrom())
        {
            Map inherited = ((BaseConfigurationImpl) from).parameters;
            for (Iterator it = inherited.keySet().iterator(); it.hasNext();)
            {
                Object key = it.next();
                if (!parameters.containsKey(key))
                    parameters.put(key, inherited.get(key));
            }
        }
        // Cleared directly, without firing INHERIT, so that after flattening the item resolves
        // nothing through a chain.
        inheritsFromRef = null;
        done.add(this);
    }

    public String getStringParameter(String key)
    {
        // A local entry hides any inherited one. Otherwise the call recurses along the chain and
        // returns null at its end.
        if (parameters.containsKey(key))
            return (String) parameters.get(key);
        BaseConfiguration from = getInheritsFrom();
        return from == null ? null : from.getStringParameter(key);
    }

    public void setStringParameter(String key, String value)
    {
        // A null value removes the local entry, which lets the key fall back to its inherited
        // value, and fires REMOVE instead of SET.
        if (value == null)
        {
            removeParameter(key);
            return;
        }
        parameters.put(key, value);
        fireChange(key, MetamergeConfigChange.SET);
    }

    public void setBooleanParameter(String key, boolean value)
    {
        // Stores "true" or "false", the exact strings the boolean getters compare against.
        setStringParameter(key, String.valueOf(value));
    }

    public void removeParameter(String key)
    {
        // Fires only when an entry was actually removed.
        if (parameters.containsKey(key))
        {
            parameters.remove(key);
            fireChange(key, MetamergeConfigChange.REMOVE);
        }
    }

    public String getJavaClass()
    {
        return getStringParameter("javaclass");
    }

    public BaseConfiguration getInheritsFrom()
    {
        // With no reference, inheritance follows position. If a Connector X inherits from
        // Connector Y, X's "Connection" child inherits Y's "Connection" child. If the parent
        // inherits nothing, or inherits something that is not a container, the result is null.
        if (inheritsFromRef == null || inheritsFromRef.length() == 0)
        {
            BaseConfiguration parentFrom = parent == null ? null : parent.getInheritsFrom();
            if (parentFrom instanceof ContainerConfig)
                return ((ContainerConfig) parentFrom).getConfig(getShortName());
            return null;
        }
        MetamergeConfig mc = getMetamergeConfig();
        try
        {
            // With no owning config, or when the lookup throws NamingException, the result is
            // null.
            Object o = mc == null ? null : mc.lookup(inheritsFromRef);
            // An item of another kind, such as the Connector or EventHandler that a Connection or
            // LinkCriteria names, gives its part of the same name.
            if (o instanceof ContainerConfig && !type.equals(((BaseConfigurationImpl) o).type)
                && ((ContainerConfig) o).getConfig(getShortName()) != null)
                return ((ContainerConfig) o).getConfig(getShortName());
            // A looked-up object that is not a configuration counts as no inheritance.
            return o instanceof BaseConfiguration ? (BaseConfiguration) o : null;
        }
        catch (NamingException e)
        {
            return null;
        }
    }

    public void setInheritsFrom(BaseConfiguration bc)
    {
        // Stores bc's full name rather than bc itself, so inheritance is resolved again by path on
        // each lookup.
        setInheritsFromRef(bc == null ? null : bc.getName());
    }

    public String getInheritsFromRef()
    {
        return inheritsFromRef;
    }

    public void setInheritsFromRef(String ref)
    {
        inheritsFromRef = ref;
        fireChange("inheritFrom", MetamergeConfigChange.INHERIT);
    }

    public void updateInheritsFrom(String ref) throws Exception
    {
        setInheritsFromRef(ref);
    }

    public void addListener(MetamergeConfigChangeListener listener)
    {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(MetamergeConfigChangeListener listener)
    {
        listeners.remove(listener);
    }

    protected void fireChange(String key, int operation)
    {
        MetamergeConfigChange change = new MetamergeConfigChange(this, key, operation);
        // Listeners of this item are called first, then those of each ancestor up to the root.
        // Each list is copied before the calls, so a listener may add or remove listeners while it
        // runs.
        for (BaseConfigurationImpl item = this; item != null; item = item.parent)
        {
            Object[] copy = item.listeners.toArray();
            for (int i = 0; i < copy.length; i++)
                ((MetamergeConfigChangeListener) copy[i]).configurationChanged(change);
        }
        // The owning config hears the change once, after all item listeners.
        MetamergeConfig mc = getMetamergeConfig();
        if (mc instanceof MetamergeConfigChangeListener)
            ((MetamergeConfigChangeListener) mc).configurationChanged(change);
    }

    public String toString()
    {
        return getShortName();
    }
}
