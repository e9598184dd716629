/*
 * Writes one or more configuration objects into a new XML-backed configuration at a given
 * location, together with a "Package" folder describing them. The two convenience overloads only
 * turn a single object, a container or an array into a list for publish(List), which does all the
 * work. That method clones and binds each object, collects the names they reference and copies the
 * scripts folder. It then fills "Package/Resources" through addVersionInfo and
 * "Package/Operations" through addOperation. getDependentObjects gathers the same reference names
 * without publishing anything.
 */
package com.ibm.di.admin;

import com.ibm.di.config.base.BaseConfigurationImpl;
import com.ibm.di.config.base.ContainerConfigImpl;
import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.ContainerConfig;
import com.ibm.di.config.interfaces.MetamergeConfig;
import com.ibm.di.config.interfaces.MetamergeConfigFactory;
import com.ibm.di.config.interfaces.OperationConfig;
import com.ibm.di.config.interfaces.OperationsConfig;
import com.ibm.di.config.interfaces.ParserConfig;
import com.ibm.di.config.xml.MetamergeConfigXML;
import com.ibm.di.server.VersionInfoInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NameNotFoundException;

public class Publish
{
    /**
     * Returns whatever names the object's getReferences adds to a fresh list; nothing is looked up
     * or filtered here.
     */
    public static List getDependentObjects(BaseConfiguration bc) throws Exception
    {
        ArrayList references = new ArrayList();
        bc.getReferences(references);

        return references;
    }

    public static MetamergeConfig publish(BaseConfiguration bc, String publishFile) throws Exception
    {
        ArrayList bcs = new ArrayList();

        // A container is expanded one level into its direct children, so the container object
        // itself is not bound; any other object is published alone.
        if (bc instanceof ContainerConfig)
        {
            for (int i=0; i<((ContainerConfig)bc).size(); i++)
                bcs.add(((ContainerConfig)bc).getConfig(i));
        }
        else
            bcs.add(bc);

        return publish(bcs, publishFile);
    }

    public static MetamergeConfig publish(BaseConfiguration [] bcs, String publishFile) throws Exception
    {
        ArrayList list = new ArrayList();
        for (int i=0; i<bcs.length; i++)
            list.add(bcs[i]);

        return publish(list, publishFile);
    }

    public static MetamergeConfig publish(List bcs, String publishFile) throws Exception
    {
        ArrayList references = new ArrayList();

        // The environment asks the XML configuration to create its backing file and points its
        // provider URL at publishFile.
        Hashtable env = new Hashtable();
        env.put("com.ibm.di.config.interfaces.createFile", "true");
        env.put("java.naming.provider.url", publishFile);
        MetamergeConfigXML mcx = new MetamergeConfigXML(env);

        MetamergeConfig mc = null;
        for (int i=0; i<bcs.size(); i++)
        {
            // Binding and flattening act on a clone of each object. The references list
            // accumulates across all objects, and mc ends up as the configuration of the last
            // clone; with an empty list mc stays null and the scripts copy is skipped.
            BaseConfiguration bc = (BaseConfiguration)((BaseConfiguration)bcs.get(i)).getClone();

            mcx.bind(bc.getName(), bc);
            bc.getReferences(references);
            bc.flatten(new ArrayList());
            mc = bc.getMetamergeConfig();
        }

        // copy the package scripts folder
        if (mc != null)
            MetamergeConfigFactory.copyFolder(mc.getDefaultFolder(5), 
                    mcx, MetamergeConfigFactory.parseName("Scripts"), false);

        // now create a new folder for the package information
        ContainerConfig packageFolder = null;

        try
        {
            // Reuses an existing "Package" folder if the target already has one; a
            // NameNotFoundException means it must be created and bound at the top level.
            packageFolder = (ContainerConfig)mcx.lookup("Package");
        }
        catch (NameNotFoundException e)
        {
            packageFolder = new ContainerConfigImpl();
            packageFolder.setName("Package");
            packageFolder.setMetamergeConfig(mcx);
            mcx.bind(packageFolder.getName(), packageFolder);
        }

        // now create a resources folder
        ContainerConfig resourcesFolder = (ContainerConfig)packageFolder.getConfig("Resources");
        if (resourcesFolder == null)
        {
            resourcesFolder = new ContainerConfigImpl();
            resourcesFolder.setName("Resources");
            packageFolder.addConfig(resourcesFolder);
        }

        // now create entries in the resources folder
        for (int i=0; i<references.size(); i++)
        {
            String ref = (String)references.get(i);

            // Names starting with "@" are skipped; the rest are resolved against mc, the
            // configuration of the last clone, which has been assigned whenever at least one
            // object was published.
            if (ref.startsWith("@"))
                continue;

            BaseConfiguration bc = (BaseConfiguration)mc.lookup(ref);

            // Only connectors (through their connection's Java class) and parsers produce a
            // resource entry; other referenced kinds are ignored.
            if (bc instanceof ConnectorConfig)
                addVersionInfo(ref, ((ConnectorConfig)bc).getConnectionConfig().getJavaClass(), resourcesFolder);
            else if (bc instanceof ParserConfig)
                addVersionInfo(ref, ((ParserConfig)bc).getJavaClass(), resourcesFolder);
        }

        // now create an operations folder
        ContainerConfig operationsFolder = (ContainerConfig)packageFolder.getConfig("Operations");
        if (operationsFolder == null)
        {
            operationsFolder = new ContainerConfigImpl();
            operationsFolder.setName("Operations");
            packageFolder.addConfig(operationsFolder);
        }

        // now create entries in the operations folder
        for (int i=0; i<bcs.size(); i++)
        {
            // Unlike the first loop, this one reads the caller's original objects rather than the
            // clones, and adds one entry per operation of each OperationsConfig.
            BaseConfiguration bc = (BaseConfiguration)bcs.get(i);

            if (bc instanceof OperationsConfig)
            {
                OperationsConfig oc = (OperationsConfig)bc;
                ContainerConfig occ = oc.getOperations();

                for (int j=0; j<occ.size(); j++)
                {
                    OperationConfig dc = (OperationConfig)occ.getConfig(j);

                    addOperation(operationsFolder, dc);
                }
            }
        }

        return mcx;
    }
    
    /**
     * Records an operation as a child named "Operation" holding its short name and public flag.
     */
    public static void addOperation(ContainerConfig folder, OperationConfig dc) throws Exception 
    {
        BaseConfiguration bc = new BaseConfigurationImpl();
        bc.setName("Operation");
        bc.setStringParameter("name", dc.getShortName());
        bc.setBooleanParameter("public", dc.isPublic());

        folder.addConfig(bc);
    }

    public static void addVersionInfo(String name, String className, ContainerConfig folder) throws Exception 
    {
        // A null class name adds nothing; an unknown class makes Class.forName throw, and that
        // exception propagates out of publish.
        if (className == null)
            return;

        Class cls = Class.forName(className);

        // Only classes implementing VersionInfoInterface are instantiated, through their
        // no-argument constructor, to read the version stored in the "Resource" entry.
        if (VersionInfoInterface.class.isAssignableFrom(cls))
        {
            VersionInfoInterface vii = (VersionInfoInterface)cls.newInstance();
            
            BaseConfiguration bc = new BaseConfigurationImpl();
            bc.setName("Resource");
            bc.setStringParameter("type", "Resource");
            bc.setStringParameter("class", cls.getName());
            bc.setStringParameter("version", vii.getVersion());
            bc.setStringParameter("name", name);
            folder.addConfig(bc);
        }
    }
}
