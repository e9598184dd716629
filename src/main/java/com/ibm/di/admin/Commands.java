package com.ibm.di.admin;

import java.awt.event.ActionEvent;

public class Commands
{
    /** True when the command is id, or a resource key that ends with "." + id. */
    public static boolean is(ActionEvent e, String id)
    {
        String cmd = e.getActionCommand();
        return cmd != null && (cmd.equals(id) || cmd.endsWith("." + id));
    }
}
