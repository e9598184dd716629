/*
 * Looks up a public no-argument getter and a one-argument setter on the target's class by name;
 * getValue and setValue call them reflectively, and each successful set fires a "GSConfig.set"
 * event to the listeners in the order they were added.
 */
package com.ibm.di.admin;

import com.ibm.di.admin.ui.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Binds an editor widget to a property of an object through its getter and setter, named by
 * reflection. Each set value is reported to the action listeners.
 */
public class GSConfig
{
    private Object target;
    private Method getter;
    private Method setter;
    private Vector listeners = new Vector();

    public GSConfig(Object target, String getter, String setter, Class type) throws Exception
    {
        this.target = target;
        this.getter = target.getClass().getMethod(getter);
        // getMethod needs the exact declared parameter type, so int.class and Integer.class
        // differ; a missing method makes the constructor throw.
        this.setter = target.getClass().getMethod(setter, type);
    }

    public Object getTarget()
    {
        return target;
    }

    public Object getValue()
    {
        try
        {
            return getter.invoke(target);
        }
        catch (Exception e)
        {
            // Any failure returns null, the same as a null property.
            return null;
        }
    }

    public void setValue(Object value)
    {
        try
        {
            setter.invoke(target, value);
        }
        catch (Exception e)
        {
            // getCause unwraps the setter's own exception from InvocationTargetException;
            // listeners are not told of a failed set.
            Util.messageError(e.getCause() != null ? e.getCause() : e);
            return;
        }
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "GSConfig.set");
        for (int i = 0; i < listeners.size(); i++)
            ((ActionListener) listeners.get(i)).actionPerformed(ev);
    }

    public void addActionListener(ActionListener listener)
    {
        listeners.add(listener);
    }
}
