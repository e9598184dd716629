/*
 * Shows each open configuration as its own FolderTree in a tab and routes tree-level calls to
 * whichever tab is selected. Trees are also kept in a map keyed by the configuration's short name,
 * which addConfig, removeConfig and selectConfigObject use to find them; getAllConfigs reads that
 * map rather than the tabs. The selection and action listeners are stored once and attached to
 * each tree as it is created, so they must be set before configs are added. Dropping items on a
 * tab header copies them into that tab's configuration, and a popup trigger on the tabs opens a
 * save/close menu.
 */
package com.ibm.di.admin;

import com.ibm.di.admin.action.BaseAction;
import com.ibm.di.admin.action.CopyItemsAction;
import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.GlobalRef;
import com.ibm.di.config.interfaces.MetamergeConfig;
import com.ibm.di.config.interfaces.MetamergeFolder;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class TabbedFolderTree extends FolderTree
{
	 private static final String COPYRIGHT = "Licensed Materials - Property of IBM \n" +
	    "(c) Copyright IBM Corp. 2003, 2006     All Rights Reserved. \n" +
	    "US Government Users Restricted Rights - Use, duplication or \n" +
	    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";
	// copies items dropped on a tab into that tab's config
	private DDTabPane tabs = new DDTabPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT);
	
	/**
	 * Maps a configuration's short name to its FolderTree; a second config with the same short
	 * name replaces the entry while the earlier tab stays.
	 */
	private Hashtable panes;
	private TreeSelectionListener treeListener;
	private ActionListener actionListener;
	
	public TabbedFolderTree()
	{
		super(new BorderLayout());
		// Registers the tab pane as its own drop listener, so drags over the tab headers reach
		// DDTabPane.
		new DropTarget(tabs, tabs);
		tabs.addMouseListener(new ConfigMenu());
		add(BorderLayout.CENTER, tabs);
		panes = new Hashtable();
	}
	
	public void selectConfigObject(BaseConfiguration bc)
    {
    	// Finds the tree through the short name of the object's owning configuration, and does
    	// nothing when that configuration has no open tab.
    	String shortName = bc.getMetamergeConfig().getShortName();
        FolderTree tree = (FolderTree) panes.get(shortName);
        if (tree == null)
        	return;
        int panelIndex = tabs.indexOfComponent(tree);
       	if (panelIndex != -1)
       		tabs.setSelectedIndex(panelIndex);
       	 
       	tree.selectConfigObject(bc);	
    }
	
    public void addConfig(MetamergeConfig config)
	{
        String shortName = config.getShortName();
        // Used only for its name: the tab title is the last path element of the short name, e.g.
        // "cfg/Sample.xml" gives the tab "Sample.xml", while the tooltip carries the full config
        // name.
        File file = new File(shortName);
	
	    FolderTree tree = new FolderTree(config);
        tree.addTreeSelectionListener(treeListener);
        tree.addActionListener(actionListener);
        panes.put(shortName, tree);
        
        tabs.addTab(file.getName(), null, tree, ""+ config.getName()); // toolTip
        // The new tab becomes selected before configAdded runs, so calls routed through
        // getSelectedTree reach this tree.
        tabs.setSelectedIndex(tabs.getTabCount()-1);
        tree.configAdded(config);
    } // addConfig


    public void removeConfig(MetamergeConfig config)
    {
        String shortName = config.getShortName();
        FolderTree tree = (FolderTree) panes.get(shortName);
        if (tree == null)
        	return;
        panes.remove(shortName);    
        
        // The tree is detached from the listeners and told to drop its config before its tab goes
        // away.
        tree.removeTreeSelectionListener(treeListener);
        tree.removeActionListener(actionListener);
        tree.removeConfig(config);

        int index = tabs.indexOfComponent(tree);
        if (index == -1)
        	return;
        tabs.removeTabAt(index);
        
        // With the last tab gone, the stored selection listener gets a null event so it can react
        // to having nothing selected; this needs a listener to have been set.
        if (tabs.getTabCount() == 0)
        	treeListener.valueChanged(null);
        
    } // removeConfig


    
    public Vector getAllConfigs()
    {
        Vector configs = new Vector();
        // Order follows the hash table, not the tab order.
        for (Iterator itr = panes.values().iterator() ; itr.hasNext() ;)
        {
        	FolderTree ft = (FolderTree) itr.next();
            configs.add(ft.getRootConfig());
        } // for
        return configs;   
    } // getAllConfigs


    public Vector getSelectedConfigs()
    {
    	Vector v = new Vector();
    	// Holds at most one config: the root config of the selected tab, or nothing when no tab is
    	// open.
    	if (getSelectedTree() != null)
    		v.add(getSelectedTree().getRootConfig());
    	return v;
    } // getSelectedConfigs
    
    	
    public void addTreeSelectionListener(TreeSelectionListener listener)
    {
    	// Stores a single listener, replacing any previous one; trees added earlier keep the
    	// listener they were given, while removeConfig detaches the current one from them.
    	this.treeListener = listener;
    } // addTreeSelectionListener


    public void addActionListener(ActionListener listener)
    {
    	this.actionListener = listener;
    } // addActionListener

	public FolderTree getSelectedTree()
	{
		if (tabs.getSelectedIndex() != -1)
		    return (FolderTree) tabs.getComponentAt(tabs.getSelectedIndex());
		return null;
	}
	
	/**
	 * This and the following delegating methods do nothing, or return null, when no tab is open;
	 * otherwise they act only on the selected tab's tree.
	 */
	public void updateToolBar()
	{
		 if (getSelectedTree() != null)
			 getSelectedTree().updateToolBar();
	}
	
	public void setTreeFocus(boolean b)
	{
		if (getSelectedTree() != null)
			getSelectedTree().setFocusable(b);		
	}
	
	
	public void stopEditing()
	{
	    if (getSelectedTree() != null)
	    	getSelectedTree().stopEditing();
	}
	
	public void getJTreeAccess()
	{
		if (getSelectedTree() != null)
			getSelectedTree().getJTreeAccess();
	}

	public void editSelectedItem()
	{
	    if (getSelectedTree() != null)
	    	getSelectedTree().editSelectedItem();
	}
	
	public void configChanged(Object obj)
	{
	    if (getSelectedTree() != null)
	    	getSelectedTree().configChanged(obj);
	}
	
	public Object getSelectedItem()
	{
		if (getSelectedTree() != null)
            return getSelectedTree().getSelectedItem();
		return null;
	} // getSelectedItem	
	
	public BaseConfiguration[] getSelectedConfigItems()
	{
		if (getSelectedTree() != null)
            return getSelectedTree().getSelectedConfigItems();
		return null;
	}
	
	public BaseConfiguration getSelectedConfigItem(TreePath path)
	{
		if (getSelectedTree() != null)
            return getSelectedTree().getSelectedConfigItem(path);
		return null;
    }

    public void clearSelection()
    {
	if (getSelectedTree() != null)
            getSelectedTree().clearSelection();
    }
    
    public void expandFolder(MetamergeFolder folder)
    {
	if (getSelectedTree() != null)
            getSelectedTree().expandFolder(folder);
        
    }

	public class DDTabPane extends JTabbedPane implements DropTargetListener 
	{
		/**
		 * Tree under the pointer during a drag, cleared on exit; drop uses it as the copy target.
		 */
		private FolderTree dragOverTree = null;

		public DDTabPane(int tabPlacement, int layoutPolicy)
		{
			super(tabPlacement, layoutPolicy);
		}
			
		public void dragEnter(DropTargetDragEvent dtde) 
		{
			updateDragOverTree(dtde);
		} // dragEnter

		/**
		 * Runs on enter and on every move, so the target follows the pointer across tabs; away
		 * from a tab header indexAtLocation gives -1 and the drag is rejected, while dragOverTree
		 * keeps its last value.
		 */
		public void updateDragOverTree(DropTargetDragEvent dtde)
		{
			int index = indexAtLocation(dtde.getLocation().x, dtde.getLocation().y);
			if (index != -1)
			{
				dragOverTree = (FolderTree) getComponentAt(index);
				dtde.getCurrentDataFlavors();
				// Copy and move are both accepted while dragging, but drop accepts the drop only
				// as a copy.
				dtde.acceptDrag(DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE);
			}
			else
				dtde.rejectDrag();
		} // updateDragOverTree

		public void dragExit(DropTargetEvent e) {
			dragOverTree = null;
		}

		public void dragOver(DropTargetDragEvent dtde) 
		{
			updateDragOverTree(dtde);
		}

		public void dropActionChanged(DropTargetDragEvent dtde) 
		{
		}

		public void drop(DropTargetDropEvent dtd)
		{
			Object selection = null;
			try
			{
				// A drop after the pointer has left the pane finds no target and is rejected.
				if (dragOverTree == null)
				{
					dtd.rejectDrop();
					return;
				}
				dtd.acceptDrop(DnDConstants.ACTION_COPY);
				// The data is expected to be a single BaseConfiguration or an ArrayList of items;
				// anything else fails the cast and the drop is reported as failed.
				selection = dtd.getTransferable().getTransferData(DataFlavor.stringFlavor);
				
                ArrayList list = null;
				
				if (selection instanceof BaseConfiguration)
				{
					list = new ArrayList();
					// A single configuration object is wrapped in a GlobalRef inside a one-element
					// list, so CopyItemsAction always receives a list.
					list.add(new GlobalRef((BaseConfiguration)selection, true));
				}
				else
				   list = (ArrayList)selection;

				// The copy is queued on the event thread to run after this handler returns, so
				// dropComplete(true) reports success before the copy itself has run.
				SwingUtilities.invokeLater(new CopyItemsAction(list, dragOverTree.getRootConfig()));
				dtd.dropComplete(true);
			}
			catch (Exception e)
			{
				// Any failure, including an unsupported flavor or a failed cast, is printed and
				// reported to the drag source as an unsuccessful drop.
				e.printStackTrace();
				dtd.dropComplete(false);
			}
		}
	} // class DDTabPane

   /**
    * Shows menu with 
    *        Save (when enabled)
            Save and close
            Save as
            Close
    */     
	public class ConfigMenu extends MouseAdapter
	 {
		    public void mousePressed(MouseEvent me)
		    {
		               evaluatePopup(me);
		    }
		    
		    public void mouseReleased(MouseEvent me)
		    {
		    	evaluatePopup(me);    
		    }
		    
		    /**
		     * Called on both press and release because platforms differ on which one is the popup
		     * trigger; a new menu is built each time, and all its items send to the shared action
		     * listener.
		     */
		    public void evaluatePopup(MouseEvent me)
      {
	      	if (!me.isPopupTrigger())
	      	    return;
		       JPopupMenu popup = new JPopupMenu();
           // Save appears only while the global SaveConfig action is enabled; the other three
           // entries are always present.
           if (BaseAction.getAction("miadmin.menu.File.SaveConfig").isEnabled())
                 popup.add(MenuUtil.addMenu("miadmin.menu.File.SaveConfig", actionListener));
		       popup.add(MenuUtil.addMenu("miadmin.menu.Remote.SaveAndClose", actionListener));
		       popup.add(MenuUtil.addMenu("miadmin.menu.File.SaveConfigAs", actionListener));
		       popup.add(MenuUtil.addMenu("miadmin.menu.File.CloseConfig", actionListener));
		       popup.show(me.getComponent(), me.getX(), me.getY());
         }
	}
}
