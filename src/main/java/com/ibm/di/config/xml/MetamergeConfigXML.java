/*
 * Loads a configuration tree from XML into items under one root container, lets callers find and
 * add items by slash-separated path, and writes the tree back out as XML. Reading maps each
 * element tag to an item class through the parallel TYPES and CLASSES arrays, turns parameter
 * children into the item's parameters and recurses into other children; writing reverses this,
 * using each item's type as the tag. A path with a prefix before ":/" is looked up in a namespace
 * config from MetamergeConfigFactory. The config is also a change listener: each change it is told
 * of sets the modified flag and is passed on to its own listeners, and loading or commitChanges
 * with resetModified clears the flag.
 */
package com.ibm.di.config.xml;

import com.ibm.di.config.base.AssemblyLineConfigImpl;
import com.ibm.di.config.base.BaseConfigurationImpl;
import com.ibm.di.config.base.ConnectorConfigImpl;
import com.ibm.di.config.base.ContainerConfigImpl;
import com.ibm.di.config.base.EventHandlerConfigImpl;
import com.ibm.di.config.base.FunctionConfigImpl;
import com.ibm.di.config.base.LibraryConfigImpl;
import com.ibm.di.config.base.LinkCriteriaConfigImpl;
import com.ibm.di.config.base.LinkCriteriaItemImpl;
import com.ibm.di.config.base.OperationConfigImpl;
import com.ibm.di.config.base.ParserConfigImpl;
import com.ibm.di.config.base.RemoteConfigURL;
import com.ibm.di.config.base.ScriptConfigImpl;
import com.ibm.di.config.interfaces.AssemblyLineConfig;
import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.ContainerConfig;
import com.ibm.di.config.interfaces.EventHandlerConfig;
import com.ibm.di.config.interfaces.FunctionConfig;
import com.ibm.di.config.interfaces.MetamergeConfig;
import com.ibm.di.config.interfaces.MetamergeConfigChange;
import com.ibm.di.config.interfaces.MetamergeConfigChangeListener;
import com.ibm.di.config.interfaces.MetamergeConfigFactory;
import com.ibm.di.config.interfaces.MetamergeFolder;
import com.ibm.di.config.interfaces.ParserConfig;
import com.ibm.di.config.interfaces.ScriptConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A config file in XML. The root element is MetamergeConfig; each item is an element whose name
 * is its type (Folder, AssemblyLine, Connector, ...), with attributes name and inheritsFrom,
 * parameter children (&lt;parameter name="k"&gt;v&lt;/parameter&gt;) and item children. The
 * environment names the file (java.naming.provider.url); with
 * com.ibm.di.config.interfaces.createFile="true" a missing file gives an empty config.
 */
public class MetamergeConfigXML implements MetamergeConfig, MetamergeConfigChangeListener
{
    /**
     * Parallel to CLASSES: the tag at index i is built as the class at index i, so both arrays
     * must keep the same length and order; e.g. Parser at index 4 maps to ParserConfigImpl.
     */
    private static final String[] TYPES = {"Folder", "AssemblyLine", "Connector", "EventHandler", "Parser", "Script",
        "Function", "LinkCriteria", "LinkCriteriaItem", "JavaLibraries", "Operation"};
    private static final Class[] CLASSES = {ContainerConfigImpl.class, AssemblyLineConfigImpl.class,
        ConnectorConfigImpl.class, EventHandlerConfigImpl.class, ParserConfigImpl.class, ScriptConfigImpl.class,
        FunctionConfigImpl.class, LinkCriteriaConfigImpl.class, LinkCriteriaItemImpl.class, LibraryConfigImpl.class,
        OperationConfigImpl.class};

    /**
     * Private copy of the environment; the driver-parameter methods read and change this copy, and
     * its PROVIDER_URL names the file that is read and written.
     */
    private Hashtable env;
    /**
     * Top container whose children are the top-level elements; lookup without a namespace and
     * every bind start their walk here.
     */
    private ContainerConfigImpl root = new ContainerConfigImpl();
    /**
     * Set by configurationChanged, and cleared after loading and by commitChanges when asked.
     */
    private boolean modified = false;
    /**
     * Registered change listeners; addListener keeps this list free of duplicates.
     */
    private List listeners = new ArrayList();

    public MetamergeConfigXML(Hashtable env) throws Exception
    {
        this(env, null);
    }

    /**
     * @param in the XML to read; when null it is read from the file the environment names
     */
    public MetamergeConfigXML(Hashtable env, InputStream in) throws Exception
    {
        // Copied so that later setDriverParameter calls do not change the caller's table.
        this.env = new Hashtable(env);
        root.setMetamergeConfig(this);
        Object url = env.get(Context.PROVIDER_URL);
        // A stream from the caller wins; the file is only consulted when no stream is given and
        // the URL is a String, so a non-String URL with no stream gives an empty config.
        if (in == null && url instanceof String)
        {
            // A missing file is an error unless createFile is exactly the string "true", in which
            // case the config starts empty.
            if (new File((String) url).exists())
                in = new FileInputStream((String) url);
            else if (!"true".equals(env.get("com.ibm.di.config.interfaces.createFile")))
                throw new FileNotFoundException((String) url);
        }
        if (in != null)
        {
            try
            {
                read(in);
            }
            finally
            {
                // The stream is closed here even when the caller supplied it.
                in.close();
            }
        }
        // A config fresh from its source counts as unmodified, whatever changes were reported
        // while its items were being added.
        modified = false;
    }

    private void read(InputStream in) throws Exception
    {
        Element top;
        try
        {
            // Any parse failure is rethrown with the config name, so the message says which file
            // could not be read.
            top = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        catch (Exception e)
        {
            throw new Exception("Not a config file: " + getName() + " (" + e.getMessage() + ")", e);
        }
        if (!"MetamergeConfig".equals(top.getTagName()))
            throw new Exception("Not a config file: " + getName() + " (root element " + top.getTagName() + ")");
        // Only element children are read, so text and comments between items are skipped; each
        // element becomes one top-level item.
        for (Node n = top.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                root.addConfig(read((Element) n));
    }

    private BaseConfigurationImpl read(Element e) throws Exception
    {
        String tag = e.getTagName();
        BaseConfigurationImpl bc = null;
        // The first matching tag wins, and the item is created through its no-argument
        // constructor.
        for (int i = 0; i < TYPES.length && bc == null; i++)
            if (TYPES[i].equals(tag))
                bc = (BaseConfigurationImpl) CLASSES[i].getDeclaredConstructor().newInstance();
        if (bc == null)
        {
            bc = e.getElementsByTagName("*").getLength() > e.getElementsByTagName("parameter").getLength()
                ? new ContainerConfigImpl() : new BaseConfigurationImpl();
            bc.setType(tag);
        }
        // A missing name attribute gives an empty name, because DOM getAttribute returns an empty
        // string when the attribute is absent.
        bc.setName(e.getAttribute("name"));
        if (e.hasAttribute("inheritsFrom"))
            bc.setInheritsFromRef(e.getAttribute("inheritsFrom"));
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
                continue;
            Element c = (Element) n;
            if ("parameter".equals(c.getTagName()))
                bc.getParameters().put(c.getAttribute("name"), c.getTextContent());
            else
                ((ContainerConfigImpl) bc).addConfig(read(c));
        }
        return bc;
    }

    public void commitChanges(OutputStream os, boolean resetModified) throws Exception
    {
        // A fresh DOM is built from the current tree on each call, so the output reflects the
        // items and not the layout of the file that was read.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element top = doc.createElement("MetamergeConfig");
        doc.appendChild(top);
        for (int i = 0; i < root.size(); i++)
            top.appendChild(write(doc, (BaseConfigurationImpl) root.getConfig(i)));
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        // With no stream given, the file named by PROVIDER_URL is created or overwritten.
        OutputStream out = os != null ? os : new FileOutputStream((String) env.get(Context.PROVIDER_URL));
        try
        {
            t.transform(new DOMSource(doc), new StreamResult(out));
        }
        finally
        {
            // Only a stream opened here is closed; a caller's stream stays open for the caller to
            // close.
            if (os == null)
                out.close();
        }
        // Passing false lets a caller write to a stream without clearing the modified flag.
        if (resetModified)
            modified = false;
    }

    private Element write(Document doc, BaseConfigurationImpl bc)
    {
        // The item's type becomes the tag, so unknown tags that read kept are written back
        // unchanged.
        Element e = doc.createElement(bc.getType());
        e.setAttribute("name", bc.getShortName());
        // inheritsFrom is written only when it is non-empty, so a null and an empty reference both
        // read back as no attribute.
        if (bc.getInheritsFromRef() != null && bc.getInheritsFromRef().length() > 0)
            e.setAttribute("inheritsFrom", bc.getInheritsFromRef());
        // In each element, parameters come before child items, in the parameter map's iteration
        // order.
        for (Iterator it = bc.getParameters().entrySet().iterator(); it.hasNext();)
        {
            Map.Entry p = (Map.Entry) it.next();
            Element pe = doc.createElement("parameter");
            pe.setAttribute("name", (String) p.getKey());
            pe.setTextContent((String) p.getValue());
            e.appendChild(pe);
        }
        if (bc instanceof ContainerConfig)
            for (int i = 0; i < ((ContainerConfig) bc).size(); i++)
                e.appendChild(write(doc, (BaseConfigurationImpl) ((ContainerConfig) bc).getConfig(i)));
        return e;
    }

    /** The folders at the top of the config. */
    public ContainerConfig getRootFolder()
    {
        return root;
    }

    /**
     * Looks up an item by path; "system:/Forms/x" looks in the namespace named before ":/".
     */
    public Object lookup(String path) throws NamingException
    {
        // The test is ns > 0, so a path that starts with ":/" is not a namespace; e.g.
        // "system:/Forms/x" gives ns = 6, namespace "system", and "Forms/x" is looked up there.
        int ns = path.indexOf(":/");
        if (ns > 0)
            return MetamergeConfigFactory.getNamespace(path.substring(0, ns)).lookup(path.substring(ns + 2));
        BaseConfiguration bc = root;
        // Empty parts from leading, trailing or doubled slashes are skipped, so "/Connectors//a"
        // finds the same item as "Connectors/a", and an empty path returns the root itself.
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++)
        {
            if (parts[i].length() == 0)
                continue;
            // Stepping into a non-container item ends the walk with NameNotFoundException, just as
            // a missing name does.
            bc = bc instanceof ContainerConfig ? ((ContainerConfig) bc).getConfig(parts[i]) : null;
            if (bc == null)
                throw new NameNotFoundException(path);
        }
        return bc;
    }

    /**
     * Adds the item at the path, replacing one of the same name; missing folders are created.
     */
    public void bind(String path, Object obj) throws NamingException
    {
        // E.g. "Connectors/a" gives slash 10, short name "a" and folder parts ["Connectors"]; "a"
        // gives slash -1 and no parts, so the item goes straight into the root.
        int slash = path.lastIndexOf('/');
        String shortName = path.substring(slash + 1);
        ContainerConfig folder = root;
        String[] parts = slash < 0 ? new String[0] : path.substring(0, slash).split("/");
        for (int i = 0; i < parts.length; i++)
        {
            // Missing folders on the way are created as plain containers named after the part; an
            // existing non-container in the way stops the bind with NamingException.
            BaseConfiguration next = folder.getConfig(parts[i]);
            if (next == null)
            {
                next = new ContainerConfigImpl();
                next.setName(parts[i]);
                folder.addConfig(next);
            }
            if (!(next instanceof ContainerConfig))
                throw new NamingException(path);
            folder = (ContainerConfig) next;
        }
        BaseConfiguration bc = (BaseConfiguration) obj;
        BaseConfiguration old = folder.getConfig(shortName);
        // The old item is removed first, so this bind does not leave two items with the same name;
        // the cast requires the folder to be a ContainerConfigImpl.
        if (old != null)
            ((ContainerConfigImpl) folder).removeConfig(old);
        // The last part of the path wins over the item's own name; e.g. binding an item named b at
        // "Connectors/a" renames it to a.
        if (!shortName.equals(bc.getShortName()))
            bc.setName(shortName);
        folder.addConfig(bc);
    }

    /**
     * Maps a numeric item type to its top-level folder: 2 Connectors, 3 Parsers, 4 EventHandlers,
     * 5 Scripts, 12 Functions. Any other code, or a missing or non-folder item of that name, gives
     * null.
     */
    public MetamergeFolder getDefaultFolder(int type)
    {
        String name;
        switch (type)
        {
            case 2: name = "Connectors"; break;
            case 3: name = "Parsers"; break;
            case 4: name = "EventHandlers"; break;
            case 5: name = "Scripts"; break;
            case 12: name = "Functions"; break;
            default: return null;
        }
        BaseConfiguration bc = root.getConfig(name);
        return bc instanceof MetamergeFolder ? (MetamergeFolder) bc : null;
    }

    /**
     * Turns a failed lookup into null for the typed getters below.
     */
    private Object find(String path)
    {
        try
        {
            return lookup(path);
        }
        catch (NamingException e)
        {
            return null;
        }
    }

    /**
     * Each typed getter looks in its fixed top-level folder and returns null for a missing name;
     * an item of another type at that path makes the cast throw ClassCastException.
     */
    public AssemblyLineConfig getAssemblyLine(String name)
    {
        return (AssemblyLineConfig) find("AssemblyLines/" + name);
    }

    public ConnectorConfig getConnector(String name)
    {
        return (ConnectorConfig) find("Connectors/" + name);
    }

    public EventHandlerConfig getEventHandler(String name)
    {
        return (EventHandlerConfig) find("EventHandlers/" + name);
    }

    public ParserConfig getParser(String name)
    {
        return (ParserConfig) find("Parsers/" + name);
    }

    public ScriptConfig getScript(String name)
    {
        return (ScriptConfig) find("Scripts/" + name);
    }

    public FunctionConfig getFunction(String name)
    {
        return (FunctionConfig) find("Functions/" + name);
    }

    /**
     * The PROVIDER_URL as text, or an empty string when none is set; it serves both as the file
     * name and in error messages.
     */
    public String getName()
    {
        Object url = env.get(Context.PROVIDER_URL);
        return url == null ? "" : url.toString();
    }

    public String getShortName()
    {
        return getName();
    }

    public String toString()
    {
        return getName();
    }

    /**
     * Remote only when the URL object is a RemoteConfigURL; a plain String path is local.
     */
    public boolean isRemote()
    {
        return env.get(Context.PROVIDER_URL) instanceof RemoteConfigURL;
    }

    public boolean isReadOnly()
    {
        File f = new File(getName());
        // Read-only means an existing file that cannot be written; a missing file does not count,
        // so a new config can still be saved.
        return f.exists() && !f.canWrite();
    }

    public boolean getModified()
    {
        return modified;
    }

    public Object getDriverParameter(String key)
    {
        return env.get(key);
    }

    /**
     * A null value removes the key, because a Hashtable cannot hold null values.
     */
    public void setDriverParameter(String key, Object value)
    {
        if (value == null)
            env.remove(key);
        else
            env.put(key, value);
    }

    public void addListener(MetamergeConfigChangeListener listener)
    {
        // Adding the same listener twice has no effect, so it is notified once per change.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(MetamergeConfigChangeListener listener)
    {
        listeners.remove(listener);
    }

    public void configurationChanged(MetamergeConfigChange change)
    {
        modified = true;
        // Notifies a snapshot of the list, so a listener can add or remove listeners during the
        // call without disturbing this loop.
        Object[] copy = listeners.toArray();
        for (int i = 0; i < copy.length; i++)
            ((MetamergeConfigChangeListener) copy[i]).configurationChanged(change);
    }
}
