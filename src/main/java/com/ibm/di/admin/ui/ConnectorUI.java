package com.ibm.di.admin.ui;

import com.ibm.di.admin.Resource;
import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.ConnectorConfig;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JTabbedPane;

/**
 * Edits a Connector: its connection parameters and its link criteria.
 */
public class ConnectorUI extends BaseUI
{
    public ConnectorUI(BaseConfiguration config)
    {
        super(config, null);
        createUI();
    }

    public void createUI()
    {
        ConnectorConfig cc = (ConnectorConfig) getConfig();
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(Resource.getString("ConnectorUI.connection.label"),
            Util.getForm(cc.getConnectionConfig(), cc.getConnectionConfig().getJavaClass()));
        tabs.addTab(Resource.getString("ConnectorUI.linkcriteria.label"), new LinkCriteriaUI(cc, this));
        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, tabs);
    }

    /** The work entry's attributes; the editor does not know them, as only the server does. */
    public Vector getWorkAttributes()
    {
        return new Vector();
    }

    /** The connected system's attributes; the editor does not know them, as only the server does. */
    public Vector getConnAttributes()
    {
        return new Vector();
    }
}
