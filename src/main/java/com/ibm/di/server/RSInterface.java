/*
 * Declares the operations that the server object offers to script functions. Items are fetched by
 * logical name, either generically or by kind. The whole MetamergeConfig can be read, replaced,
 * reloaded or persisted. Besides these there are logging and dump helpers, ways to start
 * AssemblyLines and event triggers, shutdown, access to the config path, and four getters for null
 * handling.
 */
package com.ibm.di.server;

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

/**
 * The server object that script functions call.
 */
public interface RSInterface
{
    public Object getConfiguration(String logicalName);

    public MetamergeConfig getMetamergeConfig();

    public void setMetamergeConfig(MetamergeConfig mc);

    /**
     * Tasks come back as AssemblyLineConfig, and triggers from getTrigger come back as
     * EventHandlerConfig.
     */
    public AssemblyLineConfig getTask(String logicalName);

    public ConnectorConfig getConnector(String logicalName);

    public EventHandlerConfig getTrigger(String logicalName);

    public Object getLibrary(String logicalName);

    public LibraryConfig getLibraries();

    public ParserConfig getParser(String logicalName);

    public ScriptConfig getScript(String logicalName);

    public AttributeMapConfig getAttributeMap(String logicalName);

    /**
     * Unlike the other lookups, getFunction may throw a checked exception.
     */
    public FunctionConfig getFunction(String logicalName) throws Exception;

    public String getSysProp(String name);

    public void persistConfiguration() throws Exception;

    public void logmsg(String message);

    public void logmsg(String logicalName, String message);

    public void dump(Object obj);

    public void dumpEntry(Entry entry);

    public AssemblyLine restartAL(String alName, String refresh) throws Exception;

    /**
     * The startAL overloads differ only in what they pass along: nothing, a refresh value, or a
     * Connector together with an Entry. Each one returns an AssemblyLine.
     */
    public AssemblyLine startAL(String alName) throws Exception;

    public AssemblyLine startAL(String alName, Object refresh) throws Exception;

    public AssemblyLine startAL(String alName, Connector c, Entry e) throws Exception;

    public Object startEventTrigger(String ehName, boolean async) throws Exception;

    public void reload() throws Exception;

    public String getConfigPath();

    public void setConfigPath(String path);

    public void shutdownServer();

    public void shutdownServer(int delay);

    /**
     * Null handling is read in two pairs: a behavior with its value, and a definition with its
     * value.
     */
    public String getNullBehavior();

    public String getNullBehaviorValue();

    public String getNullDefinition();

    public String getNullDefinitionValue();
}
