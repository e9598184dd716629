/*
 * Builds and runs the editor's main window. main creates it on the Swing event thread and opens
 * each argument path. The window registers itself as a shared client property, which is how Util's
 * dialogs find their parent. Menu items, tree actions and open-config events all arrive in
 * actionPerformed as command strings, which dispatches them to open, save, close, run and window
 * handling. The config selected in the tree decides which file actions are enabled, and
 * updateActions recomputes this after each change; closeConfig also closes the editor tabs of the
 * items it owns.
 */
package com.ibm.di.admin;

import com.ibm.di.admin.event.OpenConfigEvent;
import com.ibm.di.admin.ui.TitledPanel;
import com.ibm.di.admin.ui.Util;
import com.ibm.di.admin.ui.VersionTable;
import com.ibm.di.config.base.BaseConfigurationImpl;
import com.ibm.di.config.interfaces.AssemblyLineConfig;
import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.EventHandlerConfig;
import com.ibm.di.config.interfaces.MetamergeConfig;
import com.ibm.di.config.xml.MetamergeConfigFS;
import com.ibm.di.server.Version;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * The config editor's main window: the open configs as trees on the left, editor and console
 * tabs on the right. Arguments name config files to open.
 */
public class miadmin extends JFrame implements ActionListener, TreeSelectionListener
{
    /**
     * Holds the open configs; its selection decides which config the File commands work on.
     */
    private TabbedFolderTree tree = new TabbedFolderTree();
    /**
     * Every tab holds a TitledPanel: closeConfig, openEditor and closeTab cast tab components to
     * it.
     */
    private JTabbedPane editors = new JTabbedPane();
    /**
     * Created on the first Log Viewer command and kept afterwards, so later commands reuse the
     * same component.
     */
    private RunningThreadsWindow logViewer;

    public static void main(final String[] args)
    {
        // Construction and opening both happen on the event dispatch thread, where Swing
        // components must be built; paths are opened in argument order, after the window exists.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                miadmin admin = new miadmin();
                for (int i = 0; i < args.length; i++)
                    admin.openConfig(args[i]);
            }
        });
    }

    public static String getVersion()
    {
        return Version.version();
    }

    public miadmin()
    {
        super(Resource.getString("miadmin.title"));
        // Registered first, so that Util.getMainFrame finds this frame as the dialog parent for
        // any later message, including errors while opening argument configs.
        Util.putClientProperty("com.ibm.di.admin", this);
        final SplashScreen splash = new SplashScreen();
        splash.showSplashScreen();

        setJMenuBar(createMenuBar());
        tree.addTreeSelectionListener(this);
        tree.addActionListener(this);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tree, editors);
        split.setDividerLocation(260);
        getContentPane().add(split);
        // Called once while nothing is open, so the save and close actions start disabled.
        updateActions();

        // Closing the window is routed through exit, which can refuse when the user cancels saving
        // a config.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                exit();
            }
        });
        setSize(1000, 700);
        setLocationRelativeTo(null);
        setVisible(true);
        // splash.run is called once, two seconds after the window is shown, because repeats are
        // turned off below.
        Timer timer = new Timer(2000, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                splash.run();
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    private JMenuBar createMenuBar()
    {
        JMenuBar bar = new JMenuBar();
        // Each item becomes the key miadmin.menu.File.<item>, which is also the command string
        // that actionPerformed compares.
        JMenu file = menu(bar, "File", new String[] {"OpenConfig", "SaveConfig", "SaveConfigAs", "CloseConfig"});
        RecentFilesMenu recent = new RecentFilesMenu();
        recent.setResource("miadmin.menu.File.Recent");
        recent.setListener(this);
        file.add(recent.getMenuItem());
        file.addSeparator();
        file.add(MenuUtil.addMenu("miadmin.menu.File.Exit", this));
        menu(bar, "Run", new String[] {"Run", "RunDebug"});
        JMenu window = menu(bar, "Window", new String[] {"CloseTab", "LogViewer"});
        window.addSeparator();
        window.add(new OpenWindowsMenu(Resource.getString("miadmin.menu.Window.Open.label")));
        menu(bar, "Help", new String[] {"About", "Version"});
        return bar;
    }

    private JMenu menu(JMenuBar bar, String name, String[] items)
    {
        // The menu title comes from miadmin.menu.<name>.label; for example, name Run with item
        // RunDebug yields the command miadmin.menu.Run.RunDebug.
        JMenu menu = new JMenu(Resource.getString("miadmin.menu." + name + ".label"));
        for (int i = 0; i < items.length; i++)
            menu.add(MenuUtil.addMenu("miadmin.menu." + name + "." + items[i], this));
        bar.add(menu);
        return menu;
    }

    /** Opens a config file in a new tree tab and remembers it in the recent files. */
    public void openConfig(String path)
    {
        try
        {
            // The absolute path is used for both the provider URL and the recent-files list, so a
            // relative argument is recorded as its full path.
            path = new File(path).getAbsolutePath();
            Hashtable env = new Hashtable();
            env.put(Context.PROVIDER_URL, path);
            MetamergeConfig mc = new MetamergeConfigFS(env);
            // The tree is updated before the proxy and the recent list; a failure at any step
            // shows an error and skips the later steps, so a file that fails to load is not added
            // to the recent list.
            tree.addConfig(mc);
            RSInterfaceProxy.init(mc);
            UserPreferences.getDefaultInstance().addLRU(path);
            updateActions();
        }
        catch (Exception e)
        {
            Util.messageError(e);
        }
    }

    private MetamergeConfig selectedConfig()
    {
        // Only the first of several selected configs is used; with none selected the result is
        // null, which save and closeConfig treat as nothing to do.
        Vector v = tree.getSelectedConfigs();
        return v.isEmpty() ? null : (MetamergeConfig) v.get(0);
    }

    private boolean save(MetamergeConfig mc, boolean saveAs)
    {
        if (mc == null)
            return false;
        try
        {
            if (saveAs)
            {
                // The chooser starts in the parent folder of whatever the config's getName
                // returns.
                JFileChooser chooser = new JFileChooser(new File(mc.getName()).getParentFile());
                if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
                    return false;
                // The config is removed from the tree and added back around the change of provider
                // URL, so the tree reflects the new location. Cancelling the dialog returns before
                // anything changes.
                tree.removeConfig(mc);
                mc.setDriverParameter(Context.PROVIDER_URL, chooser.getSelectedFile().getAbsolutePath());
                tree.addConfig(mc);
                UserPreferences.getDefaultInstance().addLRU(mc.getName());
            }
            // Save and Save As both end in this commit; any failure is shown and reported as
            // false, so Save and Close then leaves the config open.
            mc.commitChanges(null, true);
            return true;
        }
        catch (Exception e)
        {
            Util.messageError(e);
            return false;
        }
    }

    /** Closes a config and its editor tabs, after asking to save changes. */
    private boolean closeConfig(MetamergeConfig mc)
    {
        if (mc == null)
            return true;
        // confirm returns 0 for yes, 1 for no, and 2 or -1 for cancel. Yes saves the config and
        // aborts the close if saving fails; no closes without saving; cancel or dismissing the
        // dialog keeps the config open.
        if (mc.getModified())
        {
            int r = Util.confirm(Resource.getString("miadmin.savechanges") + "\n" + mc);
            if (r == 0 && !save(mc, false) || r != 0 && r != 1)
                return false;
        }
        // Tabs are scanned from last to first because removing a tab shifts the indexes of the
        // tabs after it. Only tabs whose edited item belongs to this config are closed; console
        // and log tabs edit null, so they stay open.
        for (int i = editors.getTabCount() - 1; i >= 0; i--)
        {
            TitledPanel tp = (TitledPanel) editors.getComponentAt(i);
            Object cfg = tp.getEditingConfig();
            if (cfg instanceof BaseConfiguration && ((BaseConfiguration) cfg).getMetamergeConfig() == mc)
                editors.removeTabAt(i);
        }
        tree.removeConfig(mc);
        updateActions();
        return true;
    }

    private void exit()
    {
        // Configs are closed one at a time. The first one the user refuses to close stops the
        // exit, and the configs closed before it stay closed.
        Vector configs = tree.getAllConfigs();
        for (int i = 0; i < configs.size(); i++)
            if (!closeConfig((MetamergeConfig) configs.get(i)))
                return;
        System.exit(0);
    }

    private void updateActions()
    {
        boolean open = selectedConfig() != null;
        // These shared actions come from BaseAction.getAction, which creates an action on first
        // request, so enabling one here affects every menu item or button built from the same key.
        String[] keys = {"File.SaveConfig", "File.SaveConfigAs", "File.CloseConfig", "Remote.SaveAndClose"};
        for (int i = 0; i < keys.length; i++)
            com.ibm.di.admin.action.BaseAction.getAction("miadmin.menu." + keys[i]).setEnabled(open);
    }

    /** Shows a panel in a titled editor tab. */
    private TitledPanel addTab(String name, Object cfg, JComponent content)
    {
        // The panel's user interface is looked up from the tab name and the item; cfg is null for
        // console and log tabs.
        final TitledPanel tp = new TitledPanel(this, UserInterface.getUserInterfaceFor(name, cfg), name, content);
        tp.setEditingConfig(cfg);
        editors.addTab(tp.getMenuTitle(), tp.getIcon(), tp);
        editors.setSelectedComponent(tp);
        // The listener keeps the tab icon in step with the panel's icon. It looks up the index on
        // each change because tabs move as other tabs close, and it does nothing once this tab is
        // gone.
        tp.setTitleListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                int i = editors.indexOfComponent(tp);
                if (i >= 0)
                    editors.setIconAt(i, tp.getIcon());
            }
        });
        return tp;
    }

    /** Opens the editor of a config item, or shows the one already open. */
    private void openEditor(Object item)
    {
        // Only configuration items open an editor, and folders are excluded; folders are
        // recognised by the type string of BaseConfigurationImpl.
        if (!(item instanceof BaseConfiguration) || "Folder".equals(((BaseConfigurationImpl) item).getType()))
            return;
        // An item that already has an editor tab just has that tab selected, so openEditor never
        // opens a second tab for the same item.
        for (int i = 0; i < editors.getTabCount(); i++)
            if (((TitledPanel) editors.getComponentAt(i)).isEditingConfig(item))
            {
                editors.setSelectedIndex(i);
                return;
            }
        BaseConfiguration bc = (BaseConfiguration) item;
        try
        {
            addTab(bc.getShortName(), bc, UserInterface.getUserInterfaceFor(bc.getShortName(), bc).createUI(bc));
        }
        catch (Exception e)
        {
            // When the exception wraps a cause, the cause is shown instead of the wrapper.
            Util.messageError(e.getCause() != null ? e.getCause() : e);
        }
    }

    public void showExecuteTab(BaseConfiguration cfg)
    {
        showExecuteTab(cfg, false);
    }

    /**
     * Runs an AssemblyLine or EventHandler in a console tab. An idle console of the same kind is
     * reused.
     */
    public void showExecuteTab(BaseConfiguration cfg, boolean debug)
    {
        // The key has four possible values: AL, AL-debug, EH and EH-debug. For example, an
        // EventHandler run in debug mode uses com.ibm.di.admin.ExecuteTask.EH-debug.
        String type = (cfg instanceof EventHandlerConfig ? "EH" : "AL") + (debug ? "-debug" : "");
        ExecuteTask task = (ExecuteTask) Util.getClientProperty("com.ibm.di.admin.ExecuteTask." + type);
        try
        {
            // A stored task is reused only while it is idle; when it is still running, or when
            // nothing is stored, a new task is created in its own tab.
            if (task != null && !task.isRunning())
            {
                task.runAgain(cfg.getShortName(), cfg.getMetamergeConfig(), 0);
                // The reused task's tab may have been closed; in that case its panel is no longer
                // among the tabs, and a new tab is added around the task.
                Component tp = SwingUtilities.getAncestorOfClass(TitledPanel.class, task);
                if (tp != null && editors.indexOfComponent(tp) >= 0)
                    editors.setSelectedComponent(tp);
                else
                    addTab(cfg.getShortName(), null, task);
            }
            else
            {
                task = new ExecuteTask(type, cfg.getShortName(), cfg.getMetamergeConfig(), 0, 0);
                addTab(cfg.getShortName(), null, task);
            }
            // Both reused and new tasks are started here, only after their tab exists.
            task.start();
        }
        catch (Exception e)
        {
            Util.messageError(e);
        }
    }

    private void closeTab(Object source)
    {
        // A close request raised inside a panel closes that panel; otherwise, as from the menu,
        // the selected tab is closed. In both cases closePanel can refuse, and the tab then stays
        // open.
        Component tp = source instanceof Component ? SwingUtilities.getAncestorOfClass(TitledPanel.class, (Component) source) : null;
        if (tp == null)
            tp = editors.getSelectedComponent();
        if (tp != null && ((TitledPanel) tp).closePanel())
            editors.remove(tp);
    }

    public void actionPerformed(ActionEvent e)
    {
        String cmd = e.getActionCommand();
        // OpenConfigEvent is tested before the string comparisons because its command is a file
        // path, not a menu key.
        if (e instanceof OpenConfigEvent)
            openConfig(cmd);
        else if (cmd.equals("miadmin.menu.File.OpenConfig"))
        {
            JFileChooser chooser = new JFileChooser(new File("."));
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                openConfig(chooser.getSelectedFile().getPath());
        }
        else if (cmd.equals("miadmin.menu.File.SaveConfig"))
            save(selectedConfig(), false);
        else if (cmd.equals("miadmin.menu.File.SaveConfigAs"))
            save(selectedConfig(), true);
        else if (cmd.equals("miadmin.menu.File.CloseConfig"))
            closeConfig(selectedConfig());
        else if (cmd.equals("miadmin.menu.Remote.SaveAndClose"))
        {
            // The config is closed only after a successful save, so a failed save leaves it open.
            if (save(selectedConfig(), false))
                closeConfig(selectedConfig());
        }
        else if (cmd.equals("miadmin.menu.File.Exit"))
            exit();
        else if (cmd.equals("miadmin.menu.Run.Run") || cmd.equals("miadmin.menu.Run.RunDebug"))
        {
            Object item = tree.getSelectedItem();
            // Only AssemblyLines and EventHandlers can run; the command's RunDebug suffix selects
            // debug mode.
            if (item instanceof AssemblyLineConfig || item instanceof EventHandlerConfig)
                showExecuteTab((BaseConfiguration) item, cmd.endsWith("RunDebug"));
            else
                Util.messageInfo(Resource.getString("miadmin.run.select"));
        }
        else if (cmd.equals("miadmin.menu.Window.CloseTab"))
            closeTab(e.getSource());
        else if (cmd.equals("miadmin.menu.Window.LogViewer"))
        {
            if (logViewer == null)
                logViewer = new RunningThreadsWindow(this);
            // The log viewer gets a new tab when it has no TitledPanel ancestor yet, or when its
            // panel is no longer among the tabs; otherwise its open tab is left as it is.
            if (SwingUtilities.getAncestorOfClass(TitledPanel.class, logViewer) == null
                || editors.indexOfComponent(SwingUtilities.getAncestorOfClass(TitledPanel.class, logViewer)) < 0)
                addTab(Resource.getString("miadmin.menu.Window.LogViewer.label"), null, logViewer);
        }
        else if (cmd.equals("TitledPanel.Synch"))
        {
            // A panel asks the tree to show its item by sending that item as the event source.
            if (e.getSource() instanceof BaseConfiguration)
                tree.selectConfigObject((BaseConfiguration) e.getSource());
        }
        else if (cmd.equals("FolderTree.open"))
            openEditor(tree.getSelectedItem());
        else if (cmd.equals("miadmin.menu.Help.About"))
            new SplashScreen().showAboutBox();
        else if (cmd.equals("miadmin.menu.Help.Version"))
            new VersionTable(this);
    }

    /**
     * A selection change can switch between having a config selected and having none, so action
     * enablement is recomputed.
     */
    public void valueChanged(TreeSelectionEvent e)
    {
        updateActions();
    }
}
