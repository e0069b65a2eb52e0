/*
 * Shows an information dialog with a logo above an HTML pane giving the version string, with links
 * that open in the external browser through BrowserControl.
 */
package org.bralatia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.bralatia.util.BrowserControl;

public class About extends JDialog {

	public static String VERSION = "1.2.6";
	public static String VERSION_DATE = "02/06/2009";

	/**
	 * The owner must be non-null, since init reads its bounds to place the dialog.
	 */
	public About(Frame owner) throws HeadlessException {
		super(owner);
		init();
	}

	public void init() {
	    setTitle("Info");
		JEditorPane jep = new JEditorPane();
		String versione = new StringBuffer("Java Sign ").append(getVersion()).append(" (").append(getVersionDate()).append(")").toString();
		// getResource resolves relative to this class's package, so bralatia.gif has to sit next
		// to About.class.
		JLabel logo = new JLabel(new ImageIcon(About.class.getResource("bralatia.gif")));
		getContentPane().setLayout(new BorderLayout());
		add(logo,BorderLayout.NORTH);
		jep.setContentType("text/html");
		int xf = (int) this.getOwner().getBounds().getX();
		int yf = (int) this.getOwner().getBounds().getY();
		this.setBounds(xf+20,yf+20,220,220);
		// Only this second call takes effect: the dialog sits 20 pixels right of and below the
		// owner's corner, at 300 by 300.
		this.setBounds(xf+20,yf+20,300,300);
		jep.setText("<HTML><body><font face=\"SansSerif\" size=\"3\"><center><b>" + versione + "</b>"
		        + "<br>(c) 2008 by Mario Verdi, Luca Neri<br><br>"
				+ "<a href=\"mailto:author@bralatia.example\">" + "author@bralatia.example</a><br>"
				+ "<A HREF=\"http://bralatia.example\">http://bralatia.example</A><br><br>"
				+ "For every information visit the site<br><br>" + "</font></body></html>");
		jep.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent event) {
				// Only clicks act; hover enter and exit events are ignored.
				if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					BrowserControl.displayURL(event.getURL().toString());
				}
			}
		});
		// Read-only so the pane renders the HTML and passes link clicks to the listener; an
		// editable pane does not fire them.
		jep.setEditable(false);
		jep.setBackground(new Color(238,238,238));
		add(jep,BorderLayout.CENTER);
	}
	
	String getVersion() {
	    return VERSION;
	}
	
	String getVersionDate() {
		return VERSION_DATE;
	}

}
