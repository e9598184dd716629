package com.ibm.di.admin.event;

import java.awt.event.ActionEvent;

/**
 * Asks to open the config file whose path is the command.
 */
public class OpenConfigEvent extends ActionEvent
{
    public OpenConfigEvent(Object source, String path)
    {
        super(source, ACTION_PERFORMED, path);
    }
}
