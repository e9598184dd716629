/*
 * Stores credential slots as named connection records through ConnectionHelper and builds
 * credential objects from them. Each public call first wraps the request in a fresh
 * ConnectionHelper, which needs a HubRequestContext. Slot metadata (name, active flag, type, data)
 * is cached in the synchronized slotConfigs map: create, update and getCredentialSlotConfig fill
 * it, and delete drops one entry. The two setCredentialSecret methods write secrets to the
 * record's username and password columns, and getCredential reads them back and hands them to a
 * CredentialFactory credential under CREDENTIAL_SECRET_KEY. LTPA token credentials come from the
 * caller's JAAS subject or the request instead of the store.
 */
package com.ibm.mashuphub.credentialservice;

import com.ibm.mashuphub.core.extension.IRequestContext;
import com.ibm.mashuphub.core.internal.extension.HubRequestContext;
import com.ibm.mashuphub.core.service.HubServiceException;
import com.ibm.mashuphub.core.service.credentialservice.CredentialSecretNotSetException;
import com.ibm.mashuphub.core.service.credentialservice.CredentialServiceException;
import com.ibm.mashuphub.core.service.credentialservice.CredentialTypes;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialService;
import com.ibm.mashuphub.core.service.credentialservice.ICredentialSlotConfig;
import com.ibm.mashuphub.core.service.credentialservice.credentials.ICredential;
import com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets.IBinaryCredentialSecret;
import com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets.ICredentialSecret;
import com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets.IJaasSubjectCredentialSecret;
import com.ibm.mashuphub.core.service.credentialservice.credentials.spi.secrets.IUserPasswordCredentialSecret;
import com.ibm.mashuphub.core.service.spi.IHubServiceProvider;
import com.ibm.mashuphub.credentialservice.credentials.CredentialFactory;
import com.ibm.mashuphub.credentialservice.spi.secrets.CredentialSecretFactory;
import com.ibm.mashuphub.helper.ConnectionHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.security.UserManager;
import com.ibm.websphere.security.auth.WSSubject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link ICredentialService} which uses 
 * the connections managed by {@link ConnectionHelper} for storage.
 * 
 *
 */
public class CredentialServiceProvider implements IHubServiceProvider, ICredentialService {

	static final String copyright() {
		return "\n\nLicensed Materials - Property of Example Corp\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. 2007,2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	}

	private static final Log log = LogFactory.getLog(CredentialServiceProvider.class);

	/**
	 * A new slot is stored with these placeholders in its username and password columns, so it
	 * holds no real secret until a setter replaces them; getCredential reads the password
	 * placeholder as "no binary secret yet".
	 */
	private static final String NO_PASSWORD = "nopass";
	private static final String NO_USERNAME = "nouser";
	/**
	 * Keyed by slot name. A hit here lets getCredentialSlotConfig skip the store and lets
	 * updateCredentialSlot skip its existence check. destroy sets it to null and init recreates
	 * it, so init must run again after destroy before the provider is reused.
	 */
	private Map<String, ICredentialSlotConfig> slotConfigs = Collections.synchronizedMap(new HashMap<String, ICredentialSlotConfig>());

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.service.credentialservice.ICredentialService#createCredentialSlot(java.lang.String, java.lang.String, boolean, com.ibm.mashuphub.core.extension.IRequestContext)
	 */
	@Override
	public ICredentialSlotConfig createCredentialSlot(String slotName, String data, boolean active, IRequestContext request) throws CredentialServiceException {
		// Throws IllegalStateException before any other check when the request is not a
		// HubRequestContext.
		ConnectionHelper helper = createConnectionHelper(request);
		String creatorid = null;
		if(request instanceof HubRequestContext)
			creatorid = ((HubRequestContext)request).getEntryCreatorId();

		// A name counts as taken if it is either cached or stored, so either one alone blocks
		// creation with code 2005.
		if ((slotConfigs.get(slotName) != null) || (helper.getConnectionByName(slotName) != null)) {

			throw new CredentialServiceException(2005, 
					"Cannot create slot with slot name " + slotName + ".  A slot with that name already exists.");
		}

		// prepare the map to save off
		Map<String, String> map = new HashMap<String, String>();
		// Keys are the store's column names. The type is always written as 0.
		map.put("cname", slotName);
		map.put("username", NO_USERNAME);
		map.put("password", NO_PASSWORD);
		map.put("data", data);
		// Stored as the text "1" or "0", which the readers turn back into a boolean with
		// Integer.parseInt.
		map.put("active", (active ? "1" : "0"));
		map.put("type", String.valueOf(0));

		// Save the map to the DB
		String connid = helper.createConnection(map, creatorid);
		// A null id means the store wrote nothing. The cache is left untouched in that case.
		if (connid == null) {
			throw new CredentialServiceException(2006, "An error occurred while creating the credential slot.");
		}

		// The same values as the stored record, under the in-memory key names that
		// CredentialSlotConfig is built from.
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("key_credential_active", active);
		config.put("key_credential_slot_name", slotName);
		config.put("key_credential_type", 0);
		config.put("key_credential_data", data);

		ICredentialSlotConfig credentialConfig = new CredentialSlotConfig(config);

		// The cache is filled only after the store write has succeeded.
		this.slotConfigs.put(slotName, credentialConfig);

		return credentialConfig;
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.service.credentialservice.ICredentialService#updateCredentialSlot(java.lang.String, java.lang.String, boolean, com.ibm.mashuphub.core.extension.IRequestContext)
	 */
	@Override
	public ICredentialSlotConfig updateCredentialSlot(String slotName, String data, boolean active, IRequestContext request) throws CredentialServiceException {

		ConnectionHelper helper = createConnectionHelper(request);

		//Check if it has been deleted
		if (!this.slotConfigs.containsKey(slotName)) {

			//only care if the stored connections do not contain the slot name
			Map<String, String> map = helper.getConnectionByName(slotName);

			// Code 2004 is raised only when the name is neither cached nor stored, so a cached
			// slot is never rechecked against the store.
			if (map == null) {
				throw new CredentialServiceException(2004, "Credential Slot does not exist.");
			}
		}

		try {
			// Type is rewritten as 0 whatever was stored before. On a HubException the cache keeps
			// its old entry and the caller gets code 2007.
			helper.updateSlotConfig(slotName, data, active ? "1" : "0", String.valueOf(0));
		} catch (HubException e) {
			throw new CredentialServiceException(2007, "Error occured while updating the credential slot's config",e);
		}

		Map<String, Object> config = new HashMap<String, Object>();
		config.put("key_credential_active", active);
		config.put("key_credential_slot_name", slotName);
		config.put("key_credential_type", 0);
		config.put("key_credential_data", data);

		// change the state of the in memory config
		ICredentialSlotConfig credentialConfig = new CredentialSlotConfig(config);
		// Replacing the cached entry lets later getCredentialSlotConfig calls see the new values
		// without reading the store.
		this.slotConfigs.put(slotName, credentialConfig);

		return credentialConfig;
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.service.credentialservice.ICredentialService#deleteCredentialSlot(java.lang.String, com.ibm.mashuphub.core.extension.IRequestContext)
	 */
	@Override
	public void deleteCredentialSlot(String slotName, IRequestContext request) throws CredentialServiceException {

		ConnectionHelper helper = createConnectionHelper(request);

		// the slot must exist, otherwise return 2004
		if (helper.getConnectionByName(slotName) == null) {
			// Existence is checked only against the store. A slot that is only in the cache gets
			// 2004 here, and its cache entry stays.
			throw new CredentialServiceException(2004, "Credential Slot does not exist.");
		}			

		try {
			helper.deleteConnection(slotName);
		} catch (HubException e) {

			log.warn("Failed to remove credential slot. slotName="+slotName, e);

			throw new CredentialServiceException(2008, 
					"Error deleting credential slot: " + slotName);

		} finally {
			// Runs on success and on failure, so after a failed delete the next
			// getCredentialSlotConfig reloads the slot from the store.
			this.slotConfigs.remove(slotName);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.service.credentialservice.ICredentialService#getAccessibleSlots(com.ibm.mashuphub.core.extension.IRequestContext)
	 */
	@Override
	public Iterator<ICredentialSlotConfig> getAccessibleSlots(IRequestContext request) throws CredentialServiceException {

		try {
			ConnectionHelper helper = createConnectionHelper(request);
			// The slot list depends on the login returned by UserManager, not on anything carried
			// in the request.
			String loggedInUser = UserManager.getUserLogin();
			List<Map<String, String>> available = helper.getConnections(loggedInUser);

			List<ICredentialSlotConfig> configs = new ArrayList<ICredentialSlotConfig>();

			for (Map<String, String> map : available) {

				Map<String, Object> config = new HashMap<String, Object>();

				// Configs built here carry no data entry, unlike those from create, update and
				// getCredentialSlotConfig. They are not cached.
				config.put("key_credential_slot_name", map.get("cname"));

				// active boolean
				int active = 0;
				int type = 0;

				try{
					// Parsing runs in order, so with active "1" and type "x", active is already 1
					// when the exception leaves type at 0. With an unparsable active, both stay 0.
					active = Integer.parseInt(map.get("active"));
					type = Integer.parseInt(map.get("type"));
				}catch(NumberFormatException e){/*nothing to do here*/}
				// Only the value 1 counts as active. "0", "2", or an unparsable value all give
				// false.
				config.put("key_credential_active", active == 1 ? true : false);

				config.put("key_credential_type", type);

				// active should be stored in DB as 1 for true and 0 for false
				configs.add(new CredentialSlotConfig(config));
			}

			return configs.iterator();
		} catch (HubException e) {
			// HubException is wrapped without a specific error code.
			throw new CredentialServiceException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.service.credentialservice.ICredentialService#getCredential(java.lang.String, java.lang.String, java.util.Map, com.ibm.mashuphub.core.extension.IRequestContext)
	 */
	@Override
	public ICredential getCredential(String slotName, String type, Map config, IRequestContext request) throws CredentialSecretNotSetException, CredentialServiceException {
		CredentialFactory factory = new CredentialFactory();
		CredentialSecretFactory secretFactory = new CredentialSecretFactory();

		// The type is validated before any store access, so an unknown type fails with 2011 even
		// for a missing slot.
		if (!factory.isValidType(type)) {
			throw new CredentialServiceException(2011,
					"Invalid credential type: " + type);
		}

		// Handled entirely by getLTPATokenCredential, which returns null for any slot other than
		// USER_JAAS_SUBJECT_SLOT.
		if("LtpaToken".equals(type)){
			return getLTPATokenCredential(slotName, config, request);
		}

		ICredential credential = factory.createCredential(type);
		int secretType = credential.getSecretType();
		// The kind of secret is chosen by the credential's own secret type, and the instanceof
		// checks below decide how to fill it.
		ICredentialSecret secret = secretFactory.createSecret(secretType);

		// special slot used for user access mapping, no stored secret needed
		if ("HttpNoAuth".equals(type) && "NO_AUTH_SUBJECT_SLOT".equals(slotName)) {
			// HttpNoAuth on NO_AUTH_SUBJECT_SLOT never touches the store. The credential gets the
			// freshly created, unfilled secret, and any failure becomes a
			// CredentialServiceException.
			try {

				// A map passed in by the caller is changed in place. A new map is made only when
				// none is given.
				if (config == null) {
					config = new HashMap();
				}
				config.put("CREDENTIAL_SECRET_KEY",secret);
				credential.init(config);
				return credential;
			} catch (Exception e) {
				throw new CredentialServiceException(e);
			}
		}

		ConnectionHelper helper = createConnectionHelper(request);
		// The store is read on every call. The slotConfigs cache is not consulted for secrets.
		Map<String, String> conn = helper.getConnectionByName(slotName);
		if(conn == null){
			throw new CredentialServiceException(2004, "Credential slot was null");
		}

		// The secret is filled from the stored username and password columns; a secret of any
		// other kind, or a binary secret while the placeholder password is stored, reaches init unset.
		if (secret instanceof IUserPasswordCredentialSecret) {
			IUserPasswordCredentialSecret scred = (IUserPasswordCredentialSecret)secret;
			// For a slot whose user/password secret was never set, this passes the placeholders
			// nouser and nopass.
			scred.setSecret(conn.get("username"),
					conn.get("password").toCharArray());
			secret = scred;
		}else if (secret instanceof IBinaryCredentialSecret && !NO_PASSWORD.equals(conn.get("password"))) {
			IBinaryCredentialSecret scred = (IBinaryCredentialSecret)secret;
			// Reverses setCredentialSecretBinary's Base64 encoding, giving back the original
			// bytes.
			scred.setSecret(Base64.getDecoder().decode(conn.get("password")));
			secret = scred;
		}

		try {

			if (config == null) {
				config = new HashMap();
			}
			config.put("CREDENTIAL_SECRET_KEY",secret);
			credential.init(config);
			return credential;

		} catch (CredentialServiceException e) {
			// A CredentialServiceException from init is reported as the slot's secret not being
			// set. Any other exception is wrapped generically below.
			throw new CredentialSecretNotSetException(slotName, e);
		} catch (Exception e) {
			throw new CredentialServiceException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.service.credentialservice.ICredentialService#getCredentialTypes()
	 */
	@Override
	public Iterator<String> getCredentialTypes() {
		return CredentialTypes.TYPES.iterator();
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.service.credentialservice.ICredentialService#setCredentialSecretBinary(java.lang.String, byte[], com.ibm.mashuphub.core.extension.IRequestContext)
	 */
	@Override
	public void setCredentialSecretBinary(String slotName, byte[] secret, IRequestContext request) throws CredentialServiceException {
		// Null and zero-length secrets are both rejected with 2002 before the store is touched.
		if ((secret == null) || (secret.length == 0)) {
			throw new CredentialServiceException(2002,
					"Binary secret must have length greater than 0");
		}
		try {
			ConnectionHelper helper = createConnectionHelper(request);
			Map<String, String> conn = helper.getConnectionByName(slotName);
			if(conn == null){
				// Setting a secret needs an existing slot. It does not create one.
				throw new CredentialServiceException(2004, "Credential slot was null");
			}
			// A binary secret is kept in the password column Base64-encoded, with the username
			// reset to the placeholder; getCredential decodes it.
			helper.updateUserPass(slotName, CredentialServiceProvider.NO_USERNAME,
					Base64.getEncoder().encodeToString(secret));
		} catch (HubException e) {
			// Store failures from the lookup or the update are reported as code 2019.
			throw new CredentialServiceException(2019, e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.service.credentialservice.ICredentialService#setCredentialSecretUserPassword(java.lang.String, java.lang.String, char[], com.ibm.mashuphub.core.extension.IRequestContext)
	 */
	@Override
	public void setCredentialSecretUserPassword(String slotName, String userId, char[] password, IRequestContext request) throws CredentialServiceException {
		// An empty user id is rejected with 2002, and so is an empty password below, before any
		// store access.
		if ((userId == null) || (userId.length() == 0)) {			
			throw new CredentialServiceException(2002,
					"Slot username must have length greater than 0");
		}
		if ((password == null) || (password.length == 0)) {
			throw new CredentialServiceException(2002,
					"Slot password must have length greater than 0");
		}
		try {
			ConnectionHelper helper = createConnectionHelper(request);
			Map<String, String> conn = helper.getConnectionByName(slotName);
			if(conn == null){
				throw new CredentialServiceException(2004, "Credential slot was null");
			}
			// Both columns are overwritten, replacing any binary secret stored earlier. The cache
			// holds no secrets, so it is not touched.
			helper.updateUserPass(slotName, userId, new String(password));
		} catch (HubException e) {
			throw new CredentialServiceException(2019, e);
		}
	}

	@Override
	public String getName() {
		// The provider is named by the simple name of the service interface, ICredentialService.
		return ICredentialService.class.getSimpleName();
	}

	/* (non-Javadoc)
	 * @see com.ibm.mashuphub.core.service.credentialservice.ICredentialService#getCredentialSlotConfig(java.lang.String, com.ibm.mashuphub.core.extension.IRequestContext)
	 */
	@Override
	public ICredentialSlotConfig getCredentialSlotConfig(String slotName, IRequestContext request) throws CredentialServiceException {
		// A cached entry is returned without checking that the slot still exists in the store.
		if (this.slotConfigs.containsKey(slotName)) return this.slotConfigs.get(slotName);

		ConnectionHelper helper = createConnectionHelper(request);
		Map<String, String> map = helper.getConnectionByName(slotName);
		if (map == null) {
			// Unlike update and delete, an unknown slot gives null here rather than error 2004.
			return null;
		}

		int active = 0;
		int type = 0;
		try{
			active = Integer.parseInt(map.get("active"));
			type = Integer.parseInt(map.get("type"));
		}catch(NumberFormatException e){/*nothing to do here*/}

		Map<String, Object> config = new HashMap<String, Object>();

		config.put("key_credential_active", active == 1 ? true : false);
		config.put("key_credential_slot_name", slotName);
		config.put("key_credential_type", type);
		config.put("key_credential_data", map.get("data"));
		// active should be stored in DB as 1 for true and 0 for false

		ICredentialSlotConfig conf = new CredentialSlotConfig(config);
		// Whatever the store returned is cached for later calls.
		this.slotConfigs.put(slotName, conf);

		return conf;
	}

	@Override
	public void destroy() throws HubServiceException {
		if (this.slotConfigs != null) {
			this.slotConfigs.clear();
			this.slotConfigs = null;
		}
	}

	@Override
	public void init(Map<String, ?> config) throws HubServiceException {
		if (this.slotConfigs == null) {
			this.slotConfigs = Collections.synchronizedMap(new HashMap<String, ICredentialSlotConfig>());
		}
	}

	@Override
	public ICredential getLTPATokenCredential(String slotName, Map config, IRequestContext request) throws CredentialServiceException {
		// Any other slot name returns null with no error.
		if(!slotName.equals("USER_JAAS_SUBJECT_SLOT")){ //$NON-NLS-1$
			return null;
		}
		String type = "LtpaToken"; //$NON-NLS-1$
		CredentialFactory factory = new CredentialFactory();
		CredentialSecretFactory secretFactory = new CredentialSecretFactory();

		if (!factory.isValidType(type)) {
			throw new CredentialServiceException(2011,
					"Invalid credential type: " + type);
		}

		ICredential credential = factory.createCredential(type);
		int secretType = credential.getSecretType();
		ICredentialSecret secret = secretFactory.createSecret(secretType);

		// Only a JAAS-subject secret can be filled here. Any other secret type falls through to
		// error 2012.
		if (secret instanceof IJaasSubjectCredentialSecret) {
			IJaasSubjectCredentialSecret jaasSecret = (IJaasSubjectCredentialSecret)secret;
			try {
				// The caller subject is preferred, and the run-as subject is used only when no
				// caller subject is present.
				Subject subject = WSSubject.getCallerSubject();
				if(subject == null){
					subject = WSSubject.getRunAsSubject();
					if(subject == null){
						log.error("Unable to obtain subject"); //$NON-NLS-1$
						// A missing subject is logged and returns null rather than throwing.
						return null;
					}
				}
				jaasSecret.setSecret(subject);
			}catch(Exception ex){
				log.error("Unable to obtain LTPA token credential",ex); //$NON-NLS-1$
				// Any failure while getting the subject is also logged and turned into a null
				// result.
				return null;
			}

			try {
				if (config == null) {
					config = new HashMap();
				}
				// The config map is changed in place when the caller supplies one.
				config.put("CREDENTIAL_SECRET_KEY",secret);
				credential.init(config);

				return credential;

			} catch (Exception e) {
				throw new CredentialServiceException(e);
			}

		}
		throw new CredentialServiceException(2012,
				"Invalid credential secret type: " + secret); //$NON-NLS-1$
	}

	/**
	 * The user's single sign-on tokens travel as the LtpaToken/LtpaToken2 cookies of the request,
	 * so the token credential reads them from the request when there is one; without a request it
	 * takes them from the caller's JAAS subject, as getLTPATokenCredential does.
	 */
	@Override
	public ICredential getSSOTokenCredential(String slotName, Map<String, Object> config, IRequestContext request) throws CredentialServiceException {
		// When a servlet request is present, slotName is ignored. The credential reads the token
		// cookies from the request given under HTTP_SERVLET_REQUEST.
		if (request == null || request.getRequest() == null) {
			return getLTPATokenCredential(slotName, config, request);
		}
		ICredential credential = new CredentialFactory().createCredential("LtpaToken"); //$NON-NLS-1$
		if (config == null) {
			config = new HashMap<String, Object>();
		}
		config.put("HTTP_SERVLET_REQUEST", request.getRequest()); //$NON-NLS-1$
		// The secret is created empty and left unfilled, so the token data can only come from the
		// request.
		config.put("CREDENTIAL_SECRET_KEY", new CredentialSecretFactory().createSecret(credential.getSecretType())); //$NON-NLS-1$
		credential.init(config);
		return credential;
	}

	/**
	 * A new helper is made on every call, carrying the entry id, creator id and in-transaction
	 * flag. A null request also fails the instanceof check and gets the IllegalStateException.
	 */
	private ConnectionHelper createConnectionHelper(IRequestContext request){
		ConnectionHelper connHelper = null;
		String entryId = null;
		String creatorId = null;
		boolean inAppTransaction = false;
		HubRequestContext hubRequest = null;

		if(request instanceof HubRequestContext){
			hubRequest = (HubRequestContext)request;
			entryId = hubRequest.getEntryId();
			creatorId = hubRequest.getEntryCreatorId();
			inAppTransaction = hubRequest.isInAppTransaction();
			connHelper = new ConnectionHelper(inAppTransaction, entryId, creatorId);
		}else{

			throw new IllegalStateException("request is not a HubRequestContext");
		}

		return connHelper;

	}
}
