package com.ibm.di.server;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the run-time server, which is a separate program. It takes the editor's switches
 * (-r AssemblyLine, -t EventHandler, -B/-E the same in debug mode), reads the config XML from
 * standard input, and reports the start and end of the named task with the Connectors it holds.
 * A task that is not in the config ends with exit code 1.
 */
public class RS
{
    public static void main(String[] args) throws Exception
    {
        String task = null, kind = null;
        for (int i = 0; i < args.length; i++)
        {
            String a = args[i];
            if (a.startsWith("-r") || a.startsWith("-B"))
            {
                task = a.substring(2);
                kind = "AssemblyLine";
            }
            else if (a.startsWith("-t") || a.startsWith("-E"))
            {
                task = a.substring(2);
                kind = "EventHandler";
            }
        }
        System.out.println("Server stand-in: " + String.join(" ", args));
        Element config = read(System.in);
        if (task == null)
        {
            System.out.println("No task to run");
            return;
        }
        Element found = null;
        NodeList items = config.getElementsByTagName(kind);
        for (int i = 0; i < items.getLength() && found == null; i++)
            if (task.equals(((Element) items.item(i)).getAttribute("name")))
                found = (Element) items.item(i);
        if (found == null)
        {
            System.out.println(kind + " " + task + " not found in the config");
            System.exit(1);
        }
        System.out.println("Starting " + kind + " " + task);
        NodeList conns = found.getElementsByTagName("Connector");
        for (int i = 0; i < conns.getLength(); i++)
            System.out.println("  Connector " + ((Element) conns.item(i)).getAttribute("name"));
        System.out.println(kind + " " + task + " terminated successfully");
    }

    private static Element read(InputStream in) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
    }
}
