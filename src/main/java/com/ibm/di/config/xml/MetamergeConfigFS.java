package com.ibm.di.config.xml;

import java.util.Hashtable;

/**
 * A config file on disk that the editor opens and offers to save.
 */
public class MetamergeConfigFS extends MetamergeConfigXML
{
    public MetamergeConfigFS(Hashtable env) throws Exception
    {
        super(env);
    }
}
