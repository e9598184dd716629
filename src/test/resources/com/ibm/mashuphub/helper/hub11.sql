-- Turns the 2.0 tables that DataInitHelper creates into the shape of a 1.1 hub database (Derby).
DROP TABLE feeddependencies
DROP TABLE pluginresourcealiases
DROP TABLE pluginresources
DROP TABLE tmppluginresourcealiases
DROP TABLE tmppluginresources
DROP TABLE tmpdb_conns
DROP TABLE tmpconnections
ALTER TABLE objects DROP COLUMN acf
ALTER TABLE objects DROP COLUMN httpmethod
ALTER TABLE objects DROP COLUMN creationtime
ALTER TABLE objects DROP COLUMN mimetype
ALTER TABLE objects DROP COLUMN status
ALTER TABLE objects DROP COLUMN revision
ALTER TABLE objects ADD COLUMN format VARCHAR(20)
ALTER TABLE objects ADD COLUMN method VARCHAR(20)
ALTER TABLE objects ADD COLUMN implementation VARCHAR(100)
ALTER TABLE plugins DROP COLUMN classname
ALTER TABLE plugins DROP COLUMN manifestVersion
ALTER TABLE users DROP COLUMN creationtime
ALTER TABLE connections DROP COLUMN objectid
ALTER TABLE db_conns DROP COLUMN objectid
ALTER TABLE db_conns DROP COLUMN alias
CREATE TABLE log (id INTEGER NOT NULL PRIMARY KEY, message VARCHAR(1024))
CREATE TABLE purexmldata (id INTEGER NOT NULL PRIMARY KEY, objectid INTEGER NOT NULL)
CREATE TABLE sqldata (id INTEGER NOT NULL PRIMARY KEY, objectid INTEGER NOT NULL)
CREATE TABLE db_conns_use (dbconnid INTEGER NOT NULL, objectid INTEGER NOT NULL)
CREATE TABLE connections_use (connectionid INTEGER NOT NULL, objectid INTEGER NOT NULL)
INSERT INTO systemdata (name, value) VALUES ('version', '1.1')
INSERT INTO systemdata (name, value) VALUES ('upgrade.10to11.tdiPasswordsEncrypted', 'true')
INSERT INTO plugins (pluginid, name, dir, editor, generator, description, category) VALUES (10, 'Feed Mashup', 'com.ibm.mashuphub.plugin.mashup', 'e', 'g', 'mashups', 'feed')
INSERT INTO plugins (pluginid, name, dir, editor, generator, description, category) VALUES (15, 'Relational', 'com.ibm.mashuphub.plugin.sql', 'e', 'g', 'sql feeds', 'feed')
INSERT INTO objects (title, pluginid, url, format) VALUES ('sales', 15, 'https://localhost:8443/mashuphub/client/plugin/generate/entryid/1', 'atom')
INSERT INTO db_conns (creatorid, name, dbtype, dbname) VALUES ('admin', 'salesdb', 'DERBY_EMBEDDED', 'sales')
INSERT INTO db_conns_use (dbconnid, objectid) VALUES (1, 1)
