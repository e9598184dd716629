/*
 * Migrates the UI XML of every stored feed mashup to the 2.0 format. migrateMashups20 first
 * compares the stored version with the target in skipMigration. It then has migrateMashups load
 * the plugin-data rows and pass each XML through migrateMashup, which applies the MigrateTo20
 * operator rules to the top-level operators and writes a VERSIONINFO block. Each mashup is saved
 * or rolled back in its own transaction, so one failure does not stop the run. The counters seen,
 * affected, updated and warnings build up on the instance across the run, and logStats reports
 * them at the end.
 */
package com.ibm.mashuphub.helper;

import com.ibm.mashuphub.ProductInfo;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.ResourcesTable;
import com.ibm.mashuphub.plugin.mashup.utils.MashupUtils;
import com.ibm.mashuphub.util.NLSMessages;
import com.ibm.mashuphub.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances hold run counters that are never reset, so one instance should serve one migration
 * run.
 */
public class FeedMashupMigrator {
    private static final Log log = LogFactory.getLog(FeedMashupMigrator.class);
    private final NLSMessages i18n;
    /**
     * Counts rows whose id and value are both present and not the text "null".
     */
    private int seen = 0;
    /**
     * Counts mashups that either failed migration or had at least one operator changed.
     */
    private int affected = 0;
    /**
     * Counts only mashups that were saved and had an operator changed; a save that only rewrites
     * the version block is not counted.
     */
    private int updated = 0;
    /**
     * Counts both migration failures and exceptions caught while processing a row.
     */
    private int warnings = 0;

    // mashup migrator - currently all the logic is for migration to v2

    private interface MashupMigrator {
        /**
         * Returns true when the operator was changed. On failure it sets reason[0] and returns
         * false. opMap maps operator id to element, and inOpIds holds every id that some operator
         * uses as an input.
         */
        boolean migrateOperator(Element opNode, Map<String, Element> opMap, Set<String> inOpIds, String[] reason) throws Exception;
        /**
         * Used both for the skip test and for the version block written into migrated XML.
         */
        int[] getVersionAsInts();
        String getFullVersionAsString();
        String getBuildNumber();
    }

    public FeedMashupMigrator(NLSMessages nlsMsg) {
        i18n = nlsMsg;
    }

    /**
     * HubExceptions pass through unchanged, and any other Throwable is wrapped, so callers only
     * see HubException.
     */
    protected void migrateMashups20(int[] fromVersion, String fromBuildNumber) throws HubException {
        try {
            MashupMigrator migrator = new MigrateTo20();
            if (skipMigration(fromVersion, migrator)) return; // already at or beyond the target version
            migrateMashups(migrator, fromVersion, fromBuildNumber);
        } catch (HubException he) {
            throw he;
        } catch (Throwable t) {
            throw new HubException(t);
        }
    }

    private boolean skipMigration(int[] fromVersion, MashupMigrator migrator) {
        int[] toVersion = migrator.getVersionAsInts();
        // len is the shorter length, so the loop below indexes within both arrays.
        int len = (toVersion.length > fromVersion.length) ? fromVersion.length : toVersion.length;
        int i =0;
        boolean skipMigration = true;
        // Compares part by part. From {1,5} to {2,0,0,0} stops at part 0 with 1<2, so migration
        // runs. From {3} breaks at 3>2, so it is skipped. From {2,0} matches both parts and is
        // skipped.
        while (i < len) {
            if (fromVersion[i]<toVersion[i]) {skipMigration = false; break;}
            if (fromVersion[i]>toVersion[i]) break;
            i++;
        }
        // to escape migration must have matched parts to at least the shortest version length, and must have matched ALL parts of the From version
        skipMigration = skipMigration && ( (i<len) || (fromVersion.length >= len) );
        if (skipMigration) {
            // fromVersion has as many parts as the stored version string (two for "2.0")
            StringBuffer from = new StringBuffer();
            for (int part : fromVersion) {
                from.append(from.length() > 0 ? "." : "").append(part);
            }
            // The warning shows the dotted from version, e.g. "2.0", next to the migrator's full
            // version string.
            log.warn(i18n.getString("skipped.migration", from.toString(), migrator.getFullVersionAsString()));
        }
        return skipMigration;
    }

    private void migrateMashups(MashupMigrator migrator, int[] fromVersion, String fromBuildNumber) throws HubException {
        ObjectTable ot = null;
        PlugindataTable pdt = null;
        ResourcesTable resources = null;
        List<Map<String,String>> feedMashups = null;
        long begin = System.currentTimeMillis();

        // open current connection, set up data object tables and get list of mashups
        try {
            // Opens the connection that the table objects and the per-mashup transactions use; it
            // is closed after the loop, or right away if loading fails.
            DBHelper.getCurrentConnection();
            pdt = new PlugindataTable();
            resources = new ResourcesTable();
            ot = new ObjectTable();
            // Each row is a map read below by the keys id, value, objectid, pluginid, creatorid
            // and name.
            feedMashups = pdt.getAllObjectsByPluginIdAndName("10", "mashup");
        } catch (Throwable t) {
            DBHelper.closeCurrentConnection();
            throw new HubException("Failed to load list of feed mashups", t);
        }

        String uiXML = null;
        String mashupID = null;
        Map<String,Object> resource = null;
        // One-element arrays act as out parameters of migrateMashup; they are reused across rows
        // because migrateMashup clears both at its start.
        String[] reason = new String[1];
        boolean[] opsChanged = new boolean[1];
        // iterate through feed mashups
        for (Map<String, String> mashup : feedMashups) {

            // commit the database each iteration
            try {
                DBHelper.beginTransaction();

                // check the feed mashup has a UI XML
                mashupID = (String)mashup.get("id");
                // Rows without a usable id or XML are skipped and not counted in seen.
                if ( (mashupID == null) || mashupID.equals("null") ) continue;
                uiXML = (String) mashup.get("value");
                if ( (uiXML == null) || uiXML.equals("null") ) continue;

                seen++;
                // attempt to migrate the UI XML - opsChanged is used to determine if operators were actually changed
                String newUIXML = migrateMashup(uiXML, migrator, fromVersion, fromBuildNumber, opsChanged, reason);
                // A reason means some operator could not be migrated; the row still counts as
                // affected, and the old XML may still be saved with its old version block.
                if (reason[0] != null) { // if we failed
                    affected++;
                    warnings++;
                    log.warn(i18n.getString("unable.to.migrate", getMashupName(mashupID, mashup, ot), reason[0]));
                } else if (opsChanged[0]) { // if we changed the feed
                    affected++;
                }
                // Null is returned only when migration failed and the XML already had a version
                // block, so nothing is written for that row.
                if (newUIXML == null) { // the UI XML is unaffected, move to the next one
                    DBHelper.endTransaction();
                    continue;
                }

                // update the newly changed UI XML, then delete the related resource
                pdt.setAttribute((String) mashup.get("objectid"), (String) mashup.get("pluginid"), (String) mashup.get("creatorid"),
                        (String) mashup.get("name"), newUIXML);
                // After the new XML is stored, the resource row of type "mashup" with this mashup
                // id is deleted.
                resource = resources.getResourceById(mashupID, "mashup");
                if ((resource != null) && !resource.equals("null")) {
                    String resourceId = (String) resource.get("id");
                    if ((resourceId != null) && !resourceId.equals("null")) {
                        resources.deleteResource(resourceId);
                    }
                }

                // A successful migration that changed no operator is still saved, because its
                // version block is updated, but it is not counted here.
                if (opsChanged[0]) updated++;
                DBHelper.endTransaction(); // commit each mashup's changes
            } catch (HubException he) {
                DBHelper.rollbackTransaction();
                warnings++;
                log.warn(i18n.getString("failed.mashup.db.update", getMashupName(mashupID, mashup, ot)), he);
            } catch (Throwable t) {
                DBHelper.rollbackTransaction();
                warnings++;
                log.warn(i18n.getString("failed.mashup.migration", getMashupName(mashupID, mashup, ot)), t);
            }
        }

        long end = System.currentTimeMillis();
        DBHelper.closeCurrentConnection();

        logStats(end-begin);
    }

    private String getMashupName(String mashupID, Map<String, String> mashup, ObjectTable ot) {
        // Falls back to the raw id. With objectid "42" and title "Sales" the name is "Sales
        // (entryid/42)". If the lookup finds nothing it stays "? (entryid/42)". Lookup errors are
        // swallowed so that logging a failure cannot throw.
        String mashupName = mashupID;
        if ((mashup != null) && (ot != null)) {
            try {
                String oid = (String)mashup.get("objectid");
                if ((oid != null) && !oid.equals("null")) {
                    mashupName = "? (entryid/"+oid+")";
                    Map<String,String> object = ot.getObjectById(oid);
                    if (object != null) {
                        mashupName = object.get("title") + " (entryid/"+oid+")";
                    }
                }
            } catch (Throwable t) {}
        }
        return mashupName;
    }

    private String migrateMashup(String uiXML, MashupMigrator migrator, int[] fromVersion, String fromBuildNumber,
            boolean[] opsChanged, String[] reason) throws Exception {
        reason[0] = null; // by default no reason for failure
        opsChanged[0] = false; // by default not changed

        Element oldUIXML = Util.parseXML(uiXML).getDocumentElement();
        // Deep copy: the migrator edits only newUIXML, so oldUIXML stays untouched for the failure
        // path below.
        Element newUIXML = (Element) oldUIXML.cloneNode(true);

        // get used operator ids (works just on the outer level ops)
        Set<String> inOpIds = new HashSet<String>();
        Map<String,Element> opIdToOpNode = new HashMap<String, Element>();
        // Only direct children named operator are collected, and each must carry id and type
        // attributes.
        NodeList ops = newUIXML.getChildNodes(); // assume all operators are actual children
        int n = (ops == null) ? 0 : ops.getLength();
        for (int i = 0; i < n; i++) {
            Node node = ops.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            Element opNode = (Element)node;

            if (opNode.getNodeName().equals("operator")) {
                opIdToOpNode.put(opNode.getAttributeNode("id").getValue(), opNode);
                boolean isTransform = opNode.getAttributeNode("type").getValue().equals("transform");
                // getElementsByTagName searches all descendants, so inputs inside a transform's
                // template are skipped below and do not count as links between top-level
                // operators.
                NodeList nl = opNode.getElementsByTagName("input");
                int n2 = (nl == null) ? 0 : nl.getLength();
                for (int j = 0; j < n2; j++) {
                    Element e = (Element)nl.item(j);
                    if (isTransform && nodeIsInTransformTemplate(e)) continue;
                    // An operator whose id never appears here feeds no other operator, which
                    // adjustXPathForGroupRefs relies on for groupby operators.
                    inOpIds.add(e.getAttributeNode("id").getValue());
                }
            }
        }

        // migrate each operator
        for (Element opNode : opIdToOpNode.values()) {
            if (migrator.migrateOperator(opNode, opIdToOpNode, inOpIds, reason)) {
                opsChanged[0] = true;
            } else {
                if (reason[0] != null) {
                    // migration failed from changes we tried so don't update - even if others succeeded
                    opsChanged[0] = false;
                    break;
                }
            }
        }

        // Takes the first VERSIONINFO in document order that is not inside a transform template;
        // version blocks inside templates belong to the embedded content.
        NodeList nl = newUIXML.getElementsByTagName("VERSIONINFO");
        n = (nl == null) ? 0 : nl.getLength();
        Element prevVInfo = null;
        boolean replace = false;
        for (int i = 0; i < n; i++) {
            prevVInfo = (Element)nl.item(i); // assume only 1 VERSIONINFO node not under a transformation operator (since self-contained)
            if (!nodeIsInTransformTemplate(prevVInfo)) {
                replace = true;
                break;
            }
            // Cleared so that prevVInfo is null when no qualifying block exists.
            prevVInfo = null;
        }

        String result = null;
        // There are three outcomes. On failure with no version block, the original XML gets a
        // from-version block and is saved. On failure with an existing block, null is returned and
        // nothing is saved. On success, the new version block replaces the old one or is appended
        // to the root.
        if ((prevVInfo == null) && (reason[0] != null)) {
            // went wrong - so mark the old UI XML with the old version info and save it
            prevVInfo = getVersionInfo(fromVersion, fromBuildNumber);
            Document oldDoc = oldUIXML.getOwnerDocument();
            // The block was parsed into its own document and must be imported before it can be
            // appended to this one.
            prevVInfo = (Element)oldDoc.importNode(prevVInfo, true);
            oldUIXML.appendChild(prevVInfo);
            result = Util.writeXML2String(oldUIXML);
        } else if (reason[0] == null) {
            // succeeded - so update the version
            Node newVInfo = getVersionInfo(migrator.getVersionAsInts(), migrator.getBuildNumber());
            newVInfo = newUIXML.getOwnerDocument().importNode(newVInfo, true);
            if (replace) {
                // Replaced under its actual parent, which need not be the root element.
                prevVInfo.getParentNode().replaceChild(newVInfo, prevVInfo);
            } else {
                newUIXML.appendChild(newVInfo);
            }
            result = Util.writeXML2String(newUIXML);
        }

        return result;
    }

    private Element getVersionInfo(int[] version, String buildNumber) throws Exception {
        // Starts from the template XML given by MashupUtils.getVersionInfo. A version shorter than
        // four parts is padded with zeros, e.g. {2,0} becomes {2,0,0,0}, and only the first four
        // parts are used.
        Element vInfo = Util.parseXML(MashupUtils.getVersionInfo()).getDocumentElement();
        if (version.length < 4) {
            int[] padded = new int[4];
            System.arraycopy(version, 0, padded, 0, version.length);
            version = padded;
        }
        ProductInfo pi = ProductInfo.getInstance();
        if ((version[0] == pi.getMajorVersion()) && (version[1] == pi.getMinorVersion()) &&
            (version[2] == pi.getMaintVersion()) && (version[3] == pi.getFixpackVersion())) return vInfo;
        NodeList nl = vInfo.getChildNodes();
        int n = nl.getLength();
        for (int i = 0; i < n; i++) {
            Node node = nl.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            Element v = (Element)node;
            String vName = v.getNodeName();
            if (vName.equals("SCHEMAVERSION")) {
                v.setTextContent(version[0]+"."+version[1]);
            } else if (vName.equals("MAJORVERSION")) {
                v.setTextContent(String.valueOf(version[0]));
            } else if (vName.equals("MINORVERSION")) {
                v.setTextContent(String.valueOf(version[1]));
            } else if (vName.equals("MAINTVERSION")) {
                v.setTextContent(String.valueOf(version[2]));
            } else if (vName.equals("FIXPACKVERSION")) {
                v.setTextContent(String.valueOf(version[3]));
            } else if (vName.equals("BUILDNUMBER")) {
                v.setTextContent(buildNumber);
            } else if (vName.equals("BETA")) {
                v.setTextContent("false");
            } else if (vName.equals("FULLVERSION")) {
                v.setTextContent(version[0]+"."+version[1]+"."+version[2]+"."+version[3]+" "+buildNumber);
            }
        }
        return vInfo;
    }

    private boolean nodeIsInTransformTemplate(Element e) {
        // Walks up every ancestor and returns true as soon as the chain mhub:entry, template,
        // operator with type="transform" appears, so nesting at any depth counts.
        Node parent = e.getParentNode();
        while (parent != null) {
            if (parent.getNodeType() == Node.ELEMENT_NODE) {
                // Names are compared as qualified names, so the entry element must use exactly the
                // mhub prefix.
                if (parent.getNodeName().equals("mhub:entry")) {
                    parent = parent.getParentNode();
                    if ((parent != null) && (parent.getNodeType() == Node.ELEMENT_NODE)
                            && parent.getNodeName().equals("template")) {
                        parent = parent.getParentNode();
                        if ((parent != null) && (parent.getNodeType() == Node.ELEMENT_NODE)
                                && parent.getNodeName().equals("operator")) {
                            Attr type = ((Element)parent).getAttributeNode("type");
                            if ((type != null) && type.getNodeValue().equals("transform")) return true;
                        }
                    }
                    // The parent has already moved past the checked nodes, so the step at the end
                    // of the loop is skipped. If the chain breaks, the walk resumes from whichever
                    // node was reached, and a null ends it.
                    continue;
                }
            }
            parent = parent.getParentNode();
        }
        return false;
    }

    private void logStats(long totalTime) {
        // Percentage of affected mashups that were updated, to two decimals: 3 of 8 gives
        // round(3750.0)/100 = 37.5. With nothing affected it reports 100.
        double perc = (affected == 0) ? 100.0 : Math.round(10000.0*updated/affected)/100.0;
        log.warn(i18n.getString("mash.migrate.stats.seen", String.valueOf(seen)));
        log.warn(i18n.getString("mash.migrate.stats.warns", String.valueOf(warnings)));
        log.warn(i18n.getString("mash.migrate.stats.affected", String.valueOf(affected)));
        log.warn(i18n.getString("mash.migrate.stats.updated", String.valueOf(updated)));
        log.warn(i18n.getString("mash.migrate.stats.updpercent", String.valueOf(perc)));
        // Milliseconds are converted to seconds, so 2500 ms is logged as 2.5. All statistics are
        // logged at warn level.
        log.warn(i18n.getString("mash.migrate.stats.time", String.valueOf(((double)totalTime/1000L))));
    }

    // ---- private migrator inner-classes -- only MigrateTo20 defined currently ----

    private class MigrateTo20 implements MashupMigrator {
        /**
         * The array itself is returned by getVersionAsInts; fullVersion appears only in the skip
         * warning.
         */
        private int[] version = new int[] {2, 0, 0, 0};
        private String fullVersion = "2.0.0.0 0";
        private String buildNumber = "0";
        
        public String getBuildNumber() {
            return buildNumber;
        }
        public int[] getVersionAsInts() {
            return version;
        }
        public String getFullVersionAsString() {
            return fullVersion;
        }

        public boolean migrateOperator(Element opNode, Map<String, Element> opMap, Set<String> inOpIds, String[] reason)
                throws Exception {
            // Group references are fixed first; if that fails, the transform option is not added,
            // because the whole mashup will be abandoned.
            boolean changedFlow = adjustXPathForGroupRefs(opNode, opMap, inOpIds, reason);
            if (reason[0] != null) return false;
            String opType = opNode.getAttributeNode("type").getValue();
            if (opType.equals("transform")) {
                // disableSiPByDefault sits left of || so it runs even when changedFlow is already
                // true.
                return disableSiPByDefault(opNode) || changedFlow;
            }
            return changedFlow;
        }

        private boolean adjustXPathForGroupRefs(Element op, Map<String, Element> opMap, Set<String> inOpIds,
                String[] reason) {
            String opType = op.getAttributeNode("type").getValue();
            String opId = op.getAttributeNode("id").getValue();
            // if group op then ensure outputs are grouped
            if (opType.equals("groupby") && !inOpIds.contains(opId)) {
                reason[0] = i18n.getString("grpval.nstval.in.output");
                return false;
            }
            // get groupby ops that are upstream
            Set<String> groupOpIds = new HashSet<String>();
            getGroupOpIdsFromUpstream(opId, opMap, groupOpIds);
            // Without any upstream groupby there is nothing to rewrite, so the method returns
            // false and sets no reason.
            if (groupOpIds.isEmpty()) return false;

            boolean changedSomething = false;
            boolean isTransform = opType.equals("transform");
            NodeList nl = op.getElementsByTagName("param");
            int n = (nl == null) ? 0 : nl.getLength();
            for (int i = 0; i < n; i++) {
                Element param = (Element)nl.item(i);
                if (isTransform && nodeIsInTransformTemplate(param)) continue;
                if (!param.getAttributeNode("type").getValue().equals("xpath")) continue;
                String oldXP = param.getTextContent();
                String xp = oldXP;

                // groupval is checked first, so a path holding both constructs only has its
                // groupval rewritten.
                if (xp.indexOf("mhub:groupval") >= 0) {
                    xp = replaceGroupConstruct(param, "mhub:groupval", opMap, groupOpIds, reason);
                } else if (xp.indexOf("mhub:nestval") >= 0) {
                    xp = replaceGroupConstruct(param, "mhub:nestval", opMap, groupOpIds, reason);
                }

                // A null path fails the operator; a generic reason is set only if
                // replaceGroupConstruct gave none.
                if (xp == null) {
                    // can't change the xpath value so give up on this operator
                    if (reason[0] == null) reason[0] = i18n.getString("path.adjust.failed", param.getTextContent());
                    return false;
                }
                if (!xp.equals(oldXP)) {
                    param.setTextContent(xp);
                    changedSomething = true;
                }
            }
            return changedSomething;
        }

        private String replaceGroupConstruct(Element param, String construct, Map<String, Element> opMap,
                Set<String> groupOpIds, String[] reason) {
            String xp = param.getTextContent();
            // only alter relative paths
            if (!xp.startsWith(construct) && !xp.startsWith("./"+construct) &&
                !xp.startsWith("/mhub:entry/"+construct)) {
                reason[0] = i18n.getString("path.uncertain", xp);
                return null;
            }

            // locate construct in xpath
            int start = xp.indexOf(construct);
            int end = start + construct.length();

            // if the xpath is incomplete don't replace
            if (end == xp.length()) return null;

            // construct is only a prefix of a longer name - leave it alone
            if (Character.isLetter(Character.codePointAt(xp, end))) {
                return xp;
            }

            char c = xp.charAt(end);
            // predicate on the construct
            if (c == '[') {
                return null;
            }

            // if not a step don't change it
            if (c != '/') return null;

            // if a match on an attribute, or value, then resolve the grouped/nested step name from the group ops
            String s = xp.substring(end+1);
            // An attribute or text() step needs the construct replaced by the grouped element's
            // name. For example, "mhub:groupval/@id" against a grouped path
            // "/rss/channel/item/@id" becomes "mhub:item/@id".
            if (s.startsWith("@") || s.startsWith("text()")) {
                // check either group op, on input if there is 1 or more inputs, else all found groups
                Set<String> groupsToCheck = new HashSet<String>();
                // With several upstream groupbys the param's inputid narrows the search. Empty
                // means all of them, an id starting with "groupby" is used alone, and any other id
                // is walked upstream.
                if (groupOpIds.size() > 1) {
                    // multiple sources so need to localise grouping test to input of selected param
                    String iid = param.getAttribute("inputid");
                    if ((iid == null) || iid.equals("")) {
                        groupsToCheck.addAll(groupOpIds);
                    } else if (iid.startsWith("groupby")) {
                        groupsToCheck.add(iid);
                    } else {
                        getGroupOpIdsFromUpstream(iid, opMap, groupsToCheck);
                    }
                } else {
                    groupsToCheck.addAll(groupOpIds);
                }
                // get step - if step has step predicate, strip it
                int pos = s.indexOf("/");
                // The step is cut at the next '/' and any predicate is dropped, so "@id[1]/x"
                // gives "@id".
                String step = (pos < 0) ? s : s.substring(0, pos);
                pos = step.indexOf("[");
                step = (pos < 0) ? step : step.substring(0, pos);
                // iterate through group ops to determine groupby xpath and attempt to match on last step of xpath
                String newXP = null;
                boolean grpVal = construct.equals("mhub:groupval");
                for (String grpOpInput : groupsToCheck) {
                    Element groupOp = opMap.get(grpOpInput);
                    NodeList nl = groupOp.getElementsByTagName("param");
                    int n = (nl == null) ? 0 : nl.getLength();
                    for (int i = 0; i < n; i++) {
                        Element e = (Element)nl.item(i);
                        String eType = e.getAttributeNode("operatorspecific").getValue();
                        // groupval matches only params whose operatorspecific is "grouped", and
                        // nestval only "nested"; every param of the group operator must carry that
                        // attribute.
                        if ((!grpVal || !eType.equals("grouped")) && (grpVal || !eType.equals("nested"))) continue;
                        String exprPath = e.getTextContent();
                        // ignore step predicate if present
                        int pos2 = exprPath.endsWith("]") ? exprPath.lastIndexOf("[") : exprPath.length()-1;
                        pos2 = exprPath.lastIndexOf("/"+step, pos2);
                        // A match at index 0 is ignored. A second match in any checked group
                        // operator makes the path ambiguous.
                        if (pos2 > 0) {
                            if (newXP != null) {
                                reason[0] = i18n.getString("path.ambiguous", xp);
                                return null;
                            }
                            pos = exprPath.lastIndexOf("/", pos2-1);
                            // check if ns prefix exists and remove it if so
                            int pos3 = exprPath.indexOf(":", pos);
                            // This strips a namespace prefix: for "/a/ns:item/@id" the name taken
                            // is "item", not "ns:item".
                            if ((pos3 >= 0) && (pos3 < pos2)) {
                                pos = pos3;
                            }
                            // now check if step predicate exists and remove it if so
                            pos3 = exprPath.lastIndexOf("[", pos2);
                            if (pos3 > pos) {
                                pos2 = pos3;
                            }
                            // substring to remove initial '/<ns_prefix???>:'
                            newXP = xp.replaceFirst(construct, "mhub:"+exprPath.substring(pos+1, pos2));
                        }
                    }
                }
                if (newXP == null) {
                    reason[0] = i18n.getString("path.unresolvable", xp);
                    return null;
                }
                return newXP;
            }

            // an element step must start with a letter, otherwise don't change anything
            if (!Character.isLetter(Character.codePointAt(xp, end+1))) return null;

            // remove the construct
            return xp.substring(0, start)+xp.substring(end+1);
        }

        /**
         * Depth-first walk over input links, with opsToCheck used as a stack whose size
         * numOpsToCheck tracks. It starts at opId without ever adding opId itself. Ids starting
         * with "groupby" are recorded and not walked past. Ids missing from opMap are skipped.
         * There is no visited set, so an operator reachable by two paths is visited twice.
         */
        private void getGroupOpIdsFromUpstream(String opId, Map<String, Element> opMap, Set<String> groupOpIds) {
            String currOpId = null;
            List<String> opsToCheck = new ArrayList<String>();
            int numOpsToCheck = 0;
            do {
                if (currOpId != null) {
                    if (currOpId.startsWith("groupby")) {
                        groupOpIds.add(currOpId);
                        currOpId = (numOpsToCheck==0)?null:opsToCheck.remove(--numOpsToCheck);
                        continue;
                    }
                } else {
                    currOpId = opId;
                }
                Element currOpNode = opMap.get(currOpId);
                if (currOpNode != null) {
                    boolean isTransform = currOpNode.getAttributeNode("type").getValue().equals("transform");
                    NodeList nl = currOpNode.getElementsByTagName("input");
                    int n = (nl == null) ? 0 : nl.getLength();
                    for (int i = 0; i < n; i++) {
                        Element e = (Element)nl.item(i);
                        if (isTransform && nodeIsInTransformTemplate(e)) continue;
                        opsToCheck.add(e.getAttributeNode("id").getValue());
                        numOpsToCheck++;
                    }
                }
                currOpId = (numOpsToCheck==0)?null:opsToCheck.remove(--numOpsToCheck);
            } while (currOpId != null);
        }

        /**
         * If a transform doesn't have the disable_sip parameter then add it with a default value of true
         * if it does then return false to indicate non change made to operator.
         */
        private boolean disableSiPByDefault(Element xformOp) throws Exception {
            // Only direct child option elements are checked, and each must carry a name attribute.
            NodeList nl = xformOp.getChildNodes();
            int n = (nl == null) ? 0 : nl.getLength();
            boolean needToAdd = true;
            for (int i = 0; i < n; i++) {
                Node node = nl.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                Element option = (Element)node;
                if (option.getNodeName().equals("option") &&
                    option.getAttributeNode("name").getNodeValue().equals("disable_sip_logic")) {
                    needToAdd = false;
                    break;
                }
            }

            if (needToAdd) {
                // add the entry
                String disableSiP =
                    "<option xmlns=\"http://ibm.com/mashuphub\" name=\"disable_sip_logic\" value=\"true\"/>";
                Node child = Util.parseXML(disableSiP).getDocumentElement();
                child = xformOp.getOwnerDocument().importNode(child, true);
                xformOp.appendChild(child);

            }
            // An existing option is left as it is, whatever its value, and reports no change.
            return needToAdd;
        }
    }

}
