package org.bralatia.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.bralatia.copyzero.LicenseGenerator;
import org.bralatia.gui.Gui;
import org.bralatia.gui.VerifyTest;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncodeDecodeToolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void close() {
		Gui.closeAll();
	}

	@Test
	public void loadEncodeDecodeAndSaveGiveBackTheText() throws Exception {
		File in = tmp.newFile("in.txt");
		VerifyTest.write(in, "prima riga\nseconda riga\n".getBytes());
		final EncodeDecodeTool tool = new EncodeDecodeTool();
		tool.setVisible(true);
		Gui.click(tool, "Load");
		Gui.choose(in);
		for (int i = 0; i < 100 && !tool.txt.getText().equals("prima riga\nseconda riga\n"); i++)
			Thread.sleep(50);
		tool.encode.doClick();
		assertEquals("cHJpbWEgcmlnYQpzZWNvbmRhIHJpZ2EK", tool.txt.getText());
		tool.decode.doClick();
		assertEquals("prima riga\nseconda riga\n", tool.txt.getText());
		File out = new File(tmp.getRoot(), "out.txt");
		Gui.click(tool, "Save");
		Gui.choose(out);
		for (int i = 0; i < 100 && out.length() == 0; i++)
			Thread.sleep(50);
		assertEquals("prima riga\nseconda riga\n", new String(LicenseGenerator.getBytesFromFile(out)));
	}
}
