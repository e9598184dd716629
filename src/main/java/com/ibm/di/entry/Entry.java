/*
 * Holds named attribute values in insertion order; setAttribute stores names through
 * String.valueOf, so getAttribute must look them up by that string.
 */
package com.ibm.di.entry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data entry: named attributes with values.
 */
public class Entry
{
    private Map attributes = new LinkedHashMap();

    public void setAttribute(Object name, Object value)
    {
        attributes.put(String.valueOf(name), value);
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public String toString()
    {
        return attributes.toString();
    }
}
