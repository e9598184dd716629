package com.ibm.rita.models;

import com.ibm.rita.models.standard.Install;

/**
 * Hands out the models the metering store works with.
 */
public class ModelFactory {

	public Install getInstallModel() {
		return new Install();
	}
}
