/*
 * Builds a borderless startup window and a modal About dialog that share one background colour and
 * one about panel. The constructor lays out and centers the window but leaves it hidden.
 * showSplashScreen displays it, and hideSplashScreen, run or any mouse click hides it. When no
 * splash icon is found, the window falls back to the same panel that the About box uses.
 * showAboutBox keeps its dialog in a static field so that a typed key, caught by this object as
 * the dialog's key listener, can dispose it.
 */
package com.ibm.di.admin;

import com.ibm.di.admin.ui.Util;
import com.ibm.di.server.ResourceHash;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class SplashScreen implements Runnable, MouseListener, KeyListener
{
	 private static final String COPYRIGHT = "Licensed Materials - Property of IBM \n" +
     "(c) Copyright IBM Corp. 2003, 2006     All Rights Reserved. \n" +
     "US Government Users Restricted Rights - Use, duplication or \n" +
     "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";
    private JWindow splashScreen;
    private ImageIcon splashIcon;
    private boolean useNew = false;
    /**
     * Static, so it holds the most recent About dialog of any instance; keyTyped disposes
     * whichever dialog it holds.
     */
    private static JDialog dlg = null;
    /**
     * Shared by the splash window, the about panel and its nested frame, and the About button and
     * its button row, so changing it recolours all of them.
     */
    private Color bgColor = new Color(60, 98, 174);
    
    public SplashScreen()
// Constructor for the splash screen
    {
        splashScreen = new JWindow();
        // Only the window gets this mouse listener, so a click anywhere on it reaches mouseClicked
        // and hides it.
        splashScreen.addMouseListener(this);
        // Set the splash screen uniform color
        splashScreen.getContentPane().setBackground(bgColor);
        
        // Set the icon
        splashIcon = Resource.getNLSIcon("SplashScreen.icon");
        // With an icon, the window is the icon size plus 10 pixels, e.g. a 400x250 icon gives
        // 410x260; without one, the about panel is used at a fixed 480x300.
        if (splashIcon != null )
        {
            splashScreen.getContentPane().add(new JLabel(splashIcon));
            splashScreen.setSize(new Dimension(splashIcon.getIconWidth() + 10, splashIcon.getIconHeight() + 10));
        }
        else
        {
        	splashScreen.getContentPane().add(getAboutPanel());
        	splashScreen.setSize(new Dimension(480, 300));       	        	
        }

        // Center it
        Dimension sc_size = Toolkit.getDefaultToolkit().getScreenSize();
        // Centering reads the size set just above, so it must follow setSize; on a 1920x1080
        // screen a 480x300 window lands at (720, 390).
        splashScreen.setLocation(sc_size.width/2 - (splashScreen.getSize().width/2),
        		sc_size.height/2 -  (splashScreen.getSize().height/2) );
    } // SplashScreen


    /**
     * Method showSplashScreen.
     */
    public void showSplashScreen() 
    {
        splashScreen.setVisible(true);
    } // showSplashScreen

    
    /**
     * Method hideSplashScreen.
     */
    public void hideSplashScreen() 
    {
        splashScreen.setVisible(false);
    } // hideSplashScreen

    
    /**
     * Method run.
     */
    public void run() 
    {
        // Lets the instance be handed over as a Runnable so that whatever runs it hides the
        // window; the window is not disposed and can be shown again.
        hideSplashScreen();
        return;
        
    } // run

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent event) {
        hideSplashScreen();
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent event) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited(MouseEvent event) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent event) {
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent event) {
    }
    
    public JPanel getDetailsPanel()
    {
    	ResourceHash aboutHash = ResourceHash.getHash("aboutdi");
    	ResourceHash buildHash = ResourceHash.getHash("build");
    	// The 400-pixel horizontal gap leaves room for only one label per row at the 480-pixel
    	// widths used here, so the icon and five text lines stack vertically, 6 pixels apart.
    	JPanel detailsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 400, 6));
    	detailsPanel.setBackground(Color.white);
    	detailsPanel.add(new JLabel(Resource.getNLSIcon("AboutScreen.icon")));
    	detailsPanel.add(new JLabel(aboutHash.getString("Line1")));
    	// Line2 and Line3 each receive a value from the build resources, the version and the
    	// level, as an argument.
    	detailsPanel.add(new JLabel(aboutHash.getString("Line2", buildHash.getString("version"))));
    	detailsPanel.add(new JLabel(aboutHash.getString("Line3", buildHash.getString("level"))));
    	detailsPanel.add(new JLabel(aboutHash.getString("Line4")));
    	detailsPanel.add(new JLabel(aboutHash.getString("Line5")));
    	return detailsPanel;
    }
    
    public void showAboutBox()
    {
    	// Modal and owned by the main frame; since dlg.show() at the end blocks for a modal
    	// dialog, this method returns only after the button or a typed key disposes it.
    	dlg = new JDialog(Util.getMainFrame(), Resource.getString("miadmin.menu.Help.About.label"), true);
    	dlg.getContentPane().setLayout(new BorderLayout());
    	dlg.addKeyListener(this);
    	dlg.requestFocus();
    	JPanel panel = getAboutPanel();
    	JButton okButton = new JButton(Resource.getString("miadmin.menu.Window.CloseTab.label"));
    	okButton.setBackground(bgColor);
 
    	JPanel buttonPanel = new JPanel();
    	buttonPanel.setBackground(bgColor);
    	buttonPanel.add(okButton);
    	
    	panel.add(BorderLayout.SOUTH, buttonPanel);
    	
    	   // Action handlers
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dlg.dispose();
            }
        });
        
        Dimension sc_size = Toolkit.getDefaultToolkit().getScreenSize();
    	// The preferred size must be set before pack so the dialog is sized around 480x460, and
    	// centering must follow pack because the dialog size is only known then.
    	panel.setPreferredSize(new Dimension(480, 460));
    	dlg.getContentPane().add(panel);
    	dlg.pack();
        dlg.setLocation(sc_size.width/2 - (dlg.getSize().width/2),
        		sc_size.height/2 -  (dlg.getSize().height/2) );
    	dlg.show();
    }    

    /**
     * Builds new components on every call, so the splash fallback and each About box get their own
     * panel, with the button row added later into its free SOUTH slot.
     */
    private JPanel getAboutPanel()
    {
       	JPanel panel = new JPanel();
    	panel.setLayout(new BorderLayout());
    	panel.setBackground(bgColor);
    	JLabel iconLabel = new JLabel(Resource.getNLSIcon("SplashScreen.smallicon"));
    	panel.add(BorderLayout.NORTH, iconLabel);
    	JPanel detailsPanel = new JPanel();
    	detailsPanel.setLayout(new BorderLayout());
    	detailsPanel.setBackground(bgColor);
    	detailsPanel.setBorder(BorderFactory.createEtchedBorder());
    	detailsPanel.add(BorderLayout.CENTER,  getDetailsPanel());
    	panel.add(BorderLayout.CENTER, detailsPanel);

    	return panel;
   }
    
	public void keyPressed(KeyEvent event) {
	}
	public void keyReleased(KeyEvent event) {
	}
	public void keyTyped(KeyEvent event) {
		// Any typed key closes the About dialog; the null check covers the case where no About box
		// has been opened yet.
		if (dlg != null)
			dlg.dispose();		
	}
    
} // class SplashScreen
