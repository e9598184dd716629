package com.ibm.di.admin;

import com.ibm.di.admin.action.FileOpenConfigAction;
import com.ibm.di.admin.event.OpenConfigEvent;
import com.ibm.di.config.base.RemoteConfigURL;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** 
 *  This class was created to supply a menu item for the last recent accessed
 *  files, similar to the ones on the file menu.
 *
 */

public class RecentFilesMenu extends JMenu implements MetamergeMenu, ActionListener
{
    private ActionListener listener;

/**
 *  the resource key prefix.
 *  assumes either <resource>.label and <resource>.key
 *  or <resource>.icon
 */
    private String resource;

/**
 *  sets the resource.
 */
    public void setResource(String res)
    {
        resource = res;
    }

/**
 *  sets the listener.
 */
    public void setListener(ActionListener l)
    {
        listener = l;
    }

/**
 *  gets a menu item (no lazy initialization, since there's
 *  only one of these, and it might as well be initialized).
 */
    public JMenuItem getMenuItem()
    {
        String label = Resource.getString(resource+".label");
        Resource.getString(resource+".key");
        ImageIcon icon = Resource.getIcon(resource+".icon");

        if (label != null)
            setText(label);

        if (icon != null)
            setIcon(icon);

        addMenuItems(this, listener);

        return this;
    }



/**
 *  adds an entry for each recent file that still exists (or is remote)
 *  to the given JMenu or JPopupMenu.
 */
    public void addMenuItems(Object component, ActionListener listener)
    {
        String lru[] = UserPreferences.getDefaultInstance().getLRU();
    //  lets the LRU update the menu, when changed somewhere else.
        UserPreferences.getDefaultInstance().addActionListener(this);

        for (int i = 0; i < lru.length; i++)
        {
            if (RemoteConfigURL.isRemoteConfigURL(lru[i]) || new File(lru[i]).exists())
            {
                FileOpenConfigAction openConfigAction = new FileOpenConfigAction(lru[i]);
                openConfigAction.addActionListener(listener);

            //  this supports either a JMenu or a JPopupMenu
                if (component instanceof JPopupMenu)
                    ((JPopupMenu)component).add(openConfigAction);
                else
                    ((JMenu)component).add(openConfigAction);
            }
        }
    }

/**
 *  updates the menu, when the LRU changes (because this GUI
 *  triggered a change) or because some other GUI triggered a change.
 */
    public void updateMenu()
    {
        removeAll();
        addMenuItems(this, listener);
    }


/**
 *  refreshes the menu on LRU changes, otherwise forwards an
 *  OpenConfigEvent to the listener.
 */
    public void actionPerformed(ActionEvent e)
    {
    //  this comes from UPrefs, indicating the LRU changed
        if (e.getSource() instanceof UserPreferences)
        {
            if (e.getActionCommand().equals("com.ibm.di.admin.lru.files"))
            {
                updateMenu();
            }
        }
    //  this comes from any File>OpenCfg menu item in the menu system, in order to
    //  set a new MetamergeConfig object.
        else
        {
            OpenConfigEvent oce = new OpenConfigEvent(this, e.getActionCommand());
            if (listener != null)
                listener.actionPerformed(oce);
        }
    }
}
