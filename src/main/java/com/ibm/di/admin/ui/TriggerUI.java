package com.ibm.di.admin.ui;

import com.ibm.di.admin.Commands;
import com.ibm.di.admin.GSConfig;
import com.ibm.di.admin.Resource;
import com.ibm.di.admin.miadmin;
import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.EventHandlerConfig;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 *    This is the UI for the TriggerUI
 */
public class TriggerUI extends BaseUI implements ActionListener
{
    // Data members -------------------------------------------------------------
    /** Contains the form tabs and the logging tab */
    private JTabbedPane tabs;
    /** The configuration being edited */
    private EventHandlerConfig config;
    /** UI for prolog */
    private EditorUI prolog;
    /** UI for epilog */
    private EditorUI epilog;
    /** Panel holding the selector and the connection panel */
    private JPanel panel;
    /** The connection panel */
    private JComponent connpane;

    // Constructors -------------------------------------------------------------

    public TriggerUI()
    {
    }

    /**
     *    Creates the UI for the given configuration
     *    @param mergeConfig the event handler configuration
     */
    public TriggerUI(BaseConfiguration mergeConfig)
    {
        // The configuration must be set before createUI, which casts it to EventHandlerConfig.
        super();
        setConfig(mergeConfig);
        createUI();
    }
    // Methods ---------------------------------------------------------------------

    /**
     *    Overrides the create method to create the UI panel for this configuration
     */
    public void createUI()
    {
        setLayout(new BorderLayout());
        config = (EventHandlerConfig) getConfig();
        try
        {
            panel = new JPanel(new BorderLayout());
            Vector v = Util.getAvailableSystemComponents(config, 4);
            // The leading empty entry lets the user choose no template.
            v.insertElementAt("", 0);
            // Binds the combo box to the connection config's inheritsFromRef as a String. Its
            // action listener is this panel, so a selection reaches the final branch of
            // actionPerformed.
            GSConfig cfg = new GSConfig(
            config.getConnectionConfig(),
            "getInheritsFromRef",
            "setInheritsFromRef",
            String.class);
            ComboBoxUI cboItems = new ComboBoxUI(cfg, v, false);
            cfg.addActionListener(this);
            panel.add("North", getSelectorPane("EventHandler.Template.label", cboItems));
            panel.add("Center", connpane = getConnectionPane());
            add("Center", panel);
        }
        catch (Exception e)
        {
            // On failure the error is shown and the panel may be left without its content.
            Util.messageError(e);
        }
    }
    // Methods ---------------------------------------------------------------------

    /**
     *   Add the event handler toolbar to the title panel
     */
    public void addTitledPanelBar(JPanel titlePanel)
    {
        titlePanel.add(Util.createToolBar(this, "EventHandler.toolbar"));
    }
    // Methods ---------------------------------------------------------------------

    /**
     *    Create the panel with the label and the template combo box
     */
    public JPanel getSelectorPane(String resLabel, ComboBoxUI cboItems)
    {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        String inherit = Resource.getString(resLabel);
        // Add inherits from label and combo box
        p.add(new JLabel(new StringBuffer().append(inherit).append(": ").toString()));
        p.add(cboItems);
        return p;
    }
    // Methods ---------------------------------------------------------------------

    /**
     *   @return a Connection Panel with Helper Bar if user interface definition
     *   is specified.
     */
    public JComponent getConnectionPane()
        throws Exception
    {
        // Get properties tab
        String className = config.getJavaClass();
        if (className != null)
        {
            // Add the connection panel
            JComponent pane = Util.getForm(config.getConnectionConfig(), className);
            // If pane uses tabs, get the tabbed pane
            if (pane.getComponent(0) instanceof JTabbedPane)
            {
                tabs = (JTabbedPane) pane.getComponent(0);
            }
            else
            {
                tabs = new JTabbedPane();
                tabs.add(pane);
            }
            // Add logging panel
            tabs.insertTab(Resource.getString("assemblyline.tabs.logging.label"), Resource.getIcon("assemblyline.tabs.logging.icon"), new LogConfigUI(config.getLogConfig()), Resource.getString("assemblyline.tabs.logging.tooltip"), tabs.getTabCount() - 1);
            return tabs;
        }
        else
        {
            return new JLabel("No eventhandler configuration available");
        }
    }
    // Methods ---------------------------------------------------------------------

    /**
     *   Command handler for scriptable triggers
     */
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Handle run command
            if (e.getActionCommand().equals("RunEventHandler"))
            {
                ((miadmin) Util.getClientProperty("com.ibm.di.admin")).showExecuteTab(config);
            }
            else if (Commands.is(e, "general.run"))
            {
                ((miadmin) Util.getClientProperty("com.ibm.di.admin")).showExecuteTab(config);
            }
            else if (Commands.is(e, "general.rundebug"))
            {
                ((miadmin) Util.getClientProperty("com.ibm.di.admin")).showExecuteTab(config, true);
            }
            else if (Commands.is(e, "general.help"))
            {
                // Tab indexes above 2 show no help.
                if (tabs == null)
                {
                    // Without a form there are no tabs, so no tab help applies.
                }
                else if (tabs.getSelectedIndex() == 0)
                {
                    Util.showHelp("EH_SCRIPT");
                }
                else if (tabs.getSelectedIndex() == 1)
                {
                    Util.showHelp("EH_LOGGING");
                }
                else if (tabs.getSelectedIndex() == 2)
                {
                    Util.showHelp("EH_CONFIG");
                }
            }
            else
            {
                // Connection changed, update the panel
                config.setupInheritanceChain();
                // The old connection pane is replaced, so the form reflects the inheritance chain
                // set up just before.
                panel.remove(connpane);
                panel.add("Center", connpane = getConnectionPane());
                // The container must be revalidated and repainted after swapping a child, or the
                // new pane may not show.
                panel.invalidate();
                panel.validate();
                panel.repaint();
                // TitledPanel listens for this to ask for a reload. No event fires when the new
                // reference equals the empty old value.
                firePropertyChange(TitledPanel.INHERIT_FROM, "", config.getConnectionConfig().getInheritsFromRef());
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a null action command, is shown to the user rather than
            // thrown.
            Util.messageError(ex);
        }
    }
}
// Class -----------------------------------------------------------------------------------
