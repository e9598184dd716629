package com.ibm.di.config.interfaces;

import java.io.OutputStream;

import javax.naming.NamingException;

/**
 * A config file: folders of AssemblyLines, Connectors, EventHandlers, Parsers, Scripts and
 * Functions, looked up by path ("Connectors/FileConn").
 */
public interface MetamergeConfig
{
    public String getName();

    public String getShortName();

    public boolean isRemote();

    public boolean isReadOnly();

    public boolean getModified();

    public Object getDriverParameter(String key);

    public void setDriverParameter(String key, Object value);

    /**
     * Writes the config as XML to os, or to its file when os is null.
     * @param resetModified clear the modified flag afterwards
     */
    public void commitChanges(OutputStream os, boolean resetModified) throws Exception;

    public Object lookup(String path) throws NamingException;

    public void bind(String path, Object obj) throws NamingException;

    /** 2 Connectors, 3 Parsers, 4 EventHandlers, 5 Scripts, 12 Functions; null if absent. */
    public MetamergeFolder getDefaultFolder(int type);

    public AssemblyLineConfig getAssemblyLine(String name);

    public ConnectorConfig getConnector(String name);

    public EventHandlerConfig getEventHandler(String name);

    public ParserConfig getParser(String name);

    public ScriptConfig getScript(String name);

    public FunctionConfig getFunction(String name);

    public void addListener(MetamergeConfigChangeListener listener);

    public void removeListener(MetamergeConfigChangeListener listener);
}
