/*
 * Looks up users and groups in a WebSphere virtual member manager repository through the local
 * Service and turns the returned SDO data graphs into plain maps and lists of login names, full
 * names and group names. Each query builds a root data object, adds an entity and/or a control
 * object naming the properties to return, and passes the root to service.get, service.search or
 * service.login. Lookups other than password login run inside ContextManager.runAsSystem. Group
 * member lookups take two steps: a search by cn finds each group's unique name, then a get on that
 * unique name reads the members. The optional searchBase field, when set, is added as a search
 * base to some of the queries.
 */
package com.ibm.mashuphub.security;

import com.ibm.mashuphub.model.table.UserTable;
import com.ibm.websphere.wim.SchemaConstants;
import com.ibm.websphere.wim.Service;
import com.ibm.websphere.wim.client.LocalServiceProvider;
import com.ibm.websphere.wim.util.PasswordUtil;
import com.ibm.websphere.wim.util.SDOHelper;
import com.ibm.ws.security.core.ContextManager;
import com.ibm.ws.security.core.ContextManagerFactory;

import commonj.sdo.DataGraph;
import commonj.sdo.DataObject;

import java.io.ByteArrayOutputStream;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.sdo.EDataGraph;
import org.eclipse.emf.ecore.sdo.impl.DynamicEDataObjectImpl;

/**
 * Implementing SchemaConstants only brings that interface's constants into scope; the string
 * constants below name the repository properties actually read and written.
 */
public class VMMUserManager extends UserManager implements SchemaConstants {
    private final static Log log = LogFactory.getLog(VMMUserManager.class);
    /**
     * Read once when the class loads, so a log level changed later does not switch the debug
     * messages on or off.
     */
    private static boolean isDebug = log.isDebugEnabled();
    private Service service;
    /**
     * When null, no searchBases entry is added and queries run over whatever the repository
     * searches by default.
     */
    private String searchBase = null; // search base for VMMUserManager
    
    private static final String CN = "cn";
    private static final String SN = "sn";
    private static final String UID = "uid";
    private static final String MAIL = "mail";
    private static final String PRINCIPAL_NAME = "principalName";
    private static final String UNIQUE_NAME = "uniqueName";
    private static final String ENTITIES = "entities";
    private static final String MEMBERS = "members";
    private static final String GROUPS = "groups";
    private static final String IDENTIFIER = "identifier";
    
    public VMMUserManager() {
        try {
            // If this fails, the error is logged and service stays null; every later call on it
            // sits inside a try that catches Exception, so those methods log and return null or an
            // empty result instead of throwing.
            service = new LocalServiceProvider(null);
        } catch (Exception e) {
            log.error("Error on instantiation", e);
        }
    }

    /**
     * Runs the no-argument constructor first so the service exists before the search base is
     * stored.
     */
    public VMMUserManager(String searchBase) {
        this();
        this.searchBase = searchBase;
    }
    
    /**
     * Given a group's unique name, returns principalName mapped to "cn sn" for each member, or
     * null if the get fails or the group has no members list. Called once per unique name by
     * searchGroupMembers.
     */
    private Map<String, String> getGroupMembers(final String groupUniqueName) {
        HashMap<String, String> map = null;
        try {
            // identifier
            final DataObject root = SDOHelper.createRootDataObject();
            // The Group entity is identified only by its uniqueName, so the get reads that one
            // group rather than searching.
            DataObject entity = SDOHelper.createEntityDataObject(root, null, "Group");
            DataObject identifier = entity.createDataObject(IDENTIFIER);
            identifier.set(UNIQUE_NAME, groupUniqueName);

            // properties
            DataObject propCtrl = SDOHelper.createControlDataObject(root, null, "PropertyControl");
            propCtrl.getList("properties").add(CN);

            // member control
            DataObject grpMbrCtrl = SDOHelper.createControlDataObject(root, null, "GroupMemberControl");
            grpMbrCtrl.getList("properties").add(PRINCIPAL_NAME);
            grpMbrCtrl.getList("properties").add(CN);
            grpMbrCtrl.getList("properties").add(SN);
            grpMbrCtrl.setInt("level", 0);
            
            DataObject result = null;
            // The anonymous action can use root only because root is final; the get is run through
            // runAsSystem rather than directly.
            PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return service.get(root);
                }

            };

            ContextManager contextMgr = ContextManagerFactory.getInstance();
            result = (DataObject) contextMgr.runAsSystem(action); 

            // Only the first returned entity is read, since a get by unique name targets a single
            // group.
            List entities = result.getList(ENTITIES);
            if (entities != null && entities.size() > 0) {
                DataObject e = (DataObject) entities.get(0);
                List members = e.getList(MEMBERS);
                if (members != null) {
                    map = new HashMap<String, String>();

                    for (int i = 0; i < members.size(); i++) {
                        DataObject member = (DataObject) members.get(i);
                        String loginName = member.getString(PRINCIPAL_NAME);
                        // Cn and sn are joined with one space, so cn "Ann" and sn "Lee" give "Ann
                        // Lee". Members without a principalName are skipped.
                        String fullName = member.getString(CN) + " " + member.getString(SN);
                        if (loginName != null) {
                            map.put(loginName, fullName);
                        }
                    }
                }
            } else {
                if (isDebug) log.debug("getGroupMembers("+groupUniqueName+") - entities is null or empty.");
            }
        } catch (Exception ex) {
            log.error("Error in retrieving members for group '"+groupUniqueName+"'", ex);
        }

        return map;
    }

    /**
     * Doubles each single quote so the value can sit inside the single-quoted literals of a search
     * expression: O'Brien becomes O''Brien. Null passes through as null.
     */
    private static String escapeValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("'", "''");
    }

    /**
     * Serializes the data graph that dataObject belongs to and returns the text. If saving fails,
     * the error is logged and whatever was written so far, possibly nothing, is returned.
     */
    private String dumpGraph(DataObject dataObject) {
        String result = "";
        DataGraph graph = dataObject.getDataGraph();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ((EDataGraph) graph).getDataGraphResource().save(baos, null);
            baos.flush();
        } catch (Exception ex) {
            log.error("Error in graph dump",ex);
        }
        // toString uses the platform default charset to turn the saved bytes into text.
        result = baos.toString();

        return result;
    }

    /**
     * Two modes. With a password, the credentials go to service.login. With a null password, the
     * user is found by mail or uid under the system identity without any password check. Both
     * modes return the same four keys, and both return null on failure or when nothing is found.
     */
    @Override
    protected Map<String, String> _loginUser(String username, String password) {
        HashMap<String, String> map = null;

        if (password != null) {
            try {
                DataObject root = SDOHelper.createRootDataObject();
                
                // Create the person account.
                DataObject pa = SDOHelper.createEntityDataObject(root, null, "PersonAccount");
                pa.set(PRINCIPAL_NAME, username);
                // The password goes into the request as a byte array produced by PasswordUtil, not
                // as the raw string.
                pa.set("password", PasswordUtil.getByteArrayPassword(password));
                
                // Create the control data.
                DataObject loginCtrl = SDOHelper.createControlDataObject(root, null, "LoginControl");
                loginCtrl.getList("properties").add(PRINCIPAL_NAME);
                loginCtrl.getList("properties").add(CN);
                loginCtrl.getList("properties").add(SN);
                loginCtrl.getList("properties").add(MAIL);
                
                // Login is called directly, not through runAsSystem, and its result replaces root.
                root = service.login(root);
                
                List entities = root.getList(ENTITIES);
                if (entities != null) {
                    // The first entity is taken as the logged-in account. A failed login that
                    // throws lands in the catch below, leaving map null.
                    DataObject entity = (DataObject) entities.get(0); 
                    if (entity != null) { 
                        // The permissions value is always the constant "1", whatever the account.
                        map = new HashMap<String, String>();
                        String loginName = entity.getString(PRINCIPAL_NAME);
                        String sn = entity.getString(SN);
                        String cn = entity.getString(CN);
                        String mail = entity.getString(MAIL);
                        String fullName = cn + " " + sn;
                        map.put("username", loginName);
                        map.put("fullname", fullName);
                        map.put("email", mail);
                        
                        // TODO - we need to handle authorization in the future
                        map.put("permissions", "1");
                    }
                }
            } catch (Exception ex) {
                log.error("Error user login.", ex);
            }
        } else {
            // With no password, the method only looks the user up and does not authenticate.
            try {
                DataObject root = SDOHelper.createRootDataObject();
                DataObject searchCtrl = SDOHelper.createControlDataObject(root, null, "SearchControl");
                searchCtrl.getList("properties").add(PRINCIPAL_NAME);
                searchCtrl.getList("properties").add(CN);
                searchCtrl.getList("properties").add(SN);
                searchCtrl.getList("properties").add(MAIL);
                // Restricts the lookup to the configured search base when one is set.
                if (searchBase != null) {
                    searchCtrl.getList("searchBases").add(searchBase);
                }
                
                String value = escapeValue(username);
                // Matches a PersonAccount whose mail or uid equals the escaped name. For input
                // jdoe the expression is @xsi:type='PersonAccount' and (mail='jdoe' or
                // uid='jdoe').
                searchCtrl.setString("expression", "@xsi:type='PersonAccount' and ("
                        + MAIL + "='" + value + "' or " + UID + "='" + value+"')");

                DataObject result = null;
                PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        return service.search(root);
                    }

                };

                ContextManager contextMgr = ContextManagerFactory.getInstance();
                result = (DataObject) contextMgr.runAsSystem(action);

                // When several accounts match, only the first is used; an empty or missing list
                // leaves map null.
                List entities = result.getList(ENTITIES);
                if (entities != null && entities.size() > 0) {
                    map = new HashMap<String, String>();
                    DataObject entity = (DataObject) entities.get(0); 
                    if (entity != null) { 
                        // The map is created again here, so the instance made two lines above is
                        // replaced before anything is put in it.
                        map = new HashMap<String, String>();
                        String loginName = entity.getString(PRINCIPAL_NAME);
                        String sn = entity.getString(SN);
                        String cn = entity.getString(CN);
                        String mail = entity.getString(MAIL);
                        String fullName = cn + " " + sn;
                        map.put("username", loginName);
                        map.put("fullname", fullName);
                        map.put("email", mail);
                        
                        // TODO - we need to handle authorization in the future
                        map.put("permissions", "1");
                    }            
                } else {
                    if (isDebug) log.debug("_loginUser("+username+") - entities is null or empty.");
                }

            } catch (Exception ex) {
                log.error("Login failure for user: '" + username + "'", ex);
            }
        }

        return map;
    }

    /* get a list of all groups */
    @Override
    public List<String> getGroups(int max) {
        // Passes the wildcard "*" with max 0, which searchGroups treats as no limit, and exact
        // true, which keeps the wildcard unchanged; the max argument is not forwarded.
        return searchGroups("*", 0, true);
    }

    // search returns 'group display name'; we need group uniquename for use with group members
    // in order to do that, we need to do a regular search on the group and
    // get the uniquename values to pass for group members
    private List<String> getGroupUniqueName(String group, boolean exact) {
        // Returns the uniqueName of every group whose cn matches, an empty list if the search
        // returns an empty entities list, and null if it returns none or fails. This search adds
        // no searchBases entry.
        ArrayList<String> uname = null;
        try {
            String pattern = group;
            // Non-exact names are wrapped in wildcards for a contains match: "dev" becomes
            // "*dev*". The single "*" and exact names are left unchanged.
            if (!"*".equals(pattern) && !exact) {
                pattern = "*" + pattern + "*";
            }
            DataObject root = SDOHelper.createRootDataObject();
            DataObject searchCtrl = SDOHelper.createControlDataObject(root, null, "SearchControl");
            searchCtrl.getList("properties").add(CN);
            // Only the asterisks added here act as wildcards. Quotes in the name are escaped, so
            // they cannot end the cn literal.
            searchCtrl.setString("expression", "@xsi:type='Group' and cn='" + escapeValue(pattern) + "'");

            DataObject result = null;
            PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return service.search(root);
                }

            };

            ContextManager contextMgr = ContextManagerFactory.getInstance();
            result = (DataObject) contextMgr.runAsSystem(action);

            List entities = result.getList(ENTITIES);
            if (entities != null) {
                uname = new ArrayList<String>();
                for (int i = 0; i < entities.size(); i++) {
                    DataObject entity = (DataObject) entities.get(i);
                    // The identifier is cast to the EMF implementation class to read uniqueName; a
                    // different runtime type throws ClassCastException, which the catch logs.
                    DynamicEDataObjectImpl identifier = (DynamicEDataObjectImpl) entity.get(IDENTIFIER);
                    uname.add(identifier.getString(UNIQUE_NAME));
                }
            } else {
                if (isDebug) log.debug("getGroupUniqueName("+group+") - entities is null.");
            }
        } catch (Exception ex) {
            log.error("Error retrieving unique group name '" + group +"'",ex);
        }
        return uname;
    }

    /* returns a map of usernames/group members */
    @Override
    public Map<String, String> searchGroupMembers(String group, int max, boolean exact) {
        // Always returns a map, empty when no group matches, so callers need not check for null,
        // unlike the other lookups.
        HashMap<String, String> result = new HashMap<String, String>();
        List<String> uname = getGroupUniqueName(group, exact);
        int count = 0;
        // The null check in the loop condition handles a failed unique name lookup, which ends the
        // loop at once.
        for (int i = 0; uname != null && i < uname.size(); i++) {
            Map<String, String> members = getGroupMembers(uname.get(i));
            // A max of zero means no limit: every member of every matching group is merged, and a
            // later group overwrites duplicate logins.
            if ((max == 0) && (members != null)) {
                result.putAll(members);
            } else if (members != null) {
                Iterator it = members.keySet().iterator();
                // A positive max is a total across all groups, because count persists between
                // groups. With max 5 and two groups of 3 members, all 3 of the first and 2 of the
                // second are kept; which 2 depends on HashMap iteration order.
                while (count < max && it.hasNext()) {
                    String key = (String) it.next();
                    if (key != null) {
                        result.put(key, members.get(key));
                        ++count;
                    }
                }
            }
        }
        
        return result;
    }

    @Override
    public List<String> searchGroups(String group, int max, boolean exact) {
        ArrayList<String> list = null;

        // Same wildcard rule as getGroupUniqueName: a non-exact "dev" searches cn='*dev*'.
        String pattern = group;
        if (!"*".equals(pattern) && !exact) {
            pattern = "*" + pattern + "*";
        }

        try {
            DataObject root = SDOHelper.createRootDataObject();
            DataObject searchCtrl = SDOHelper.createControlDataObject(root, null, "SearchControl");
            searchCtrl.getList("properties").add(CN);
            searchCtrl.setString("expression", "@xsi:type='Group' and cn='" + escapeValue(pattern) + "'");
            // Unlike getGroupUniqueName, this group search is limited to the configured search
            // base when one is set.
            if (searchBase != null) {
                searchCtrl.getList("searchBases").add(searchBase);
            }

            DataObject result = null;
            PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return service.search(root);
                }

            };

            ContextManager contextMgr = ContextManagerFactory.getInstance();
            result = (DataObject) contextMgr.runAsSystem(action);
            List entities = result.getList(ENTITIES);
            if (entities != null) {
                list = new ArrayList<String>();
                int sz = entities.size();
                // A positive max truncates to the first max entities, so with 12 results and max
                // 10 only 10 are read; a max of zero or less keeps all 12. Entities without a cn
                // are then dropped, so the list can be shorter than the limit.
                sz = (sz > max && max > 0) ? max : sz; // limit to max when max is positive

                for (int i = 0; i < sz; i++) {
                    DataObject entity = (DataObject) entities.get(i);
                    String groupName = entity.getString("cn");
                    if (groupName != null) {
                        list.add(groupName);
                    }
                }
            } else {
                if (isDebug) log.debug("searchGroups("+group+") - entities is null.");
            }
        } catch (Exception ex) {
           log.error("Error in group search for group '"+group+"'",ex);
        }

        return list;
    }

    /**
     * Looks up the account whose uid equals user and returns its repository uniqueName, or null
     * when none is found or the search fails. No searchBases entry is added.
     */
    private String getUserUniqueName(String user) {
        String uname = null;
        try {
            DataObject root = SDOHelper.createRootDataObject();
            DataObject searchCtrl = SDOHelper.createControlDataObject(root, null, "SearchControl");
            searchCtrl.getList("properties").add(UID);
            // The uid is matched exactly: it is escaped but never wrapped in wildcards.
            searchCtrl.setString("expression", "@xsi:type='PersonAccount' and "+UID+"='" + escapeValue(user) + "'");

            PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return service.search(root);
                }

            };

            DataObject result = null;

            ContextManager contextMgr = ContextManagerFactory.getInstance();
            result = (DataObject) contextMgr.runAsSystem(action);

            List entities = result.getList(ENTITIES);
            // When several accounts share the uid, the first one returned wins.
            if (entities != null && entities.size() > 0) {
                DataObject entity = (DataObject) entities.get(0);
                DynamicEDataObjectImpl identifier = (DynamicEDataObjectImpl) entity.get(IDENTIFIER);
                uname = identifier.getString(UNIQUE_NAME);
            } else {
                if (isDebug) log.debug("getUserUniqueName("+user+") - entities is null or empty.");
            }
        } catch (Exception ex) {
            log.error("Fail to get unique name for user '"+user+"'",ex);
        }

        return uname;
    }

    @Override
    protected List<String> _getGroupsForUser(final String user) {
        // Resolves the login to a unique name first, because the group membership get identifies
        // the person by uniqueName, not by uid.
        ArrayList<String> list = null;

        final String uname = getUserUniqueName(user);
        // Null here also covers a failed lookup in getUserUniqueName, since that method logs
        // errors and returns null.
        if (uname == null) {
            return null; // no unique name found for this user
        }

        try {
            final DataObject root = SDOHelper.createRootDataObject();
            DataObject entity = SDOHelper.createEntityDataObject(root, null, "PersonAccount");
            DataObject identifier = entity.createDataObject(IDENTIFIER);
            identifier.setString(UNIQUE_NAME, uname);

            // GroupMembershipControl asks the get to return the groups the person belongs to, each
            // with its cn.
            DataObject groupCtrl = SDOHelper.createControlDataObject(root, null, "GroupMembershipControl");
            groupCtrl.getList("properties").add(CN);
            if (searchBase != null) {
                groupCtrl.getList("searchBases").add(searchBase);
            }

            PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return service.get(root);
                }

            };

            DataObject result = null;
            ContextManager contextMgr = ContextManagerFactory.getInstance();
            result = (DataObject) contextMgr.runAsSystem(action);

            List entities = result.getList(ENTITIES);
            if (entities != null && entities.size() > 0) {
                DataObject e = (DataObject) entities.get(0);
                // The person's groups come back in the groups list of the first entity; groups
                // without a cn are skipped.
                List members = e.getList(GROUPS);
                if (members != null) {
                    list = new ArrayList<String>();

                    for (int i = 0; i < members.size(); i++) {
                        DataObject member = (DataObject) members.get(i);
                        String group = member.getString(CN);
                        if (group != null) {
                            list.add(group);
                        }
                    }
                }
            } else {
                if (isDebug) log.debug("_getGroupsForUser("+user+") - entities is null or empty");
            }

        } catch (Exception ex) {
            log.error("Error getting groups for user '"+user+"'",ex);
        }

        return list;
    }


    @Override
    public boolean validUser(String username, String password) {
        //Don't validate against the password if we are only checking for user login.
        if (password == null) {
            //Make sure that the username is not null.
            if (username == null) {
                // A null username is rejected before the user table is queried.
                return false;
            }
            //Retrieve the user by login name.
            UserTable ut = new UserTable();
            // Without a password, validity means only that the login exists in the application's
            // own user table; the repository is not queried.
            Map<String, String> row = ut.getUserByLogin(username, null);
            //user did not exist so return false.
            if (row == null) {
                return false;
            }
            return true;
        }

        //user supplied a password, see if user is valid using the password provided.
        Map map = _loginUser(username, password);
        // With a password, the user is valid exactly when _loginUser returns a map, that is, when
        // the repository login succeeds and returns an entity.
        if (map != null) {
            //valid login
            return true;
        }
        //Login unsuccessful.
        return false;
    }

    @Override
    public Map<String, String> searchUsers(String user, int max, boolean admins, boolean exact) {
        // Returns a map of userlogins/fullname including auto-complete.
        HashMap<String, String> map = null;
        
        // Non-exact input becomes a contains pattern: "ann" matches "*ann*" in uid, cn or mail.
        // The admins argument does not affect the query.
        String pattern = user;
        if (!"*".equals(pattern) && !exact) {
            pattern = "*" + pattern + "*";
        }

        try {
            DataObject root = SDOHelper.createRootDataObject();
            DataObject searchCtrl = SDOHelper.createControlDataObject(root, null, "SearchControl");
            searchCtrl.getList("properties").add(PRINCIPAL_NAME);
            searchCtrl.getList("properties").add(CN);
            searchCtrl.getList("properties").add(SN);
            if (searchBase != null) {
                searchCtrl.getList("searchBases").add(searchBase);
            }
            String value = escapeValue(pattern);
            // The same escaped pattern is compared against uid, cn and mail; an account matching
            // on any one of them is returned.
            searchCtrl.setString("expression", "@xsi:type='PersonAccount' and ("
                    + UID + "='" + value + "' or "+CN+"='" + value + "' or "+MAIL+"='"+ value + "')");

            DataObject result = null;
            PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return service.search(root);
                }

            };

            ContextManager contextMgr = ContextManagerFactory.getInstance();
            result = (DataObject) contextMgr.runAsSystem(action);
            List entities = result.getList(ENTITIES);            
            if (entities != null) {
                map = new HashMap<String, String>();

                int sz = entities.size();
                // Same truncation rule as searchGroups: the limit applies to entities read, so
                // skipped accounts without a principalName can leave fewer than max entries.
                sz = (sz > max && max > 0) ? max : sz; // limit to max when max is positive
          
                for (int i = 0; i < sz; i++) {
                    DataObject entity = (DataObject) entities.get(i);

                    String loginName = entity.getString(PRINCIPAL_NAME);
                    String sn = entity.getString(SN);
                    String cn = entity.getString(CN);
                    String fullName = cn + " " + sn;
                    // Logins returned more than once keep the full name from their last
                    // occurrence.
                    if (loginName != null) {
                        map.put(loginName, fullName);
                    }
                }
            } else {
                if (isDebug) log.debug("searchUsers("+user+") - entities is null.");
            }
        } catch (Exception ex) {
            log.error("Error searching for user '"+user+"'", ex);
        }

        return map;
    }


    /* returns a map of all user logins/full names */
    @Override
    public Map<String, String> getUsers(int max, boolean admins) {
        // Calls searchUsers with "*", the caller's max and exact true, so the wildcard is not
        // wrapped again; the admins argument is not forwarded and true is passed instead.
        return searchUsers("*", max, true, true);
    }

    /**
     * Returns the search base currently applied to the queries that use it; null means none.
     */
    public String getSearchBase() {
        return searchBase;
    }

    /**
     * Changes take effect on the next query; queries already running keep the base they read.
     */
    public void setSearchBase(String searchBase) {
        this.searchBase = searchBase;
    }
}
