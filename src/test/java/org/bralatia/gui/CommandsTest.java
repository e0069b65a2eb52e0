/*
 * Tests the browser's Open, About, Options and CopyZero commands, and the licence generator's
 * preview and save. Open is checked through a script named xdg-open in target/test-bin that writes
 * down the URI it receives. Options are checked in browser.properties in the working directory.
 * The generator reads licensegenerator.properties from that directory, so generator() copies it
 * there first. Each step waits by polling, because the windows act on other threads.
 */
package org.bralatia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.bralatia.copyzero.LicenseGenerator;
import org.bralatia.operators.P7Signer;
import org.bralatia.util.ApduData;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void close() {
		Gui.closeAll();
	}

	/** Opens the file from the browser; the file that the desktop's program (a test xdg-open) got */
	File open(FileBrowser browser, File file) throws Exception {
		File bin = new File(System.getProperty("basedir"), "target/test-bin");
		bin.mkdirs();
		File opened = new File(bin, "opened.txt");
		// Removes the previous result so the poll below waits for this open.
		opened.delete();
		// The script writes to a .part file and then renames it, so the polled file never appears
		// half-written.
		VerifyTest.write(new File(bin, "xdg-open"), ("#!/bin/sh\necho \"$1\" > " + opened + ".part && mv " + opened
				+ ".part " + opened + "\n").getBytes());
		new File(bin, "xdg-open").setExecutable(true);
		Gui.select(browser, file);
		Gui.fire(browser, FileActionListener.OPEN).join();
		// Polls for up to 200 × 50 ms, that is 10 seconds.
		for (int i = 0; i < 200 && !opened.exists(); i++)
			Thread.sleep(50);
		// The script received a URI such as file:/..., which is turned back into a File.
		return new File(new URI(new String(LicenseGenerator.getBytesFromFile(opened)).trim()));
	}

	@Test
	public void openHandsTheDesktopTheFileOrTheDocumentThatASignedFileHolds() throws Exception {
		File doc = tmp.newFile("doc.txt");
		VerifyTest.write(doc, "hello world".getBytes());
		File p7m = P7Signer.sign(doc, VerifyTest.p12Identity(new Pki("Anna Bianchi"), tmp.getRoot()));
		FileBrowser browser = Gui.browser(tmp.getRoot(), new String[0]);
		assertEquals(doc, open(browser, doc));
		// For a .p7m the desktop gets a copy of the signed document under its own name, doc.txt,
		// in another place, holding the same bytes.
		File content = open(browser, p7m);
		assertEquals("doc.txt", content.getName());
		assertFalse(content.equals(doc));
		assertEquals("hello world", new String(LicenseGenerator.getBytesFromFile(content)));

		// With nothing selected, Open shows a message instead of running the desktop program.
		browser.getTree().clearSelection();
		Gui.fire(browser, FileActionListener.OPEN);
		assertEquals("Select a file first", Gui.answer(null));
	}

	@Test
	public void aboutOptionsAndCopyZeroOpenTheirWindows() throws Exception {
		// Starts with COPYZERO on and an old TSS_URL, so the saved file shows that Ok replaced the
		// value.
		FileBrowser browser = Gui.browser(tmp.getRoot(), new String[] { "COPYZERO", "y", "TSS_URL", "http://old" });
		Gui.fire(browser, FileActionListener.ABOUT);
		Gui.window(About.class).dispose();

		Gui.fire(browser, FileActionListener.OPTIONS);
		OptionsDialog options = (OptionsDialog) Gui.window(OptionsDialog.class);
		options.tss_url.setText("http://localhost:1/tsa");
		Gui.click(options, "Ok");
		// Waits up to 5 seconds for the dialog to close after Ok before reading the file.
		for (int i = 0; i < 100 && options.isShowing(); i++)
			Thread.sleep(50);
		Properties saved = new Properties();
		FileInputStream in = new FileInputStream("browser.properties");
		saved.load(in);
		in.close();
		assertEquals("http://localhost:1/tsa", saved.getProperty("TSS_URL"));

		Gui.fire(browser, FileActionListener.COPYZERO);
		// The generator opens in the browser's current folder.
		assertEquals(tmp.getRoot(), ((LicenseGenerator) Gui.window(LicenseGenerator.class)).getCurrentDir());
	}

	/** Copies the shipped licence texts to the working directory and opens the generator */
	static LicenseGenerator generator() throws Exception {
		VerifyTest.write(new File("licensegenerator.properties"), LicenseGenerator.getBytesFromFile(new File(System
				.getProperty("basedir"), "licensegenerator.properties")));
		LicenseGenerator generator = new LicenseGenerator(new Frame());
		generator.setVisible(true);
		return generator;
	}

	/** Anteprima, then Salva to a file; the saved licence */
	String previewAndSave(LicenseGenerator generator) throws Exception {
		Gui.click(generator, "Anteprima");
		// Waits up to 5 seconds, until there is no check box left or the first one is disabled,
		// before saving.
		for (int i = 0; i < 100 && Gui.findAll(generator, JCheckBox.class, new Vector()).size() > 0
				&& ((JCheckBox) Gui.find(generator, JCheckBox.class)).isEnabled(); i++)
			Thread.sleep(50);
		// nanoTime keeps the names of the two saves in one test apart.
		File licence = new File(tmp.getRoot(), "licence" + System.nanoTime() + ".txt");
		Gui.click(generator, "Salva");
		Gui.choose(licence);
		// The file appears before it is written, so the poll waits until it has content.
		for (int i = 0; i < 100 && licence.length() == 0; i++)
			Thread.sleep(50);
		return new String(LicenseGenerator.getBytesFromFile(licence));
	}

	@Test
	public void theSavedLicenceHoldsTheTypedValuesTheDigestAndTheTickedRights() throws Exception {
		File work = tmp.newFile("work.txt");
		VerifyTest.write(work, "opera".getBytes());
		LicenseGenerator generator = generator();
		// In component order, the first field is the name, the second the digest and the last the
		// place and date.
		Vector fields = Gui.findAll(generator, JTextField.class, new Vector());
		((JTextField) fields.elementAt(0)).setText("Mario Rossi");
		((JTextField) fields.lastElement()).setText("Roma, 1 gennaio 2009");
		((JCheckBox) Gui.find(generator, JCheckBox.class)).setSelected(true);
		Gui.click(generator, "Scegli");
		Gui.choose(work);
		// Choosing the work fills the second field with the hex SHA-1 digest of its bytes; the
		// loop waits until it matches "opera"'s digest.
		String digest = ApduData.toHexString(MessageDigest.getInstance("SHA-1").digest("opera".getBytes()));
		for (int i = 0; i < 100 && !digest.equals(((JTextField) fields.elementAt(1)).getText()); i++)
			Thread.sleep(50);

		String licence = previewAndSave(generator);
		assertTrue(licence, licence.startsWith("Licenza CopyZero\n"));
		assertTrue(licence, licence.contains("Il sottoscritto Mario Rossi\n"));
		assertTrue(licence, licence.contains("impronta SHA-1: " + digest + "\n"));
		// The ticked first right is printed with " X ", and the unticked one after it without.
		assertTrue(licence, licence.contains(" X riproduzione\n\ndistribuzione\n"));
		assertTrue(licence, licence.contains("Luogo e data: Roma, 1 gennaio 2009"));

		generator = generator();
		licence = previewAndSave(generator);
		// An untouched form prints neither "null" nor a tick.
		assertFalse(licence, licence.contains("null") || licence.contains(" X "));
		Gui.click(generator, "Salva");
		// A path inside a folder that does not exist makes the save fail with a message starting
		// "Licenza non salvata".
		Gui.choose(new File(tmp.getRoot(), "missing/licence.txt"));
		assertTrue(Gui.answer(null).startsWith("Licenza non salvata"));
	}
}
