package org.bralatia.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

import org.bralatia.util.FileNode;

/**
 * Drives the windows as a user would: starts the browser, selects files, fires commands on their
 * own thread (a modal window then waits for the test), answers messages and file choosers.
 */
public class Gui {

	/** Writes browser.properties in the working directory, then starts the browser on the path. */
	public static FileBrowser browser(File path, String[] settings) throws Exception {
		Properties p = new Properties();
		for (int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		FileOutputStream out = new FileOutputStream("browser.properties");
		p.store(out, "");
		out.close();
		return new FileBrowser(new String[] { path.getPath() });
	}

	/** The names the browser's tree shows, in order. */
	public static String names(FileBrowser browser) {
		TreeModel model = browser.getTree().getModel();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < model.getChildCount(model.getRoot()); i++)
			sb.append(((FileNode) ((DefaultMutableTreeNode) model.getChild(model.getRoot(), i)).getUserObject())
					.getNodeInfo()).append(' ');
		return sb.toString().trim();
	}

	public static void select(FileBrowser browser, File file) {
		TreeModel model = browser.getTree().getModel();
		for (int i = 0; i < model.getChildCount(model.getRoot()); i++) {
			FileNode node = (FileNode) ((DefaultMutableTreeNode) model.getChild(model.getRoot(), i)).getUserObject();
			if (node.getFile().getName().equals(file.getName()))
				browser.getTree().setSelectionRow(i);
		}
	}

	/** Fires the command on its own thread, as a click would. */
	public static Thread fire(final FileBrowser browser, final String command) {
		return start(new Runnable() {
			public void run() {
				browser.fireActionEvent(command);
			}
		});
	}

	public static Thread start(Runnable action) {
		Thread t = new Thread(action);
		t.start();
		return t;
	}

	/** Closes every window that a test left open. */
	public static void closeAll() {
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++)
			windows[i].dispose();
	}

	/** Waits for a showing window of that class. */
	public static Window window(Class type) throws Exception {
		for (int i = 0; i < 400; i++) {
			Window[] windows = Window.getWindows();
			for (int j = 0; j < windows.length; j++)
				if (windows[j].isShowing() && type.isInstance(windows[j]))
					return windows[j];
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + type.getName());
	}

	/** Waits for a showing dialog that holds a component of that class, and returns the component. */
	public static Component inDialog(Class type) throws Exception {
		for (int i = 0; i < 400; i++) {
			Window[] windows = Window.getWindows();
			for (int j = 0; j < windows.length; j++) {
				Component c = windows[j] instanceof JDialog && windows[j].isShowing() ? find((Container) windows[j],
						type) : null;
				if (c != null)
					return c;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with " + type.getName());
	}

	public static Component find(Container container, Class type) {
		Component[] cs = container.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (type.isInstance(cs[i]))
				return cs[i];
			Component c = cs[i] instanceof Container ? find((Container) cs[i], type) : null;
			if (c != null)
				return c;
		}
		return null;
	}

	/** The components of that class, in the order they were added */
	public static Vector findAll(Container container, Class type, Vector found) {
		Component[] cs = container.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (type.isInstance(cs[i]))
				found.addElement(cs[i]);
			if (cs[i] instanceof Container)
				findAll((Container) cs[i], type, found);
		}
		return found;
	}

	/** Clicks the button with that text, on the event thread, without waiting */
	public static void click(Container container, String text) {
		Vector buttons = findAll(container, AbstractButton.class, new Vector());
		for (int i = 0; i < buttons.size(); i++) {
			final AbstractButton b = (AbstractButton) buttons.elementAt(i);
			if (text.equals(b.getText()))
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						b.doClick();
					}
				});
		}
	}

	/** Waits for a message or question, answers it (input may be null) and returns its text. */
	public static String answer(final String input) throws Exception {
		final JOptionPane pane = (JOptionPane) inDialog(JOptionPane.class);
		String message = String.valueOf(pane.getMessage());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (input != null)
					pane.setInputValue(input);
				pane.setValue(new Integer(JOptionPane.OK_OPTION));
			}
		});
		return message;
	}

	/** Waits for a file chooser and chooses the file. */
	public static void choose(final File file) throws Exception {
		final JFileChooser chooser = (JFileChooser) inDialog(JFileChooser.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
	}
}
