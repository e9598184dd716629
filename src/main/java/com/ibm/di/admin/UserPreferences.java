package com.ibm.di.admin;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The user's settings, kept in the file named by the system property
 * com.ibm.di.admin.preferences (default ~/.miadmin/preferences.properties). The recently used
 * config files are the setting com.ibm.di.admin.lru.files; a change of it is reported to the
 * action listeners.
 */
public class UserPreferences
{
    public static final String LRU = "com.ibm.di.admin.lru.files";
    private static final int LRU_SIZE = 8;
    private static UserPreferences instance;

    private Properties properties = new Properties();
    private File file;
    private Vector listeners = new Vector();

    public static synchronized UserPreferences getDefaultInstance()
    {
        if (instance == null)
            instance = new UserPreferences(new File(System.getProperty("com.ibm.di.admin.preferences",
                System.getProperty("user.home") + "/.miadmin/preferences.properties")));
        return instance;
    }

    private UserPreferences(File file)
    {
        this.file = file;
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                properties.load(in);
            }
            catch (Exception e)
            {
                System.err.println(e);
            }
        }
    }

    public Font getEditorFont()
    {
        return new Font("Monospaced", Font.PLAIN, 12);
    }

    public Font getTitleFont()
    {
        return new Font("Dialog", Font.BOLD, 12);
    }

    public String getProperty(String key, String def)
    {
        return properties.getProperty(key, def);
    }

    /** The recently used config files, the latest first. */
    public String[] getLRU()
    {
        String lru = properties.getProperty(LRU, "");
        return lru.length() == 0 ? new String[0] : lru.split("\n");
    }

    /** Puts the path first in the recently used files, saves and tells the listeners. */
    public void addLRU(String path)
    {
        List lru = new ArrayList(Arrays.asList(getLRU()));
        lru.remove(path);
        lru.add(0, path);
        while (lru.size() > LRU_SIZE)
            lru.remove(LRU_SIZE);
        properties.setProperty(LRU, String.join("\n", lru));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            properties.store(out, null);
        }
        catch (Exception e)
        {
            System.err.println(e);
        }
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, LRU);
        Object[] copy = listeners.toArray();
        for (int i = 0; i < copy.length; i++)
            ((ActionListener) copy[i]).actionPerformed(ev);
    }

    /** A listener already added is not added again. */
    public void addActionListener(ActionListener listener)
    {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }
}
