/*
 * Publishes the CopyUsers AssemblyLine as a package file and reads it back from disk. Setting the
 * UserFile Connector's javaclass to VersionedConnector gives the package a resource whose class
 * and version can be checked. The test expects the AssemblyLine's input Connector to carry the
 * inherited connection values with its inheritance reference dropped, the common script to be
 * included, exactly one resource, and a public copy operation. The source config must keep its own
 * reference.
 */
package com.ibm.di.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.di.config.interfaces.BaseConfiguration;
import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.config.interfaces.ContainerConfig;
import com.ibm.di.config.interfaces.MetamergeConfig;
import com.ibm.di.server.VersionInfoInterface;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublishTest
{
    /** A component class that reports its version. */
    public static class VersionedConnector implements VersionInfoInterface
    {
        public String getVersion()
        {
            // The resource's version parameter in the package must equal this value.
            return "2.5";
        }
    }

    @TempDir
    Path dir;

    @Test
    void publishAssemblyLineAsPackage() throws Exception
    {
        MetamergeConfig mc = Configs.open(dir);
        // Uses the nested class's name, so the published resource records a class that reports a
        // version.
        mc.getConnector("UserFile").getConnectionConfig().setStringParameter("javaclass", VersionedConnector.class.getName());
        File out = dir.resolve("package.xml").toFile();

        MetamergeConfig pkg = Publish.publish(new BaseConfiguration[] {mc.getAssemblyLine("CopyUsers")}, out.getPath());
        // Writes the package to out, so the reopening below reads it from the file.
        pkg.commitChanges(null, true);
        MetamergeConfig read = Configs.open(out);

        ConnectorConfig input = (ConnectorConfig) read.lookup("AssemblyLines/CopyUsers/input");
        // A null reference with filePath still users.csv means the value was copied into the
        // Connector instead of inherited.
        assertNull(input.getInheritsFromRef());
        assertEquals("users.csv", input.getConnectionConfig().getStringParameter("filePath"));
        assertNotNull(read.getScript("common"));

        ContainerConfig resources = (ContainerConfig) read.lookup("Package/Resources");
        // Exactly one resource is expected, named after the Connector it comes from.
        assertEquals(1, resources.size());
        BaseConfiguration res = resources.getConfig(0);
        assertEquals(VersionedConnector.class.getName(), res.getStringParameter("class"));
        assertEquals("2.5", res.getStringParameter("version"));
        assertEquals("Connectors/UserFile", res.getStringParameter("name"));

        ContainerConfig ops = (ContainerConfig) read.lookup("Package/Operations");
        assertEquals("copy", ops.getConfig(0).getStringParameter("name"));
        assertEquals("true", ops.getConfig(0).getStringParameter("public"));
        // the source config is left as it was
        assertEquals("Connectors/UserFile", ((ConnectorConfig) mc.lookup("AssemblyLines/CopyUsers/input")).getInheritsFromRef());
    }
}
