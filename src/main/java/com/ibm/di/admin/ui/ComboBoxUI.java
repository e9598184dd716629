/*
 * A combo box bound to one GSConfig value. The current value is selected at start and added as an
 * extra choice when it is missing from the list; every later selection or edit is written back
 * through setValue.
 */
package com.ibm.di.admin.ui;

import com.ibm.di.admin.GSConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;

/**
 * A combo box whose choice is stored through a GSConfig.
 */
public class ComboBoxUI extends JComboBox implements ActionListener
{
    private GSConfig config;

    public ComboBoxUI(GSConfig config, Vector items, boolean editable)
    {
        // The list is copied, so adding the current value below leaves the caller's vector
        // unchanged.
        super(new Vector(items));
        this.config = config;
        setEditable(editable);
        Object value = config.getValue();
        if (value != null && !items.contains(value))
            addItem(value);
        // A null value selects an empty string. The listener is added last, so this initial
        // selection is not written back.
        setSelectedItem(value == null ? "" : value);
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent e)
    {
        config.setValue(getSelectedItem());
    }
}
