/*
 * Dispatches the browser's menu and popup commands by their action command string. Commands that
 * need no file (exit, about, options, license generator, card identity, PIN check) run at once.
 * Every other command first takes the file of the selected tree node and passes it to P7Signer,
 * Timestamper, P7Verifier or the system browser. Results and failures reach the user as message
 * dialogs on the browser frame, and commands that write a new file refresh the browser afterwards.
 */
package org.bralatia.gui;

import com.jaccal.Session;
import com.jaccal.SessionFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;

import org.bralatia.cards.GenericIdentifier;
import org.bralatia.copyzero.LicenseGenerator;
import org.bralatia.operators.ApduSigner;
import org.bralatia.operators.P7Signer;
import org.bralatia.operators.P7Verifier;
import org.bralatia.operators.Timestamper;
import org.bralatia.util.BrowserControl;
import org.bralatia.util.FileNode;
import org.bralatia.util.Verifications;

/**
 * Carries out the commands of the browser's menus and popup.
 */
public class FileActionListener implements ActionListener {
	/**
	 * The strings compared against ActionEvent.getActionCommand(); a menu item is handled only if
	 * it sets exactly one of these as its action command.
	 */
	public static final String EXIT = "EXIT";
	public static final String IDENTITY = "IDENTITY";
	public static final String OPEN = "OPEN";
	public static final String ABOUT = "ABOUT";
	public static final String SIGN = "SIGN";
	public static final String VERIFY = "VERIFY";
	public static final String M7MTIMESTAMP = "M7MTIMESTAMP";
	public static final String TIMESTAMP = "TIMESTAMP";
	public static final String AUTH = "AUTH";
	public static final String OPTIONS = "OPTIONS";
	public static final String COPYZERO = "COPYZERO";

	/**
	 * The owning browser, which supplies the frame for dialogs, the tree selection, the current
	 * directory and the properties read by the signing, timestamping and verification commands.
	 */
	FileBrowser browser = null;

	public FileActionListener(FileBrowser browser) {
		this.browser = browser;
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Any exception thrown by a command is caught below, printed and shown with its message,
		// so a failed signature or timestamp ends in a dialog.
		try {
			if (EXIT.equals(cmd)) {
				System.exit(0);
			} else if (ABOUT.equals(cmd)) {
				new About(browser.getFrame()).setVisible(true);
			} else if (OPTIONS.equals(cmd)) {
				new OptionsDialog(browser.getFrame(), browser.properties).setVisible(true);
			} else if (COPYZERO.equals(cmd)) {
				LicenseGenerator generator = new LicenseGenerator(browser.getFrame());
				// The license generator starts in the directory the browser currently shows.
				generator.setCurrentDir(browser.currentDir.getFile());
				generator.setVisible(true);
			} else if (IDENTITY.equals(cmd)) {
				identity();
			} else if (AUTH.equals(cmd)) {
				authentication();
			} else {
				// Every command from here on needs a file. An empty selection or a directory
				// yields null and only the prompt; a command string matching none of the constants
				// does nothing.
				File file = getSelectedFile();
				if (file == null) {
					message("Select a file first");
				} else if (OPEN.equals(cmd)) {
					open(file);
				} else if (SIGN.equals(cmd)) {
					// P7Signer.sign returns the written file.p7m; the refresh makes it appear in
					// the tree.
					message("Signed file saved: " + P7Signer.sign(file, browser.properties).getName());
					browser.refresh();
				} else if (VERIFY.equals(cmd)) {
					verify(file);
				} else if (TIMESTAMP.equals(cmd)) {
					message("Timestamp saved: "
							+ Timestamper.detached(file, browser.properties.getProperty("TSS_URL")).getName());
					browser.refresh();
				} else if (M7MTIMESTAMP.equals(cmd)) {
					// An .m7m is built over an existing signature, so any other file is turned
					// away before the timestamp service is contacted.
					if (!file.getName().endsWith(".p7m")) {
						message("Select a signed file (.p7m)");
						return;
					}
					message("Timestamp saved: "
							+ Timestamper.m7m(file, browser.properties.getProperty("TSS_URL")).getName());
					browser.refresh();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			message("Error: " + ex.getMessage());
		}
	}

	/**
	 * Returns null when nothing is selected or the node is a directory. The cast assumes every
	 * tree node holds a FileNode.
	 */
	File getSelectedFile() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) browser.getTree().getLastSelectedPathComponent();
		if (node == null)
			return null;
		FileNode file = (FileNode) node.getUserObject();
		if (file.isDirectory())
			return null;
		return file.getFile();
	}

	void message(String text) {
		JOptionPane.showMessageDialog(browser.getFrame(), text);
	}

	/**
	 * A verifier with the CA check on when both tables exist, and the CRL setting (2 ignore, 1
	 * check from file, 0 download always).
	 */
	P7Verifier verifier(File file) {
		P7Verifier verifier = new P7Verifier(file);
		// The CA check is enabled only when both serialized tables exist under data/, relative to
		// the working directory.
		verifier.setCheckCA(new File("data/CA.ser").exists() && new File("data/TRUSTED.ser").exists());
		String crl = browser.properties.getProperty("CRL", "2");
		// Worked values: "0" enables both the check and the download, "1" enables only the check,
		// and any other value, such as the default "2", disables both.
		verifier.setCheckCrl(crl.equals("0") || crl.equals("1"));
		verifier.setDownloadCrl(crl.equals("0"));
		return verifier;
	}

	void verify(File file) throws Exception {
		VerifyDialog dialog = new VerifyDialog(browser.getFrame(), file.getName());
		if (file.getName().endsWith(".m7m")) {
			// readM7m yields the signed file first and the timestamp token second. Each part is
			// verified from bytes, so the verifiers are built without a file.
			byte[][] parts = Timestamper.readM7m(file);
			P7Verifier signed = verifier(null);
			dialog.addVerifications(signed, signed.performVerification(parts[0]));
			P7Verifier token = verifier(null);
			Verifications verifications = token.performVerification(parts[1]);
			// A token that is valid but does not cover this signature must still fail. The first
			// signer of the token is therefore marked unverified and given an error.
			if (!Timestamper.covers(parts[1], parts[0])) {
				verifications.getVerificationAt(0).addError("the timestamp is not of this signed file");
				verifications.getVerificationAt(0).setVerified(false);
			}
			dialog.addVerifications(token, verifications);
		} else {
			P7Verifier verifier = verifier(file);
			Verifications verifications = verifier.verify();
			// A file that does not parse as PKCS#7 gets only a message; no dialog opens.
			if (!verifications.isP7m()) {
				message(file.getName() + " is not a PKCS#7 file");
				return;
			}
			dialog.addVerifications(verifier, verifications);
		}
		dialog.setVisible(true);
	}

	/**
	 * A .p7m (or .m7m) opens the document that it holds, written to a temporary file named like
	 * the original less its extension.
	 */
	void open(File file) throws Exception {
		String name = file.getName();
		if (name.endsWith(".p7m") || name.endsWith(".m7m")) {
			P7Verifier verifier = new P7Verifier(file);
			// For an .m7m only the embedded signed file is parsed; its timestamp is ignored when
			// opening.
			Verifications verifications = name.endsWith(".m7m") ? verifier
					.performVerification(Timestamper.readM7m(file)[0]) : verifier.verify();
			if (!verifications.isP7m()) {
				message(name + " is not a PKCS#7 file");
				return;
			}
			// createTempFile reserves a unique name. Deleting it and creating a directory in its
			// place lets the extracted document keep its own file name.
			File dir = File.createTempFile("javasign", "");
			dir.delete();
			dir.mkdir();
			// Both extensions are four characters long, so "report.pdf.p7m" becomes "report.pdf".
			file = new File(dir, name.substring(0, name.length() - 4));
			FileOutputStream out = new FileOutputStream(file);
			out.write(verifier.getContent());
			out.close();
			file.deleteOnExit();
			dir.deleteOnExit();
		}
		// The plain file, or the extracted copy, is handed to the system browser as a file: URI.
		BrowserControl.displayURL(file.toURI().toString());
	}

	void identity() {
		try {
			// Card errors here are caught locally and reported with a "Card error" prefix rather
			// than by the generic handler.
			Vector identity = new GenericIdentifier().getIdentity();
			if (identity == null)
				message("The card holds no personal data");
			else
				new IdentityFrame(identity).setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
			message("Card error: " + e.getMessage());
		}
	}

	/**
	 * Asks for the PIN and has the card check it.
	 */
	void authentication() throws Exception {
		String pin = JOptionPane.showInputDialog(browser.getFrame(), "PIN:");
		// A null PIN means the user cancelled, so no session is opened.
		if (pin == null)
			return;
		Session session = SessionFactory.getInstance().createSession("default");
		try {
			session.open();
			// The card file system class is named by APDU_DRIVER, as in ApduSigner. The session is
			// closed in the finally block whatever the outcome.
			boolean accepted = ApduSigner.fileSystem(session, browser.properties.getProperty("APDU_DRIVER", ""))
					.verify(pin);
			message(accepted ? "PIN accepted by the card" : "PIN refused by the card");
		} catch (Exception e) {
			e.printStackTrace();
			message("Card error: " + e.getMessage());
		} finally {
			session.close();
		}
	}
}
