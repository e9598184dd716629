/*
 * Static helpers shared by the editor's windows. A table of client properties acts as a global
 * registry, and it is how every dialog here finds the main frame as its parent. Toolbars and
 * buttons take their labels, icons and commands from resource keys, falling back to the key
 * itself. Forms are built in two steps: fields picks parameter names, form lays them out as label
 * and text-field pairs, and then getForm writes edits back live while inputFormOKCancel writes
 * them on OK.
 */
package com.ibm.di.admin.ui;

import com.ibm.di.admin.Resource;
import com.ibm.di.config.base.BaseConfigurationImpl;
import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.MetamergeConfigFactory;
import com.ibm.di.config.interfaces.MetamergeFolder;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.Binding;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Helpers of the editor's windows: shared objects, toolbars and buttons from the resources,
 * messages, and parameter forms.
 * <p>
 * A toolbar &lt;prefix&gt; lists its items, comma separated; item x has the key &lt;prefix&gt;.x
 * with .label, .icon and an optional .command (else the key is the command). A form lists the
 * parameters to edit in its "fields" parameter; forms are looked up as system:/Forms/&lt;name&gt;,
 * then internal:/Forms/&lt;name&gt;; without one, the item's own parameters are shown.
 */
public class Util
{
    /**
     * Keyed by string and shared by all callers; a Hashtable cannot hold null values, which is why
     * putClientProperty removes the key when given null.
     */
    private static Hashtable clientProperties = new Hashtable();

    public static void putClientProperty(String key, Object value)
    {
        if (value == null)
            clientProperties.remove(key);
        else
            clientProperties.put(key, value);
    }

    public static Object getClientProperty(String key)
    {
        return clientProperties.get(key);
    }

    /** The editor's main window, or null. */
    public static JFrame getMainFrame()
    {
        // Returns null when nothing was registered or the value is not a frame; JOptionPane then
        // falls back to its default parent.
        Object o = getClientProperty("com.ibm.di.admin");
        return o instanceof JFrame ? (JFrame) o : null;
    }

    public static JToolBar createToolBar(ActionListener listener, String prefix)
    {
        return createToolBar(listener, prefix, null);
    }

    /**
     * @param out receives each button under its key
     */
    public static JToolBar createToolBar(ActionListener listener, String prefix, Hashtable out)
    {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        // When the prefix has no resource, the toolbar is returned empty.
        String items = Resource.getString(prefix);
        if (items != null)
        {
            // For example, prefix Tb with the value "Save, Run" yields buttons keyed Tb.Save and
            // Tb.Run; names are trimmed, so spaces around commas do not matter.
            String[] names = items.split(",");
            for (int i = 0; i < names.length; i++)
            {
                String key = prefix + "." + names[i].trim();
                JButton b = addButton(listener, key, false);
                bar.add(b);
                if (out != null)
                    out.put(key, b);
            }
        }
        return bar;
    }

    /**
     * @param iconOnly show only the icon when there is one, with the label as tool tip
     */
    public static JButton addButton(ActionListener listener, String key, boolean iconOnly)
    {
        String label = label(key);
        Icon icon = Resource.getIcon(key + ".icon");
        // A null text shows just the icon. Without an icon the label is shown even when iconOnly
        // is set. The tool tip is the label in both cases.
        JButton b = new JButton(iconOnly && icon != null ? null : label, icon);
        b.setToolTipText(label);
        String cmd = Resource.getString(key + ".command");
        // A .command resource lets several buttons share one command; without it, the listener
        // receives the button's key.
        b.setActionCommand(cmd != null ? cmd : key);
        if (listener != null)
            b.addActionListener(listener);
        return b;
    }

    public static JCheckBox addCheckBox(ActionListener listener, String key)
    {
        JCheckBox box = new JCheckBox(label(key));
        // The key itself is the command; unlike addButton, this method does not look up a .command
        // resource.
        box.setActionCommand(key);
        box.addActionListener(listener);
        return box;
    }

    private static String label(String key)
    {
        String label = Resource.getString(key + ".label");
        // When the label resource is missing, the key itself is shown.
        return label != null ? label : key;
    }

    public static void messageError(Throwable t)
    {
        // The error is always printed to standard error; the dialog appears only when a display is
        // available, so headless runs get just the printed line.
        System.err.println(t);
        if (!GraphicsEnvironment.isHeadless())
            JOptionPane.showMessageDialog(getMainFrame(), t.getMessage() != null ? t.getMessage() : t.toString(),
                Resource.getString("miadmin.error.title"), JOptionPane.ERROR_MESSAGE);
    }

    public static void messageInfo(String msg)
    {
        JOptionPane.showMessageDialog(getMainFrame(), msg);
    }

    /** 0 yes, 1 no, 2 or -1 cancel. */
    public static int confirm(String msg)
    {
        return JOptionPane.showConfirmDialog(getMainFrame(), msg, null, JOptionPane.YES_NO_CANCEL_OPTION);
    }

    public static boolean ask(String msg)
    {
        // Only yes returns true; no, or dismissing the dialog, gives false.
        return JOptionPane.showConfirmDialog(getMainFrame(), msg, null, JOptionPane.YES_NO_OPTION) == 0;
    }

    /** Shows a text file in a window. */
    public static void openEditorFor(File file, boolean editable)
    {
        try
        {
            // The whole file is read at once and decoded with the platform's default charset.
            JTextArea text = new JTextArea(new String(Files.readAllBytes(file.toPath())));
            text.setEditable(editable);
            // The dialog is non-modal, so this call returns while the window stays open; this
            // method does not write the text area's contents anywhere.
            JDialog dlg = new JDialog(getMainFrame(), file.getPath(), false);
            dlg.getContentPane().add(new JScrollPane(text));
            dlg.setSize(600, 400);
            dlg.setLocationRelativeTo(getMainFrame());
            dlg.setVisible(true);
        }
        catch (Exception e)
        {
            messageError(e);
        }
    }

    public static void showHelp(String topic)
    {
        // Help is reported as missing for the given topic, in a plain message box.
        messageInfo(Resource.getMessage("miadmin.help.missing", topic));
    }

    /** The form at a path such as system:/Forms/cls, or null. */
    public static BaseConfiguration locateForm(String path)
    {
        // The part before ":/" names the namespace, and the rest is looked up in it:
        // system:/Forms/x looks up Forms/x in namespace system. A path without ":/" makes
        // substring throw, and the catch turns that into null, as it does for any failed lookup.
        int ns = path.indexOf(":/");
        try
        {
            return (BaseConfiguration) MetamergeConfigFactory.getNamespace(path.substring(0, ns)).lookup(path.substring(ns + 2));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** The refs (system:/Folder/name) of the installed components of a default folder. */
    public static Vector getAvailableSystemComponents(BaseConfiguration cfg, int type)
    {
        Vector v = new Vector();
        // An empty vector results when the system namespace has no default folder of this type.
        MetamergeFolder folder = MetamergeConfigFactory.getNamespace("system").getDefaultFolder(type);
        if (folder != null)
            for (Enumeration e = folder.list(); e.hasMoreElements();)
                v.add("system:/" + folder.getName() + "/" + ((Binding) e.nextElement()).getName());
        return v;
    }

    /** The fields of the form for name, or the parameters of cfg (local and inherited). */
    private static List fields(BaseConfiguration cfg, String name)
    {
        // A system form takes precedence over an internal one; a null name skips both lookups and
        // goes straight to the item's parameters.
        BaseConfiguration form = name == null ? null : locateForm("system:/Forms/" + name);
        if (form == null && name != null)
            form = locateForm("internal:/Forms/" + name);
        List fields = new ArrayList();
        // A form without a fields parameter is treated as no form at all.
        if (form != null && form.getStringParameter("fields") != null)
        {
            String[] f = form.getStringParameter("fields").split(",");
            for (int i = 0; i < f.length; i++)
                fields.add(f[i].trim());
            return fields;
        }
        // Walks from the item up its inheritsFrom chain, stopping at null or at the first object
        // that is not a BaseConfigurationImpl. Local names come first, and a name repeated in an
        // ancestor is listed only once.
        for (BaseConfiguration bc = cfg; bc instanceof BaseConfigurationImpl; bc = bc.getInheritsFrom())
            for (Iterator it = ((BaseConfigurationImpl) bc).getParameters().keySet().iterator(); it.hasNext();)
            {
                Object key = it.next();
                if (!fields.contains(key))
                    fields.add(key);
            }
        return fields;
    }

    private static JPanel form(BaseConfiguration cfg, List fields, Map textFields)
    {
        // Zero rows lets the GridLayout add one row per field, with two columns for label and
        // field.
        JPanel grid = new JPanel(new GridLayout(0, 2, 4, 4));
        for (int i = 0; i < fields.size(); i++)
        {
            String name = (String) fields.get(i);
            // A missing parameter is shown as an empty field.
            String value = cfg.getStringParameter(name);
            JTextField field = new JTextField(value == null ? "" : value, 30);
            grid.add(new JLabel(name));
            grid.add(field);
            // The caller's map receives each text field under its parameter name, for wiring up or
            // reading back.
            textFields.put(name, field);
        }
        return grid;
    }

    /**
     * A panel that edits the parameters of cfg in place; its first component is the form.
     */
    public static JComponent getForm(final BaseConfiguration cfg, String cls)
    {
        Map textFields = new Hashtable();
        JPanel pane = new JPanel(new BorderLayout());
        // Placing the form at NORTH keeps it at its preferred height instead of stretching it.
        pane.add(BorderLayout.NORTH, form(cfg, fields(cfg, cls), textFields));
        pane.setName(Resource.getString("Util.form.tab"));
        // Listeners are attached after the fields are filled, so initial values are not stored
        // back. Each insert or remove writes the whole field text, so clearing a field stores an
        // empty string rather than removing the parameter.
        for (Iterator it = textFields.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            final String name = (String) e.getKey();
            final JTextField field = (JTextField) e.getValue();
            field.getDocument().addDocumentListener(new DocumentListener()
            {
                public void insertUpdate(DocumentEvent ev)
                {
                    cfg.setStringParameter(name, field.getText());
                }

                public void removeUpdate(DocumentEvent ev)
                {
                    cfg.setStringParameter(name, field.getText());
                }

                public void changedUpdate(DocumentEvent ev)
                {
                }
            });
        }
        return pane;
    }

    public static void inputForm(BaseConfiguration cfg, String title, Map params)
    {
        inputFormOKCancel(cfg, title, params, null);
    }

    /**
     * Edits the parameters of cfg in a dialog, with the form named title. OK stores the non-empty
     * fields and returns 0.
     */
    public static int inputFormOKCancel(BaseConfiguration cfg, String title, Map params, Object parent)
    {
        Map textFields = new Hashtable();
        // The field list is chosen as in getForm, with title as the form name; the dialog is
        // modal, so the fields are read only after it closes.
        JPanel panel = form(cfg, fields(cfg, title), textFields);
        int res = JOptionPane.showConfirmDialog(getMainFrame(), panel, title, JOptionPane.OK_CANCEL_OPTION);
        // Cancel, or closing the dialog, returns its result (2 or -1) and changes nothing.
        if (res != JOptionPane.OK_OPTION)
            return res;
        for (Iterator it = textFields.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            String text = ((JTextField) e.getValue()).getText();
            // An empty field removes an existing parameter by storing null, and is skipped when
            // the parameter was already absent: clearing a set value erases it, while leaving an
            // unset one empty adds nothing.
            if (text.length() > 0 || cfg.getStringParameter((String) e.getKey()) != null)
                cfg.setStringParameter((String) e.getKey(), text.length() > 0 ? text : null);
        }
        return 0;
    }
}
