package com.ibm.di.config.interfaces;

import com.ibm.di.config.xml.MetamergeConfigXML;

import java.io.InputStream;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;

/**
 * Namespaces and copies between configs. A namespace ("system" for the installed components,
 * "internal" for the editor's own forms) is read from the class path resource
 * /com/ibm/di/config/&lt;name&gt;.xml, or is empty.
 */
public class MetamergeConfigFactory
{
    private static Hashtable namespaces = new Hashtable();

    public static synchronized MetamergeConfig getNamespace(String name)
    {
        MetamergeConfig mc = (MetamergeConfig) namespaces.get(name);
        if (mc == null)
        {
            try
            {
                InputStream in = MetamergeConfigFactory.class.getResourceAsStream("/com/ibm/di/config/" + name + ".xml");
                mc = new MetamergeConfigXML(new Hashtable(), in);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
            namespaces.put(name, mc);
        }
        return mc;
    }

    public static Name parseName(String name) throws InvalidNameException
    {
        return new CompositeName(name);
    }

    /**
     * Copies the items of a folder into dst under the given name. An item that is already there is
     * replaced only when overwrite is true.
     */
    public static void copyFolder(MetamergeFolder folder, MetamergeConfig dst, Name name, boolean overwrite)
        throws NamingException
    {
        if (folder == null)
            return;
        for (int i = 0; i < folder.size(); i++)
        {
            BaseConfiguration bc = folder.getConfig(i);
            String path = name + "/" + bc.getShortName();
            try
            {
                dst.lookup(path);
                if (!overwrite)
                    continue;
            }
            catch (NamingException e)
            {
            }
            BaseConfiguration copy = (BaseConfiguration) bc.getClone();
            copy.setMetamergeConfig(dst);
            dst.bind(path, copy);
        }
    }
}
