/*
 * Pairs a list of titles with a card panel in a horizontal split. addItem appends a title to the
 * list model and registers its component as a card, and in comps, both under title.toString().
 * valueChanged shows the card with that same string, or the "NULL" placeholder when nothing is
 * selected. A config change only makes the list redraw its rows.
 */
package com.ibm.di.admin.ui;

import com.ibm.di.admin.Resource;
import com.ibm.di.admin.ResourceItem;
import com.ibm.di.config.interfaces.MetamergeConfigChange;
import com.ibm.di.config.interfaces.MetamergeConfigChangeListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListCardPanel extends JPanel implements ListSelectionListener, MetamergeConfigChangeListener {

  private JList				list;
  private ListCardModel		listModel;
  private JPanel			cards;
  private CardLayout		cardLayout;
  /**
   * Maps each title string to its component for getItem. With duplicate titles, the later
   * component replaces the earlier one here.
   */
  private Hashtable			comps = new Hashtable();

  public ListCardPanel() {
	super();
	setLayout(new BorderLayout());
	listModel = new ListCardModel();
	list = new JList(listModel);
	list.setCellRenderer(new ListCardRenderer());
	cardLayout = new CardLayout();
	cards = new JPanel(cardLayout);
	
	JSplitPane sp	= new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	sp.add(new JScrollPane(list));
	sp.add(cards);
	sp.setDividerLocation(200);
	
	// Shown while nothing is selected; a title whose string is "NULL" would collide with this
	// card's name.
	cards.add("NULL", new JLabel(Resource.getString("ListCardPanel.noselection")));
	list.addListSelectionListener(this);

	add("Center", sp);
	}

  public void valueChanged(ListSelectionEvent evt) {
	// Intermediate events during a mouse drag are skipped, so the card changes once per finished
	// selection.
	if(evt.getValueIsAdjusting()) {
	  return;
	}
	if(list.getSelectedValue() == null) {
	  cardLayout.show(cards, "NULL");
	} else {
	  // Only works if the title's toString matches the name used in addItem.
	  cardLayout.show(cards, list.getSelectedValue().toString());
	}
  }
	
public void configurationChanged(MetamergeConfigChange change) {
  listModel.dataChanged();
}
	
  public void addItem(Object title, JComponent comp) {
	listModel.add(title);
	cards.add(title.toString(), comp);
	// The card panel is laid out again and repainted so the added card can be shown at once.
	cards.invalidate();
	cards.validate();
	cards.repaint();
	comps.put(title.toString(), comp);
  }
  
  public Object getItem(Object name) {
	return comps.get(name.toString());
  }
  
  public void setListCellRenderer(ListCellRenderer r) {
    	list.setCellRenderer(r);
  }
	
  public class ListCardModel extends AbstractListModel {

    private static final String COPYRIGHT =
      "Licensed Materials - Property of Example Vendor \n" +
      "(c) Copyright Example Vendor 2003, 2006     All Rights Reserved. \n" +
      "US Government Users Restricted Rights - Use, duplication or \n" +
      "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n";

    private Vector  items = new Vector();

    public int getSize() {
      return(items.size());
    }

    public Object getElementAt(int i) {
      return(items.elementAt(i));
    }

    public void add(Object o) {
      items.add(o);
      dataChanged();
    }
	
	public void dataChanged() {
      // Reports the whole list as changed instead of an added interval, so views redraw every row.
      fireContentsChanged(this, 0, items.size());
    }
 }
	
  public class ListCardRenderer extends DefaultListCellRenderer {
   public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
     super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
     
     // ResourceItem entries show their label and icon; any other value shows its toString.
     if(value instanceof ResourceItem) {
       String title = ((ResourceItem)value).getLabel();
       setText(title);
       setIcon(((ResourceItem)value).getIcon());
     } else {
       setText(value.toString());
     }
	   return this;
   }
  }
}
