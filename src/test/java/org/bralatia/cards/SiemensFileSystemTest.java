/*
 * Tests the Siemens card file system against the sample card image that CardTest.sampleCard
 * selects. Each test opens a fresh default session and a new file system on it, and closes the
 * session afterwards. The tests cover listing, reading, PIN-gated deletion and the identifier's
 * main.
 */
package org.bralatia.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaccal.Session;
import com.jaccal.SessionFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.bralatia.gui.CardTest;
import org.bralatia.util.CardFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SiemensFileSystemTest {
	Session session;
	SiemensFileSystem fs;

	@Before
	public void open() throws Exception {
		// The card property has to be set before the session is created, so the factory opens this
		// image.
		CardTest.sampleCard();
		session = SessionFactory.getInstance().createSession("default");
		session.open();
		fs = new SiemensFileSystem(session);
	}

	@After
	public void close() {
		session.close();
	}

	@Test
	public void listsFilesWithSizesAndAccessConditionsAndReadsThem() throws Exception {
		// Selecting folder 1200 makes listFiles return that folder's children in card order.
		fs.setCurrent(new CardFile("1200"));
		CardFile[] files = fs.listFiles();
		assertEquals(2, files.length);
		assertEquals("1201", files[0].getName());
		assertEquals(CardFile.BIN, files[0].getType());
		assertEquals(32, files[0].getLENGTH());
		// Read condition 0 and update condition 1; the delete test below shows that the PIN is
		// what satisfies the update condition.
		assertEquals(0, files[0].getAC_READ());
		assertEquals(1, files[0].getAC_UPDATE());
		assertEquals("1202", files[1].getName());
		assertEquals(CardFile.LF, files[1].getType());

		fs.setCurrent(files[0]);
		assertEquals("Note per il titolare della carta", fs.readCurrent());
		fs.setCurrent(files[1]);
		// The linear file reads back as a hex string, while the binary file 1201 reads back as
		// text.
		assertEquals("0102030405", fs.readCurrent());
	}

	@Test
	public void listingTheMasterFileGivesItsFoldersWithTheirInfo() throws Exception {
		// With nothing selected, the listing is that of the master file.
		CardFile[] files = fs.listFiles();
		assertEquals(2, files.length);
		assertTrue(files[0].isDF() && files[1].isDF());
		assertEquals(CardFile.DF, files[0].getType());
	}

	@Test
	public void deleteNeedsThePinOfTheUpdateCondition() throws Exception {
		fs.setCurrent(new CardFile("1200"));
		fs.setCurrent(new CardFile("1201", false));
		// Without verify, the delete is refused and returns false, and the folder still lists two
		// files.
		assertFalse(fs.deleteCurrent());
		fs.setCurrent(new CardFile("1200"));
		assertEquals(2, fs.listFiles().length);
		// A new file system on the same session, then the PIN, then the same selection: this time
		// the delete goes through and the listing drops to one.
		fs = new SiemensFileSystem(session);
		assertTrue(fs.verify("12345678"));
		fs.setCurrent(new CardFile("1200"));
		fs.setCurrent(new CardFile("1201", false));
		assertTrue(fs.deleteCurrent());
		fs.setCurrent(new CardFile("1200"));
		assertEquals(1, fs.listFiles().length);
	}

	@Test
	public void genericIdentifierMainPrintsTheHoldersData() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main prints to System.out, so output is captured and the finally block restores the
		// stream even when main throws.
		System.setOut(new PrintStream(printed));
		try {
			GenericIdentifier.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("[Comune di Prova, 01012009, 01012014, ROSSI, MARIO"));
	}
}
