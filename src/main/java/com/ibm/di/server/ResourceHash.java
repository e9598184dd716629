package com.ibm.di.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads the program's resources from the class path: whole text documents, URLs, and message
 * bundles (&lt;name&gt;.properties with its locale variants).
 */
public class ResourceHash
{
    private static Hashtable hashes = new Hashtable();

    private ResourceBundle bundle;

    /**
     * @throws MissingResourceException when the bundle does not exist
     */
    public ResourceHash(String bundleName) throws MissingResourceException
    {
        bundle = ResourceBundle.getBundle(bundleName);
    }

    /** A cached bundle. */
    public static synchronized ResourceHash getHash(String bundleName)
    {
        ResourceHash hash = (ResourceHash) hashes.get(bundleName);
        if (hash == null)
            hashes.put(bundleName, hash = new ResourceHash(bundleName));
        return hash;
    }

    /** The whole text (UTF-8) of a class path resource, or null. */
    public static String getDocument(String path)
    {
        InputStream in = ResourceHash.class.getResourceAsStream(path);
        if (in == null)
            return null;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public static URL getResource(String path)
    {
        return ResourceHash.class.getResource(path);
    }

    /** The message, or null when the key is missing. */
    public String getString(String key)
    {
        return bundle.containsKey(key) ? bundle.getString(key) : null;
    }

    public String getString(String key, Object arg)
    {
        return getString(key, new Object[] {arg});
    }

    public String getString(String key, Object[] args)
    {
        String msg = getString(key);
        return msg == null ? null : MessageFormat.format(msg, args);
    }
}
