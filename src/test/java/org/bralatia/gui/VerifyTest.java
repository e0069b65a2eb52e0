package org.bralatia.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.swing.JMenuItem;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bralatia.copyzero.LicenseGenerator;
import org.bralatia.operators.P7Signer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerifyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Pki signer;
	File doc;
	File p7m;

	@Before
	public void signADocument() throws Exception {
		signer = new Pki("Anna Bianchi");
		doc = tmp.newFile("doc.txt");
		write(doc, "hello world".getBytes());
		p7m = P7Signer.sign(doc, p12Identity(signer, tmp.getRoot()));
	}

	@After
	public void close() {
		Gui.closeAll();
	}

	/** The P12 identity settings of this key */
	public static Properties p12Identity(Pki pki, File dir) throws Exception {
		Properties p = new Properties();
		p.setProperty("IDENTITY_DRIVER", "P12");
		p.setProperty("P12_FILE", pki.p12(new File(dir, "id.p12"), "secret").getPath());
		p.setProperty("PASSWORD", "secret");
		return p;
	}

	public static void write(File file, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/** Verify, fired on the file from the browser; the dialog that it opens */
	public static VerifyDialog verify(File file, String[] settings) throws Exception {
		Gui.closeAll();
		FileBrowser browser = Gui.browser(file.getParentFile(), settings);
		Gui.select(browser, file);
		Gui.fire(browser, FileActionListener.VERIFY).join(20000);
		return (VerifyDialog) Gui.window(VerifyDialog.class);
	}

	/** The rows of the table for the node */
	public static String details(VerifyDialog dialog, DefaultMutableTreeNode node) {
		dialog.tree.setSelectionPath(new javax.swing.tree.TreePath(node.getPath()));
		TableModel model = dialog.table.getModel();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < model.getRowCount(); i++)
			sb.append(model.getValueAt(i, 0)).append(": ").append(model.getValueAt(i, 1)).append('\n');
		return sb.toString();
	}

	static DefaultMutableTreeNode signer(VerifyDialog dialog, int i) {
		return (DefaultMutableTreeNode) dialog.root.getChildAt(i);
	}

	@Test
	public void startingOnASignedFileShowsItsSignerVerified() throws Exception {
		new FileBrowser(new String[] { p7m.getPath() });
		VerifyDialog dialog = (VerifyDialog) Gui.window(VerifyDialog.class);
		assertEquals(1, dialog.root.getChildCount());
		assertEquals("Anna Bianchi", signer(dialog, 0).toString());
		String details = details(dialog, signer(dialog, 0));
		assertTrue(details, details.contains("CN=Anna Bianchi"));
		assertTrue(details, details.contains("Serial number: " + signer.cert.getSerialNumber().toString(16)));
		assertTrue(details, details.contains("Signature: verified"));
		assertFalse(details, details.contains("Error"));

		Gui.closeAll();
		File here = new File(p7m.getName());
		write(here, LicenseGenerator.getBytesFromFile(p7m));
		new FileBrowser(new String[] { here.getName() });
		here.delete();
		dialog = (VerifyDialog) Gui.window(VerifyDialog.class);
		assertTrue(details(dialog, signer(dialog, 0)).contains("Signature: verified"));
	}

	@Test
	public void aCounterSignerIsAChildOfTheSignerItCountersigns() throws Exception {
		Pki counter = new Pki("Carlo Verdi");
		org.bouncycastle.cms.CMSSignedData signed = new org.bouncycastle.cms.CMSSignedData(LicenseGenerator
				.getBytesFromFile(p7m));
		SignerInformation first = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSigner(counter.keys.getPrivate(), counter.cert, CMSSignedDataGenerator.DIGEST_SHA1);
		first = SignerInformation.addCounterSigners(first, gen.generateCounterSigners(first, "BC"));
		signed = org.bouncycastle.cms.CMSSignedData.replaceSigners(signed, new SignerInformationStore(Arrays
				.asList(new SignerInformation[] { first })));
		signed = org.bouncycastle.cms.CMSSignedData.replaceCertificatesAndCRLs(signed, CertStore.getInstance(
				"Collection", new CollectionCertStoreParameters(Arrays.asList(new Object[] { signer.cert,
						counter.cert })), "BC"));
		write(p7m, signed.getEncoded());

		VerifyDialog dialog = verify(p7m, new String[0]);
		assertEquals(1, dialog.root.getChildCount());
		assertEquals("Carlo Verdi", signer(dialog, 0).getChildAt(0).toString());
		String details = details(dialog, (DefaultMutableTreeNode) signer(dialog, 0).getChildAt(0));
		assertTrue(details, details.contains("Signature: verified"));
	}

	@Test
	public void anAlteredContentIsNotVerified() throws Exception {
		byte[] data = LicenseGenerator.getBytesFromFile(p7m);
		String text = new String(data, "ISO-8859-1");
		data[text.indexOf("hello world")] = 'j';
		write(p7m, data);
		VerifyDialog dialog = verify(p7m, new String[0]);
		String details = details(dialog, signer(dialog, 0));
		assertTrue(details, details.contains("Signature: not verified"));
		assertTrue(details, details.contains("Error: signature does not match the content"));
	}

	@Test
	public void aDetachedSignatureShowsItsSignerNotVerified() throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSigner(signer.keys.getPrivate(), signer.cert, CMSSignedDataGenerator.DIGEST_SHA1);
		gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays
				.asList(new Object[] { signer.cert })), "BC"));
		write(p7m, gen.generate(new CMSProcessableByteArray("hello world".getBytes()), false, "BC").getEncoded());
		VerifyDialog dialog = verify(p7m, new String[0]);
		assertEquals("Anna Bianchi", signer(dialog, 0).toString());
		assertTrue(details(dialog, signer(dialog, 0)).contains("Signature: not verified"));
	}

	@Test
	public void theBase64FormVerifiesLikeTheDerForm() throws Exception {
		File b64 = new File(tmp.getRoot(), "b64.txt.p7m");
		write(b64, Base64.getMimeEncoder().encode(LicenseGenerator.getBytesFromFile(p7m)));
		VerifyDialog dialog = verify(b64, new String[0]);
		assertTrue(details(dialog, signer(dialog, 0)).contains("Signature: verified"));
	}

	@Test
	public void aPlainFileGivesAMessage() throws Exception {
		FileBrowser browser = Gui.browser(tmp.getRoot(), new String[0]);
		Gui.select(browser, doc);
		Gui.fire(browser, FileActionListener.VERIFY);
		assertEquals("doc.txt is not a PKCS#7 file", Gui.answer(null));
	}

	@Test
	public void thePopupSavesTheSelectedCertificate() throws Exception {
		final VerifyDialog dialog = verify(p7m, new String[0]);
		dialog.showPopupMenu(signer(dialog, 0), 5, 5);
		Gui.start(new Runnable() {
			public void run() {
				((JMenuItem) dialog.popup.getComponent(0)).doClick();
			}
		});
		File saved = new File(tmp.getRoot(), "anna.cer");
		Gui.choose(saved);
		for (int i = 0; i < 100 && saved.length() == 0; i++)
			Thread.sleep(50);
		assertArrayEquals(signer.cert.getEncoded(), LicenseGenerator.getBytesFromFile(saved));
	}
}
