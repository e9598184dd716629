/*
 * Reads a credential slot's settings out of a key-value map through typed getters, keeping the map
 * by reference so later changes to it show through.
 */
package com.ibm.mashuphub.credentialservice;

import com.ibm.mashuphub.core.service.credentialservice.ICredentialSlotConfig;

import java.util.Map;

/**
 * A credential slot configuration over the map {@link CredentialServiceProvider} builds (keys
 * {@link ICredentialSlotConfig}<code>.KEY_*</code>).
 */
public class CredentialSlotConfig implements ICredentialSlotConfig {

	private final Map<String, Object> config;

	public CredentialSlotConfig(Map<String, Object> config) {
		this.config = config;
	}

	@Override
	public String getSlotName() {
		// A missing key gives null, but a value that is not a String throws ClassCastException
		// here and in getData.
		return (String) config.get(KEY_CREDENTIAL_SLOT_NAME);
	}

	@Override
	public boolean isActive() {
		// Only a Boolean TRUE counts as active, so a missing key, null or the string "true" all
		// give false.
		return Boolean.TRUE.equals(config.get(KEY_CREDENTIAL_ACTIVE));
	}

	@Override
	public int getType() {
		Object type = config.get(KEY_CREDENTIAL_TYPE);
		// A missing or non-Integer value gives 0 instead of throwing.
		return type instanceof Integer ? ((Integer) type).intValue() : 0;
	}

	@Override
	public String getData() {
		return (String) config.get(KEY_CREDENTIAL_DATA);
	}
}
