/*
 * Runs an assembly line or event handler task, either on a remote server through RemoteConfigProxy
 * or as a local child JVM, and shows its console output in a Swing panel. start() calls run() on a
 * new thread. For a local task, run() builds the command line, starts the process, pipes the
 * in-memory configuration to its stdin, then waits for it to end. StreamReader drains the process
 * output into appendMsg, which copies complete lines to a temporary log file and keeps the visible
 * text at no more than maxLines lines. The starting and running flags, read through isRunning,
 * drive the title icon and the Terminate/RunAgain buttons; taskStopped, killProcess and doQuit
 * move them back. For type "AL-debug" a DebuggerPanel wraps the output view, and its host and port
 * are handed to the task.
 */
package com.ibm.di.admin;

import com.ibm.di.admin.remote.RemoteConfigProxy;
import com.ibm.di.admin.ui.Util;
import com.ibm.di.config.base.RemoteConfigURL;
import com.ibm.di.config.interfaces.MetamergeConfig;
import com.ibm.di.function.UserFunctions;
import com.ibm.di.server.TaskCallBlock;
import com.ibm.di.store.StoreFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;

public class ExecuteTask extends JPanel implements ActionListener, Runnable
{
	private static final String COPYRIGHT =
		  "Licensed Materials - Property of Example Corp \n"
		+ "(c) Copyright Example Corp. 2003, 2006     All Rights Reserved. \n"
		+ "US Government Users Restricted Rights - Use, duplication or \n"
		+ "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n";

	private JTextPane text;
	private String name, type;
	private JLabel title;
	private JLabel status;
	/**
	 * Both flags together form isRunning(); starting covers the window between run() being entered
	 * and the process or remote call actually being launched.
	 */
	private boolean running = false;
	private boolean starting = false;
	private Process proc;
	private String config;
	private JButton bKill;
	private JButton bRunAgain;
	private int port = 0;
	private MetamergeConfig fc;
	private String password;
	/**
	 * Cap on visible lines in the text pane, read from preferences at each run (minimum 2, default
	 * 100); StreamReader also uses it as its batch size.
	 */
	private int maxLines;

	private JScrollPane scroller;
	private JScrollBar scrollBar;

	private File logFile;
	private BufferedWriter logWriter;
	private DebuggerPanel debugger;

	/**
	 * Holds only the low nibble of the constructor's runmode: 1 means record, 2 means playback,
	 * anything else is shown as normal.
	 */
	private int runmode;
	private RemoteConfigProxy rcp;
	private String absPath;
	private boolean breakOnError  = true;
	
	public ExecuteTask(String type, String name, MetamergeConfig fc, int port)
		throws Exception
	{
		this(type, name, fc, port, 0);
	}
	public ExecuteTask(String type, String name, MetamergeConfig fc, int port, int runmode)
		throws Exception
	{
		//store fully configured file object
		this.fc = fc;

		//set runmode
		this.runmode = runmode & 0xf;	//keep only the low bits: 0 (normal), 1 (record), 2 (playback)
		// Bit 0x80 travels in the same int as the mode, so 0x82 yields runmode 2 (playback) with
		// breakOnError true. It must be set before init, because init passes it to the
		// DebuggerPanel.
		this.breakOnError = (runmode & 0x80) > 0;
		
		//do class construction
		init(type, name, "<stdin>", null, port);
	}

	/**
	 * A config of "<stdin>" means the configuration is not named on the command line; run()
	 * instead streams fc into the child's standard input. Each call builds a fresh component tree.
	 */
	public void init(String type, String name, String config, String password, int port) throws Exception
	{
		//store config info
		this.config = config;
		this.password = password;
		this.port = port;
		this.name = name;
		this.type = type;
		starting = true;

		//create UI on client
		text = new JTextPane();
		text.setFont(UserPreferences.getDefaultInstance().getEditorFont());
		text.setEditable(false);
		text.setDocument(new DefaultStyledDocument());

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());

		JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		title = new JLabel();
		title.setFont(UserPreferences.getDefaultInstance().getTitleFont());
		leftPanel.add(title);

		status = new JLabel();
		status.setFont(UserPreferences.getDefaultInstance().getTitleFont());

		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		titlePanel.add(leftPanel, c);
		c.anchor = GridBagConstraints.EAST;
		c.gridx = 1;
		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		titlePanel.add(controlPanel, c);
		
		scroller = new JScrollPane(text);
		scrollBar = scroller.getVerticalScrollBar();

		topPanel.add("North", titlePanel);
		topPanel.add("Center", scroller);

		setLayout(new BorderLayout());
		// Only "AL-debug" gets a DebuggerPanel, which embeds topPanel itself; "EH-debug" tasks use
		// the plain output view.
		if ("AL-debug".equals(type))
		{
			{
				debugger = new DebuggerPanel(this, topPanel, name);
				debugger.setBreakOnError(breakOnError);
			}
			add("Center", this.debugger);
		}
		else
		{
			this.add("Center", topPanel);
		}
		this.add("South", status);

		//register with console window
		Util.putClientProperty("com.ibm.di.admin.ExecuteTask."+type, this);
	}

	/**
	 * JPanel's constructor calls updateUI before any field is assigned, so text and title can
	 * still be null here.
	 */
	public void updateUI()
	{
		super.updateUI();
		if (text != null)
			text.setFont(UserPreferences.getDefaultInstance().getEditorFont());
		if (title != null)
			title.setFont(UserPreferences.getDefaultInstance().getTitleFont());
	}

	/**
	 * bKill and bRunAgain are only assigned here, and run(), taskStopped and killProcess use them
	 * without null checks, so this must be called before start().
	 */
	public void addTitledPanelBar(JPanel toolbar)
	{
		//add toolbar
		Hashtable mapComponents = new Hashtable();
		toolbar.add(Util.createToolBar(this, "ExecuteTask.toolbar", mapComponents));
		bKill = (JButton) mapComponents.get("ExecuteTask.toolbar.Terminate");
		bRunAgain = (JButton) mapComponents.get("ExecuteTask.toolbar.RunAgain");
	}

	public String getTitledPanelName()
	{
		if (name == null)
			return "";

		// Keeps the part after the last slash, e.g. "folder/MyAL" gives "MyAL". The check is pos >
		// 0, so a name whose only slash is at index 0 is returned unchanged.
		int pos = name.lastIndexOf('/');
		if (pos > 0)
			return name.substring(pos+1);

		return name;
	}
	
	public String getTitledPanelTitle()
	{
		//get mode
		String mode = null;
		if (debugger != null)
		{
			// When debugging, break-on-error wins over playback, and record mode falls through to
			// the plain step label.
			if (breakOnError)			mode = Resource.getString("assemblyline.runmode.step.on.error");
			else if (runmode == 0x02)	mode = Resource.getString("assemblyline.runmode.step.playback");
			else						mode = Resource.getString("assemblyline.runmode.step");
		}
		else
		{
			if (runmode == 0x02)		mode = Resource.getString("assemblyline.runmode.playback");
			else if (runmode == 0x01)	mode = Resource.getString("assemblyline.runmode.record");
			else						mode = Resource.getString("assemblyline.runmode.normal");
		}
		
		//return formatted string
		return Resource.getMessage("ExecuteTask.title", new Object[] {getTitledPanelName(), mode});
	}

	public Icon getTitledPanelIcon()
	{
		String res;
		
		if (debugger != null)
		{
			if (!isRunning())
				res = "step.stopped";
			else if (debugger.isAlPaused())
				res = "pause";
			else
				res = "step";
		}
		else
		{
			if (isRunning())
				res = "run";
			else
				res = "run.stopped";
		}
		
		// Builds a resource key such as "ExecuteTask.pause.icon" from the debugger and running
		// state.
		return Resource.getIcon("ExecuteTask."+res+".icon");
	}
	
	public void runAgain()
	{
		text.setText("");
		setStatus("");
	}

	/**
	 * Takes the same packed runmode as the constructor (low nibble mode, 0x80 break-on-error) and
	 * fires the title property so the hosting container relabels the panel.
	 */
	public void runAgain(String name, MetamergeConfig fc, int runmode)
	{
		this.name = name;
		this.fc = fc;

		this.runmode = runmode & 0xf;
		this.breakOnError = (runmode & 0x80) > 0;
		
		firePropertyChange("ibmdi.title", "", name);
		
		runAgain();
	}

	public void changeIcon()
	{
		firePropertyChange("ibmdi.icon", "", name);
	}

	public void start()
	{
		// run() can block for the whole task, so it runs on its own thread rather than the
		// caller's (typically the event thread).
		new Thread(this).start();
	}

	public void run()
	{
		//set starting status
		starting = true;
		changeIcon();

		try
		{
			title.setText(Resource.getMessage("ExecuteTask.starting", getTitledPanelName()));

			//Set text buffer to 100 lines and Log file to temp
			String rediredMsg = "";
			// The temp log file is created once per panel and reused across runs; opening a
			// FileWriter without append truncates it, so each run starts a fresh log.
			if (logFile == null)
			{
				logFile = File.createTempFile("miadmin", ".log");
				logFile.deleteOnExit();
			}
			if (logWriter != null)
			{
				try
				{
					logWriter.close();
				}
				catch(IOException e)
				{}
			}
			logWriter = new BufferedWriter(new FileWriter(logFile));
			text.setText("");
			try
			{	
				maxLines = Integer.parseInt(UserPreferences.getDefaultInstance().getProperty("com.ibm.di.admin.ExecuteTask.lines", "100"));
				// Anything below 2 is raised to 2, and a non-numeric preference falls back to 100.
				if (maxLines < 2)
					maxLines = 2;
			}
			catch(Exception e)
			{
				maxLines = 100;
			}

			if (fc.isRemote())
			{
				//Save changes to server if there is
				text.setText("");
				// saveRemote returns false when the user cancels or saving fails, and the run is
				// then abandoned with starting cleared.
				if (!saveRemote())
				{
					starting = false;
					return;
				}
				
				//connect to the server holding the config
				RemoteConfigURL url = (RemoteConfigURL) fc.getDriverParameter("java.naming.provider.url");
				rcp = new RemoteConfigProxy(url);
				// Terminate stays disabled while runRemoteTask is being issued and is enabled only
				// once that call returns.
				bKill.setEnabled(false);
				starting = false;
				running = true;
				
				//start debugger on remote mode
				TaskCallBlock cb = new TaskCallBlock();
				// The remote call block is always set to "normal"; runmode is not forwarded, and
				// debugging is passed as call-block properties instead of command-line switches.
				cb.setRunMode("normal");
				if (debugger != null)
				{
					cb.setProperty("assemblyline.debughost", debugger.getHost());
					cb.setProperty("assemblyline.debugport", new Integer(debugger.getPort()));
					cb.setProperty("assemblyline.onerror", breakOnError+"");

					debugger.startDebugger();
				}
				
				//Start remote Task from server
				rcp.runRemoteTask(this, type, name, cb);

				bKill.setEnabled(true);
				bRunAgain.setEnabled(false);
			}
			else
			{
				//the class loader settings must be present
				String IDILoaderJars = System.getProperty("IDILoader.jars");
				// The local branch refuses to start without the IDILoader.jars system property and
				// reports the failure through the outer catch.
				if (IDILoaderJars == null)
					throw new Exception(Resource.getString("MIADMIN.EXECUTETASK.SYSTEM.PROPERTY.IDILOADERJARS.IS.UNDEFINED"));

				boolean bWindows = UserFunctions.containsIC( System.getProperty("os.name"),"windows");
				// On Windows javaw.exe is used; the com.ibm.di.javacmd property, when non-empty,
				// replaces either choice.
				String JavaCmd = (bWindows ? "javaw.exe" : "java");
                // override with com.ibm.di.javacmd if set
                String remoteJVM = System.getProperty("com.ibm.di.javacmd");
                if (remoteJVM != null && remoteJVM.length() > 0) JavaCmd = remoteJVM;

				//get home path with absolute
				String EmbedBase = System.getProperty("com.ibm.di.installdir");
				if (EmbedBase== null)
					EmbedBase = ".";

				File f = new File(EmbedBase);
				EmbedBase = f.getAbsolutePath();

				//start JVM with new classpath
				Vector argLine = new Vector();

				//construct JVM Stub
				argLine.add(JavaCmd);

				argLine.add("-classpath");
				
				String pathName = EmbedBase +  File.separator + "IDILoader.jar";
				String classpath = System.getProperty("java.class.path");
				// On Windows cleanString strips double quotes and trailing backslashes from the
				// inherited classpath before it is passed as a single argument.
				if (bWindows)
					argLine.add(cleanString(classpath));
				else
					argLine.add(classpath);

				argLine.add("-Dlog4j.configuration=file:///" + EmbedBase +  "/etc" + "/executetask.properties");

				argLine.add("-Dos.name=" + System.getProperty("os.name"));
				String jpath = "-Djava.library.path=" + System.getProperty("java.library.path");
				if (bWindows)
					argLine.add(cleanString(jpath));
				else
					argLine.add(jpath);

				//With Load IDILoader
				argLine.add("-jar");
				// The child is started with -jar IDILoader.jar, and the RS class name follows as
				// the first program argument.
				argLine.add(pathName);

				//build RS command line
				argLine.add("com.ibm.di.server.RS");
           
				// -P
				if (password != null)
				{
					argLine.add("-P"+password);
				}

				//r or t or E or B Sub
				if (name != null)
				{
					// The type picks the switch: AL-debug gives -B, AL gives -r, EH-debug gives
					// -E, EH gives -t. Any other type adds no name switch.
					if (type.equals("AL-debug"))
						argLine.add("-B"+name);
					else if (type.equals("AL"))
						argLine.add("-r"+name);
					else if (type.equals("EH-debug"))
						argLine.add("-E"+name);
					else if (type.equals("EH"))
						argLine.add("-t"+name);
				}

				//c Sub
				if (config.equals("<stdin>"))
				{
					//get config path
					String configPath = (String)fc.getDriverParameter(Context.PROVIDER_URL);
					// The configuration's provider URL is treated as a file path, and its absolute
					// form is passed with -S, along with the config class name via -Y, so the
					// child knows how to read stdin.
					File cf = new File(configPath);
					absPath = cf.getAbsolutePath();
					// S Sub
					argLine.add("-S"+absPath);
					// Y Sub
					argLine.add("-Y"+fc.getClass().getName());
				}
				else
				{
					// c Sub
					argLine.add("-c"+config);
				}

				// -D
				if (name != null)
					argLine.add("-D");

				//Append runmode switch if specified
				if (runmode > 0)
				{
					// runmode is 0 to 15 here; any positive value other than 1 is sent as playback
					// (-q2).
					if (runmode == 0x01)
						argLine.add("-q1");	//-q1 : record
					else
						argLine.add("-q2");	//-q2 : playback
				}

				//-R
				argLine.add("-R");

				//append debug swith if debugger is present
				//-Qport
				//-bdebughost enable  !host disable
				if (debugger != null)
				{
					//start debugger
					debugger.startDebugger();
					// -b! followed by the host tells the child not to break on error, while -b
					// with the plain host enables it.
					argLine.add("-Q"+debugger.getPort());
					if (breakOnError)
						argLine.add("-b"+debugger.getHost());
					else
						argLine.add("-b!"+debugger.getHost());
				}

				//show command line into console, without the password
				Vector shownArgs = new Vector(argLine);
				// indexOf finds the exact "-P"+password element added earlier, so only the copy
				// shown in the console is masked; the real argLine still carries the password.
				if (password != null)
					shownArgs.set(shownArgs.indexOf("-P"+password), "-P********");
				appendMsg("Command Line Parameters:\n " + shownArgs + "\n\n");

				//before starting RS.main, close local store connection to avoid collision
				try
				{
				    // Closing the local store connection first keeps the child from colliding with
				    // this process over the same store; failures are ignored.
				    StoreFactory.getConnection().close();
				}
				catch (Exception e)
				{
				}

				//change status
				title.setText(Resource.getMessage("ExecuteTask.running", getTitledPanelName()));

				//start RS, merge stderr into stdout
				ProcessBuilder pb = new ProcessBuilder(argLine);
				// Merging stderr into stdout lets the single StreamReader drain both, so the child
				// cannot stall on an unread error pipe.
				pb.redirectErrorStream(true);
				proc = pb.start();
				if (proc == null)
					throw new Exception(Resource.getMessage("MIADMIN.EXECUTETASK.RUNTIMEEXEC.FAILS", argLine));

				//Create Stream Reader
				StreamReader reader = new StreamReader(proc.getInputStream());
				// The reader starts before the configuration is written to stdin, so output
				// produced meanwhile keeps being consumed.
				reader.start();

				//set starting successfully
				running = true;
				starting = false;

				//Enable Kill button
				bKill.setEnabled(true);
				bRunAgain.setEnabled(false);

				//pass local configuration as stdin stream
				if (config.equals("<stdin>"))
				{
					Exception cException = null;
					ByteArrayOutputStream writer = new ByteArrayOutputStream();
					// Credentials are removed from fc while it is serialized and restored in
					// finally, so the password travels only via -P. Locking fc keeps other threads
					// from seeing the cleared value.
					synchronized(fc)
					{
						// clean password for outstream, and restore after that
						Object originalPass = fc.getDriverParameter(Context.SECURITY_CREDENTIALS);
						fc.setDriverParameter(Context.SECURITY_CREDENTIALS, null);
						try
						{
							fc.commitChanges(writer, false);
						}
						catch (Exception e)
						{
							cException = e;
						}
						finally
						{
							fc.setDriverParameter(Context.SECURITY_CREDENTIALS, originalPass);
						}
					}
					
					//close local running store connection before pass config to remote RS
					try
					{ 
						com.ibm.di.store.StoreFactory.shutdown();
					}
					catch (Exception e)
					{
					}					

					//copy stream to process
					if (cException == null)
					{
						try
						{
							// write config into proc outstream
							writer.writeTo(proc.getOutputStream());
							//close
							proc.getOutputStream().close();
						}
						catch (Exception e)
						{
							cException = e;
						}
					}
					
					//report config write exception if there are
					if (cException != null)
					{
						// If killProcess already cleared running, the process has been destroyed
						// on purpose and the write error is not reported.
						if (running)
						{
							proc.destroy();
							Util.messageError(cException);
							running = false;
						}
					}					
				}

				//wait for termination
				try
				{
					// Joining the reader after waitFor ensures all output has been appended before
					// the exit-code banner.
					proc.waitFor();
					reader.waitForCompletion();
				}
				catch (InterruptedException e)
				{
				}

				appendMsg("************************\n\n");
				appendMsg("Process exit code = " + proc.exitValue() + "\n");

				proc = null;

				//change status
				taskStopped();
				try
				{
					logWriter.close();
				}
				catch(Exception e)
				{}
				running = false;
			}
		}
		catch (Exception ex)
		{
			// Any failure while preparing or launching lands here and is shown both in the console
			// and as an error dialog.
			appendMsg("Cannot start process\n");
			appendMsg(ex.toString() + "\n");

			Util.messageError(ex);
		}

		// Reached on every path except the early return from the remote save prompt, which clears
		// starting itself.
		starting = false;
		changeIcon();
	}

	/**
	 * Resets the title and buttons and stops the debugger. It is called at the end of a local run
	 * and may also be called from outside when a remote task ends.
	 */
	public synchronized void taskStopped()
	{
		title.setText(Resource.getMessage("ExecuteTask.stopped", getTitledPanelName()));
		bKill.setEnabled(false);
		bRunAgain.setEnabled(true);

		//stop debugger
		if (debugger != null)
			debugger.stopDebugger();
	}

	public void adjustScrollBar()
	{
		scrollBar.setValue(scrollBar.getMaximum());
	}

	/**
	 * Returns true when the run may proceed. An unmodified or read-only config proceeds directly.
	 * Confirm result 0 saves and proceeds only if saving succeeds, 1 proceeds without saving, and
	 * anything else cancels.
	 */
	private boolean saveRemote()
	{
		// Check if the config file has changed--if so offer to save changes
		if (fc.getModified() && !fc.isReadOnly())
		{
			String msg = Resource.getString("miadmin.savechanges") + "\n" + fc.toString();

			int r = Util.confirm(msg);

			if (r == 0)	// Yes
			{
				try
				{
					RemoteConfigProxy rcp = new RemoteConfigProxy();
					return rcp.saveRemote(fc, false);
				}
				catch (Exception ex)
				{
					Util.messageError(ex);
				}
				return false;
			}
			else if (r == 1)	// No
				return true;
			else
	 			return false;
		}
		return true;

	}

	public boolean isRunning()
	{
		return (starting || running);
	}

	public boolean onPanelClosing()
	{
		return doQuit();
	}

	/**
	 * Closing is refused if a running task is not killed. The client-property registration is
	 * cleared only if it still points to this panel, so a newer panel of the same type keeps its
	 * entry.
	 */
	public boolean doQuit()
	{
		if (running)
			if (!killProcess())
				return false;

		if (Util.getClientProperty("com.ibm.di.admin.ExecuteTask."+type) == this)
			Util.putClientProperty("com.ibm.di.admin.ExecuteTask."+type, null);

		return true;
	}

	public boolean killProcess()
	{
		// For a remote task with a debugger, the debugger's Stop action is fired and true is
		// returned at once, without waiting for the task to end. Otherwise the proxy's kill result
		// decides.
		if (fc.isRemote())
		{
			//stop debugger first
			if (debugger != null)
			{
				//trigger debugger stop event
				debugger.actionPerformed(new ActionEvent(
					this, 
					ActionEvent.ACTION_PERFORMED, 
					"Debugger.toolbar.Stop"
				));
				
				//wait stop complete and return
				return true;
			}
				
			if (rcp.killProcess())
			{
				running = false;
				bKill.setEnabled(false);
				bRunAgain.setEnabled(true);
				return true;
			}
			
			return false;
		}
		else
		{
			//stop local
			if (running)
			{
				// A local task is only terminated after user confirmation; declining, or having
				// nothing running, returns false.
				if (Util.ask(Resource.getString("ExecuteTask.prompt.terminate.task")))
				{
					// running is cleared before destroy so run()'s config-write error path treats
					// the failure as intentional.
					running = false;
					if (proc != null)
						proc.destroy();

					//shut down the store when it uses embedded Derby
					if ("org.apache.derby.jdbc.EmbeddedDriver".equalsIgnoreCase(System.getProperty("com.ibm.di.store.jdbc.driver")))
					{
						StoreFactory.shutdown();
					}
	
					return true;
				}
			}
		}

		return false;
	}

	public void clearBuffer()
	{
		text.setText("");
	}
	
	public void appendMsg(String rediredMsg)
	{
		appendMsg(rediredMsg, null);
	}
	
	/**
	 * Off the event thread, invokeAndWait blocks the caller until the text is in the document,
	 * which also throttles StreamReader to the UI's pace. Interruption and invocation errors are
	 * swallowed.
	 */
	public void appendMsg(final String rediredMsg, final AttributeSet set)
	{
		if (SwingUtilities.isEventDispatchThread()) 
			appendMsgImpl(rediredMsg, set);
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						appendMsgImpl(rediredMsg, set);
					}
				});
			}
			catch (InterruptedException e)
			{}
			catch (InvocationTargetException e)
			{}
		}
	}
	
	private synchronized void appendMsgImpl(String rediredMsg, AttributeSet set)
	{
		//count line number in redited message and write each line to the log file
		int sourcepos = 0;
		int numLines = 0;
		for(int i = 0; i < rediredMsg.length(); i++)
		{
			if (rediredMsg.charAt(i) == '\n')
			{
				numLines++;
				try
				{
					logWriter.write(rediredMsg.substring(sourcepos, i));
					logWriter.newLine();
				}
				catch(Exception e)
				{}
				
				sourcepos = i+1;
			}
		}

		//message alone fills the view, replace the document with it
		if (numLines >= maxLines)
		{
			// A message with at least maxLines lines would push out everything, so a fresh
			// document holding just that message replaces the old one instead of trimming.
			Document newDoc = text.getEditorKit().createDefaultDocument();
			try
			{
				newDoc.insertString(0, rediredMsg, set);
			}
			catch(Exception e)
			{}
			text.setDocument(newDoc);
		}
		else
		{
			//get document
			Document doc = text.getDocument();

			//remove top line in document
			Element rootElement = doc.getDefaultRootElement();
			int curLines = rootElement.getElementCount() - 1;
			if ((curLines + numLines) > maxLines)
			{
				//work out remve range
				int endRemove = (curLines+numLines) - maxLines - 1;
				// endRemove is clamped so it never indexes past the existing lines.
				if (endRemove > curLines)
					endRemove = curLines;

				//remove top line
				try
				{
					doc.remove(0, rootElement.getElement(endRemove).getEndOffset());
				}
				catch(Exception e)
				{}
			}

			//append new text
			try
			{
				doc.insertString(doc.getLength(), rediredMsg, set);
			}
			catch(Exception e)
			{}
		}
		
		//scroll to end, but not if the scrollbar is dragging (mouse down).
		if (!scrollBar.getValueIsAdjusting())
			scrollBar.setValue(scrollBar.getMaximum());
	}

	public void setStatus(String msg)
	{
		status.setText(msg);
	}

	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();
		// Commands come from the toolbar built in addTitledPanelBar; any command starting with
		// "Terminate" kills the task.
		if (cmd.startsWith("Terminate"))
			killProcess();

		else if (cmd.equals("RunAgain"))
		{
			// We have to do the UI settings on the event thread...
			// We do the long running process on another thread as it
			// could take a long time to run
			runAgain();
			start();
		}
		else if (cmd.equals("ViewLog"))
		{
			// The writer is buffered, so it is flushed before the editor opens the file, letting
			// recent lines show up.
			try { logWriter.flush(); } catch (IOException ex) {}
			Util.openEditorFor(logFile, false);
		}
	}

	/**
	 * For example, "C:\java\lib\" with quotes becomes C:\java\lib once the quotes and all trailing
	 * backslashes are stripped. Null gives the empty string.
	 */
	public String cleanString(String removeStr)
	{
		if (removeStr == null)
			return "";

		removeStr = removeStr.replaceAll("\"","");

		while (removeStr.endsWith("\\"))
			removeStr = removeStr.substring(0, removeStr.length()-1);

		return removeStr;
	}

	public JLabel getCaption()
	{
		return title;
	}

	public JButton getKillButton()
	{
		return bKill;
	}

	public JButton getRunAgainButton()
	{
		return bRunAgain;
	}

	public void setRunningStatus(boolean status)
	{
		running = status;
	}

	public MetamergeConfig getConfiguration()
	{
		return fc;
	}

	public String getAbsoluteConfigPath()
	{
		return absPath;
	}

	//--------------------------------------------------------------------------
	// Class StreamReader
	//--------------------------------------------------------------------------
	public class StreamReader extends Thread
	{
		private static final String COPYRIGHT =
			  "Licensed Materials - Property of Example Corp \n"
			+ "(c) Copyright Example Corp. 2003, 2006     All Rights Reserved. \n"
			+ "US Government Users Restricted Rights - Use, duplication or \n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n";

		private BufferedReader reader;
		private long count = 0;
		private boolean finished_task = false;

		public StreamReader(InputStream is)
		{
			reader = new BufferedReader(new InputStreamReader(is));
		}

		public void run()
		{
			int c;
			StringBuffer msg = new StringBuffer();
			int lines = 0;
			try
			{
				// This would block if there is no data.
				//read(char [], int, int) will read lots of data and block untill it is filled
				//read() will return after we get some data
				while ((c = reader.read()) != -1)
				{
					count++;
					if (c != '\r')
					{
						msg.append((char) c);
						if (c == '\n')
						{
							lines += 1;
							// Lines keep accumulating while more input is immediately ready, up to
							// maxLines per batch. A burst of 250 ready lines with maxLines 100
							// thus arrives as batches of 100, 100 and 50, and each full batch
							// replaces the document in appendMsgImpl.
							if ((lines < maxLines) && reader.ready()) continue;
							appendMsg(msg.toString());
							msg.setLength(0);
							lines = 0;
						}
					}
				}
				// Output that ends without a newline is flushed once the stream closes.
				if (msg.length() > 0)
					appendMsg(msg.toString());
				reader.close();
			}
			catch (IOException e)
			{
				appendMsg("reader: " + e.toString() + "\n");
			}

			finished_task = true;
		}

		//wait until the reader has read all output
		public void waitForCompletion() throws InterruptedException
		{
			// Returns once run() has finished, i.e. after end of stream or a read error.
			join();
		}
	}
}
