/*
 * Command-line tool that changes one hub setting, given as "-name value", in the config file in
 * the working directory. It loads the file, checks the option name and that the database is
 * reachable, and copies the current values. It replaces the one named value, then saves the
 * changed values under a lock on ConfigFileHelper. When the host or a port changed, it rewrites
 * feed and mashup URLs in the database inside a transaction, and restores the old host and port
 * settings if that fails. Results are printed as messages looked up from the tools resource
 * bundle.
 */
package com.ibm.mashuphub.tools;

import com.ibm.mashuphub.HubConstants;
import com.ibm.mashuphub.data.DBHelper;
import com.ibm.mashuphub.data.DataSrcFactory;
import com.ibm.mashuphub.helper.ConfigFileHelper;
import com.ibm.mashuphub.helper.FeedControlHelper;
import com.ibm.mashuphub.model.exception.HubException;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

public class ConfigFileUtil {

    /**
     * Exactly one option and one value are accepted per run. Errors are reported as printed
     * messages and main returns, so there is no exception or exit status.
     */
    public static void main(String[] args) {
        if (args.length != 2) {
            printUsage();
            return;
        }

        // The config file is resolved against the current working directory, so the tool must be
        // started from the directory that holds it.
        String workDir = System.getProperty("user.dir") + System.getProperty("file.separator");
        File config = new File(workDir + HubConstants.CONFIG_FILE);

        if (!config.exists() || !config.canRead()) {
            printMessage("CDHUB16106.configUpdate.initFailed");
            return;
        }

        try {
            // Fills ConfigFileHelper's settings, which every getter and setter below reads and
            // writes.
            ConfigFileHelper.loadConfigFile(new FileInputStream(config));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        String paramName = (args[0] != null) && (args[0].length() > 0) ? args[0].trim() : "";
        // An empty value is rejected by every option except -mashupBuilderUrl, where it sets the
        // URL to the empty string.
        String paramValue = ((args.length == 2) && (args[1] != null) && (args[1].length() > 0)) ? args[1].trim() : "";

        //Start with hyphen ("-"),
        if (!paramName.startsWith("-")) {
            printMessage("CDHUB16103.configUpdate.failed.invalidArgument");
            return;
        }

        // Names are compared case-insensitively, so -HTTPPORT is accepted as -httpPort.
        if (!paramName.equalsIgnoreCase("-hostName")
                && !paramName.equalsIgnoreCase("-httpPort")
                && !paramName.equalsIgnoreCase("-sslPort")
                && !paramName.equalsIgnoreCase("-ajaxTimeout")
                && !paramName.equalsIgnoreCase("-uploadTimeout")
                && !paramName.equalsIgnoreCase("-urlConnectionTimeout")
                && !paramName.equalsIgnoreCase("-mashupBuilderUrl")
                ) {
            printMessage("CDHUB16103.configUpdate.failed.invalidArgument");
            return;

        }

        // Opens a connection only to confirm the database is reachable before anything is changed.
        Connection conn = DataSrcFactory.getDataSource(true).getConnection();
        if (conn == null) {
            printMessage("CDHUB1448E.hubie.export.db.conn.problem");
            return;
        }

        // Each current value acts as the default. Only the branch for the named option replaces
        // its copy, so the others are written back unchanged.
        int httpPort = ConfigFileHelper.getHttpPort();
        int sslPort = ConfigFileHelper.getSslPort();
        String hostname = ConfigFileHelper.getHostFromUrl(ConfigFileHelper.getBaseURL());
        int ajaxTimeout = ConfigFileHelper.getAjaxTimeout();
        int uploadTimeout = ConfigFileHelper.getUploadTimeout();
        int urlConnectionTimeout = ConfigFileHelper.getUrlConnectionTimeout();
        String lotusMum = ConfigFileHelper.getMashupBuilderURL();
        // a missing mashup builder URL is treated as empty
        lotusMum = (lotusMum == null) ? "" : lotusMum;
        // Captured before any setter runs: the database rewrite and the restore path need the
        // pre-change host and server names.
        String oldHostname = hostname;
        Set<String> oldServerNames = ConfigFileHelper.getServerNames();
        boolean baseUrlUpdate = false;

        if ("-hostName".equalsIgnoreCase(paramName)) {
            //Value must not be empty.
            if (paramValue.length() == 0) {
                printMessage("CDHUB16101.configUpdate.emptyHostname");
                return;
            }
            // The value was already trimmed when it was read. A host equal to the current one
            // leaves baseUrlUpdate false, so neither the file's URL nor the database is touched.
            if (!paramValue.trim().equals(hostname)) {
                hostname = paramValue;
                baseUrlUpdate = true;
            }
        } else if ("-httpPort".equalsIgnoreCase(paramName)) {
            //Value must not be empty
            if (paramValue.length() == 0) {
                printMessage("CDHUB16104.configUpdate.failed.invalidPort");
                return;
            }
            try {
                // The value is rejected if it is not numeric, zero or negative, or equal to the
                // current SSL port. With SSL port 443, "-httpPort 443" prints invalidPort. A value
                // equal to the current HTTP port changes nothing.
                int port = Integer.parseInt(paramValue);
                // and not the same as sslport
                if ((port <= 0) || (port == sslPort)) {
                    printMessage("CDHUB16104.configUpdate.failed.invalidPort");
                    return;
                }
                if (port != ConfigFileHelper.getHttpPort()) {
                    //new setting is different from existing one
                    baseUrlUpdate = true;
                    httpPort = port;
                }
            } catch (NumberFormatException nfex) {
                printMessage("CDHUB16104.configUpdate.failed.invalidPort");
                return;
            }

        } else if ("-sslPort".equalsIgnoreCase(paramName)) {
            //Value must not be empty
            if (paramValue.length() == 0) {
                printMessage("CDHUB16104.configUpdate.failed.invalidPort");
                return;
            }
            try {
                int port = Integer.parseInt(paramValue);
                // and not the same as httpport
                if ((port <= 0) || (port == httpPort)) {
                    printMessage("CDHUB16104.configUpdate.failed.invalidPort");
                    return;
                }
                if (port != ConfigFileHelper.getSslPort()) {
                    //new setting is different from existing one
                    baseUrlUpdate = true;
                    sslPort = port;
                }
            } catch (NumberFormatException nfex) {
                printMessage("CDHUB16104.configUpdate.failed.invalidPort");
                return;
            }
        } else if ("-ajaxTimeout".equalsIgnoreCase(paramName)) {
            if (paramValue.length() <= 0) {
                printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
                return;
            }
            try {
                // Timeouts are given in seconds and stored in milliseconds: 30 becomes 30000. Zero
                // fails the check below, and so does 3000000, whose product 3000000000 overflows
                // int to a negative number.
                ajaxTimeout = Integer.parseInt(paramValue);
                ajaxTimeout = ajaxTimeout * 1000;
                if (ajaxTimeout <= 0) {
                    printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
                    return;
                }
            } catch (NumberFormatException nfex) {
                printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
                return;
            }

        } else if ("-uploadTimeout".equalsIgnoreCase(paramName)) {
            if (paramValue.length() <= 0) {
                printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
                return;
            }
            try {
                // Uses the same seconds-to-milliseconds rule and check as the Ajax timeout.
                uploadTimeout = Integer.parseInt(paramValue);
                uploadTimeout = uploadTimeout * 1000;
                if (uploadTimeout <= 0) {
                    printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
                    return;
                }
            } catch (NumberFormatException nfex) {
                printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
                return;
            }

        } else if ("-urlConnectionTimeout".equalsIgnoreCase(paramName)) {
            if (paramValue.length() <= 0) {
                printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
                return;
            }
            try {
                // Uses the same seconds-to-milliseconds rule and check as the Ajax timeout.
                urlConnectionTimeout = Integer.parseInt(paramValue);
                urlConnectionTimeout = urlConnectionTimeout * 1000;
                if (urlConnectionTimeout <= 0) {
                    printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
                    return;
                }
            } catch (NumberFormatException nfex) {
                printMessage("CDHUB16105.configUpdate.failed.invalidNumber");
                return;
            }

        } else if ("-mashupBuilderUrl".equalsIgnoreCase(paramName)) {
            // tbd url validation
            lotusMum = paramValue;
        }

        String baseURL = "https://" + hostname + ((sslPort == 443) ? "" : ":" + sslPort) + "/mashuphub/client";

        // These are read before the setters run, so they still hold the old ports, even though the
        // local httpPort or sslPort may already hold the new one.
        int oldHTTPPort = ConfigFileHelper.getHttpPort();
        int oldSSLPort = ConfigFileHelper.getSslPort();
        // update the configuration file
        try {
            // Holding the class monitor keeps the setters and the save together with respect to
            // other code that locks ConfigFileHelper. Each value is set only when it differs from
            // the stored one.
            synchronized (ConfigFileHelper.class) {
              if (baseUrlUpdate) {
                  ConfigFileHelper.setHttpPort(httpPort);
                  ConfigFileHelper.setSslPort(sslPort);
                  ConfigFileHelper.setBaseURL(baseURL);
              }
              if (ajaxTimeout != ConfigFileHelper.getAjaxTimeout()) {
                  ConfigFileHelper.setAjaxTimeout(ajaxTimeout);
              }
              if (uploadTimeout != ConfigFileHelper.getUploadTimeout()) {
                  ConfigFileHelper.setUploadTimeout(uploadTimeout);
              }
              if (urlConnectionTimeout != ConfigFileHelper.getUrlConnectionTimeout()) {
                  ConfigFileHelper.setUrlConnectionTimeout(urlConnectionTimeout);
              }
              if (!lotusMum.equals(ConfigFileHelper.getMashupBuilderURL())) {
                ConfigFileHelper.setMashupBuilderURL(lotusMum);
            }
                // Writes every setting back to the file, including the unchanged ones.
                ConfigFileHelper.saveConfigFile(config.getAbsolutePath());
            }

            // update the database
            if (baseUrlUpdate) {
                try {
                    DBHelper.beginTransaction();
                    // Host and port are read back from ConfigFileHelper, which now holds the new
                    // values from the setters above.
                    FeedControlHelper.configFeedUrls(ConfigFileHelper.getHostNameFromBaseUrl(), Integer.valueOf(ConfigFileHelper.getSslPort()).toString());
                    // Receives the ports and server names captured before this run's changes.
                    FeedControlHelper.configMashupUrls(oldHTTPPort, oldSSLPort, oldServerNames);
                    DBHelper.endTransaction();
                } catch (Throwable t) {
                    // restore the previous settings
                    DBHelper.rollbackTransaction();
                    // Restoring host, ports and base URL is enough: baseUrlUpdate is set only by
                    // -hostName, -httpPort or -sslPort, and one option per run means no other
                    // setting changed.
                    baseURL = "https://" + oldHostname + ((oldSSLPort == 443) ? "" : ":" + oldSSLPort) + "/mashuphub/client";
                    ConfigFileHelper.setHttpPort(oldHTTPPort);
                    ConfigFileHelper.setSslPort(oldSSLPort);
                    ConfigFileHelper.setBaseURL(baseURL);
                    ConfigFileHelper.saveConfigFile(config.getAbsolutePath());
                    printMessage("CDHUB16100.configUpdate.failed");
                    return;
                } finally {
                    // Runs after both success and failure, so later factory use builds a fresh
                    // data source.
                    DataSrcFactory.reset();
                }
            }

        } catch (HubException hubex) {
            // Failures from saving the file, or from the restore steps themselves, end here with
            // the generic failure message.
            printMessage("CDHUB16100.configUpdate.failed");
            return;
        }  catch (Exception ex) {
            printMessage("CDHUB16100.configUpdate.failed");
            return;
        }

        printMessage("CDHUB1609F.configUpdate.success");

    }

    /**
     * The script name comes from os.name: hubconfig.bat when it contains WINDOWS in any case,
     * otherwise hubconfig.sh. A null or empty os.name leaves batchFile null, which prints as
     * "null".
     */
    public static void printUsage() {
        ResourceBundle rbundle = ResourceBundle.getBundle(
                "com.ibm.mashuphub.tools.nls.tools", Locale.getDefault());
        String usage = rbundle.getString("CDHUB1433I.hubie.command.help.usage");
        String propName = "-" + rbundle.getString("CDHUB16107.configUpdate.paramName");
        String propVal = rbundle.getString("CDHUB16108.configUpdate.paramVal");

        String exampleText = rbundle
                                          .getString("CDHUB1443I.hubie.command.help.example");
        String ex1 = "-" + rbundle.getString("CDHUB16109.configUpdate.example1");
        String ex2 = "-" + rbundle.getString("CDHUB1610A.configUpdate.example2");
        String ex3 = "-" + rbundle.getString("CDHUB1610B.configUpdate.example3");
        String ex4 = "-" + rbundle.getString("CDHUB1610C.configUpdate.example4");
        String ex5 = "-" + rbundle.getString("CDHUB1610D.configUpdate.example5");
        String ex6 = "-" + rbundle.getString("CDHUB1610E.configUpdate.example6");

        String props = rbundle.getString("CDHUB1610F.configUpdate.params");
        String propNames = rbundle.getString("CDHUB16110.configUpdate.propNames");

        rbundle.getString("CDHUB1444I.hubie.command.help.export.example");
        rbundle.getString("CDHUB1445I.hubie.command.help.import.example");

        String batchFile = null;
        String underlyingOS = System.getProperty("os.name");
        if (underlyingOS != null && !underlyingOS.equals("")) {
            if (underlyingOS.toUpperCase().indexOf("WINDOWS") != -1) {
                batchFile = "hubconfig.bat";
            } else {
                batchFile = "hubconfig.sh";
            }
        }

        System.out.println();
        System.out.println(usage + "  " + batchFile + " " + propName + " " + propVal);
        System.out.println("\t" + props + " " + propNames);
        System.out.println();
        System.out.println("" + exampleText);
        System.out.println("\t " + batchFile + " " + ex1);
        System.out.println("\t " + batchFile + " " + ex2);
        System.out.println("\t " + batchFile + " " + ex3);
        System.out.println("\t " + batchFile + " " + ex4);
        System.out.println("\t " + batchFile + " " + ex5);
        System.out.println("\t " + batchFile + " " + ex6);
    }

    /**
     * The argument is a bundle key, not message text. An unknown key makes getString throw
     * MissingResourceException.
     */
    public static void printMessage(String message) {
        ResourceBundle i18n = ResourceBundle.getBundle("com.ibm.mashuphub.tools.nls.tools", Locale.getDefault());
        System.out.println();
        System.out.println(i18n.getString(message));
    }
}
