/*
 * Tests the file browser's tree: its listing with a ".." parent entry, moving through the
 * navigation field, double-clicks into folders and back to the parent, and the right-click popup.
 * Mouse input is sent as synthetic MouseEvents to the tree, so no real pointer is needed.
 */
package org.bralatia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileBrowserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void close() {
		Gui.closeAll();
	}

	/**
	 * Sorts space-separated names so the check does not depend on the tree's order: "sub .. a.txt"
	 * gives "[.., a.txt, sub]". Names with spaces would split.
	 */
	static String sorted(String names) {
		String[] n = names.split(" ");
		Arrays.sort(n);
		return Arrays.asList(n).toString();
	}

	/**
	 * Selects the node for name first, then sends one click at (5, 5) with the given count and
	 * button modifiers; the browser acts on the selection.
	 */
	void click(FileBrowser browser, String name, int count, int modifiers) {
		Gui.select(browser, new File(name));
		browser.getTree().dispatchEvent(new MouseEvent(browser.getTree(), MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), modifiers, 5, 5, count, false));
	}

	@Test
	public void listsTheFolderAndMovesWithTheNavigationField() throws Exception {
		File sub = tmp.newFolder("sub");
		tmp.newFile("a.txt");
		new File(sub, "b.txt").createNewFile();
		FileBrowser browser = Gui.browser(tmp.getRoot(), new String[0]);
		assertEquals("[.., a.txt, sub]", sorted(Gui.names(browser)));
		assertEquals(tmp.getRoot().getAbsolutePath(), browser.navigation.getText());

		// Typing a path and firing the field's action moves the browser there and relists.
		browser.navigation.setText(sub.getPath());
		browser.navigation.postActionEvent();
		assertEquals("[.., b.txt]", sorted(Gui.names(browser)));
	}

	@Test
	public void doubleClicksEnterFoldersAndTheParentAndRightClickShowsThePopup() throws Exception {
		File sub = tmp.newFolder("sub");
		new File(sub, "b.txt").createNewFile();
		FileBrowser browser = Gui.browser(tmp.getRoot(), new String[0]);
		// The frame is placed and shown so that the popup has a screen position to check.
		browser.frame.setLocation(20, 20);
		browser.show();
		click(browser, "sub", 2, 0);
		assertEquals(sub.getAbsolutePath(), browser.navigation.getText());
		// A single click with the right button opens the popup.
		click(browser, "b.txt", 1, InputEvent.BUTTON3_MASK);
		assertTrue(browser.popup.isVisible());
		browser.popup.setVisible(false);
		// Shown again without a click, the popup appears at the frame's screen position moved by
		// (5, 5).
		browser.popup.showPopup();
		Point at = browser.frame.getLocationOnScreen();
		at.translate(5, 5);
		assertEquals(at, browser.popup.getLocationOnScreen());
		browser.popup.setVisible(false);
		// Row 0 is the ".." entry, so double-clicking it from sub returns to the temporary root.
		browser.getTree().setSelectionRow(0);
		browser.getTree().dispatchEvent(new MouseEvent(browser.getTree(), MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, 5, 2, false));
		assertEquals(tmp.getRoot().getAbsolutePath(), browser.navigation.getText());
	}
}
