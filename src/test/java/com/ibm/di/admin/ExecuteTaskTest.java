package com.ibm.di.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.di.config.interfaces.MetamergeConfig;
import com.ibm.di.loader.IDILoader;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExecuteTaskTest
{
    @TempDir
    Path dir;

    @Test
    void runAssemblyLineInConsole() throws Exception
    {
        // the install folder: IDILoader.jar whose Class-Path names the program's classes
        Path classes = Paths.get(IDILoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, IDILoader.class.getName());
        // Class-Path entries are relative to the jar's folder and use forward slashes, and the
        // trailing slash marks the entry as a directory of classes instead of a jar.
        mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, dir.relativize(classes).toString().replace('\\', '/') + "/");
        // Closing the stream right away writes a jar that contains only the manifest.
        new JarOutputStream(new FileOutputStream(dir.resolve("IDILoader.jar").toFile()), mf).close();
        System.setProperty("IDILoader.jars", dir.resolve("IDILoader.jar").toString());
        System.setProperty("com.ibm.di.installdir", dir.toString());
        System.setProperty("com.ibm.di.javacmd", Paths.get(System.getProperty("java.home"), "bin", "java").toString());

        MetamergeConfig mc = Configs.open(dir);
        ExecuteTask task = new ExecuteTask("AL", "CopyUsers", mc, 0, 0);
        task.addTitledPanelBar(new JPanel());
        // run is called on the test thread, and the checks below expect the process to have ended
        // by the time it returns.
        task.run();

        String out = Swing.find(task, JTextPane.class).get(0).getText();
        assertTrue(out.contains("Starting AssemblyLine CopyUsers\n  Connector input\n  Connector output\n"
            + "AssemblyLine CopyUsers terminated successfully\n"), out);
        assertTrue(out.endsWith("Process exit code = 0\n"), out);
        assertFalse(task.isRunning());
    }
}
