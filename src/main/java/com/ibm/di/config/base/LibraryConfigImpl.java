/*
 * Represents the Java libraries folder as a container whose type is "JavaLibraries".
 */
package com.ibm.di.config.base;

import com.ibm.di.config.interfaces.LibraryConfig;

/**
 * The "JavaLibraries" folder.
 */
public class LibraryConfigImpl extends ContainerConfigImpl implements LibraryConfig
{
    public LibraryConfigImpl()
    {
        type = "JavaLibraries";
    }
}
