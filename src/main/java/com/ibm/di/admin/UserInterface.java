package com.ibm.di.admin;

import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.EventHandlerConfig;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Which editor panel a config item gets: TriggerUI for an EventHandler, ConnectorUI for a
 * Connector, FormUI (its parameters) for the others.
 */
public class UserInterface
{
    private String title;
    private String className;

    private UserInterface(String title, String className)
    {
        this.title = title;
        this.className = className;
    }

    public static UserInterface getUserInterfaceFor(String name, Object cfg)
    {
        String cls = "com.ibm.di.admin.ui.FormUI";
        if (cfg instanceof EventHandlerConfig)
            cls = "com.ibm.di.admin.ui.TriggerUI";
        else if (cfg instanceof ConnectorConfig)
            cls = "com.ibm.di.admin.ui.ConnectorUI";
        return new UserInterface(name, cls);
    }

    /** A new editor panel of this kind for the item. */
    public JComponent createUI(BaseConfiguration cfg) throws Exception
    {
        return (JComponent) Class.forName(className).getConstructor(BaseConfiguration.class).newInstance(cfg);
    }

    public String getTitle()
    {
        return title;
    }

    public Icon getSmallIcon()
    {
        return Resource.getIcon("UserInterface.icon");
    }

    public String getClassName()
    {
        return className;
    }
}
