/*
 * Opens configs for the tests. A static block first makes AWT headless and points the editor's
 * preferences at a file in a new temporary directory. open(Path) copies the bundled Example.xml
 * into a directory and opens that copy, and open(File) builds a MetamergeConfigFS from an
 * environment that names the file.
 */
package com.ibm.di.admin;

import com.ibm.di.config.interfaces.MetamergeConfig;
import com.ibm.di.config.xml.MetamergeConfigFS;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

/** Opens a copy of the example config as the editor does. */
public class Configs
{
    static
    {
        // Headless mode lets the editor classes build Swing components with no display.
        System.setProperty("java.awt.headless", "true");
        try
        {
            // Each JVM gets a fresh preferences file, so no test depends on preferences stored on
            // the machine.
            System.setProperty("com.ibm.di.admin.preferences", Files.createTempDirectory("prefs") + "/preferences.properties");
        }
        catch (Exception e)
        {
            // A static initializer cannot throw a checked exception, so the failure is wrapped.
            throw new IllegalStateException(e);
        }
    }

    public static MetamergeConfig open(Path dir) throws Exception
    {
        Path file = dir.resolve("Example.xml");
        try (InputStream in = Configs.class.getResourceAsStream("Example.xml"))
        {
            // REPLACE_EXISTING lets a second open in the same directory overwrite the earlier copy
            // instead of failing.
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return open(file.toFile());
    }

    public static MetamergeConfig open(File file) throws Exception
    {
        Hashtable env = new Hashtable();
        // The file's path is passed as the JNDI provider URL.
        env.put("java.naming.provider.url", file.getPath());
        return new MetamergeConfigFS(env);
    }
}
