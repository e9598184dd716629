package com.ibm.di.admin;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * A menu built from a resource key prefix.
 */
public interface MetamergeMenu
{
    public void setResource(String resource);

    public void setListener(ActionListener listener);

    public JMenuItem getMenuItem();
}
