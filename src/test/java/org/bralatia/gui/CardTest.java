/*
 * Tests the GUI's card commands (identity, missing data, PIN check) against a card image file
 * named by the jaccal.card system property. sampleCard points that property at the project's
 * sample image before each test, and all windows are closed after each test. SiemensFileSystemTest
 * reuses sampleCard.
 */
package org.bralatia.gui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTable;

import org.bralatia.copyzero.LicenseGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The sample card in the stand-in's reader */
	public static File sampleCard() {
		// The path is resolved from the basedir property, so it does not depend on the working
		// directory.
		File card = new File(System.getProperty("basedir"), "stubs/card/sample-card.properties");
		System.setProperty("jaccal.card", card.getPath());
		return card;
	}

	@Before
	public void insertTheSampleCard() {
		sampleCard();
	}

	@After
	public void close() {
		Gui.closeAll();
	}

	FileBrowser browser() throws Exception {
		// The APDU_DRIVER option names the driver class the browser uses to talk to the card.
		return Gui.browser(tmp.getRoot(), new String[] { "APDU_DRIVER", "org.bralatia.cards.SiemensFileSystem" });
	}

	@Test
	public void identityShowsTheHoldersData() throws Exception {
		// join waits for the action's thread, so the identity frame exists before it is looked up.
		Gui.fire(browser(), FileActionListener.IDENTITY).join();
		JTable table = (JTable) Gui.find(((IdentityFrame) Gui.window(IdentityFrame.class)).getContentPane(), JTable.class);
		// Nine rows of holder data, with the surname in row 3 and the given name in row 4.
		assertEquals(9, table.getRowCount());
		assertEquals("ROSSI", table.getValueAt(3, 0));
		assertEquals("MARIO", table.getValueAt(4, 0));
	}

	@Test
	public void aCardWithoutPersonalDataOrNoCardGiveAMessage() throws Exception {
		File card = tmp.newFile("card.properties");
		String image = new String(LicenseGenerator.getBytesFromFile(sampleCard()));
		// Writes a copy of the image with every line for file 3F00/1100/1102 removed, so the card
		// has no personal data. The .p12 beside the sample image is copied next to the copy as
		// well.
		VerifyTest.write(card, image.replaceAll("file.3F00/1100/1102=.*\n", "").getBytes());
		Files.copy(new File(sampleCard().getParentFile(), "sample-card.p12").toPath(), new File(tmp.getRoot(),
				"sample-card.p12").toPath());
		System.setProperty("jaccal.card", card.getPath());
		FileBrowser browser = browser();
		Gui.fire(browser, FileActionListener.IDENTITY);
		assertEquals("The card holds no personal data", Gui.answer(null));
		// With the property cleared there is no card image, and the error names the property.
		System.clearProperty("jaccal.card");
		Gui.fire(browser, FileActionListener.IDENTITY);
		assertEquals("Card error: no card: the system property jaccal.card names no card image", Gui.answer(null));
	}

	@Test
	public void authenticationSaysWhetherTheCardAcceptedThePin() throws Exception {
		FileBrowser browser = browser();
		Gui.fire(browser, FileActionListener.AUTH);
		// The first prompt asks for the PIN. "12345678" is accepted, and in the second round
		// "0000" is refused.
		assertEquals("PIN:", Gui.answer("12345678"));
		assertEquals("PIN accepted by the card", Gui.answer(null));
		Gui.fire(browser, FileActionListener.AUTH);
		Gui.answer("0000");
		assertEquals("PIN refused by the card", Gui.answer(null));
	}
}
