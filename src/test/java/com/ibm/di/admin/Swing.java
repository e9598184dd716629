package com.ibm.di.admin;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/** Finds the components of a panel, as a user sees them. */
public class Swing
{
    public static <T> List<T> find(Component c, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c))
            found.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                found.addAll(find(child, type));
        return found;
    }
}
