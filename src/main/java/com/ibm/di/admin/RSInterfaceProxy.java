/*
 * Stands in for the server interface that system functions call, answering configuration lookups
 * from a single MetamergeConfig while refusing to start, restart or reload anything. init must run
 * first: it stores the configuration in a shared static instance and registers that instance with
 * SystemFunctions. Lookups that fail return null instead of throwing, except getFunction. Logging
 * goes to standard output, and many other members are empty or return null.
 */
package com.ibm.di.admin;

import com.ibm.di.config.interfaces.AssemblyLineConfig;
import com.ibm.di.config.interfaces.AttributeMapConfig;
import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.EventHandlerConfig;
import com.ibm.di.config.interfaces.FunctionConfig;
import com.ibm.di.config.interfaces.LibraryConfig;
import com.ibm.di.config.interfaces.MetamergeConfig;
import com.ibm.di.config.interfaces.ParserConfig;
import com.ibm.di.config.interfaces.ScriptConfig;
import com.ibm.di.connector.Connector;
import com.ibm.di.entry.Entry;
import com.ibm.di.function.SystemFunctions;
import com.ibm.di.server.AssemblyLine;
import com.ibm.di.server.RSInterface;

public class RSInterfaceProxy implements RSInterface
{
    /**
     * Public and also settable through setMetamergeConfig. When it is unset, the lookups that
     * catch exceptions return null, while getFunction and getConfigPath throw.
     */
    public MetamergeConfig mc;
    
    /**
     * The single instance created when the class loads; init always reconfigures this same object,
     * so a later init replaces the configuration seen by SystemFunctions.
     */
    private static RSInterfaceProxy proxy = new RSInterfaceProxy();
    
    public static void init(MetamergeConfig mc)
    {
        SystemFunctions.setServer(proxy);
        proxy.mc = mc;
    }

    public Object getConfiguration(String logicalName) { return null; }

    public MetamergeConfig getMetamergeConfig() { return mc; }

    public void setMetamergeConfig(MetamergeConfig mc) { this.mc = mc; }

    public AssemblyLineConfig getTask(String logicalName) 
    { 
        // Any exception from the lookup, including a missing name, becomes a null result;
        // getConnector, getTrigger, getParser and getScript follow the same pattern.
        try
        {
            return mc.getAssemblyLine(logicalName);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public ConnectorConfig getConnector(String logicalName)
    { 
        try
        {
            return mc.getConnector(logicalName);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public EventHandlerConfig getTrigger(String logicalName)
    { 
        try
        {
            return mc.getEventHandler(logicalName);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public Object getLibrary(String logicalName) { return null; }

    public LibraryConfig getLibraries()
    { 
        try
        {
            // Libraries are read from the fixed "JavaLibraries" entry; a missing entry, or one
            // that is not a LibraryConfig, yields null.
            return (LibraryConfig)mc.lookup("JavaLibraries");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public ParserConfig getParser(String logicalName)
    { 
        try
        {
            return mc.getParser(logicalName);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public ScriptConfig getScript(String logicalName)
    { 
        try
        {
            return mc.getScript(logicalName);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public AttributeMapConfig getAttributeMap(String logicalName) { return null; }

    /**
     * Unlike the other lookups, failures here propagate to the caller.
     */
    public FunctionConfig getFunction(String logicalName) throws Exception
    { 
        return mc.getFunction(logicalName); 
    }

    public String getSysProp(String name)   
    {
        return System.getProperty(name); 
    }

    public void persistConfiguration() throws Exception { } 

    public void logmsg(String message)
    {
        System.out.println(message);
    }

    /**
     * The logical name is ignored; only the message is printed.
     */
    public void logmsg(String logicalName, String message)
    {
        System.out.println(message);
    }

    public void dump(Object anObj) { }

    public void dumpEntry(Entry entry) { }

    public AssemblyLine restartAL(String alName, String refresh) throws Exception
    {
        throw new Exception(Resource.getString("MIADMIN.RSINTERFACEPROXY.CANNOT.RESTART.ASSEMBLYLINES"));
    }
    
    public AssemblyLine startAL(String alName) throws Exception
    {
        throw new Exception(Resource.getString("MIADMIN.RSINTERFACEPROXY.CANNOT.START.ASSEMBLYLINES"));
    }
    
    /**
     * Both overloads ignore their arguments and end in startAL(String), which always throws.
     */
    public AssemblyLine startAL(String alName, Object refresh) throws Exception
    {
        return startAL(null);
    }

    public AssemblyLine startAL(String string, Connector c, Entry e) throws Exception
    {
        return startAL(null);
    }

    public Object startEventTrigger(String ehName, boolean async) throws Exception
    {
        throw new Exception(Resource.getString("MIADMIN.RSINTERFACEPROXY.CANNOT.START.EVENTHANDLERS"));
    }

    public void reload() throws Exception
    {
        throw new Exception(Resource.getString("MIADMIN.RSINTERFACEPROXY.CANNOT.RELOAD.CONFIGURATION"));
    }

    /**
     * Uses the configuration's string form as the path; setConfigPath ignores its argument.
     */
    public String getConfigPath()
    {
        return mc.toString();
    }

    public void setConfigPath(String cp)
    {
    }

    public void shutdownServer()
    {

    }

    public void shutdownServer(int delay)
    {

    }

    public String getNullBehavior() { return null; }

    public String getNullBehaviorValue() { return null; }

    public String getNullDefinition() { return null; }

    public String getNullDefinitionValue() { return null; }

}
