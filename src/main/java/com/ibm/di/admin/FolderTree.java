/*
 * Shows one MetamergeConfig as a JTree: the root node holds the config and each child node holds a
 * BaseConfiguration from its root folder, nested for ContainerConfig items. The panel registers as
 * a change listener on the config and rebuilds the whole model on add, remove or rename, restoring
 * the selected item by identity. A double click goes through MouseClickListener to
 * editSelectedItem, which sends a fresh "FolderTree.open" event to the panel's own action
 * listeners.
 */
package com.ibm.di.admin;

import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.ContainerConfig;
import com.ibm.di.config.interfaces.MetamergeConfig;
import com.ibm.di.config.interfaces.MetamergeConfigChange;
import com.ibm.di.config.interfaces.MetamergeConfigChangeListener;
import com.ibm.di.config.interfaces.MetamergeFolder;
import com.ibm.di.config.xml.MetamergeConfigXML;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The items of one config as a tree. A double click on an item sends "FolderTree.open" to the
 * action listeners; the tree is rebuilt when items are added, removed or renamed.
 */
public class FolderTree extends JPanel implements MetamergeConfigChangeListener
{
    private MetamergeConfig config;
    private JTree tree;
    private Vector listeners = new Vector();

    public FolderTree()
    {
        this(new BorderLayout());
    }

    public FolderTree(LayoutManager layout)
    {
        super(layout);
    }

    /**
     * Only this constructor creates the tree; the methods that touch tree need an instance made
     * this way.
     */
    public FolderTree(MetamergeConfig config)
    {
        this(new BorderLayout());
        tree = new JTree();
        // The click's own event is discarded; listeners get the event built in editSelectedItem.
        tree.addMouseListener(new MouseClickListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editSelectedItem();
            }
        }, "FolderTree.open"));
        add(BorderLayout.CENTER, new JScrollPane(tree));
        // Must follow the tree's creation, since configChanged reads the selection and sets the
        // model.
        addConfig(config);
    }

    public void addConfig(MetamergeConfig config)
    {
        this.config = config;
        config.addListener(this);
        configChanged(config);
    }

    public void configAdded(MetamergeConfig config)
    {
        // getRowCount grows as rows expand, so the loop also reaches and expands the rows it just
        // revealed, leaving every level open.
        for (int i = 0; i < tree.getRowCount(); i++)
            tree.expandRow(i);
    }

    /**
     * The argument is ignored: the current config is unregistered and the model cleared.
     */
    public void removeConfig(MetamergeConfig config)
    {
        if (this.config != null)
            this.config.removeListener(this);
        this.config = null;
        tree.setModel(null);
    }

    public MetamergeConfig getRootConfig()
    {
        return config;
    }

    /**
     * Holds at most one config, none after removeConfig; getSelectedConfigs returns the same
     * whatever is selected.
     */
    public Vector getAllConfigs()
    {
        Vector v = new Vector();
        if (config != null)
            v.add(config);
        return v;
    }

    public Vector getSelectedConfigs()
    {
        return getAllConfigs();
    }

    public void addTreeSelectionListener(TreeSelectionListener listener)
    {
        tree.addTreeSelectionListener(listener);
    }

    public void removeTreeSelectionListener(TreeSelectionListener listener)
    {
        tree.removeTreeSelectionListener(listener);
    }

    public void addActionListener(ActionListener listener)
    {
        if (listener != null)
            listeners.add(listener);
    }

    public void removeActionListener(ActionListener listener)
    {
        listeners.remove(listener);
    }

    public void configurationChanged(MetamergeConfigChange change)
    {
        int op = change.getOperation();
        // Other operations leave the tree unchanged; configChanged does not use the source passed
        // on.
        if (op == MetamergeConfigChange.ADD || op == MetamergeConfigChange.REMOVE || op == MetamergeConfigChange.RENAME)
            configChanged(change.getSource());
    }

    /** Rebuilds the tree, keeping the selection. */
    public void configChanged(Object obj)
    {
        // Read before setModel replaces all nodes; the new nodes wrap the same objects, so find
        // can locate the item again by identity.
        Object selected = getSelectedItem();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(config);
        // Requires the config to be a MetamergeConfigXML, otherwise a ClassCastException is
        // thrown.
        add(root, ((MetamergeConfigXML) config).getRootFolder());
        tree.setModel(new DefaultTreeModel(root));
        for (int i = 0; i < tree.getRowCount(); i++)
            tree.expandRow(i);
        if (selected instanceof BaseConfiguration)
            selectConfigObject((BaseConfiguration) selected);
    }

    /**
     * Adds the folder's items in index order, recursing into each nested container, so the tree
     * mirrors the folder structure to any depth.
     */
    private void add(DefaultMutableTreeNode node, ContainerConfig folder)
    {
        for (int i = 0; i < folder.size(); i++)
        {
            BaseConfiguration bc = folder.getConfig(i);
            DefaultMutableTreeNode child = new DefaultMutableTreeNode(bc);
            node.add(child);
            if (bc instanceof ContainerConfig)
                add(child, (ContainerConfig) bc);
        }
    }

    private TreePath find(Object item)
    {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        // Compares user objects with ==, not equals; the first match in depth-first (post-order)
        // traversal wins, and null means the item is not in the tree.
        for (Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements();)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            if (node.getUserObject() == item)
                return new TreePath(node.getPath());
        }
        return null;
    }

    public void selectConfigObject(BaseConfiguration bc)
    {
        TreePath path = find(bc);
        // An item not in the tree leaves the selection and scrolling unchanged.
        if (path != null)
        {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
    }

    public void expandFolder(MetamergeFolder folder)
    {
        TreePath path = find(folder);
        if (path != null)
            tree.expandPath(path);
    }

    public void updateToolBar()
    {
    }

    public void stopEditing()
    {
        tree.stopEditing();
    }

    public void getJTreeAccess()
    {
        tree.requestFocusInWindow();
    }

    /** Asks the action listeners to open the selected item. */
    public void editSelectedItem()
    {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "FolderTree.open");
        for (int i = 0; i < listeners.size(); i++)
            ((ActionListener) listeners.get(i)).actionPerformed(e);
    }

    public Object getSelectedItem()
    {
        return getSelectedConfigItem(tree.getSelectionPath());
    }

    public BaseConfiguration[] getSelectedConfigItems()
    {
        TreePath[] paths = tree.getSelectionPaths();
        Vector v = new Vector();
        // paths is null when nothing is selected, giving an empty array; nodes whose user object
        // is not a BaseConfiguration are left out.
        for (int i = 0; paths != null && i < paths.length; i++)
            if (getSelectedConfigItem(paths[i]) != null)
                v.add(getSelectedConfigItem(paths[i]));
        return (BaseConfiguration[]) v.toArray(new BaseConfiguration[v.size()]);
    }

    public BaseConfiguration getSelectedConfigItem(TreePath path)
    {
        // A null path or a node not holding a BaseConfiguration yields null.
        Object o = path == null ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        return o instanceof BaseConfiguration ? (BaseConfiguration) o : null;
    }

    public void clearSelection()
    {
        tree.clearSelection();
    }
}
