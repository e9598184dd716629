/*
 * Wraps a JList in a scroll pane and writes the list's selected value into a GSConfig whenever the
 * selection changes.
 */
package com.ibm.di.admin.ui;

import com.ibm.di.admin.GSConfig;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListBoxUI extends JScrollPane implements ListSelectionListener {

  private static final String COPYRIGHT =
    "Licensed Materials - Property of Example Vendor \n" +
    "(c) Copyright Example Vendor 2003, 2006     All Rights Reserved. \n" +
    "US Government Users Restricted Rights - Use, duplication or \n" +
    "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n";

  private GSConfig config;

  /**
   * Bind JList to the specified GSConfig.
   */
  public ListBoxUI(JList list, GSConfig config) {
    super(list);
    this.config = config;
    list.addListSelectionListener(this);
  }

  /**
   * Update config when JList selection changes.
   */
  public void valueChanged(ListSelectionEvent evt) {
    // Runs for every selection event, including those still adjusting; a cleared selection passes
    // null to setValue.
    config.setValue(((JList)evt.getSource()).getSelectedValue());
  }
}
