/*
 * Keeps one static list of TitledPanel objects and a reference to the last menu constructed;
 * adding or removing a panel rebuilds that menu's items in list order, and choosing an item
 * selects its panel's tab.
 */
package com.ibm.di.admin;

import com.ibm.di.admin.ui.TitledPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The Window menu's list of open editor panels; choosing one shows its tab.
 */
public class OpenWindowsMenu extends JMenu
{
    private static Vector panels = new Vector();
    private static OpenWindowsMenu menu;

    public OpenWindowsMenu(String label)
    {
        super(label);
        // Panels added before any menu existed are kept and appear once this rebuild runs.
        menu = this;
        update();
    }

    public static void addPanel(TitledPanel panel)
    {
        panels.add(panel);
        update();
    }

    public static void removePanel(TitledPanel panel)
    {
        panels.remove(panel);
        update();
    }

    private static void update()
    {
        if (menu == null)
            return;
        // Items are rebuilt from scratch, so titles and icons reflect the panels at each change.
        menu.removeAll();
        for (int i = 0; i < panels.size(); i++)
        {
            final TitledPanel panel = (TitledPanel) panels.get(i);
            JMenuItem item = new JMenuItem(panel.getMenuTitle(), panel.getIcon());
            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The enclosing JTabbedPane is looked up at click time; a panel not inside one
                    // is ignored.
                    JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, panel);
                    if (tabs != null)
                        tabs.setSelectedComponent(panel);
                }
            });
            menu.add(item);
        }
    }
}
