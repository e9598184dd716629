package com.ibm.di.admin.action;

import com.ibm.di.admin.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * A shared action per resource key (label, icon and key stroke from &lt;key&gt;.label/.icon/.key).
 * It sends the key as the command to its listener.
 */
public class BaseAction extends AbstractAction
{
    private static Hashtable actions = new Hashtable();

    private String key;
    private ActionListener listener;

    private BaseAction(String key)
    {
        super(Resource.getString(key + ".label") != null ? Resource.getString(key + ".label") : key,
            Resource.getIcon(key + ".icon"));
        this.key = key;
        putValue(ACTION_COMMAND_KEY, key);
        String stroke = Resource.getString(key + ".key");
        if (stroke != null)
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(stroke));
    }

    public static synchronized BaseAction getAction(String key)
    {
        BaseAction action = (BaseAction) actions.get(key);
        if (action == null)
            actions.put(key, action = new BaseAction(key));
        return action;
    }

    /** The shared action, now sending to the given listener. */
    public static BaseAction getAction(String key, ActionListener listener)
    {
        BaseAction action = getAction(key);
        if (listener != null)
            action.listener = listener;
        return action;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (listener != null)
            listener.actionPerformed(new ActionEvent(e.getSource(), e.getID(), key));
    }
}
