/*
 * Builds a modal dialog that shows version information as HTML: the server and admin versions,
 * then one table per kind of system component. The HTML is built once, kept in the static
 * `version` field, and reused by every later dialog. `getInfo` makes each table and uses
 * `getTitle` and `getClassVersion` to fill the columns of each row. The constructor adds the OK
 * panel and then wires Escape into every child component before packing and showing, so both OK
 * and Escape close the dialog through `dispose`.
 */
package com.ibm.di.admin.ui;

import com.ibm.di.admin.Resource;
import com.ibm.di.admin.miadmin;
import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.EventHandlerConfig;
import com.ibm.di.config.interfaces.FunctionConfig;
import com.ibm.di.config.interfaces.MetamergeConfigFactory;
import com.ibm.di.config.interfaces.ParserConfig;
import com.ibm.di.loader.IDILoader;
import com.ibm.di.server.Version;
import com.ibm.di.server.VersionInfoInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Enumeration;

import javax.naming.Binding;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 *    VersionTable is used to display version information.
 */
public class VersionTable extends JDialog
    implements ActionListener, KeyListener
{
    // Data members -------------------------------------------------------------

    /**
     * Version information, cached here for the duration of the program.
     */
    public static String version = null;

    // Constructor ---------------------------------------------------------------
    public VersionTable(JFrame frame)
    {
        // `getLabel` must be static because Java does not allow instance methods in the arguments
        // of a `super(...)` call; the `true` makes the dialog modal.
        super(frame, getLabel("Header"), true);
        // Create version text if not cached
        if (version == null)
        {
            // Only the first dialog builds this text, because the field is static and never reset.
            // Each `getInfo` call pairs a label key with the folder type number used to list that
            // section. A section whose lookup fails adds an empty string, so it is left out.
            version = new StringBuffer().append("<html>\n").append(getLabel("Server")).append(": ").append(Version.version()).append("<br>\n").append(getLabel("Admin")).append(": ").append(miadmin.getVersion()).append("<br>\n").append(getInfo("Connectors", 2)).append(getInfo("Parsers", 3)).append(getInfo("EventHandlers", 4)).append(getInfo("Functions", 12)).append("</html>").toString();
        }
        JEditorPane pane = new JEditorPane("text/html", version);
        pane.setEditable(false);
        // This client property makes the HTML use the component's own font and foreground instead
        // of the HTML defaults.
        pane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        JScrollPane scroll = new JScrollPane(pane);
        // Resize dialog
        Rectangle mainWindow = frame.getBounds();
        // The scroll area is sized from the main window: a 1000x700 frame gives a 950x600 scroll
        // area.
        scroll.setPreferredSize(new Dimension(mainWindow.width - 50, mainWindow.height - 100));
        scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Add content to dialog
        getContentPane().add(scroll, BorderLayout.CENTER);
        // `southPanel` also makes OK the root pane's default button, so Enter closes the dialog as
        // well.
        getContentPane().add(southPanel(), BorderLayout.SOUTH);

        // Add escape key listener
        addKeyListenerRecursively(this);
        //Show it
        pack();
        setLocationRelativeTo(frame);
        // Because the dialog is modal, this call does not return until `dispose` runs from OK,
        // Enter or Escape.
        this.show();
    }
    // Method --------------------------------------------------------------------

    /**
    *    Add OK button for closing the dialog component.
    */
    public JPanel southPanel()
    {
        JButton btnOK = new JButton(Resource.getString("miadmin.prompt.OK"));
        btnOK.setEnabled(true);
        btnOK.addActionListener(this);
        // The default button is pressed when Enter is hit anywhere in the dialog.
        getRootPane().setDefaultButton(btnOK);
        // Create panel
        JPanel pnl = new JPanel(new FlowLayout(FlowLayout.CENTER));
        pnl.add(btnOK);
        pnl.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        return pnl;
    }
    // Method --------------------------------------------------------------------

    /**
     *    Creates an HTML table listing the system components of the given folder type.
     */
    public String getInfo(String label, int type)
    {
        Enumeration e;
        try
        {
            // Any failure while getting the namespace, folder or listing returns an empty string,
            // so that component section is left out of the dialog.
            e = MetamergeConfigFactory.getNamespace("system").getDefaultFolder(type).list();
        }
        catch (Exception ex)
        {
            return "";
        }
        // The header row has five columns: name, description, Java class, version and compile
        // date. Every row added below must match this count.
        String table = new StringBuffer().append("<table border cellpadding=3 cellspacing=0>\n").append("<caption align=top><h3>").append(getLabel(label)).append("</h3></caption>\n").append("<tr><th>").append(getLabel("Name")).append("</th><th>").append(getLabel("Description")).append("</th><th>").append(getLabel("Javaclass")).append("</th><th>").append(getLabel("Version")).append("</th><th>").append(getLabel("CompileDate")).append("</th></tr>\n").toString();
        while (e.hasMoreElements())
        {
            // Each listed element is expected to be a `Binding`; its name goes in the first
            // column, and its bound object decides where the class name comes from.
            Binding b = (Binding) e.nextElement();
            Object obj = b.getObject();
            String classname = null;
            // Connectors keep their class in the nested connection config; the other three types
            // hold it directly. Any other object leaves `classname` null.
            if (obj instanceof FunctionConfig)
            {
                classname = ((FunctionConfig) obj).getJavaClass();
            }
            else if (obj instanceof ConnectorConfig)
            {
                classname = ((ConnectorConfig) obj).getConnectionConfig().getJavaClass();
            }
            else if (obj instanceof ParserConfig)
            {
                classname = ((ParserConfig) obj).getJavaClass();
            }
            else if (obj instanceof EventHandlerConfig)
            {
                classname = ((EventHandlerConfig) obj).getJavaClass();
            }
            // A null or empty class name produces a row with only the name, followed by one blank
            // cell that spans the remaining four columns.
            if (classname != null && classname.length() > 0)
            {
                // A null modification date becomes an empty cell instead of the text "null".
                String modDate = IDILoader.getModificationDate(classname);
                if (modDate == null)
                {
                    modDate = "";
                }
                table = new StringBuffer().append(table).append("<tr><td>").append(b.getName()).append("</td><td>").append(getTitle(classname)).append("</td><td>").append(classname).append("</td><td>").append(getClassVersion(classname)).append("</td><td>").append(modDate).append("</td></tr>\n").toString();
            }
            else
            {
                table = new StringBuffer().append(table).append("<tr><td>").append(b.getName()).append("</td><td colspan = 4></td></tr>\n").toString();
            }
        }
        table = new StringBuffer().append(table).append("</table><br>\n").toString();
        return table;
    }
    // Method --------------------------------------------------------------------

    /**
     * Returns the version number of the specified class.
     */
    public String getClassVersion(String classname)
    {
        try
        {
            // The class is loaded and created through its no-argument constructor, then asked for
            // its version. A class that does not implement `VersionInfoInterface` throws a
            // `ClassCastException`, which the `Throwable` branch turns into cell text.
            return ((VersionInfoInterface) Class.forName(classname).newInstance()).getVersion();
        }
        catch (NoClassDefFoundError ex)
        {
            // A missing dependency gets a resource message; every other error shows the
            // throwable's own text in the cell.
            return Resource.getMessage("VersionTable.cannot.load.class", ex);
        }
        catch (Throwable t)
        {
            return t.toString();
        }
    }
    // Method --------------------------------------------------------------------

    /**
     * Returns the title of the specified class. The title is extracted from the
     * class's configuration form fetched from the system or internal namespace.
     */
    public String getTitle(String classname)
    {
        // The system namespace is searched first; the internal namespace is used only when no form
        // is found there.
        BaseConfiguration conf = Util.locateForm("system:/Forms/" + classname);
        if (conf == null)
        {
            conf = Util.locateForm("internal:/Forms/" + classname);
        }
        String title = null;
        if (conf != null)
        {
            title = conf.getStringParameter("title");
        }
        // If there is no form or no `title` parameter, the description cell is left empty.
        if (title != null)
        {
            return title;
        }
        else
        {
            return "";
        }
    }
    // Methods --------------------------------------------------------------------

    /**
     *    Gets labels located in this class.
     */
    private static String getLabel(String key)
    {
        // A key such as "Name" is looked up as `VersionTable.Name.Label`.
        return Resource.getString("VersionTable." + key + ".Label");
    }
    // ----------------------------------------------------

    public void actionPerformed(ActionEvent e)
    {
        // This listener is added only to the OK button, so any action event here closes the
        // dialog.
        dispose();
    }

    /**
     *    Add key listener to recursively to component and children
     */
    private void addKeyListenerRecursively(Component c)
    {
        // Key events go to the component that has focus, so every component in the tree gets the
        // listener. This lets Escape work wherever focus is, but only for components that exist
        // when this is called.
        c.addKeyListener(this);
        if (c instanceof Container)
        {
            // Component is a container.  Add listener recursively
            Component[] children = ((Container) c).getComponents();
            for (int loop = 0; loop < children.length; loop++)
            {
                addKeyListenerRecursively(children[loop]);
            }
        }
    }
    // ----------------------------------------------------

    /**
     *    Hide dialog when escape is pressed
     */
    public void keyPressed(KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
            // Escape disposes the dialog, just like OK.
            dispose();
            // Consuming the event stops other listeners from acting on the Escape key.
            e.consume();  //Make sure the key event is not passed on to anything else.
        }
    }
    // ----------------------------------------------------

    public void keyReleased(KeyEvent e)
    {
    }
    // ----------------------------------------------------

    public void keyTyped(KeyEvent e)
    {
    }
}
// Class -----------------------------------------------------------------------------------
