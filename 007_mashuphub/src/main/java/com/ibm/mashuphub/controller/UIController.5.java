package com.ibm.mashuphub.controller;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mashuphub.fcm.FeedControl;
import com.ibm.mashuphub.fcm.FeedControlException;
import com.ibm.mashuphub.fcm.FeedControlImpl;
import com.ibm.mashuphub.helper.HubHelper;
import com.ibm.mashuphub.helper.ObjectHelper;
import com.ibm.mashuphub.helper.TrackingHelper;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.RequestData;
import com.ibm.mashuphub.model.exception.HubException;
import com.ibm.mashuphub.model.table.AssociationsTable;
import com.ibm.mashuphub.model.table.CommentsTable;
import com.ibm.mashuphub.model.table.FavoritesTable;
import com.ibm.mashuphub.model.table.ObjectdataTable;
import com.ibm.mashuphub.model.table.TagsTable;
import com.ibm.mashuphub.plugin.wsdl.SoapClient;
import com.ibm.mashuphub.security.UserManager;
import com.sonoa.tools.DataFilter;
import com.sonoa.tools.Domain;
import com.sonoa.tools.MatchRuleData;
import com.sonoa.utils.SubnetMaskUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UIController extends MashupHubServlet {

    private static final Log log = LogFactory.getLog(UIController.class);

    private Object viewFeedPolicyFilter(HttpServletRequest request, RequestData rdata) {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();

        // pagination 1: get first entry
        int offset = Integer.parseInt(rdata.getParameter("from", "0"));

        // pagination 2: get amount of entries
        int count = (offset >= 0 ? Integer.parseInt(rdata.getParameter("count", "10")) : -1);

        try {
            FeedControl fcm = FeedControlImpl.getInstance();
            List<DataFilter> lst = fcm.getAllDataFilters();
            final String sortBy = rdata.getParameter("sortBy", "type");
            final String order = rdata.getParameter("sortOrder", "asc");
            class DataFilterComparator implements Comparator<DataFilter> {
                public int compare(DataFilter object1, DataFilter object2) {
                    if ("type".equals(sortBy)) {
                        String o1 = String.valueOf(object1.getFilterType()).toLowerCase();
                        String o2 = String.valueOf(object2.getFilterType()).toLowerCase();
                        return o1.compareTo(o2);
                    } else if ("ftype".equals(sortBy)) {
                        String o1 = String.valueOf(object1.getFeedType()).toLowerCase();
                        String o2 = String.valueOf(object2.getFeedType()).toLowerCase();
                        return o1.compareTo(o2);
                    }
                    return 0;
                }
            }
            Collections.sort(lst, new DataFilterComparator());
            if ("desc".equals(order)) {
                Collections.reverse(lst);
            }

            DataFilter filter = null;

            result.put("code", -5);
            result.put("rows", arr);
            result.put("total", lst.size());

            // pagination 3: skip all entries before offset and stop when count is reached
            for (int i = 0, j = 0; i < (offset + count) && i < lst.size(); i++) {
                filter = lst.get(i);
                if (i >= offset) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", j++);
                    if (Domain.FeedType.atom == filter.getFeedType()) {
                        obj.put("ftypeid", "0");
                        obj.put("ftype", i18n.getString("fcm.feedtype.atom"));
                    } else if (Domain.FeedType.rss == filter.getFeedType()) {
                        obj.put("ftypeid", "1");
                        obj.put("ftype", i18n.getString("fcm.feedtype.rss"));
                    } else if (Domain.FeedType.xml == filter.getFeedType()) {
                        obj.put("ftypeid", "2");
                        obj.put("ftype", i18n.getString("fcm.feedtype.xml"));
                    }
                    if (filter.getFilterType() == DataFilter.FILTER_TYPE.GLOBAL) {
                        obj.put("type", i18n.getString("fcm.type.global"));
                        obj.put("typeid", "0");
                        obj.put("mask", filter.getReplaceValue());
                    } else {
                        obj.put("type", i18n.getString("fcm.type.element"));
                        obj.put("typeid", "1");
                        obj.put("mask", filter.getElementValue());
                    }
                    obj.put("target", filter.getFilter());
                    arr.add(obj);
                }
            }
        } catch (FeedControlException e) {
            log.error(e.getMessage());
            result.put("code", 23);
            result.put("objects", arr);
            result.put("result", e.getLocalizedMessage(rdata.getLocale()));
        }
        return result;
    }

    private Object viewFeedPolicyStatistics(HttpServletRequest request, RequestData rdata) {
        Messages i18n = Messages.createMsg("com.ibm.mashuphub.controller.nls.UIController", rdata.getLocale());
        try {
            return TrackingHelper.getGlobalPolicyStatistics(i18n);
        } catch (HubException e) {
            JSONObject result = new JSONObject();
            String key = ControllerMsgCodes.getMessageId(e.getCode(), "E");
            String msg = TrackingController.getTrackingI18n(rdata).getDisplayableMsg(key);
            result.put("code", 23);
            result.put("result", msg);
            return result;
        }
    }

    private Object addFeedPolicyFilter(HttpServletRequest request, RequestData rdata) throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();

        String typeId = rdata.getParameter("typeid");
        int ftypeId = Integer.parseInt(rdata.getParameter("ftypeid"));
        String mask = rdata.getParameter("mask");
        String target = rdata.getParameter("target");

        try {
            FeedControl fcm = FeedControlImpl.getInstance();

            if ("0".equals(typeId)) {
                switch (ftypeId) {
                    case 0:
                        fcm.addGlobalFilter("atom", target, mask);
                        break;
                    case 1:
                        fcm.addGlobalFilter("rss", target, mask);
                        break;
                    case 2:
                        fcm.addGlobalFilter("xml", target, mask);
                        break;
                }
            }

            if ("1".equals(typeId)) {
                switch (ftypeId) {
                    case 0:
                        fcm.addElementFilter("atom", target, mask, true);
                        break;
                    case 1:
                        fcm.addElementFilter("rss", target, mask, true);
                        break;
                    case 2:
                        fcm.addElementFilter("xml", target, mask, true);
                        break;
                }
            }
        } catch (FeedControlException e) {
            throw e;
        }

        result.put("code", -3);
        result.put("objects", arr);
        result.put("result", i18n.getString("fcm.feed.filter.add"));

        return result;
    }

    private Object updateFeedPolicyFilter(HttpServletRequest request, RequestData rdata) throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            deleteFeedPolicyFilter(request, rdata);
            addFeedPolicyFilter(request, rdata);
        } catch (FeedControlException e) {
            throw e;
        }
        result.put("code", -3);
        result.put("objects", arr);
        result.put("result", i18n.getString("fcm.feed.filter.update"));
        return result;
    }

    private Object deleteFeedPolicyFilter(HttpServletRequest request, RequestData rdata) throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();

        String typeId = rdata.getParameter("typeid");
        int ftypeId = Integer.parseInt(rdata.getParameter("ftypeid"));

        String target = rdata.getParameter("target_old");
        if (target == null || "".equals(target)) {
            target = rdata.getParameter("target");
        }

        try {
            FeedControl fcm = FeedControlImpl.getInstance();

            if ("0".equals(typeId)) {
                switch (ftypeId) {
                    case 0:
                        fcm.deleteGlobalFilter("atom", target);
                        break;
                    case 1:
                        fcm.deleteGlobalFilter("rss", target);
                        break;
                    case 2:
                        fcm.deleteGlobalFilter("xml", target);
                        break;
                }
            }

            if ("1".equals(typeId)) {
                switch (ftypeId) {
                    case 0:
                        fcm.deleteElementFilter("atom", target);
                        break;
                    case 1:
                        fcm.deleteElementFilter("rss", target);
                        break;
                    case 2:
                        fcm.deleteElementFilter("xml", target);
                        break;
                }
            }
        } catch (FeedControlException e) {
            throw e;
        }

        result.put("code", -3);
        result.put("objects", arr);
        result.put("result", i18n.getString("fcm.feed.filter.delete"));

        return result;
    }

    private Object viewIPAddressFilter(HttpServletRequest request, RequestData rdata) {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();

        // pagination 1: get first entry
        int offset = Integer.parseInt(rdata.getParameter("from", "0"));

        // pagination 2: get amount of entries
        int count = (offset >= 0 ? Integer.parseInt(rdata.getParameter("count", "10")) : -1);

        try {
            FeedControl fcm = FeedControlImpl.getInstance();
            List<MatchRuleData> lst = fcm.getAllIPFilters();
            MatchRuleData filter = null;

            result.put("code", -5);
            result.put("rows", arr);
            result.put("total", lst.size());

            final String sortBy = rdata.getParameter("sortBy", "ipaddr");
            final String order = rdata.getParameter("sortOrder", "asc");

            class MatchRuleDataComparator implements Comparator<MatchRuleData> {
                public int compare(MatchRuleData object1, MatchRuleData object2) {
                    if ("ipaddr".equals(sortBy)) {
                        try {
                            return compare(object1.getSourceAddressIP(), object2.getSourceAddressIP());
                        } catch (NumberFormatException e) {
                            log.error("Error comparing, ip cast to int failed.", e);
                            return 0;
                        }
                    } else if ("auth".equals(sortBy)) {
                        String o1 = String.valueOf(object1.getAction()).toLowerCase();
                        String o2 = String.valueOf(object2.getAction()).toLowerCase();
                        return o1.compareTo(o2);
                    }
                    return 0;
                }

                private int compare(String ip1, String ip2) throws NumberFormatException {
                    String[] i1 = ip1.split("[.]");
                    String[] i2 = ip2.split("[.]");
                    for (int i = 0; i < i1.length; i++) {
                        int ii1 = Integer.parseInt(i1[i]);
                        int ii2 = Integer.parseInt(i2[i]);
                        if (ii1 > ii2) {
                            return 1;
                        } else if (ii1 < ii2) {
                            return -1;
                        }
                    }
                    return 0;
                }
            }
            Collections.sort(lst, new MatchRuleDataComparator());
            if ("desc".equals(order)) {
                Collections.reverse(lst);
            }

            MatchRuleData[] matchRule = new MatchRuleData[lst.size()];
            lst.toArray(matchRule);

            // pagination 3: skip all entries before offset and stop when count is reached
            for (int i = 0, j = 0; i < (offset + count) && i < lst.size(); i++) {
                filter = matchRule[i];
                if (i >= offset) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", j++);
                    obj.put("ipaddr", filter.getSourceAddressIP());
                    obj.put("subnet", SubnetMaskUtils.getMaskStr(filter.getMask()));
                    obj.put("auth", filter.getAction());
                    if ("allow".equalsIgnoreCase(filter.getAction())) {
                        obj.put("auth", i18n.getString("fcm.auth.allow"));
                        obj.put("authid", "1");
                    } else {
                        obj.put("auth", i18n.getString("fcm.auth.deny"));
                        obj.put("authid", "0");
                    }
                    arr.add(obj);
                }
            }
        } catch (FeedControlException e) {
            log.error(e.getMessage());
            result.put("code", 23);
            result.put("result", e.getLocalizedMessage(rdata.getLocale()));
        }
        return result;
    }

    private Object addIPAddressFilter(HttpServletRequest request, RequestData rdata) throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();

        String ipaddr = rdata.getParameter("ipaddr");
        String subnetMask = rdata.getParameter("subnet");
        String auth = rdata.getParameter("auth");

        try {
            int mask = SubnetMaskUtils.getMaskValue(subnetMask);
            FeedControl fcm = FeedControlImpl.getInstance();
            if ("1".equals(auth)) {
                fcm.addClientIPFilter(ipaddr, mask, true);
            } else {
                fcm.addClientIPFilter(ipaddr, mask, false);
            }
        } catch (FeedControlException e) {
            throw e;
        }

        result.put("code", 23);
        result.put("objects", arr);
        result.put("result", i18n.getString("fcm.ip.filter.add"));

        return result;
    }

    private Object updateIPAddressFilter(HttpServletRequest request, RequestData rdata) throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            deleteIPAddressFilter(request, rdata);
            addIPAddressFilter(request, rdata);
        } catch (FeedControlException e) {
            throw e;
        }
        result.put("code", 23);
        result.put("objects", arr);
        result.put("result", i18n.getString("fcm.ip.filter.update"));
        return result;
    }

    private Object deleteIPAddressFilter(HttpServletRequest request, RequestData rdata) throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();

        String clientIP = rdata.getParameter("ipaddr_old");
        if (clientIP == null || "".equals(clientIP)) {
            clientIP = rdata.getParameter("ipaddr");
        }

        try {
            FeedControl fcm = FeedControlImpl.getInstance();
            fcm.deleteClientIPFilter(clientIP);
        } catch (FeedControlException e) {
            throw e;
        }

        result.put("code", -3);
        result.put("objects", arr);
        result.put("result", i18n.getString("fcm.ip.filter.delete"));
        return result;
    }

    private Object isPolicyEnabled(HttpServletRequest request, RequestData rdata) throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();
        boolean isPolicyEnabled = false;
        try {
            FeedControl fcm = FeedControlImpl.getInstance();
            isPolicyEnabled = fcm.isPolicyEnabled("MDOSAttackDetector");
            arr.add(isPolicyEnabled);
        } catch (FeedControlException e) {
            throw e;
        }

        result.put("code", -3);
        result.put("objects", arr);
        if (isPolicyEnabled) {
            result.put("result", i18n.getString("fcm.relay.attack.enabled"));
        } else {
            result.put("result", i18n.getString("fcm.relay.attack.disabled"));
        }
        return result;
    }

    private Object enableDisableFeedProtection(HttpServletRequest request, RequestData rdata)
            throws FeedControlException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();
        String value = rdata.getParameter("feedAttack");
        try {
            FeedControl fcm = FeedControlImpl.getInstance();
            fcm.enableDisablePolicy("MDOSAttackDetector", Boolean.parseBoolean(value));
        } catch (FeedControlException e) {
            throw e;
        }

        result.put("code", -3);
        result.put("objects", arr);
        if (Boolean.parseBoolean(value)) {
            result.put("result", i18n.getString("fcm.relay.attack.enabled"));
        } else {
            result.put("result", i18n.getString("fcm.relay.attack.disabled"));
        }
        return result;
    }

    private Object updateServiceMonitor(HttpServletRequest request, RequestData rdata) {
        getNLSBundle(rdata.getLocale());
        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();
        result.put("code", -3);
        result.put("objects", arr);
        result.put("result", "Rate limit value updated ");
        return result;
    }

    private String stuffUpdate(HttpServletRequest request, HttpServletResponse response, RequestData rdata)
            throws ServletException, HubException, IOException {
        ResourceBundle i18n = getNLSBundle(request.getLocale());
        String login = UserManager.getUserLogin();
        String id = rdata.getEntryID();

        if (new FavoritesTable().swapObjectForUser(login, id)) {
            return HubHelper.createJSONResult(-3, i18n.getString("remove.favorite"));
        }
        return HubHelper.createJSONResult(-3, i18n.getString("add.favorite"));
    }

    private String addFavorites(HttpServletRequest request, HttpServletResponse response, RequestData rdata)
            throws ServletException, HubException, IOException {
        ResourceBundle i18n = getNLSBundle(request.getLocale());
        String login = UserManager.getUserLogin();
        String id = rdata.getEntryID();
        if (new FavoritesTable().addObjectForUser(login, id)) {
            return HubHelper.createJSONResult(-3, i18n.getString("add.favorite.success"));
        }
        return HubHelper.createJSONResult(-1, i18n.getString("add.favorite.failure"));
    }

    private String previewSoapRequest(HttpServletRequest request, HttpServletResponse response, RequestData rdata)
            throws ServletException, HubException, IOException {
        getNLSBundle(request.getLocale());
        UserManager.getUserLogin();
        rdata.getEntryID();
        Map<String, String> params = rdata.getAllParameters();
        log.debug("[previewSoapRequest] " + params);
        try {
            String soapenv = SoapClient.previewSoapRequest(params.get("soapBody"), params.get("soapHeader"),
                    params.get("unwrapped").equalsIgnoreCase("true"));
            return HubHelper.createJSONResult(-3, soapenv);
        } catch (Throwable t) {
            return HubHelper.createJSONResult(-1, t.getMessage());
        }
    }

    private String relatedUpdate(HttpServletRequest request, HttpServletResponse response, RequestData rdata)
            throws ServletException, IOException, HubException {
        String id = rdata.getEntryID();
        ResourceBundle i18n = getNLSBundle(request.getLocale());
        Map<String, String> item = ObjectHelper.getItem(id);
        if (!UserManager.ensureEditable(request, response, item)) {
            return null;
        }

        List<String> rel_ids = new ArrayList<String>();
        for (String name : rdata.getAllParameters().keySet()) {
            if ("on".equalsIgnoreCase(rdata.getParameter(name))) {
                rel_ids.add(name);
            }
        }

        new AssociationsTable().updateRelationsForObject(id, rel_ids, UserManager.getUserLogin());
        return HubHelper.createJSONResult(-3, i18n.getString("updated.rels"));
    }

    private String documentationUpdate(HttpServletRequest request, HttpServletResponse response, RequestData rdata)
            throws ServletException, IOException, HubException {
        String id = rdata.getEntryID();
        ResourceBundle i18n = getNLSBundle(request.getLocale());
        Map<String, String> item = ObjectHelper.getItem(id);

        if (!UserManager.ensureEditable(request, response, item)) {
            return null;
        }

        ObjectHelper.updateDocumentation(id, rdata.getParameter("format"), rdata.getParameter("docurl"));
        return HubHelper.createJSONResult(-3, i18n.getString("updated.doc"));
    }

    private String categoriesUpdate(HttpServletRequest request, RequestData rdata) throws HubException {
        String id = rdata.getEntryID();
        ResourceBundle i18n = getNLSBundle(request.getLocale());
        List<String> cat_ids = new ArrayList<String>();
        for (String name : rdata.getAllParameters().keySet()) {
            if ("on".equalsIgnoreCase(rdata.getParameter(name))) {
                cat_ids.add(name);
            }
        }
        ObjectHelper.updateCategories(id, cat_ids, UserManager.getUserLogin());
        return HubHelper.createJSONResult(-3, i18n.getString("updated.cats"));
    }

    private String ratingUpdate(RequestData rdata, String login) throws HubException {
        String id = rdata.getParameter("entryid");
        String value = rdata.getParameter("value");

        ObjectHelper.updateRating(id, value, login);
        Map<String, String> result = new HashMap<String, String>();
        result.put("value", value);
        return HubHelper.createJSONResult(-3, result);
    }

    private String tagsUpdate(RequestData rdata, String login) throws HubException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        String id = rdata.getParameter("entryid");
        String tags = rdata.getParameter("tags");

        tags = tags.replace("&quot;", " ");
        tags = tags.replace("&#039;", " ");
        tags = tags.replace("&#124;", " ");
        tags = tags.replace("|", " ");

        TagsTable table = new TagsTable();
        table.updateTagsForObject(id, login, tags);

        return HubHelper.createJSONResult(-3, i18n.getString("updated.tags"));
    }

    private String commentUpdate(RequestData rdata, String login) throws HubException {
        ResourceBundle i18n = getNLSBundle(rdata.getLocale());
        String id = rdata.getParameter("entryid");
        String title = rdata.getParameter("commentTitle");
        String text = rdata.getParameter("commentText");

        CommentsTable table = new CommentsTable();
        table.addComment(id, title, text, login);
        new ObjectdataTable().registerComment(id);

        return HubHelper.createJSONResult(-3, i18n.getString("added.comment"));
    }
}
