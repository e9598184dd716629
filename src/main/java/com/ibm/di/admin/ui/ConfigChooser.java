package com.ibm.di.admin.ui;

import com.ibm.di.admin.GSConfig;
import com.ibm.di.admin.Resource;
import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.MetamergeFolder;

import java.awt.FlowLayout;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Chooses an item of a default folder (2 Connectors, 3 Parsers, ...) of the target's config; the
 * chosen path is stored through the GSConfig.
 */
public class ConfigChooser extends JPanel
{
    public ConfigChooser(GSConfig config, int folderType)
    {
        super(new FlowLayout(FlowLayout.LEFT));
        Vector items = new Vector();
        items.add("");
        BaseConfiguration target = (BaseConfiguration) config.getTarget();
        MetamergeFolder folder = target.getMetamergeConfig() == null ? null : target.getMetamergeConfig().getDefaultFolder(folderType);
        for (int i = 0; folder != null && i < folder.size(); i++)
            items.add(folder.getConfig(i).getName());
        add(new JLabel(Resource.getString("ConfigChooser.label")));
        add(new ComboBoxUI(config, items, true));
    }
}
