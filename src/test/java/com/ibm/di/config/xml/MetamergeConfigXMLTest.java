/*
 * Tests the file-backed config. The first test opens the example copy, changes an inherited
 * parameter on the AssemblyLine's Connector, commits, and reopens the saved file by its name. The
 * second test expects refusal of files that are not configs: plain text gives a message starting
 * with "Not a config file", and XML with another root element names that root.
 */
package com.ibm.di.config.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.di.admin.Configs;
import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.MetamergeConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.naming.NameNotFoundException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetamergeConfigXMLTest
{
    @TempDir
    Path dir;

    @Test
    void openEditSaveReopen() throws Exception
    {
        MetamergeConfig mc = Configs.open(dir);
        ConnectorConfig input = (ConnectorConfig) mc.lookup("AssemblyLines/CopyUsers/input");
        // the AssemblyLine's Connector inherits its connection from Connectors/UserFile
        assertEquals("users.csv", input.getConnectionConfig().getStringParameter("filePath"));
        // A freshly opened config starts unmodified.
        assertFalse(mc.getModified());

        input.getConnectionConfig().setStringParameter("filePath", "people.csv");
        assertTrue(mc.getModified());
        // The change does not reach Connectors/UserFile, so the AssemblyLine's Connector now holds
        // its own value.
        assertEquals("users.csv", mc.getConnector("UserFile").getConnectionConfig().getStringParameter("filePath"));
        mc.commitChanges(null, true);
        // Committing clears the modified flag.
        assertFalse(mc.getModified());

        // getName gives the path of the saved file, which is opened again from disk.
        MetamergeConfig again = Configs.open(new File(mc.getName()));
        assertEquals("people.csv", ((ConnectorConfig) again.lookup("AssemblyLines/CopyUsers/input"))
            .getConnectionConfig().getStringParameter("filePath"));
        // The inheritance reference must survive the save alongside the changed value; a missing
        // AssemblyLine yields null and fails the check.
        assertEquals("Connectors/UserFile", again.getAssemblyLine("CopyUsers") == null ? null
            : ((ConnectorConfig) again.lookup("AssemblyLines/CopyUsers/input")).getInheritsFromRef());
        // An unknown name raises NameNotFoundException instead of returning null.
        assertThrows(NameNotFoundException.class, () -> again.lookup("Connectors/Missing"));
    }

    @Test
    void fileThatIsNotAConfigIsRefused() throws Exception
    {
        File text = dir.resolve("notes.txt").toFile();
        Files.writeString(text.toPath(), "just some notes");
        Exception e = assertThrows(Exception.class, () -> Configs.open(text));
        assertTrue(e.getMessage().startsWith("Not a config file"), e.getMessage());

        File other = dir.resolve("other.xml").toFile();
        // This is well-formed XML, but its root element is project.
        Files.writeString(other.toPath(), "<project/>");
        e = assertThrows(Exception.class, () -> Configs.open(other));
        assertTrue(e.getMessage().contains("root element project"), e.getMessage());
    }
}
