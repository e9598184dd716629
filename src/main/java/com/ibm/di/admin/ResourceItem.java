/*
 * Wraps a resource key prefix, reading its icon and label from the "<prefix>.icon" and
 * "<prefix>.label" entries; toString returns the bare prefix.
 */
package com.ibm.di.admin;

import javax.swing.Icon;

public class ResourceItem
{
    private String resource;

    public ResourceItem(String resource)
    {
        this.resource = resource;
    }

    public Icon getIcon()
    {
        return Resource.getIcon(resource+".icon");
    }

    public String getLabel()
    {
        return Resource.getString(resource+".label");
    }

    public String toString()
    {
        return resource;
    }

}
