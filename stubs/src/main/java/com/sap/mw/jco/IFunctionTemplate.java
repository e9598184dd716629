// Stand-in for a function definition of SAP Java Connector 2 (JCo): see JCO.
package com.sap.mw.jco;

/**
 * The definition of a function (its parameters), from which calls (JCO.Function) are made.
 */
public interface IFunctionTemplate {
}
