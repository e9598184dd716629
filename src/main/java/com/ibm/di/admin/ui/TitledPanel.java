package com.ibm.di.admin.ui;

import com.ibm.di.admin.OpenWindowsMenu;
import com.ibm.di.admin.Resource;
import com.ibm.di.admin.UserInterface;
import com.ibm.di.admin.action.BaseAction;
import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.MetamergeConfig;
import com.ibm.di.config.interfaces.MetamergeConfigChange;
import com.ibm.di.config.interfaces.MetamergeConfigChangeListener;
import com.ibm.di.config.xml.MetamergeConfigFS;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *   A panel that shows a title bar on top of the contained object
 */
public class TitledPanel extends JPanel
    implements PropertyChangeListener,
    MetamergeConfigChangeListener
{
    // Data members -------------------------------------------------------------

    public final static String TITLE_PROPERTY = "ibmdi.title";
    public final static String ICON_PROPERTY = "ibmdi.icon";
    public final static String INHERIT_FROM = "ibmdi.inheritance";
    /** The title bar colors */
    private Color bgColor = MetamergeRibbon.gray;
    private Color fgColor = Color.white;
    /** The contained component */
    private JComponent contentPane;
    /** The configuration name */
    private String name;
    /** The short name of the configuration being edited */
    private String oldName = null;
    /** The type of tree node */
    private String type;
    /** Icon for panel */
    private Icon icon = null;
    /** The UI definition */
    private UserInterface ui;
    /** The configuration being edited */
    private Object editingConfig = null;
    /** The title label in the title panel */
    private JLabel label;
    /** Action event listener */
    private ActionListener listener;
    /** Listener for label change */
    private ChangeListener titleListener;
    /** Flag indicating if item is in the OpenWindowsMenu */
    private boolean windowMenuItem;

    // Constructor --------------------------------------------------------------
    /**
     *   Creates the title bar and the contained component
     *   @param listener The action event listener
     *   @param ui The UI definition
     *   @param name The configuration name
     *   @param contentPane The contained component
     */
    public TitledPanel(ActionListener listener, UserInterface ui, String name, JComponent contentPane)
    {
        // Without addMenu the panel is listed in the open windows menu.
        this(listener, ui, name, contentPane, true);
    }

    /**
     * When addMenu is false the panel stays out of the open windows menu and its close button is
     * built through Util.addButton instead of the shared action.
     */
    public TitledPanel(ActionListener listener, UserInterface ui, String name, JComponent contentPane, boolean addMenu)
    {
        // These fields must be set before northPanel runs. It queries contentPane by reflection,
        // falls back to ui for title and icon, and reads windowMenuItem to build the close button.
        this.contentPane = contentPane;
        this.ui = ui;
        this.name = name;
        this.listener = listener;
        this.windowMenuItem = addMenu;
        setLayout(new BorderLayout());
        add("North", northPanel(listener, name));
        add("Center", contentPane);
        if (addMenu)
        {
            // add to menu list
            OpenWindowsMenu.addPanel(this);
        }
        // Registered after the title bar exists, so title and icon events from the child can
        // update the label.
        contentPane.addPropertyChangeListener(this);
    }
    // Core methods -------------------------------------------------------------

    /**
     *    Called before closing.  Checks if contained interface has unsaved changes
     *    Checks if contained interface allows closing
     */
    public boolean closePanel()
    {
        // The child may refuse to close. This check runs before the panel leaves the menu or any
        // save prompt appears.
        if (!canCloseChildPanel())
        {
            return false;
        }

        // Check if we have base configuration with embedded MetamergeConfigFS
        if (editingConfig instanceof BaseConfiguration)
        {
            MetamergeConfig fs = ((BaseConfiguration) editingConfig).getMetamergeConfig();
            if (fs instanceof MetamergeConfigFS)
            {
                // Only a modified MetamergeConfigFS prompts; every other configuration closes
                // without asking.
                if (fs.getModified())
                {
                    // Configuration has changed
                    switch (Util.confirm(new StringBuffer().append(Resource.getString("miadmin.savechanges")).append("\n").append(fs.toString()).toString()))
                    {
                        // Yes commits the changes. If the commit throws, the error is shown and
                        // the panel stays open.
                        case JOptionPane.YES_OPTION:
                            try
                            {
                                fs.commitChanges(null, true);
                            }
                            catch (Exception e)
                            {
                                Util.messageError(e);
                                return false;
                            }

                            break;
                        case JOptionPane.NO_OPTION:
                            break;
                        // Cancel or a dismissed dialog keeps the panel open.
                        default:
                            // Cancel
                            return false;
                    }
                }
            }
        }
        // remove self from menu list, once the panel is sure to close
        if (windowMenuItem)
        {
            OpenWindowsMenu.removePanel(this);
        }
        removeConfigListener();
        return true;
    }
    // Methods ------------------------------------------------------------------

    /**
     *   @return true if the passed object is the object that this is displaying
     *   @param obj The object to compare
     */
    public boolean isEditingConfig(Object obj)
    {
        // Identity comparison, not equals, so an equal but distinct configuration object does not
        // match.
        return editingConfig == obj;
    }
    // Methods ------------------------------------------------------------------

    /**
     *   @return The configuration being edited by this TitledPanel
     */
    public Object getEditingConfig()
    {
        return editingConfig;
    }
    // Methods ------------------------------------------------------------------

    /**
     *   Stops listening to the MetamergeConfig of the configuration being edited
     */
    private void removeConfigListener()
    {
        if (editingConfig instanceof BaseConfiguration)
        {
            MetamergeConfig mc = ((BaseConfiguration) editingConfig).getMetamergeConfig();
            if (mc != null)
            {
                mc.removeListener(this);
            }
        }
    }

    /**
     *   Set the configuration being edited
     */
    public void setEditingConfig(Object obj)
    {
        removeConfigListener();
        editingConfig = obj;
        // Remembers the current short name so configurationChanged can tell a real rename. Also
        // subscribes to changes when a MetamergeConfig is attached.
        if (editingConfig instanceof BaseConfiguration)
        {
            BaseConfiguration config = (BaseConfiguration) editingConfig;
            oldName = config.getShortName();
            if (config.getMetamergeConfig() != null)
            {
                config.getMetamergeConfig().addListener(this);
            }
        }
    }
    // Methods ------------------------------------------------------------------

    /**
     *   @return The contained component
     */
    public JComponent getContent()
    {
        return contentPane;
    }
    // Methods ------------------------------------------------------------------

    /**
     *   @return The configuration name
     */
    public String getMenuTitle()
    {
        return name;
    }

    public Icon getIcon()
    {
        return icon;
    }

    // Methods ------------------------------------------------------------------
    public boolean canCloseChildPanel()
    {
        try
        {
            // getDeclaredMethod sees only methods declared by the child's own class, not inherited
            // ones. A missing method, a non-Boolean result or any exception lets the panel close.
            Method m = contentPane.getClass().getDeclaredMethod("onPanelClosing");
            if (m != null)
            {
                Object result = m.invoke(contentPane);
                if (!(result instanceof Boolean))
                {
                    return true;
                }

                return ((Boolean) result).booleanValue();
            }
        }
        catch (Exception e)
        {
            return true;
        }
        return true;
    }
    // Methods ------------------------------------------------------------------

    /**
     *   Add an optional  bar to the title panel
     */
    public void addTitledPanelBar(JPanel titlePanel)
    {
        try
        {
            final Class[] paramTypes =
            {
                JPanel.class
            };
            final Object[] args =
            {
                titlePanel
            };
            // getMethod finds public methods, inherited ones included. The bar is optional, so any
            // failure is ignored and the title bar keeps only the close button.
            Method m = contentPane.getClass().getMethod("addTitledPanelBar", paramTypes);
            if (m != null)
            {
                m.invoke(contentPane, args);
            }
        }
        catch (Exception e)
        {}
    }
    // Methods ------------------------------------------------------------------

    /**
     *   Get the name from the child
     */
    public String getNameFromChild()
    {
        try
        {
            // Prefers getTitledPanelName. When it is absent, fails or returns a non-String, the
            // result of getTitleFromChild is used, which may be null.
            Method m = contentPane.getClass().getDeclaredMethod("getTitledPanelName");
            if (m == null)
            {
                m = contentPane.getClass().getDeclaredMethod("getTitledPanelTitle");
            }
            Object result = null;
            if (m != null)
            {
                result = m.invoke(contentPane);
            }
            if (result instanceof String)
            {
                return (String) result;
            }
        }
        catch (Exception e)
        {}
        return getTitleFromChild();
    }
    // Methods ------------------------------------------------------------------

    /**
     *   @return the title supplied by the contained component, or null if it has none
     */
    private String getTitleFromChild()
    {
        try
        {
            // Null when the child declares no getTitledPanelTitle or it returns something other
            // than a String.
            Method m = contentPane.getClass().getDeclaredMethod("getTitledPanelTitle");
            Object result = null;
            if (m != null)
            {
                result = m.invoke(contentPane);
            }
            if (!(result instanceof String))
            {
                return null;
            }

            return (String) result;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    // Methods ------------------------------------------------------------------

    /**
     *   @return the Icon supplied by the contained component, or null if it has none
     */
    public Icon getIconFromChild()
    {
        try
        {
            // Same rules as getTitleFromChild: an absent method, a failure or a non-Icon result
            // gives null.
            Method m = contentPane.getClass().getDeclaredMethod("getTitledPanelIcon");
            Object result = null;
            if (m != null)
            {
                result = m.invoke(contentPane);
            }
            if (!(result instanceof Icon))
            {
                return null;
            }

            return (Icon) result;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    // Methods ------------------------------------------------------------------

    /**
     *   Creates the title bar with the label and the close button
     *   @param listener If not null, a click on the label fires a synch action
     */
    public JPanel northPanel(ActionListener listener, String defaultName)
    {
        // Title precedence is child title, then child name, then the defaultName argument, then
        // the UI definition title.
        String title = getTitleFromChild();
        if (title == null)
        {
            title = getNameFromChild();
        }
        if (title == null)
        {
            title = defaultName;
        }
        if (title == null)
        {
            title = ui.getTitle();
        }
        label = new JLabel(title);
        // The icon field is also what getIcon returns, so it keeps the fallback to the UI small
        // icon.
        icon = getIconFromChild();
        if (icon == null)
        {
            icon = ui.getSmallIcon();
        }
        if (icon != null)
        {
            label.setIcon(icon);
        }
        label.setBackground(bgColor);
        label.setForeground(fgColor);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        label.setToolTipText(Resource.getString("TitledPanel.reveal.item"));
        // Without a listener the label still shows the hand cursor and tooltip, but clicking does
        // nothing.
        if (listener != null)
        {
            label.addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    synchObject();
                }
            });
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBackground(bgColor);
        buttons.setForeground(fgColor);

        // The child adds its own bar before the close button, so its controls sit to the left of
        // it.
        addTitledPanelBar(buttons);

        JButton b;
        // Panels in the window menu use the shared close action; others get a button made by
        // Util.addButton. Either way only the icon is shown.
        if (windowMenuItem)
        {
            b = new JButton(BaseAction.getAction("miadmin.menu.Window.CloseTab", listener));
        }
        else
        {
            b = Util.addButton(listener, "miadmin.menu.Window.CloseTab", true);
        }
        b.setText("");
        // Reuse the toolbar added by the child, if it is the only component
        Component[] comps = buttons.getComponents();
        if (comps.length == 1 && comps[0] instanceof JToolBar)
        {
            ((JToolBar) comps[0]).add(b);
        }
        else
        {
            // A rollover look and no floating keep the close button flush within the title bar.
            JToolBar tb = new JToolBar();
            tb.add(b);
            tb.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
            tb.setFloatable(false);
            buttons.add(tb);
        }

        SpringLayout layout = new SpringLayout();
        JPanel hPanel = new JPanel(layout);
        hPanel.setBackground(bgColor);
        hPanel.setForeground(fgColor);
        hPanel.add(label);
        hPanel.add(buttons);

        Dimension ld = label.getPreferredSize();
        Dimension bd = buttons.getPreferredSize();
        // Centers the label vertically against the buttons, one pixel higher. Example: buttons 30
        // high and a label 16 high give (30 - 16) / 2 - 1 = 6. A label taller than the buttons is
        // clamped to 0.
        int labelOffset = (bd.height - ld.height) / 2 - 1;
        if (labelOffset < 0)
            labelOffset = 0;

        layout.putConstraint(SpringLayout.WEST, label, 1, SpringLayout.WEST, hPanel);
        layout.putConstraint(SpringLayout.NORTH, label, labelOffset, SpringLayout.NORTH, hPanel);
        // The buttons are pinned to the right edge and the panel's bottom follows them, so the
        // title bar is as tall as the button row.
        layout.putConstraint(SpringLayout.EAST, buttons, 0, SpringLayout.EAST, hPanel);
        layout.putConstraint(SpringLayout.NORTH, buttons, 0, SpringLayout.NORTH, hPanel);
        layout.putConstraint(SpringLayout.SOUTH, hPanel, 0, SpringLayout.SOUTH, buttons);
        // The gap between label and buttons has minimum and preferred width 1 and no practical
        // maximum, so it absorbs the extra width of the bar.
        layout.putConstraint(SpringLayout.WEST, buttons, Spring.constant(1, 1, Integer.MAX_VALUE), SpringLayout.EAST, label);
        return hPanel;
    }
    // ------------------------------------------------------------

    public void synchObject()
    {
        // The event source is the edited configuration, which is null if setEditingConfig was
        // never called.
        listener.actionPerformed(new ActionEvent(getEditingConfig(), ActionEvent.ACTION_PERFORMED, "TitledPanel.Synch"));
    }
    // Method ---------------------------------------------------------------------

    /**
     *    Closes window by sending an ActionEvent to the listener
     */
    void closeWindow()
    {
        listener.actionPerformed(new ActionEvent(getEditingConfig(), ActionEvent.ACTION_PERFORMED, "miadmin.menu.Window.CloseTab"));
    }
    // Method ---------------------------------------------------------------------

    /**
     *    Handles title, icon and inheritance changes reported by the child
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Property names are compared by reference, so the child must fire events with these
        // constants rather than equal strings built elsewhere.
        if (e.getPropertyName() == null)
        {
            return;
        }
        if (e.getPropertyName() == TITLE_PROPERTY)
        {
            String title = getTitleFromChild();
            if (title == null)
            {
                title = getNameFromChild();
            }
            if (title != null)
            {
                // The title listener is told only about an actual change of the label text.
                if (!title.equals(label.getText()))
                {
                    label.setText(title);
                    if (titleListener != null)
                    {
                        titleListener.stateChanged(new ChangeEvent(this));
                    }
                }
            }
        }
        else if (e.getPropertyName() == ICON_PROPERTY)
        {
            Icon newIcon = getIconFromChild();
            // A null icon from the child leaves the current icon in place.
            if (newIcon != null && !newIcon.equals(label.getIcon()))
            {
                label.setIcon(newIcon);
                if (titleListener != null)
                {
                    titleListener.stateChanged(new ChangeEvent(this));
                }
            }
        }
        else if (e.getPropertyName() == INHERIT_FROM)
        {
            // The UI cannot be swapped in place. If the new inheritance needs a different UI
            // class, the user is told to reload.
            UserInterface newUI = UserInterface.getUserInterfaceFor(name, editingConfig);
            if (newUI != null && !newUI.getClassName().equals(ui.getClassName()))
            {
                Util.messageInfo(Resource.getString("TitledPanelUI.reloadRequired"));
            }
        }
    }
    // Method ---------------------------------------------------------------------

    /**
     *   Registers a ChangeListener client that is notified when the
     *   label is changed
     */
    public void setTitleListener(ChangeListener listener)
    {
        titleListener = listener;
    }
    // Method ---------------------------------------------------------------------

    /**
     *    Notification that initiated by an internal name change of a configuration
     */
    public void configurationChanged(MetamergeConfigChange change)
    {
        // Only name changes are of interest
        if (change.getOperation() != MetamergeConfigChange.RENAME)
        {
            return;
        }
        if (editingConfig instanceof BaseConfiguration)
        {
            BaseConfiguration config = (BaseConfiguration) editingConfig;
            String newTitle = config.getShortName();
            // A null short name leaves the label unchanged.
            if (newTitle == null)
            {
                return;
            }
            // oldName tracks the last shown name, so repeated notifications without a rename do
            // not fire the title listener.
            if (!newTitle.equals(oldName))
            {
                label.setText(newTitle);
                oldName = newTitle;
                if (titleListener != null)
                {
                    titleListener.stateChanged(new ChangeEvent(this));
                }
            }
        }
    }
}
// Class -----------------------------------------------------------------------------------
