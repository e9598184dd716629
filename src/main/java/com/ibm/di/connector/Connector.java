package com.ibm.di.connector;

/**
 * A Connector instance of the run-time server, which is not part of the editor; only the type is
 * named here.
 */
public class Connector
{
}
