-- The pureXML feed's sample database, for the DB2 stand-in (an embedded Derby database): the
-- IBMATOM tables and procedures (the DB2 administrator's task; the procedures are the stand-in
-- ibmatom.AtomProcedures of the hub) and a table of customer documents enabled for Atom feeds.
-- Run it with Derby's ij on a new database, e.g. from the webapp folder:
--   java -cp "WEB-INF/lib/*" -Dij.database="jdbc:derby:$PWD/purexmlsample;create=true" \
--     org.apache.derby.tools.ij server/plugins/com.ibm.mashuphub.plugin.purexml/sample/purexml.sql
CREATE TABLE IBMATOM.ATOM_C_ENABLED (TABSCHEMA VARCHAR(128) NOT NULL, TABNAME VARCHAR(128) NOT NULL,
  COLNAME VARCHAR(128) NOT NULL, ISENABLED SMALLINT NOT NULL);
CREATE TABLE IBMATOM.ATOM_FEED (ID INTEGER GENERATED ALWAYS AS IDENTITY PRIMARY KEY, TITLE VARCHAR(500),
  "SCHEMA" VARCHAR(128), TABNAME VARCHAR(128), COLNAME VARCHAR(128), XPATH VARCHAR(4000), SEARCH VARCHAR(1000),
  ORSEARCH SMALLINT, FEEDURL VARCHAR(1000), ENTRYURL VARCHAR(1000), DOCURL VARCHAR(1000), ENTRYTITLE VARCHAR(1000),
  ENTRYSUMMARY VARCHAR(1000), ENTRYAUTHOR VARCHAR(1000), ENTRYFORMAT SMALLINT, ENTRYCOUNT INTEGER);
CREATE PROCEDURE IBMATOM.PREPARE_ATOM_FEED (IN TABSCHEMA VARCHAR(128), IN TABNAME VARCHAR(128), IN COLNAME VARCHAR(128),
  IN XPATH VARCHAR(4000), IN SEARCH VARCHAR(1000), IN ORSEARCH INTEGER, IN FEEDURL VARCHAR(1000), IN ENTRYURL VARCHAR(1000),
  IN DOCURL VARCHAR(1000), IN TITLE VARCHAR(500), IN ENTRYTITLE VARCHAR(1000), IN ENTRYSUMMARY VARCHAR(1000),
  IN ENTRYAUTHOR VARCHAR(1000), IN AUTHORURL VARCHAR(1000), IN AUTHOREMAIL VARCHAR(1000), IN ENTRYFORMAT INTEGER,
  IN ENTRYCOUNT INTEGER)
  LANGUAGE JAVA PARAMETER STYLE JAVA MODIFIES SQL DATA DYNAMIC RESULT SETS 1
  EXTERNAL NAME 'ibmatom.AtomProcedures.prepareAtomFeed';
CREATE PROCEDURE IBMATOM.GET_ATOM_FEED (IN FEEDID INTEGER)
  LANGUAGE JAVA PARAMETER STYLE JAVA READS SQL DATA DYNAMIC RESULT SETS 1
  EXTERNAL NAME 'ibmatom.AtomProcedures.getAtomFeed';
CREATE PROCEDURE IBMATOM.GET_ATOM_CONTENT (IN XMLREF VARCHAR(100))
  LANGUAGE JAVA PARAMETER STYLE JAVA READS SQL DATA DYNAMIC RESULT SETS 1
  EXTERNAL NAME 'ibmatom.AtomProcedures.getAtomContent';

CREATE TABLE PUREXML.CUSTOMER (CID INTEGER PRIMARY KEY, INFO CLOB);
INSERT INTO PUREXML.CUSTOMER VALUES
  (1, '<customerinfo xmlns="http://posample.org" Cid="1"><name>Ann Baker</name><addr><street>12 Elm Street</street><city>San Jose</city><state>CA</state></addr><phone type="work">408-555-0101</phone></customerinfo>'),
  (2, '<customerinfo xmlns="http://posample.org" Cid="2"><name>Carl Diaz</name><addr><street>48 Oak Avenue</street><city>Austin</city><state>TX</state></addr><phone type="work">512-555-0102</phone></customerinfo>'),
  (3, '<customerinfo xmlns="http://posample.org" Cid="3"><name>Eva Fischer</name><addr><street>7 Pine Road</street><city>Raleigh</city><state>NC</state></addr><phone type="work">919-555-0103</phone></customerinfo>'),
  (4, '<customerinfo xmlns="http://posample.org" Cid="4"><name>Gus Holm</name><addr><street>300 Bay Drive</street><city>San Jose</city><state>CA</state></addr><phone type="work">408-555-0104</phone></customerinfo>'),
  (5, '<customerinfo xmlns="http://posample.org" Cid="5"><name>Ida Jones</name><addr><street>19 Hill Lane</street><city>Denver</city><state>CO</state></addr><phone type="work">303-555-0105</phone></customerinfo>');
INSERT INTO IBMATOM.ATOM_C_ENABLED VALUES ('PUREXML', 'CUSTOMER', 'INFO', 1);
