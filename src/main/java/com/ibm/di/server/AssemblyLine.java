package com.ibm.di.server;

/**
 * A running AssemblyLine of the run-time server, which is not part of the editor; only the type
 * is named here.
 */
public class AssemblyLine
{
}
