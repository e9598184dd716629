/*
 * Installs a fixed set of twelve sample mashups into the hub's tables, after first installing the
 * built-in annotators. The constructor derives a host, path and HTTP/HTTPS ports from the
 * configured base URL. Each sample is described by the same index across a group of parallel
 * arrays: title, description, tags, descriptor file, MIME type, and the ids it refers to. install
 * walks those indexes in order and fills each sample's descriptor template through
 * getStringFromFile. It then creates the object and records its relations and dependencies. Some
 * later samples point at earlier ones, so their ids are patched into the arrays once the earlier
 * object exists.
 */
package com.ibm.mashuphub.plugin.mashup;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.controller.PluginController;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.PluginHelper;
import com.ibm.mashuphub.i18n.Messages;
import com.ibm.mashuphub.model.table.AclsTable;
import com.ibm.mashuphub.model.table.AssociationsTable;
import com.ibm.mashuphub.model.table.FeedDependenciesTable;
import com.ibm.mashuphub.model.table.ObjectTable;
import com.ibm.mashuphub.model.table.PlugindataTable;
import com.ibm.mashuphub.model.table.PluginsTable;
import com.ibm.mashuphub.plugin.mashup.utils.MashupMessages;
import com.ibm.mashuphub.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MashupInstaller
{

    final static String copyright()
    {
        return "\n\nLicensed Materials - Property of Example Corp.\nPackage: com.ibm.mashuphub\n(C) Copyright Example Corp. All Rights Reserved.\n\n";
    }

    private static final Log log = LogFactory.getLog(MashupInstaller.class);
    private static final String DEFAULT_HOST = "localhost";
    private static final String DEFAULT_PATH = "/mashuphub/client";

    private String pluginId;
    private String host;
    private int port;
    private int sslPort;
    private String path;
    /**
     * Absolute HTTP and HTTPS roots, plus host:port pairs, that replace the #baseurl, #sslbaseurl
     * and #domain markers in descriptor templates.
     */
    private String baseUrl;
    private String sslBaseUrl;
    private String domain;
    private String sslDomain;

    public MashupInstaller(String pluginId)
    {
        this.pluginId = pluginId;

        String baseUrl = ConfigFileHelper.getBaseURL();
        setup(baseUrl);
    }

    /**
     * Only the host and path are taken from the parsed URL; the ports always come from the
     * configuration, so a port in the base URL is ignored.
     */
    private void setup(String baseUrl)
    {

        try
        {
            URL url = new URL(baseUrl);
            this.host = url.getHost();
            this.path = url.getPath();
        }
        catch (MalformedURLException e)
        {
            log.warn("Doing install setup: ", e);
            // On a malformed URL the defaults are used so the install can still continue.
            this.host = DEFAULT_HOST;
            this.path = DEFAULT_PATH;
        }

        port = ConfigFileHelper.getHttpPort();
        sslPort = ConfigFileHelper.getSslPort();
        domain = this.host + ":" + port;
        sslDomain = this.host + ":" + sslPort;

        this.baseUrl = "http://" + this.host + ":" + port + this.path;
        this.sslBaseUrl = "https://" + this.host + ":" + sslPort + this.path;
    }

    public void install() throws MashupException
    {

        try
        {
            // Runs inside the outer try, so if annotator installation throws, every sample below
            // is skipped and only a log entry records it.
            this.installSystemTAnnotators();

            ObjectTable objTable = new ObjectTable();
            PluginsTable plgTable = new PluginsTable();
            AssociationsTable assocTable = new AssociationsTable();
            FeedDependenciesTable feedTable = new FeedDependenciesTable();

            // Ids of the SQL, XML Document and Excel data source plugins, substituted into
            // #pluginidN markers of the samples built on those sources.
            String sqlPluginId = (String) plgTable.getPluginByName("SQL").get("pluginid");
            String xmlPluginId = (String) plgTable.getPluginByName("XML Document").get("pluginid");
            String excelPluginId = (String) plgTable.getPluginByName("Excel").get("pluginid");

            // Positions of particular samples within the parallel arrays below; they must stay in
            // step with the order of titles and filenames.
            final int PHM_IDX = 0, WM_IDX = 1, IM_IDX = 4, EPM_IDX = 5, APM_IDX = 6, TWAM_IDX = 9, FCBPM_IDX = 10, MAMUM_IDX = 11;
            
            // The sample data feeds installed by the SQL, XML and Excel plugins are found by their
            // localized titles, so the same bundle and locale must be used here as when those
            // feeds were created.
            Messages i18n_sql = Messages.createMsg("com.ibm.mashuphub.plugin.sql.nls.sql", Locale.getDefault());
            Messages i18n_xml = Messages.createMsg("com.ibm.mashuphub.plugin.xml.nls.xml", Locale.getDefault());
            Messages i18n_excel = Messages.createMsg("com.ibm.mashuphub.plugin.excel.nls.excel", Locale.getDefault());
            
            String title_ph = i18n_sql.getString("sample.ph.title");
            String title_cw = i18n_xml.getString("sample.cdw.title");
            String title_npx = i18n_xml.getString("sample.npx.title");
            String title_vc = i18n_excel.getString("sample.vc.title");
            String title_amup = i18n_sql.getString("sample.pluginList.title");
            String title_lomo = i18n_sql.getString("sample.objectList.title");
            
            String[] titles = {
                    MashupMessages.getString("TITLE_PHM"), MashupMessages.getString("TITLE_WM"),
                    MashupMessages.getString("TITLE_CWM"), MashupMessages.getString("TITLE_NPFM"),
                    MashupMessages.getString("TITLE_IM"), MashupMessages.getString("TITLE_EPM"),
                    MashupMessages.getString("TITLE_APM"), MashupMessages.getString("TITLE_SCLM"),
                    MashupMessages.getString("TITLE_DOM"), MashupMessages.getString("TITLE_TWAM"),
                    MashupMessages.getString("TITLE_FCBPM"), MashupMessages.getString("TITLE_MAMUM") };
            String[] descriptions = {
                    MashupMessages.getString("DESCRIPTION_PHM"), MashupMessages.getString("DESCRIPTION_WM"),
                    MashupMessages.getString("DESCRIPTION_CWM"), MashupMessages.getString("DESCRIPTION_NPFM"),
                    MashupMessages.getString("DESCRIPTION_IM"), MashupMessages.getString("DESCRIPTION_EPM"),
                    MashupMessages.getString("DESCRIPTION_APM"), MashupMessages.getString("DESCRIPTION_SCLM"),
                    MashupMessages.getString("DESCRIPTION_DOM"), MashupMessages.getString("DESCRIPTION_TWAM"),
                    MashupMessages.getString("DESCRIPTION_FCBPM"), MashupMessages.getString("DESCRIPTION_MAMUM") };
            String[] tags = {
                    MashupMessages.getString("TAGS_PHM"), MashupMessages.getString("TAGS_WM"),
                    MashupMessages.getString("TAGS_CWM"), MashupMessages.getString("TAGS_NPFM"),
                    MashupMessages.getString("TAGS_IM"), MashupMessages.getString("TAGS_EPM"),
                    MashupMessages.getString("TAGS_APM"), MashupMessages.getString("TAGS_SCLM"),
                    MashupMessages.getString("TAGS_DOM"), MashupMessages.getString("TAGS_TWAM"),
                    MashupMessages.getString("TAGS_FCBPM"), MashupMessages.getString("TAGS_MAMUM") };
            // Descriptor templates read from the plugin's sample directory, one per title at the
            // same index.
            String[] filenames = { "phm.xml", "wm.xml", "cwm.xml", "npfm.xml", "im.xml",
                    "epm.xml", "apm.xml", "sclm.xml", "dom.xml", "twam.xml", "fcbpm.xml", "mamum.xml" };
            String[] mimeTypes = {
                    "application/atom+xml", "application/rss+xml", "application/xml", "application/rss+xml",
                    "application/atom+xml", "application/atom+xml", "application/atom+xml",
                    "application/atom+xml", "application/atom+xml", "application/rss+xml",
                    "application/atom+xml", "application/atom+xml" };

            // these are refs in the .xml descriptor to the data item feeds on which this mashup is dependant

            String[] entry_phm = { (String) objTable.getObjectByTitle(title_ph).get("objectid") };
            // An empty string here replaces #entryid0 with nothing in the template.
            String[] entry_wm = { "" };
            String[] entry_cwm = { (String) objTable.getObjectByTitle(title_cw).get("objectid") };
            String[] entry_npfm = { (String) objTable.getObjectByTitle(title_npx).get("objectid") };
            // Both slots are placeholders; they are overwritten with the ids of the samples at
            // PHM_IDX and WM_IDX once those objects exist.
            String[] entry_im = { "", "" };
            String[] entry_epm = { (String) objTable.getObjectByTitle(title_ph).get("objectid") };
            String[] entry_apm = { "" };
            String[] entry_sclm = { (String) objTable.getObjectByTitle(title_vc).get("objectid") };
            String[] entry_dom = { (String) objTable.getObjectByTitle(title_vc).get("objectid") };
            // No entries, so no #entryidN marker in this template is replaced.
            String[] entry_twam = {};
            String[] entry_fcbpm = { (String) objTable.getObjectByTitle(title_amup).get("objectid"),
                                    (String) objTable.getObjectByTitle(title_lomo).get("objectid") };
            String[] entry_mamum = { (String) objTable.getObjectByTitle(title_lomo).get("objectid") };

            String[][] entryids = { entry_phm, entry_wm, entry_cwm, entry_npfm, entry_im, entry_epm,
                                   entry_apm, entry_sclm, entry_dom, entry_twam, entry_fcbpm, entry_mamum };

            // these are refs in the .xml descriptor to the data source plugins

            String[] plugin_phm = { sqlPluginId };
            String[] plugin_wm = { "" };
            String[] plugin_cwm = { xmlPluginId };
            String[] plugin_npfm = { xmlPluginId };
            // These sources are samples made by this same plugin, so this installer's own plugin
            // id is used.
            String[] plugin_im = { pluginId, pluginId };
            String[] plugin_epm = { sqlPluginId };
            String[] plugin_apm = { pluginId };
            String[] plugin_sclm = { excelPluginId };
            String[] plugin_dom = { excelPluginId };
            String[] plugin_twam = {};
            String[] plugin_fcbpm = { sqlPluginId, sqlPluginId };
            String[] plugin_mamum = { sqlPluginId };

            String[][] pluginids = { plugin_phm, plugin_wm, plugin_cwm, plugin_npfm, plugin_im,
                                    plugin_epm, plugin_apm, plugin_sclm, plugin_dom, plugin_twam, plugin_fcbpm, plugin_mamum };

            // these are refs in the .xml descriptor to the data source objects (including mashups)

            String[] related_phm = { (String) objTable.getObjectByTitle( title_ph ).get("objectid") };
            String[] related_wm = {};
            String[] related_cwm = { (String) objTable.getObjectByTitle( title_cw ).get("objectid") };
            String[] related_npfm = { (String) objTable.getObjectByTitle( title_npx ).get("objectid") };
            // The two empty slots are later filled with the PHM and WM sample ids. The third slot
            // links directly to the SQL sample feed.
            String[] related_im = { "", "", (String) objTable.getObjectByTitle(title_ph).get("objectid") };
            String[] related_epm = { (String) objTable.getObjectByTitle(title_ph).get("objectid") };
            // Slot 0 is later replaced by the EPM sample id.
            String[] related_apm = { "", (String) objTable.getObjectByTitle(title_ph).get("objectid") };
            String[] related_sclm = { (String) objTable.getObjectByTitle(title_vc).get("objectid") };
            String[] related_dom = { (String) objTable.getObjectByTitle(title_vc).get("objectid") };
            // Replaced by the WM sample id once that sample exists.
            String[] related_twam = { "" };
            String[] related_fcbpm = { (String) objTable.getObjectByTitle(title_amup).get("objectid"),
                                    (String) objTable.getObjectByTitle(title_lomo).get("objectid")};
            String[] related_mamum = { (String) objTable.getObjectByTitle(title_lomo).get("objectid")};

            String[][] relatedids = { related_phm, related_wm, related_cwm, related_npfm, related_im,
                                    related_epm, related_apm, related_sclm, related_dom, related_twam, 
                                    related_fcbpm, related_mamum };

            // Parallel to relatedids and patched alongside it, but not read after the patches in
            // this method.
            String[][] relatedTitles = {
                    { title_ph }, {}, { title_cw }, { title_npx }, { "", "", title_ph }, { title_ph },
                    { "", title_ph }, { title_vc }, { title_vc }, { "" }, {title_amup, title_lomo}, { title_lomo }
            };

            // The same creator is recorded on every object, attribute, relation and dependency
            // created below.
            String creator = PluginHelper.getUserNameForInstall();

            // Order matters: PHM (0) and WM (1) run before IM (4), EPM (5) before APM (6), and WM
            // before TWAM (9). This way the ids patched in below are in place before a later
            // sample reads its template and relations.
            for (int i = 0; i < titles.length; ++i)
            {

                try
                {
                    // get the mashup configuration
                    String path = ConfigFileHelper.getApplicationPath()
                            + "server/plugins/com.ibm.mashuphub.plugin.mashup/sample/";
                    // The template is filled before the object is created, using entryids and
                    // pluginids as they stand at this iteration, including ids patched in by
                    // earlier iterations.
                    String content = this.getStringFromFile(path + filenames[i], entryids[i], pluginids[i]);

                    // createObject returns the new object's id, which every later step in this
                    // iteration keys on.
                    String objectid = PluginHelper.createObject(creator, titles[i],
                            descriptions[i], "1.0", tags[i], pluginId, true);

                    objTable.updateMimetype(objectid, mimeTypes[i]);

                    PlugindataTable pdTable = new PlugindataTable();
                    // The filled descriptor is stored as the "mashup" attribute of the new object
                    // under this plugin.
                    pdTable.setAttribute(objectid, pluginId, creator, "mashup", content);

                    // Builds the generation URL from the configured base URL string directly, not
                    // from the host/port values derived in setup.
                    String url = PluginController.createGenerationURL(
 ConfigFileHelper.getBaseURL(), objectid, pluginId);
                    objTable.updateUrl(objectid, url);
                    objTable.setSaved(objectid, 1);

                    if (i == FCBPM_IDX || i == MAMUM_IDX)
                    {
                        // Mark fcbpm and mamum as private
                        AclsTable aclTable = new AclsTable();
                        aclTable.addPrivateAcl(objectid);
                    }
                    // Only one branch can match a given index, and each patch writes into a sample
                    // with a higher index, so that sample picks up the id when its turn comes.
                    if (i == EPM_IDX)
                    {
                        // Link the apm to the epm - this is a post creation step because the
                        // epm id is not known until it is added to the database above.
                        entryids[APM_IDX][0] = objectid;
                        relatedids[APM_IDX][0] = objectid;
                        relatedTitles[APM_IDX][0] = titles[i];

                    } else if (i == PHM_IDX)
                    {
                        // Link the im to the phm - this is a post creation step because the
                        // phm id is not known until it is added to the database above.
                        entryids[IM_IDX][0] = objectid;
                        relatedids[IM_IDX][0] = objectid;
                        // titles[0] is the same as titles[i] here, since this branch runs only
                        // when i is PHM_IDX.
                        relatedTitles[IM_IDX][0] = titles[0];

                    } else if (i == WM_IDX)
                    {
                        // Link the im to the wm and the twam
                        entryids[IM_IDX][1] = objectid;
                        relatedids[IM_IDX][1] = objectid;
                        relatedTitles[IM_IDX][1] = titles[i];
                        // TWAM has no entry markers of its own, so only its relation to WM is
                        // filled in.
                        relatedids[TWAM_IDX][0] = objectid;
                        relatedTitles[TWAM_IDX][0] = titles[i];
                    }

                    // add the relationships
                    for (String r : relatedids[i])
                        assocTable.addRelationForObject(objectid, r, creator);

                    // add the dependencies
                    for (int pos = 0; pos < relatedids[i].length; ++pos)
                    {
                        // The new object is re-read for each position and checked to be a feed or
                        // mashup. A mismatch throws, which skips the rest of this sample's setup
                        // but lets the loop continue with the next sample.
                        Map<String, String> row = objTable.getObjectById(objectid);
                        String type = row.get("objecttype");

                        if (!"feed".equals(type) && !"mashup".equals(type))
                        {
                            throw new IllegalArgumentException(
                                    "Entry to add a dependency is not a feed or mashup.");
                        }

                        // The dependency records the related object's current title as read from
                        // its row.
                        row = objTable.getObjectById(relatedids[i][pos]);
                        type = row.get("objecttype");
                        String title = row.get("title");

                        FeedDependenciesTable table = new FeedDependenciesTable();
                        table.addDependency(objectid, relatedids[i][pos], title, creator);
                    }

                    // Runs only when all earlier steps for this sample succeeded.
                    Util.saveObjectDetailsForSamples(objectid);

                } catch (Exception e)
                {
                    // Failures are isolated per sample. An object created before the failure stays
                    // in place, possibly without its URL, relations or dependencies.
                    log.error("Install failure: (" + titles[i] + "): ", e);
                }
            }

        } catch (Throwable e)
        {
            // Catches Throwable, so no exception from install reaches the caller despite the
            // declared MashupException.
            log.error("Install failure: ", e);
        }
    }

    public void uninstall() throws MashupException
    {
        
    }

    /**
     * Reads a descriptor template and returns it with its placeholders filled, or an empty string
     * if the file cannot be read or closed.
     */
    private String getStringFromFile(String filePath, String[] entryid, String[] pluginid)
    {

        File file = new File(filePath);

        StringBuffer contents = new StringBuffer();
        String returnString = null;
        try
        {

            // The reader is closed in the finally block even if reading or substitution throws.
            BufferedReader br = new BufferedReader(new FileReader(file));
            try
            {

                String line = null;

                // join all trimmed lines into one string
                while ((line = br.readLine()) != null)
                    contents.append(line.trim());

                returnString = contents.toString();

                // These markers are replaced as regular-expression patterns, and every occurrence
                // of each is replaced.
                returnString = returnString.replaceAll("#domain", domain).replaceAll(
                        "#sslbaseurl", sslBaseUrl).replaceAll("#baseurl", baseUrl);

                // Markers are numbered by array position. For example, entryid {"A", "B"} turns
                // #entryid0 into A and #entryid1 into B; markers with no matching element stay in
                // the text.
                int i = 0;
                for (String e : entryid)
                    returnString = returnString.replaceAll("#entryid" + i++, e);

                i = 0;
                for (String p : pluginid)
                    returnString = returnString.replaceAll("#pluginid" + i++, p);

                // Removes tabs and line breaks that survive the trimming above, such as those
                // carried in by substituted values.
                returnString = returnString.replaceAll("[\\t\\n\\r]", "");

            } finally
            {
                br.close();
            }

            return returnString;

        } catch (IOException ex)
        {
            // A missing or unreadable template yields an empty string rather than an error, so the
            // sample is still created with empty content.
            return "";
        }
    }

    /**
     * Hands the built-in annotator definition file (.aog) and its properties file, both from the
     * application's annotator data directory, to the annotator data source for this plugin id.
     */
    private void installSystemTAnnotators() throws Exception
    {
        String path = ConfigFileHelper.getApplicationPath() + HubConstants.ANNOTATORS_DATA_DIR;
        File annotatorInfoFile = new File(path, "builtin-annotators.properties");
        File aogFile = new File(path, "builtin-annotators.aog");

        MhubAnnotatorDataSource annotatorDataSrc = new MhubAnnotatorDataSource(pluginId);
        annotatorDataSrc.installAnnotators(aogFile, annotatorInfoFile);
    }
}
