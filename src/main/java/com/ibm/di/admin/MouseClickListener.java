/*
 * Turns a double click into an ActionEvent with a fixed command, sent to one listener with the
 * clicked component as source.
 */
package com.ibm.di.admin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Sends the given command to the listener on a double click.
 */
public class MouseClickListener extends MouseAdapter
{
    private ActionListener listener;
    private String command;

    public MouseClickListener(ActionListener listener, String command)
    {
        this.listener = listener;
        this.command = command;
    }

    public void mouseClicked(MouseEvent e)
    {
        // Only a count of exactly 2 fires; a third rapid click has count 3 and is ignored.
        if (e.getClickCount() == 2)
            listener.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, command));
    }
}
