/*
 * Stand-in for the active content filter library (com.ibm.trl.acf): locates the processor factory.
 */
package com.ibm.trl.acf.lookup;

import com.ibm.trl.acf.api.ActiveContentProcessorFactory;

public class ActiveContentProcessorFactoryHome {

	public static ActiveContentProcessorFactory getActiveContentProcessorFactory()
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		return new ActiveContentProcessorFactory();
	}
}
