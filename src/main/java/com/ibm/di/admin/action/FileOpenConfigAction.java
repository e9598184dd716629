/*
 * A Swing action labelled with a file path. When triggered, it builds an OpenConfigEvent carrying
 * that path and hands it to every registered listener, in the order the listeners were added.
 */
package com.ibm.di.admin.action;

import com.ibm.di.admin.event.OpenConfigEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractAction;

/**
 * Opens the config file of its path: sends an OpenConfigEvent to its listeners.
 */
public class FileOpenConfigAction extends AbstractAction
{
    private String path;
    private Vector listeners = new Vector();

    public FileOpenConfigAction(String path)
    {
        super(path);
        this.path = path;
    }

    public void addActionListener(ActionListener listener)
    {
        // Null listeners are ignored, so actionPerformed needs no check; a listener added twice is
        // called twice.
        if (listener != null)
            listeners.add(listener);
    }

    public void actionPerformed(ActionEvent e)
    {
        // The incoming event is not forwarded: one new event, with this action as its source,
        // serves all listeners.
        OpenConfigEvent oce = new OpenConfigEvent(this, path);
        for (int i = 0; i < listeners.size(); i++)
            ((ActionListener) listeners.get(i)).actionPerformed(oce);
    }
}
