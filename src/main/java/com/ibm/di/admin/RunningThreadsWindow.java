/*
 * Shows log events received over local socket connections, one tab per connection. The constructor
 * starts a listener thread running run(), which accepts connections on the loopback interface. For
 * each connection it adds a LogReceiver tab and starts that receiver's own reading thread. Each
 * LogReceiver deserializes log4j LoggingEvent objects, accepting only a fixed set of classes, and
 * appends a timestamp, thread name and message to its text area until the stream ends or fails.
 */
package com.ibm.di.admin;

import com.ibm.di.admin.ui.Util;
import com.ibm.icu.text.DateFormat;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class RunningThreadsWindow extends JPanel implements Runnable
{
    private int port = 9987;
    private JTabbedPane tabs;
    /**
     * Read when a connection is accepted, so setNextName affects only tabs created after the call;
     * if it is never called, every tab is titled "Log".
     */
    private String nextTabName = "Log";

    public RunningThreadsWindow(JFrame par)
    {
        setLayout(new BorderLayout());
        tabs = new JTabbedPane();
        add("Center", tabs);
        setBounds(10, 10, 400, 320);
        setVisible(true);
        
        try
        {
            Thread receiver = new Thread(this);
            receiver.start();
        }
        catch (Exception e)
        {
            Util.messageError(e);
        }
    }

    public void setNextName(String nextTabName)
    {
        this.nextTabName = nextTabName;
    }

    public void run()
    {
        // Binding to the loopback address limits connections to this machine. If the port is taken
        // or accept fails, the exception ends the listener silently and no further tabs appear.
        try (ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()))
        {
            while (true)
            {
                Socket s = ss.accept();
                LogReceiver lr;
                try
                {
                    // A connection whose object stream cannot be opened, for example because it
                    // sends no valid stream header, is closed and skipped without adding a tab.
                    lr = new LogReceiver(s);
                }
                catch (Exception e)
                {
                    try { s.close(); } catch (Exception ce) {}
                    continue;
                }
                tabs.addTab(nextTabName, lr);
                Thread receiver = new Thread(lr);
                receiver.start();
            }
        }
        catch (Exception e)
        { return; }
    }
    
    public class LogReceiver extends JPanel implements Runnable,ActionListener
    {
        private ObjectInputStream ois;
        private JTextArea text;
        private JScrollBar sb;
        private DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        
        public LogReceiver(Socket s) throws Exception
        {
            ois = new ObjectInputStream(s.getInputStream())
            {
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    String name = desc.getName();
                    // Only the log event, its throwable and location info, Hashtable, String and
                    // String arrays may be deserialized. Any other class name raises
                    // InvalidClassException, which ends this connection's read loop.
                    if (!name.equals(LoggingEvent.class.getName()) && !name.equals(ThrowableInformation.class.getName())
                        && !name.equals(LocationInfo.class.getName()) && !name.equals("java.util.Hashtable")
                        && !name.equals("[Ljava.lang.String;") && !name.equals("java.lang.String"))
                        throw new InvalidClassException(name, "Unexpected class in log stream");
                    return super.resolveClass(desc);
                }
            };
            
            text = new JTextArea();
            setLayout(new BorderLayout());
            JScrollPane jsp = new JScrollPane(text);
            add("North", Util.createToolBar(this, "RunningThreads.toolbar"));
            add("Center", jsp);
            sb = jsp.getVerticalScrollBar();
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // The toolbar's Clear command reuses appendMsg's null case to empty the text area.
            if (e.getActionCommand().equals("RunningThreads.toolbar.Clear"))
            {
                appendMsg(null);
            }
        }
        
        // a null message clears the text area
        public synchronized void appendMsg(String s)
        {
          if (s == null)
            text.setText("");
          else
            {
                text.append(s+"\n");
                // Scrolls to the bottom after appending, unless the user is dragging the scroll
                // bar.
                if (!sb.getValueIsAdjusting())
                    sb.setValue(text.getHeight());
            }
        }
        
        public void run()
        {
            Exception ee = null;
            
            try
            {
                while (true)
                {
                    // Reads until readObject throws, which happens at end of stream, on a socket
                    // error or on a rejected class. The stream is then closed and the exception's
                    // text is shown as the last line.
                    LoggingEvent le = (LoggingEvent)ois.readObject();
                    appendMsg(df.format(new Date(le.timeStamp)) + " ["+le.getThreadName()+"] " + le.getMessage());
                }
            }
            catch (Exception e)
            { 
                ee = e;
            }

            try { ois.close(); } catch (Exception e) {}
            appendMsg(ee.toString());
        }
    }

}
