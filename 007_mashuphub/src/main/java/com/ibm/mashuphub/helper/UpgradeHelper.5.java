package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrc;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.model.exception.HubException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds schema upgrade steps for the hub database, run against whichever data source
 * DataSrcFactory returns.
 */
public class UpgradeHelper {

	/**
	 * Drop failures during an upgrade are logged here as warnings instead of stopping the run.
	 */
	private static final Log log = LogFactory.getLog(UpgradeHelper.class);

	/**
	 * Drops the existing key constraints of the hub tables and adds them again
	 * under fixed names, using the syntax of the database product in use.
	 */
 private void renameConstraints20() throws HubException {
  		// Only the first matching product flag below takes effect. If no flag is set, no branch
  		// runs, but both drop loops have already run.
  		DataSrc ds = DataSrcFactory.getDataSource();
  		String sql = null;
  		// Tables whose foreign keys are dropped. This list includes feedcontrol, which has a
  		// foreign key below but no primary key.
  		String[] tablenames = new String[] { "objects", "associations", "categories",
  				"categorynames", "comments", "acls", "objectdata", "sessions",
  				"plugins", "plugindata", "favorites", "params", "purexmldata",
  				"ratings", "sqldata", "tags", "users", "groups", "keywords",
  				"urlinfo", "trackingconfig", "trackedexternal", "trackedlocal",
  				"resources", "events", "log", "db_conns", "connections",
  				"tmpobjects", "tmpplugindata", "tmpparams", "tmpresources",
  				"systemdata","feeddependencies","feedcontrol","pluginresources","pluginresourcealiases","tmppluginresources","tmppluginresourcealiases",
  				"mmms_blacklist", "mmms_cdrelements", "mmms_consumerlimits", "mmms_consumers",
  				"mmms_dlog", "mmms_formulas", "mmms_grouplimits", "mmms_groups", "mmms_offering_data", "mmms_services", "mmms_venders"};

  		// Foreign keys must go before primary keys. Most databases refuse to drop a primary key
  		// while a foreign key still references it, for example objects_pk while associations_fk0
  		// exists.
  		for (String tablename : tablenames) {
  			try {
  				// Each table is handled on its own, so one failure does not skip the rest.
  				dropForeignKeyConstraints(tablename);
  			} catch (Exception ex) {
  				// The exception is only logged. A table that has no such constraint, or no such
  				// table at all, does not stop the upgrade, and the loop moves on to the next name.
  				log.warn(ex);
  			}
  		}

  		// Tables whose primary key is dropped. feedcontrol is left out because no primary key is
  		// added for it in any branch.
  		String[] pktablenames = new String[] { "objects", "associations", "categories",
  				"categorynames", "comments", "acls", "objectdata", "sessions",
  				"plugins", "plugindata", "favorites", "params", "purexmldata",
  				"ratings", "sqldata", "tags", "users", "groups", "keywords",
  				"urlinfo", "trackingconfig", "trackedexternal", "trackedlocal",
  				"resources", "events", "log", "db_conns", "connections",
  				"tmpobjects", "tmpplugindata", "tmpparams", "tmpresources",
  				"systemdata","feeddependencies","pluginresources","pluginresourcealiases","tmppluginresources","tmppluginresourcealiases",
  				"mmms_blacklist", "mmms_cdrelements", "mmms_consumerlimits", "mmms_consumers",
  				"mmms_grouplimits", "mmms_groups", "mmms_offering_data", "mmms_services",
  				"mmms_venders"};

  		// This runs after every foreign key drop above has been attempted, so referencing
  		// constraints are already gone when each primary key is dropped.
  		for (String tablename : pktablenames) {
  			try {
  				// Failures are logged and skipped in the same way as in the foreign key loop.
  				dropPrimaryKeyConstraint(tablename);
  			} catch (Exception ex) {
  				log.warn(ex);
  			}
  		}
  		// Each product branch re-adds the same set of constraints under the same fixed names. Only
  		// the syntax, the schema prefix, and a few cascade rules differ. Order matters in every
  		// branch: a table's primary key is added before any foreign key that references it.
  		// objects_pk comes first because most of the foreign keys point at objects(objectid).
  		// plugins_pk comes before plugindata_fk1 and plgrsrc_fk0, and plgrsrc_pk comes before
  		// plgrsrcals_fk0.
  		if (ds.isDerby) {
  			//new objects constraints
  			sql = "ALTER TABLE objects ADD CONSTRAINT objects_pk PRIMARY KEY (objectid)";
  			// These calls are not wrapped in try/catch, unlike the drops. The first statement that
  			// fails ends the method, and every constraint after it in the branch is left unadded.
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE connections ADD CONSTRAINT connections_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			// With ON DELETE CASCADE, deleting a row in objects also deletes the associations rows
  			// that reference it through objectid0. associations_fk1 does the same for objectid1.
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_fk0 FOREIGN KEY (objectid0) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_fk1 FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD CONSTRAINT categories_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD CONSTRAINT categories_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categorynames ADD CONSTRAINT categorynames_pk PRIMARY KEY  (categoryid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD CONSTRAINT comments_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD CONSTRAINT comments_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD CONSTRAINT acls_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD CONSTRAINT acls_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			// objectdata uses objectid as both its primary key and its foreign key to objects. So
  			// there is at most one objectdata row per object, and it is removed together with that
  			// object.
  			sql = "ALTER TABLE objectdata ADD CONSTRAINT objectdata_pk PRIMARY KEY  (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD CONSTRAINT objectdata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sessions ADD CONSTRAINT sessions_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugins ADD CONSTRAINT plugins_pk PRIMARY KEY  (pluginid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD CONSTRAINT favorites_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD CONSTRAINT favorites_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD CONSTRAINT params_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD CONSTRAINT params_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE purexmldata ADD CONSTRAINT purexmldata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD CONSTRAINT ratings_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD CONSTRAINT ratings_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sqldata ADD  CONSTRAINT sqldata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD CONSTRAINT tags_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD CONSTRAINT tags_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			// users is keyed by username, not by a numeric id.
  			sql = "ALTER TABLE users ADD CONSTRAINT users_pk PRIMARY KEY  (username)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE groups ADD CONSTRAINT groups_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD CONSTRAINT keywords_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD CONSTRAINT keywords_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE urlinfo ADD CONSTRAINT urlinfo_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackingconfig ADD CONSTRAINT trackingconfig_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD CONSTRAINT trackedext_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD CONSTRAINT trackedext_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD CONSTRAINT trackedlocal_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD CONSTRAINT trackedlocal_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD CONSTRAINT resources_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD CONSTRAINT resources_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD CONSTRAINT events_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD CONSTRAINT events_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE log ADD CONSTRAINT log_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE db_conns ADD CONSTRAINT db_conns_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			// Composite key: the same objectid may appear once for each editorid. The other tmp
  			// tables extend this key with their own id.
  			sql = "ALTER TABLE tmpobjects ADD CONSTRAINT tmpobjects_pk PRIMARY KEY  (objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpplugindata ADD CONSTRAINT tmpplugindata_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpparams ADD CONSTRAINT tmpparams_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpresources ADD CONSTRAINT tmpresources_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			// systemdata is keyed by name, so each name can hold only one row.
  			sql = "ALTER TABLE systemdata ADD CONSTRAINT systemdata_pk PRIMARY KEY (name)";
  			DBHelper.execute(sql);
  			// The key is the (objectid0, objectid1) pair, so each pair can be recorded only once.
  			sql = "ALTER TABLE feeddependencies ADD CONSTRAINT feeddep_pk PRIMARY KEY (objectid0, objectid1)";
  			DBHelper.execute(sql);
  			// Only objectid1 is tied to objects. Deleting an object that appears only as objectid0
  			// leaves its feeddependencies rows in place.
  			sql = "ALTER TABLE feeddependencies ADD CONSTRAINT feeddep_fk0 FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			// feedcontrol gets only this foreign key and no primary key, which matches its absence
  			// from the primary key drop list.
  			sql = "ALTER TABLE feedcontrol ADD CONSTRAINT feedcontrol_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD CONSTRAINT plgrsrc_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD CONSTRAINT plgrsrc_fk0 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			// This references pluginresources(id), so plgrsrc_pk must already exist. Deleting a
  			// plugin removes its pluginresourcealiases rows both directly through plgrsrcals_fk1
  			// and through pluginresources via this key.
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk0 FOREIGN KEY (rid) REFERENCES pluginresources(id) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			// These tmp plugin tables are keyed by (id, pluginid, editorid) and get no foreign
  			// keys, so deleting a plugin does not remove their rows.
  			sql = "ALTER TABLE tmppluginresources ADD CONSTRAINT tmpplgrsrc_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresourcealiases ADD CONSTRAINT tmpplgrsrcals_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			// The mmms_ tables get only primary keys on id and are not linked to objects or
  			// plugins.
  			sql = "ALTER TABLE mmms_blacklist ADD CONSTRAINT mmms_blacklist_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_cdrelements ADD CONSTRAINT mmms_cdre PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumerlimits ADD CONSTRAINT mmms_climit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumers ADD CONSTRAINT mmms_consumers_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_dlog ADD CONSTRAINT mmms_dlog_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_formulas ADD CONSTRAINT mmms_formulas_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_grouplimits ADD CONSTRAINT mmms_glimit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_groups ADD CONSTRAINT mmms_groups_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_offering_data ADD CONSTRAINT mmms_offdata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_services ADD CONSTRAINT mmms_services_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_venders ADD CONSTRAINT mmms_venders_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  		} else if (ds.isDB2) {
  			// For DB2 the table being altered is qualified with the hub schema from
  			// ConfigFileHelper, which is read again for every statement. The REFERENCES targets
  			// are not qualified, so DB2 resolves them against the connection's current schema.
  			// That schema has to be the hub schema for these foreign keys to point at the hub
  			// tables.
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".objects ADD CONSTRAINT objects_pk PRIMARY KEY (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".connections ADD CONSTRAINT connections_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".associations ADD CONSTRAINT associations_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			// Apart from the schema prefix, the DB2 statements match the Derby ones in order,
  			// names, and cascade rules.
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".associations ADD CONSTRAINT associations_fk0 FOREIGN KEY (objectid0) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".associations ADD CONSTRAINT associations_fk1 FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".categories ADD CONSTRAINT categories_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".categories ADD CONSTRAINT categories_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".categorynames ADD CONSTRAINT categorynames_pk PRIMARY KEY  (categoryid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".comments ADD CONSTRAINT comments_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".comments ADD CONSTRAINT comments_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".acls ADD CONSTRAINT acls_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".acls ADD CONSTRAINT acls_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".objectdata ADD CONSTRAINT objectdata_pk PRIMARY KEY  (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".objectdata ADD CONSTRAINT objectdata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".sessions ADD CONSTRAINT sessions_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".plugins ADD CONSTRAINT plugins_pk PRIMARY KEY  (pluginid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".plugindata ADD CONSTRAINT plugindata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".plugindata ADD CONSTRAINT plugindata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".plugindata ADD CONSTRAINT plugindata_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".favorites ADD CONSTRAINT favorites_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".favorites ADD CONSTRAINT favorites_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".params ADD CONSTRAINT params_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".params ADD CONSTRAINT params_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".purexmldata ADD CONSTRAINT purexmldata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".ratings ADD CONSTRAINT ratings_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".ratings ADD CONSTRAINT ratings_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".sqldata ADD  CONSTRAINT sqldata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tags ADD CONSTRAINT tags_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tags ADD CONSTRAINT tags_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".users ADD CONSTRAINT users_pk PRIMARY KEY  (username)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".groups ADD CONSTRAINT groups_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".keywords ADD CONSTRAINT keywords_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".keywords ADD CONSTRAINT keywords_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".urlinfo ADD CONSTRAINT urlinfo_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".trackingconfig ADD CONSTRAINT trackingconfig_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".trackedexternal ADD CONSTRAINT trackedext_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".trackedexternal ADD CONSTRAINT trackedext_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".trackedlocal ADD CONSTRAINT trackedlocal_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".trackedlocal ADD CONSTRAINT trackedlocal_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".resources ADD CONSTRAINT resources_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".resources ADD CONSTRAINT resources_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".events ADD CONSTRAINT events_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".events ADD CONSTRAINT events_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".log ADD CONSTRAINT log_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".db_conns ADD CONSTRAINT db_conns_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tmpobjects ADD CONSTRAINT tmpobjects_pk PRIMARY KEY  (objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tmpplugindata ADD CONSTRAINT tmpplugindata_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tmpparams ADD CONSTRAINT tmpparams_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tmpresources ADD CONSTRAINT tmpresources_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".systemdata ADD CONSTRAINT systemdata_pk PRIMARY KEY (name)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".feeddependencies ADD CONSTRAINT feeddep_pk PRIMARY KEY (objectid0, objectid1)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".feeddependencies ADD CONSTRAINT feeddep_fk0 FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".feedcontrol ADD CONSTRAINT feedcontrol_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".pluginresources ADD CONSTRAINT plgrsrc_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".pluginresources ADD CONSTRAINT plgrsrc_fk0 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".pluginresourcealiases ADD CONSTRAINT plgrsrcals_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk0 FOREIGN KEY (rid) REFERENCES pluginresources(id) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tmppluginresources ADD CONSTRAINT tmpplgrsrc_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".tmppluginresourcealiases ADD CONSTRAINT tmpplgrsrcals_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_blacklist ADD CONSTRAINT mmms_blacklist_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_cdrelements ADD CONSTRAINT mmms_cdre_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_consumerlimits ADD CONSTRAINT mmms_climit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_consumers ADD CONSTRAINT mmms_consumers_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_dlog ADD CONSTRAINT mmms_dlog_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_formulas ADD CONSTRAINT mmms_formulas_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_grouplimits ADD CONSTRAINT mmms_glimit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_groups ADD CONSTRAINT mmms_groups_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_offering_data ADD CONSTRAINT mmms_offdata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_services ADD CONSTRAINT mmms_services_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE "+ConfigFileHelper.getHubDbSchema()+".mmms_venders ADD CONSTRAINT mmms_venders_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  		} else if (ds.isIDS) {
  			// Informix (IDS) syntax puts the constraint name after the key definition, not after
  			// ADD CONSTRAINT. The names and order otherwise match the other branches.
  			sql = "ALTER TABLE objects ADD PRIMARY KEY (objectid) CONSTRAINT objects_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE connections ADD PRIMARY KEY  (id) CONSTRAINT connections_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD PRIMARY KEY  (id) CONSTRAINT associations_pk";
  			DBHelper.execute(sql);
  			// For a foreign key, the IDS form places ON DELETE CASCADE before the CONSTRAINT name.
  			sql = "ALTER TABLE associations ADD FOREIGN KEY (objectid0) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT associations_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT associations_fk1";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD PRIMARY KEY  (id) CONSTRAINT categories_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT categories_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categorynames ADD PRIMARY KEY  (categoryid) CONSTRAINT categorynames_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD PRIMARY KEY  (id) CONSTRAINT comments_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT comments_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD PRIMARY KEY (id) CONSTRAINT acls_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT acls_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD PRIMARY KEY  (objectid) CONSTRAINT objectdata_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT objectdata_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sessions ADD PRIMARY KEY  (id) CONSTRAINT sessions_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugins ADD PRIMARY KEY  (pluginid) CONSTRAINT plugins_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD PRIMARY KEY  (id) CONSTRAINT plugindata_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT plugindata_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE CONSTRAINT plugindata_fk1";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD PRIMARY KEY  (id) CONSTRAINT favorites_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT favorites_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD PRIMARY KEY  (id) CONSTRAINT params_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT params_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE purexmldata ADD PRIMARY KEY  (id) CONSTRAINT purexmldata_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD PRIMARY KEY  (id) CONSTRAINT ratings_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT ratings_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sqldata ADD PRIMARY KEY (id) CONSTRAINT sqldata_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD PRIMARY KEY  (id) CONSTRAINT tags_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT tags_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE users ADD PRIMARY KEY  (username) CONSTRAINT users_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE groups ADD PRIMARY KEY  (id) CONSTRAINT groups_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD PRIMARY KEY  (id) CONSTRAINT keywords_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT keywords_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE urlinfo ADD PRIMARY KEY  (id) CONSTRAINT urlinfo_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackingconfig ADD PRIMARY KEY  (id) CONSTRAINT trackingconfig_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD PRIMARY KEY (id) CONSTRAINT trackedext_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT trackedext_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD PRIMARY KEY  (id) CONSTRAINT trackedlocal_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT trackedlocal_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD PRIMARY KEY  (id) CONSTRAINT resources_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT resources_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD PRIMARY KEY  (id) CONSTRAINT events_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT events_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE log ADD PRIMARY KEY  (id) CONSTRAINT log_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE db_conns ADD PRIMARY KEY  (id) CONSTRAINT db_conns_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpobjects ADD PRIMARY KEY  (objectid, editorid) CONSTRAINT tmpobjects_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpplugindata ADD PRIMARY KEY  (id, objectid, editorid) CONSTRAINT tmpplugindata_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpparams ADD PRIMARY KEY  (id, objectid, editorid) CONSTRAINT tmpparams_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpresources ADD PRIMARY KEY  (id, objectid, editorid) CONSTRAINT tmpresources_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE systemdata ADD PRIMARY KEY (name) CONSTRAINT systemdata_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feeddependencies ADD PRIMARY KEY (objectid0, objectid1) CONSTRAINT feeddep_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feeddependencies ADD FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT feeddep_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feedcontrol ADD FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE CONSTRAINT feedcontrol_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD PRIMARY KEY (id) CONSTRAINT plgrsrc_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE CONSTRAINT plgrsrc_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD PRIMARY KEY (id) CONSTRAINT plgrsrcals_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD FOREIGN KEY (rid) REFERENCES pluginresources(id) ON DELETE CASCADE CONSTRAINT plgrsrcals_fk0";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE CONSTRAINT plgrsrcals_fk1";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresources ADD PRIMARY KEY (id, pluginid, editorid) CONSTRAINT tmpplgrsrc_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresourcealiases ADD PRIMARY KEY (id, pluginid, editorid) CONSTRAINT tmpplgrsrcals_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_blacklist ADD PRIMARY KEY (id) CONSTRAINT mmms_blacklist_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_cdrelements ADD PRIMARY KEY (id) CONSTRAINT mmms_cdre_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumerlimits ADD PRIMARY KEY (id) CONSTRAINT mmms_climit_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumers ADD PRIMARY KEY (id) CONSTRAINT mmms_consumers_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_dlog ADD PRIMARY KEY (id) CONSTRAINT mmms_dlog_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_formulas ADD PRIMARY KEY (id) CONSTRAINT mmms_formulas_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_grouplimits ADD PRIMARY KEY (id) CONSTRAINT mmms_glimit_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_groups ADD PRIMARY KEY (id) CONSTRAINT mmms_groups_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_offering_data ADD PRIMARY KEY (id) CONSTRAINT mmms_offdata_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_services ADD PRIMARY KEY (id) CONSTRAINT mmms_services_pk";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_venders ADD PRIMARY KEY (id) CONSTRAINT mmms_venders_pk";
  			DBHelper.execute(sql);
  		} else if (ds.isMSSQL) {
  			// SQL Server uses the same statement form as Derby, except that two foreign keys are
  			// added without ON DELETE CASCADE.
  			sql = "ALTER TABLE objects ADD CONSTRAINT objects_pk PRIMARY KEY (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE connections ADD CONSTRAINT connections_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_fk0 FOREIGN KEY (objectid0) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			// Unlike the other branches, this foreign key has no ON DELETE CASCADE. SQL Server
  			// rejects a table that would have more than one cascade path from the same parent, and
  			// associations_fk0 already cascades from objects. As a result, an objects row that is
  			// still referenced through associations.objectid1 cannot be deleted until those rows
  			// are removed.
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_fk1 FOREIGN KEY (objectid1) REFERENCES objects(objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD CONSTRAINT categories_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD CONSTRAINT categories_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categorynames ADD CONSTRAINT categorynames_pk PRIMARY KEY  (categoryid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD CONSTRAINT comments_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD CONSTRAINT comments_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD CONSTRAINT acls_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD CONSTRAINT acls_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD CONSTRAINT objectdata_pk PRIMARY KEY  (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD CONSTRAINT objectdata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sessions ADD CONSTRAINT sessions_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugins ADD CONSTRAINT plugins_pk PRIMARY KEY  (pluginid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD CONSTRAINT favorites_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD CONSTRAINT favorites_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD CONSTRAINT params_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD CONSTRAINT params_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE purexmldata ADD CONSTRAINT purexmldata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD CONSTRAINT ratings_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD CONSTRAINT ratings_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sqldata ADD  CONSTRAINT sqldata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD CONSTRAINT tags_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD CONSTRAINT tags_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE users ADD CONSTRAINT users_pk PRIMARY KEY  (username)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE groups ADD CONSTRAINT groups_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD CONSTRAINT keywords_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD CONSTRAINT keywords_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE urlinfo ADD CONSTRAINT urlinfo_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackingconfig ADD CONSTRAINT trackingconfig_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD CONSTRAINT trackedext_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD CONSTRAINT trackedext_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD CONSTRAINT trackedlocal_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD CONSTRAINT trackedlocal_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD CONSTRAINT resources_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD CONSTRAINT resources_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD CONSTRAINT events_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD CONSTRAINT events_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE log ADD CONSTRAINT log_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE db_conns ADD CONSTRAINT db_conns_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpobjects ADD CONSTRAINT tmpobjects_pk PRIMARY KEY  (objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpplugindata ADD CONSTRAINT tmpplugindata_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpparams ADD CONSTRAINT tmpparams_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpresources ADD CONSTRAINT tmpresources_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE systemdata ADD CONSTRAINT systemdata_pk PRIMARY KEY (name)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feeddependencies ADD CONSTRAINT feeddep_pk PRIMARY KEY (objectid0, objectid1)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feeddependencies ADD CONSTRAINT feeddep_fk0 FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feedcontrol ADD CONSTRAINT feedcontrol_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD CONSTRAINT plgrsrc_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD CONSTRAINT plgrsrc_fk0 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk0 FOREIGN KEY (rid) REFERENCES pluginresources(id) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			// This key also has no cascade. plgrsrcals_fk0 already gives pluginresourcealiases a
  			// cascading path from plugins through pluginresources, and a second direct cascading
  			// path from plugins is refused by SQL Server. Deleting a plugin still removes its
  			// aliases through that path.
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresources ADD CONSTRAINT tmpplgrsrc_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresourcealiases ADD CONSTRAINT tmpplgrsrcals_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_blacklist ADD CONSTRAINT mmms_blacklist_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_cdrelements ADD CONSTRAINT mmms_cdre PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumerlimits ADD CONSTRAINT mmms_climit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumers ADD CONSTRAINT mmms_consumers_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_dlog ADD CONSTRAINT mmms_dlog_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_formulas ADD CONSTRAINT mmms_formulas_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_grouplimits ADD CONSTRAINT mmms_glimit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_groups ADD CONSTRAINT mmms_groups_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_offering_data ADD CONSTRAINT mmms_offdata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_services ADD CONSTRAINT mmms_services_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_venders ADD CONSTRAINT mmms_venders_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  		} else if (ds.isOracle) {
  			// The Oracle statements are the same as the Derby ones, including ON DELETE CASCADE on
  			// both associations keys and on plgrsrcals_fk1.
  			sql = "ALTER TABLE objects ADD CONSTRAINT objects_pk PRIMARY KEY (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE connections ADD CONSTRAINT connections_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_fk0 FOREIGN KEY (objectid0) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE associations ADD CONSTRAINT associations_fk1 FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD CONSTRAINT categories_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categories ADD CONSTRAINT categories_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE categorynames ADD CONSTRAINT categorynames_pk PRIMARY KEY  (categoryid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD CONSTRAINT comments_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE comments ADD CONSTRAINT comments_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD CONSTRAINT acls_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE acls ADD CONSTRAINT acls_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD CONSTRAINT objectdata_pk PRIMARY KEY  (objectid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE objectdata ADD CONSTRAINT objectdata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sessions ADD CONSTRAINT sessions_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugins ADD CONSTRAINT plugins_pk PRIMARY KEY  (pluginid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE plugindata ADD CONSTRAINT plugindata_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD CONSTRAINT favorites_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE favorites ADD CONSTRAINT favorites_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD CONSTRAINT params_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE params ADD CONSTRAINT params_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE purexmldata ADD CONSTRAINT purexmldata_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD CONSTRAINT ratings_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE ratings ADD CONSTRAINT ratings_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE sqldata ADD  CONSTRAINT sqldata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD CONSTRAINT tags_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tags ADD CONSTRAINT tags_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE users ADD CONSTRAINT users_pk PRIMARY KEY  (username)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE groups ADD CONSTRAINT groups_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD CONSTRAINT keywords_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE keywords ADD CONSTRAINT keywords_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE urlinfo ADD CONSTRAINT urlinfo_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackingconfig ADD CONSTRAINT trackingconfig_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD CONSTRAINT trackedext_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedexternal ADD CONSTRAINT trackedext_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD CONSTRAINT trackedlocal_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE trackedlocal ADD CONSTRAINT trackedlocal_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD CONSTRAINT resources_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE resources ADD CONSTRAINT resources_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD CONSTRAINT events_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE events ADD CONSTRAINT events_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE log ADD CONSTRAINT log_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE db_conns ADD CONSTRAINT db_conns_pk PRIMARY KEY  (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpobjects ADD CONSTRAINT tmpobjects_pk PRIMARY KEY  (objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpplugindata ADD CONSTRAINT tmpplugindata_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpparams ADD CONSTRAINT tmpparams_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmpresources ADD CONSTRAINT tmpresources_pk PRIMARY KEY  (id, objectid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE systemdata ADD CONSTRAINT systemdata_pk PRIMARY KEY (name)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feeddependencies ADD CONSTRAINT feeddep_pk PRIMARY KEY (objectid0, objectid1)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feeddependencies ADD CONSTRAINT feeddep_fk0 FOREIGN KEY (objectid1) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE feedcontrol ADD CONSTRAINT feedcontrol_fk0 FOREIGN KEY (objectid) REFERENCES objects(objectid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD CONSTRAINT plgrsrc_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresources ADD CONSTRAINT plgrsrc_fk0 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk0 FOREIGN KEY (rid) REFERENCES pluginresources(id) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE pluginresourcealiases ADD CONSTRAINT plgrsrcals_fk1 FOREIGN KEY (pluginid) REFERENCES plugins(pluginid) ON DELETE CASCADE";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresources ADD CONSTRAINT tmpplgrsrc_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE tmppluginresourcealiases ADD CONSTRAINT tmpplgrsrcals_pk PRIMARY KEY (id, pluginid, editorid)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_blacklist ADD CONSTRAINT mmms_blacklist_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_cdrelements ADD CONSTRAINT mmms_cdre PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumerlimits ADD CONSTRAINT mmms_climit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_consumers ADD CONSTRAINT mmms_consumers_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_dlog ADD CONSTRAINT mmms_dlog_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_formulas ADD CONSTRAINT mmms_formulas_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_grouplimits ADD CONSTRAINT mmms_glimit_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_groups ADD CONSTRAINT mmms_groups_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_offering_data ADD CONSTRAINT mmms_offdata_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_services ADD CONSTRAINT mmms_services_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  			sql = "ALTER TABLE mmms_venders ADD CONSTRAINT mmms_venders_pk PRIMARY KEY (id)";
  			DBHelper.execute(sql);
  		} else if (ds.isMysql) {
  			// no constraints for mysql
  		}
  	}
}
