package com.ibm.mashuphub.core.service.credentialservice;

/**
 * The configuration of one credential slot: its name, whether it is active, its type and data.
 */
public interface ICredentialSlotConfig {

	/** Key of the active flag (Boolean) in the configuration map. */
	public static final String KEY_CREDENTIAL_ACTIVE = "key_credential_active";
	/** Key of the slot name (String) in the configuration map. */
	public static final String KEY_CREDENTIAL_SLOT_NAME = "key_credential_slot_name";
	/** Key of the credential type (Integer) in the configuration map. */
	public static final String KEY_CREDENTIAL_TYPE = "key_credential_type";
	/** Key of the slot data (String) in the configuration map. */
	public static final String KEY_CREDENTIAL_DATA = "key_credential_data";

	public String getSlotName();

	public boolean isActive();

	public int getType();

	public String getData();
}
