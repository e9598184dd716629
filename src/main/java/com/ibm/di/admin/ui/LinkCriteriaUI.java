/*
 * Edits a connector's link criteria. A toolbar at the top holds the match-any and advanced
 * checkboxes. The centre shows either a table of criteria items or a script editor, and the bottom
 * holds a chooser for the configuration to inherit from. The constructor builds the three panels,
 * then listens to the connector config and to the configuration it inherits from, and
 * configurationChanged pushes their changes back into the widgets and the table model. The
 * inUpdate flag is shared by the checkbox handlers, showAdvanced and configurationChanged, so that
 * widget state loaded from the config is not written back and changes made here do not re-enter
 * the listener.
 */
package com.ibm.di.admin.ui;

import com.ibm.di.admin.GSConfig;
import com.ibm.di.admin.MouseClickListener;
import com.ibm.di.admin.Resource;
import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.LinkCriteriaConfig;
import com.ibm.di.config.interfaces.LinkCriteriaItem;
import com.ibm.di.config.interfaces.MetamergeConfigChange;
import com.ibm.di.config.interfaces.MetamergeConfigChangeListener;
import com.ibm.di.entry.Entry;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class LinkCriteriaUI extends BaseUI implements ActionListener, MetamergeConfigChangeListener {

  private static final String COPYRIGHT =
    "Licensed Materials - Property of Example Vendor \n" +
    "(c) Copyright Example Vendor 2003, 2006     All Rights Reserved. \n" +
    "US Government Users Restricted Rights - Use, duplication or \n" +
    "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n";

  private ConnectorConfig		config;
  private LinkCriteriaConfig	linkCriteria;
  private JTable 				table;
  private JSplitPane			splitter;
  private LinkCriteriaModel 	lcm;
  private JLabel				empty = new JLabel(" [ No link criteria defined ]");
  private JPanel				cards;
  private CardLayout			cardLayout;
  private String				currentMode;
  private JCheckBox 			advancedLink;
  private JCheckBox				matchAny;
  private EditorUI				advancedEditor;
  /**
   * Filled by Util.createToolBar with the toolbar entries; updateToolbar enables or disables those
   * that are Actions or JButtons.
   */
  private Hashtable				toolbarItems = new Hashtable();
  /**
   * The configuration this connector inherits from; this panel stays registered as its listener,
   * and configurationChanged moves the registration when the inheritance changes.
   */
  private BaseConfiguration		inheritParent;
  /**
   * While true, actionPerformed does not copy checkbox state into linkCriteria and
   * configurationChanged returns at once.
   */
  private boolean				inUpdate = false;	
	
  
  public LinkCriteriaUI(ConnectorConfig config) {
    this(config, null);
  }

  public LinkCriteriaUI(ConnectorConfig config, Object container) {
    super(config, container);
    this.config = config;
    // Must be set before createUI, because northPanel and centerPanel read the match-any and
    // advanced flags from it.
    linkCriteria = config.getLinkCriteria();
    createUI();
    currentMode = config.getMode();
    // Listeners are added only after the UI exists, since configurationChanged uses lcm, the
    // checkboxes and the card panel.
    config.addListener(this);
    inheritParent = config.getInheritsFrom();
    if(inheritParent != null)
      inheritParent.addListener(this);
  }
    
  /**
   * Create UI components.
   */
  public void createUI() {
    setLayout(new BorderLayout());
    add("North", northPanel());
    add("Center", centerPanel());
    add("South", southPanel());
    // Runs after northPanel so that matchAny and toolbarItems exist; the starting mode is taken
    // from the advanced checkbox, which was loaded from the config.
    updateToolbar(advancedLink.isSelected());
  }

  public JComponent northPanel() {
    // Set while the checkboxes are loaded from linkCriteria, so that actionPerformed treats any
    // event raised meanwhile as display only.
    inUpdate = true;
    JToolBar bar = Util.createToolBar(this, "LinkCriteriaUI.toolbar", toolbarItems);
    matchAny = Util.addCheckBox(this, "LinkCriteriaUI.MatchAny");
    matchAny.setSelected(linkCriteria.getMatchAny());
    bar.addSeparator();
    bar.add(matchAny);
    advancedLink = Util.addCheckBox(this, "LinkCriteriaUI.Advanced");
    advancedLink.setSelected(linkCriteria.getAdvancedLinkMode());
    bar.addSeparator();
    bar.add(advancedLink);
    bar.addSeparator();
    // Its "help" command is handled in actionPerformed, which opens the help topic for link
    // criteria.
    JButton button = new JButton(Resource.getString("miadmin.icon.help"));
    button.setActionCommand("help");
    button.addActionListener(this);
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.add(bar);
    panel.add(button);
    inUpdate = false;
    return panel;
  }
	
	public JComponent centerPanel() {
    lcm = new LinkCriteriaModel(config);
    table = new JTable(lcm);
    // Mouse clicks on the table are handed to this listener together with the Edit toolbar
    // command, which leads to editSelectedLinkCriteria.
    table.addMouseListener(new MouseClickListener(this, "LinkCriteriaUI.toolbar.Edit"));
    // getColumnClass declares every column as String, so this renderer draws all cells, although
    // the model hands it LinkCriteriaItem objects.
    table.setDefaultRenderer(String.class, new LinkItemCellRenderer(config.getLinkCriteria()));
		// add components to a card panel
		cards = new JPanel();
    cardLayout = new CardLayout();
		cards.setLayout(cardLayout);
		cards.add("empty", empty);
		cards.add("simple", new JScrollPane(table));
		
		// The advanced card does not exist yet; showAdvanced creates it the first time it is
		// needed.
		if(linkCriteria.getAdvancedLinkMode()) {
			showAdvanced(); 
		} else {
			cardLayout.show(cards, "simple");
		}	

		JPanel panel = new JPanel(new BorderLayout());
		panel.add("Center", new JScrollPane(cards));
		return panel;
	}
  
	public JComponent southPanel() {
		try {
			// Binds the link criteria's getInheritsFromRef getter and updateInheritsFrom setter,
			// with a String value, so the chooser edits the inherit reference; if this fails, the
			// exception text takes the chooser's place.
			GSConfig gsc = new GSConfig(config.getLinkCriteria(), "getInheritsFromRef", "updateInheritsFrom", String.class);
			return new ConfigChooser(gsc, 2);
		}
		catch(Exception e) {
			return new JLabel(e.toString());
		}
	}
	
	/**
	 * Builds the script editor only once. A null or blank script is first seeded with a default
	 * that sets an empty filter. inUpdate is saved and restored around that write, not cleared, so
	 * an outer guard, such as the one set during updateScreen, stays in force.
	 */
	public void showAdvanced() {
		if(advancedEditor == null) {
			String s = linkCriteria.getAdvancedLinkCriteria();
			if(s == null || s.trim().length() == 0) {
				boolean lastUpdate = inUpdate;
				inUpdate = true;
				linkCriteria.setAdvancedLinkCriteria("ret.filter = \"\";\n");
				inUpdate = lastUpdate;
			}
			advancedEditor = new EditorUI(linkCriteria, "AdvancedLinkCriteria");
			cards.add("advanced", advancedEditor);	
		}
		cardLayout.show(cards, "advanced");
	}
	
  /**
   * Handle button presses.
   */
  public void actionPerformed(ActionEvent evt) {
    String cmd = evt.getActionCommand();
    if(cmd.equals("help")) {
      Util.showHelp("AL_DF_LINKCRITERIA");
    } 
    else if(cmd.equals("LinkCriteriaUI.toolbar.Add")) {
			addLinkCriteria(null);
		}
		else if(cmd.equals("LinkCriteriaUI.toolbar.Edit")) {
			editSelectedLinkCriteria();
		}
	  else if(cmd.equals("LinkCriteriaUI.toolbar.Delete")) {
      // Nothing is asked or removed when no row is selected.
      int[] rows = table.getSelectedRows();
      if(rows.length == 0) {
        return;
      }
      if(!Util.ask(Resource.getString("LinkCriteriaUI.DeleteSelected"))) {
        return;
      }
      // Items are removed by name, starting from the highest selected row, so each removal can
      // only shift rows that have already been handled; with rows 1 and 3 selected, row 3 goes
      // first and row 1 still names the same item.
      for(int i = rows.length - 1; i >= 0; i--) {
        linkCriteria.removeCriteria(lcm.getCriteriaAt(rows[i]).getShortName());
      }	  				
    } 
		else if (evt.getSource() == advancedLink) {
			// The view is switched even while inUpdate is set; only the write of the mode to the
			// config is held back.
			if(advancedLink.isSelected()) {
        showAdvanced();
      } else {
        cardLayout.show(cards, "simple");
      }
      if(!inUpdate) {
        linkCriteria.setAdvancedLinkMode(advancedLink.isSelected());
      }
      updateToolbar(advancedLink.isSelected());
    } 
		else if(evt.getSource() == matchAny) {
			if(!inUpdate) {
        linkCriteria.setMatchAny(matchAny.isSelected());
      }	
    }
  }
	
  /**
   * In advanced mode, every toolbar entry that is an Action or JButton is disabled, and so is the
   * match-any box; other kinds of value in toolbarItems are left as they are.
   */
  public void updateToolbar(boolean advanced) {
    Enumeration e = toolbarItems.keys();
    while(e.hasMoreElements()) {
      Object o = toolbarItems.get(e.nextElement());
      if(o instanceof Action) {
	    ((Action)o).setEnabled(!advanced);
      } else if(o instanceof JButton) {
        ((JButton)o).setEnabled(!advanced);
      }
    }
    matchAny.setEnabled(!advanced);
  }
	
	public void editSelectedLinkCriteria() {
		// With several rows selected, getSelectedRow gives the lowest one, so only that item is
		// edited.
		int row = table.getSelectedRow();
		if(row == -1) {
      return;
    }
		try {
			LinkCriteriaItem lci = lcm.getCriteriaAt(row);
			Util.inputForm(lci, "Link Criteria", getRuntime());
		}
		catch(Exception e) {
			Util.messageError(e);
		}
	}

	public void addLinkCriteria(String defaultAttr) {
		try {
			// The item is created in the config before the form opens, so the form edits the live
			// item.
			LinkCriteriaItem lci = linkCriteria.newCriteria(null);
			int res = Util.inputFormOKCancel(lci, "Link Criteria", getRuntime(), null);
			// A non-zero form result, or an item left with neither attribute nor value, removes
			// the new item again, so no blank row remains.
			if((res != 0) || (lci.getAttribute() == null) && (lci.getValue() == null)) {
				linkCriteria.removeCriteria(lci);
			}
		} catch (Exception e) {
			Util.messageError(e);
		}
	}
	
  private TreeMap getRuntime() {
	TreeMap params = new TreeMap();	
	if(getContainer() instanceof ConnectorUI) {
	  ConnectorUI c = (ConnectorUI)getContainer();
	  	  Vector work = c.getWorkAttributes();
		  Vector conn = c.getConnAttributes();
		  Vector tmp = new Vector();
		  for(int i = 0; i < work.size(); i++) {
			tmp.add("$"+ work.elementAt(i));
		  }
		  Collections.sort(conn);
		  Collections.sort(tmp);
		  params.put("@connattrs", conn);
		  params.put("@workattrs", tmp);

		  Entry workMV = new Entry();
		  for(int i = 0; i < work.size(); i++) {
			workMV.setAttribute(work.get(i), "<<work." + work.get(i) + ">>");
		  }
		params.put("$PSE$.work", workMV);
	  } else if(getContainer() instanceof LoopConfigUI) {
	  LoopConfigUI c = (LoopConfigUI)getContainer();
		  Vector work = c.getWorkAttributes();
		  Vector conn = c.getConnAttributes();
		  Vector tmp = new Vector();
		  for(int i = 0; i < work.size(); i++) {
			tmp.add("$"+ work.elementAt(i));
		  }
		  Collections.sort(conn);
		  Collections.sort(tmp);
		  params.put("@connattrs", conn);
			params.put("@workattrs", tmp);
				
		 Entry workMV = new Entry();
		 for(int i = 0; i < work.size(); i++) {
		   workMV.setAttribute(work.get(i), "<<work." + work.get(i) + ">>");
	     }
		  params.put("$PSE$.work", workMV);
	  } 
	  return params;
  }
	
  public void configurationChanged(MetamergeConfigChange change) {
	// Changes caused by the steps below, such as removeParameter or setAdvancedLinkMode, come back
	// through here and are ignored.
	if(inUpdate) {
	  return;
	}
	inUpdate = true;
	// change mode from Inherit From
	if((change.getKey() == "inheritFrom") &&
	  (change.getOperation() == MetamergeConfigChange.INHERIT) &&
	  (change.getSource() == linkCriteria) &&
	  (config.getInheritsFromRef() != null)) {
		// The criteria has been switched to inherit, and a reference is set. The local script,
		// advanced and match-any parameters are dropped so the inherited values show. The listener
		// is then moved from the old parent to the new one.
		linkCriteria.removeParameter("linkScript");
		linkCriteria.removeParameter("advancedLink");
		linkCriteria.removeParameter("matchAny");
		updateScreen();
		if(inheritParent != null) {
		  inheritParent.removeListener(this);
		}
		inheritParent = config.getInheritsFrom();
		if(inheritParent != null) {
		  inheritParent.addListener(this);
		}
	// change mode into Inherit From
	} else if((change.getKey() == "linkScript") &&
	  (change.getOperation() == MetamergeConfigChange.SET) &&
	  (change.getSource() == linkCriteria)) {
		// A script was set locally, so the inherit reference is cleared, with failures ignored,
		// and advanced mode is turned on.
		try {
		  linkCriteria.updateInheritsFrom("");
		  linkCriteria.setInheritsFrom(null);
		} catch (Exception e) { } // should be ok...
		linkCriteria.setAdvancedLinkMode(true);
		// Index 2 is the south chooser, because createUI adds north, centre and south in that
		// order; it is rebuilt so it shows the cleared reference.
		remove(2);
		add("South", southPanel());
		validate();
	// if config changes screen should be regenerated
	} else if(change.getSource() == config.getInheritsFrom()) {
	  // Any change in the configuration inherited from redraws the screen from the merged values.
	  updateScreen();
	}
	currentMode = config.getMode();
		// Runs for every change that passes the guard, so the table always re-reads the criteria
		// names.
		lcm.init();
		inUpdate = false;
	}
	
  /**
   * Copies the config's state into the widgets: the editor text first, if the editor exists, then
   * the mode, the visible card, the toolbar enabling and match-any.
   */
  private void updateScreen() {
		if(advancedEditor != null) {
	  	advancedEditor.updateEditor();
	  }
	  boolean adv = linkCriteria.getAdvancedLinkMode();
	  advancedLink.setSelected(adv);
	  if(adv) {
	  	showAdvanced();
	  } else {
		cardLayout.show(cards, "simple");
	  }
	  updateToolbar(adv);
	  matchAny.setSelected(linkCriteria.getMatchAny());
  }
	
  /**
   * Draws one field of a LinkCriteriaItem per column: column 0 shows the attribute, 1 the operator
   * and 2 the value.
   */
  public class LinkItemCellRenderer extends DefaultTableCellRenderer {

    private static final String COPYRIGHT =
      "Licensed Materials - Property of Example Vendor \n" +
      "(c) Copyright Example Vendor 2003, 2006     All Rights Reserved. \n" +
      "US Government Users Restricted Rights - Use, duplication or \n" +
      "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n";

    private LinkCriteriaConfig lcc;

    public LinkItemCellRenderer(LinkCriteriaConfig lcc) {
      this.lcc = lcc;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // The renderer component is reused for every cell, so the colour and font are reset each time.
      setForeground(Color.black);
      setFont(table.getFont());
      LinkCriteriaItem lci = (LinkCriteriaItem)value;
      if(lci != null) {
        switch(column) {
          case 0: 
            setText(lci.getAttribute());
            break;
          case 1:
            setText(lci.getOper());
            break;
          case 2:
            setText(lci.getValue());
            break;
          default:
            setText("*** unknown column ***");
        }
        // Items that lcc does not hold locally are drawn blue and italic, which is why the colour
        // and font are reset at the top.
        if(!lcc.isCriteriaLocal(lci.getShortName())) {
		  setFont(getFont().deriveFont(Font.ITALIC));
		  setForeground(Color.blue);
		}
      } else {
        setText("LCI IS NULL");
      }
      return this;
    }
  }
  
  /**
   * Table model with one row per criteria name. Each cell returns the whole item, and the renderer
   * picks the field. It listens to the criteria config and re-reads the names on any change.
   */
  public class LinkCriteriaModel extends AbstractTableModel implements MetamergeConfigChangeListener {

    private static final String COPYRIGHT =
      "Licensed Materials - Property of Example Vendor \n" +
      "(c) Copyright Example Vendor 2003, 2006     All Rights Reserved. \n" +
      "US Government Users Restricted Rights - Use, duplication or \n" +
      "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n";

    private LinkCriteriaConfig criteriaConfig;
    private List  list;
    private ConnectorConfig config;
    private String[] labels;

    public LinkCriteriaModel(ConnectorConfig config) {
      this.config = config;
      criteriaConfig = config.getLinkCriteria();
	  criteriaConfig.addListener(this);
      labels = new String[3];
      labels[0] = Resource.getString("LinkCriteriaUI.Attribute.label");
      labels[1] = Resource.getString("LinkCriteriaUI.Operator.label");
      labels[2] = Resource.getString("LinkCriteriaUI.Value.label");
      init();
    }
	
	public void init() {
	  // The names are read again each time, as a rename keeps the count. A changed row count needs
	  // a structure change. Otherwise only the cell data is redrawn.
	  int oldSize = (list == null) ? -1 : list.size();
	  list = criteriaConfig.getCriteriaNames();
	  if(oldSize != list.size()) {
		fireTableStructureChanged();
	  } else {
		fireTableDataChanged();
	  }
	}
	
	public void configurationChanged(MetamergeConfigChange change) {
	  init();
	}

    public LinkCriteriaItem getCriteriaAt(int row) {
      // Looks the item up by name on each call; row must be below list.size().
      return(criteriaConfig.getCriteria((String)list.get(row)));
    }

    public int getRowCount() {
      return(list.size());
    }

    public int getColumnCount() {
      return(3);
    }
	
	public String getColumnName(int column) {
      // Valid only for columns 0 to 2.
      return(labels[column]);
    }

    public Class getColumnClass(int columnIndex) { 
      return(String.class);
    }

    public Object getValueAt(int row, int column) {
      // The column is ignored, because LinkItemCellRenderer chooses the field.
      return(getCriteriaAt(row));
    }

    public boolean isCellEditable(int row, int col) { 
      return(false);
    }
  }
	
}
