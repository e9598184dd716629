package com.ibm.di.admin;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.ServerSocket;

import javax.swing.JPanel;

/**
 * Stand-in for the AssemblyLine debugger, which talks to the run-time server. It shows the task's
 * output and hands the server a host and a free port; it does not step through the AssemblyLine.
 */
public class DebuggerPanel extends JPanel implements ActionListener
{
    private ExecuteTask task;
    private int port;

    public DebuggerPanel(ExecuteTask task, JPanel output, String al)
    {
        super(new BorderLayout());
        this.task = task;
        add(BorderLayout.CENTER, output);
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        catch (Exception e)
        {
            port = 0;
        }
    }

    public void setBreakOnError(boolean breakOnError)
    {
    }

    public boolean isAlPaused()
    {
        return false;
    }

    public String getHost()
    {
        return "localhost";
    }

    public int getPort()
    {
        return port;
    }

    public void startDebugger()
    {
    }

    public void stopDebugger()
    {
    }

    public void actionPerformed(ActionEvent e)
    {
        if ("Debugger.toolbar.Stop".equals(e.getActionCommand()))
            stopDebugger();
    }
}
