/*
 * Adds an ordered list of child items to a config item and lists them as naming Bindings keyed by
 * short name. attach sets each child's parent, so the child's name, owning config and change
 * events all route through this container. addConfig and removeConfig fire ADD and REMOVE, while
 * attach and child add children silently. Cloning, reference collection and flattening recurse
 * into the children, and flattening also copies in the inherited container's children that have no
 * local counterpart.
 */
package com.ibm.di.config.base;

import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.MetamergeConfigChange;
import com.ibm.di.config.interfaces.MetamergeFolder;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.naming.Binding;

/**
 * A config item that holds others: a folder, or a component with parts.
 */
public class ContainerConfigImpl extends BaseConfigurationImpl implements MetamergeFolder
{
    /**
     * Children in insertion order; short names may repeat.
     */
    private List configs = new ArrayList();

    public ContainerConfigImpl()
    {
        type = "Folder";
    }

    public int size()
    {
        return configs.size();
    }

    public BaseConfiguration getConfig(int index)
    {
        return (BaseConfiguration) configs.get(index);
    }

    public BaseConfiguration getConfig(String shortName)
    {
        // A linear scan returns the first match, so a later child with the same short name is
        // hidden from lookups by name.
        for (int i = 0; i < configs.size(); i++)
            if (getConfig(i).getShortName().equals(shortName))
                return getConfig(i);
        return null;
    }

    public void addConfig(BaseConfiguration bc)
    {
        attach(bc);
        fireChange(bc.getShortName(), MetamergeConfigChange.ADD);
    }

    public void removeConfig(BaseConfiguration bc)
    {
        // REMOVE fires only when bc was a child. The event's source is this container and its key
        // is the child's short name.
        if (configs.remove(bc))
        {
            fireChange(bc.getShortName(), MetamergeConfigChange.REMOVE);
            ((BaseConfigurationImpl) bc).parent = null;
        }
    }

    public Enumeration list()
    {
        Vector v = new Vector();
        for (int i = 0; i < configs.size(); i++)
            v.add(new Binding(getConfig(i).getShortName(), getConfig(i)));
        return v.elements();
    }

    public Object getClone()
    {
        ContainerConfigImpl c = (ContainerConfigImpl) super.getClone();
        // Replaces the shallow-copied list so the clone owns separate child copies.
        c.configs = new ArrayList();
        for (int i = 0; i < configs.size(); i++)
        {
            BaseConfigurationImpl child = (BaseConfigurationImpl) getConfig(i).getClone();
            // A child clone records the owning config it found, so that value is cleared here and
            // the child derives it from its new parent instead.
            child.setMetamergeConfig(null);
            c.attach(child);
        }
        return c;
    }

    public void getReferences(List refs)
    {
        super.getReferences(refs);
        for (int i = 0; i < configs.size(); i++)
            getConfig(i).getReferences(refs);
    }

    public void flatten(List done)
    {
        BaseConfiguration from = getInheritsFrom();
        // Clones of inherited children whose short names are missing here are attached, so they
        // get flattened too. Local children are kept.
        if (from instanceof ContainerConfigImpl)
        {
            ContainerConfigImpl f = (ContainerConfigImpl) from;
            for (int i = 0; i < f.size(); i++)
                if (getConfig(f.getConfig(i).getShortName()) == null)
                    attach((BaseConfiguration) f.getConfig(i).getClone());
        }
        for (int i = 0; i < configs.size(); i++)
            getConfig(i).flatten(done);
        // Runs after the children because children with blank references resolve inheritance
        // through this container's reference, which super.flatten clears.
        super.flatten(done);
    }

    /** Adds a child without telling the listeners. */
    protected void attach(BaseConfiguration bc)
    {
        BaseConfigurationImpl child = (BaseConfigurationImpl) bc;
        child.parent = this;
        configs.add(child);
    }

    /** The named child, added silently from blank when absent. */
    protected BaseConfiguration child(String shortName, BaseConfigurationImpl blank)
    {
        // If the child exists, blank is discarded. Otherwise setName fires RENAME on the
        // still-detached blank, which reaches only blank's own listeners and config.
        BaseConfiguration bc = getConfig(shortName);
        if (bc == null)
        {
            blank.setName(shortName);
            attach(bc = blank);
        }
        return bc;
    }
}
