// Stand-in for the function repository of SAP Java Connector 2 (JCo): see JCO.
package com.sap.mw.jco;

/**
 * The function definitions of the system a client is connected to.
 */
public interface IRepository {

	/**
	 * @return the definition of the function
	 * @throws JCO.Exception if the system has no function of that name
	 */
	IFunctionTemplate getFunctionTemplate(String functionName);
}
