package com.ibm.di.admin;

import com.ibm.di.admin.action.BaseAction;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class MenuUtil
{
    /** A menu item for the shared action of the resource key. */
    public static JMenuItem addMenu(String key, ActionListener listener)
    {
        return new JMenuItem(BaseAction.getAction(key, listener));
    }
}
