/*
 * Shows verification results as a tree of signers beside a read-only detail table. Each
 * SignatureVerification becomes a node holding a CertificateInfo, with its child verifications
 * nested below it. Selecting a node fills the table with certificate fields, signature state,
 * errors and messages. addVerifications can be called several times, each call appending another
 * verifier's signers under the same hidden root. For a timestamp verifier, the token time of each
 * top-level signer is kept in times so the table can show it. A right click on a signer offers to
 * save its certificate in DER form.
 */
package org.bralatia.gui;

import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.bralatia.operators.P7Verifier;
import org.bralatia.util.CertificateInfo;
import org.bralatia.util.SignatureVerification;
import org.bralatia.util.Verifications;

/**
 * Shows the result of a verification: the signers in a tree (counter-signers as children of the
 * signer they countersign) and the details of the selected one in a table.
 */
public class VerifyDialog extends JDialog {

	JTree tree = null;
	/**
	 * Holds the dialog title but is hidden; its children are the top-level signers of every
	 * addVerifications call.
	 */
	DefaultMutableTreeNode root = null;
	DialogTable table = null;
	/**
	 * Rebuilt on every right click for the node clicked.
	 */
	JPopupMenu popup = null;
	/**
	 * Time of the timestamp tokens, by the CertificateInfo of their signer
	 */
	Hashtable times = new Hashtable();

	class DialogTable extends JTable {
		DialogTable() {
			// Starts with the two column headers and no rows; showDetails refills it.
			super(new DefaultTableModel(new Object[] { "Field", "Value" }, 0));
		}

		/**
		 * Every cell is read-only; the table only displays.
		 */
		public boolean isCellEditable(int i, int j) {
			return false;
		}
	}

	public VerifyDialog(Frame owner, String title) {
		super(owner, title);
		root = new DefaultMutableTreeNode(title);
		tree = new JTree(root);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// right mouse button opens the popup menu for the selected tree node
				if ((e.getModifiers() & Event.META_MASK) != 0)
					showPopupMenu(tree.getLastSelectedPathComponent(), e.getPoint().x, e.getPoint().y);
			}
		});
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// Runs on every selection change, including the selectRow call at the end of
				// addVerifications.
				showDetails(tree.getLastSelectedPathComponent());
			}
		});
		table = new DialogTable();
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(tree), new JScrollPane(table));
		split.setDividerLocation(120);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(split, BorderLayout.CENTER);
		// The dialog opens 20 pixels right of and below the owner's corner: an owner at (100, 50)
		// puts it at (120, 70), sized 480 by 400.
		int xf = (int) owner.getBounds().getX();
		int yf = (int) owner.getBounds().getY();
		setBounds(xf + 20, yf + 20, 480, 400);
	}

	/**
	 * Adds one node for each signer that the verifier found, and selects the first.
	 */
	public void addVerifications(P7Verifier verifier, Verifications verifications) {
		// The token time is passed only when the verifier read a timestamp, and only to top-level
		// nodes; buildNode gives counter-signers null.
		for (int i = 0; i < verifications.size(); i++)
			root.add(buildNode(verifications.getVerificationAt(i), verifier.isTS() ? verifier.getTime() : null));
		((DefaultTreeModel) tree.getModel()).reload();
		// getRowCount grows as rows expand, so this loop also opens the nested counter-signer
		// levels.
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
		// Selecting row 0 fires the selection listener, so the first signer's details show at
		// once.
		tree.setSelectionRow(0);
	}

	/**
	 * Recurses through getChilds, so each counter-signature appears under the signer it
	 * countersigns, to any depth.
	 */
	DefaultMutableTreeNode buildNode(SignatureVerification verification, Date time) {
		CertificateInfo info = new CertificateInfo(verification.getCertificate(), verification,
				verification.getSignerInfo());
		if (time != null)
			times.put(info, time);
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(info);
		Vector childs = verification.getChilds();
		for (int i = 0; i < childs.size(); i++)
			node.add(buildNode((SignatureVerification) childs.elementAt(i), null));
		return node;
	}

	void showDetails(Object node) {
		DefaultTableModel model = (DefaultTableModel) table.getModel();
		// Clearing first means an empty or non-signer selection leaves an empty table.
		model.setRowCount(0);
		if (!(node instanceof DefaultMutableTreeNode)
				|| !(((DefaultMutableTreeNode) node).getUserObject() instanceof CertificateInfo))
			return;
		CertificateInfo info = (CertificateInfo) ((DefaultMutableTreeNode) node).getUserObject();
		X509Certificate cert = info.getCertificate();
		SignatureVerification verification = info.getVerification();
		model.addRow(new Object[] { "Subject", cert.getSubjectDN().getName() });
		model.addRow(new Object[] { "Issuer", cert.getIssuerDN().getName() });
		// The serial number is shown in hexadecimal, as certificate viewers usually show it.
		model.addRow(new Object[] { "Serial number", cert.getSerialNumber().toString(16) });
		model.addRow(new Object[] { "Valid from", cert.getNotBefore() });
		model.addRow(new Object[] { "Valid to", cert.getNotAfter() });
		if (times.get(info) != null)
			model.addRow(new Object[] { "Time", times.get(info) });
		model.addRow(new Object[] { "Signature", verification.isVerified() ? "verified" : "not verified" });
		// Errors are listed before messages, each text on its own row.
		for (int i = 0; i < verification.getErrors().size(); i++)
			model.addRow(new Object[] { "Error", verification.getErrors().elementAt(i) });
		for (int i = 0; i < verification.getMessages().size(); i++)
			model.addRow(new Object[] { "Message", verification.getMessages().elementAt(i) });
	}

	/**
	 * On a signer node shows a popup whose one item saves that signer's certificate.
	 */
	public void showPopupMenu(Object node, int x, int y) {
		// Clicks on nothing, or on a node without a CertificateInfo, open no menu.
		if (!(node instanceof DefaultMutableTreeNode)
				|| !(((DefaultMutableTreeNode) node).getUserObject() instanceof CertificateInfo))
			return;
		final CertificateInfo info = (CertificateInfo) ((DefaultMutableTreeNode) node).getUserObject();
		popup = new JPopupMenu();
		JMenuItem save = new JMenuItem("Save certificate...");
		save.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveCertificate(info.getCertificate());
			}
		});
		popup.add(save);
		popup.show(tree, x, y);
	}

	void saveCertificate(X509Certificate cert) {
		JFileChooser chooser = new JFileChooser();
		// The proposed file name is the CertificateInfo's string form with ".cer" appended.
		chooser.setSelectedFile(new File(new CertificateInfo(cert, null, null) + ".cer"));
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			// Writes the certificate's DER encoding. A cancelled chooser writes nothing, and a
			// write failure is only printed.
			FileOutputStream out = new FileOutputStream(chooser.getSelectedFile());
			out.write(cert.getEncoded());
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
