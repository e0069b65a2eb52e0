package org.bralatia.util;

/**
 * Opens a URL (http, mailto or file) with the desktop's own program.
 */
public class BrowserControl {

	public static void displayURL(String url) {
		String[] cmd = null;
		// Picks the launcher by the os.name prefix; any other system is expected to have xdg-open.
		if (System.getProperty("os.name").startsWith("Windows"))
			cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
		else if (System.getProperty("os.name").startsWith("Mac"))
			cmd = new String[] { "open", url };
		else
			cmd = new String[] { "xdg-open", url };
		// exec does not wait for the program, and failures are only printed.
		try {
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
