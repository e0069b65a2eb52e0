package org.bralatia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.bralatia.copyzero.LicenseGenerator;
import org.bralatia.operators.P7Signer;
import org.bralatia.servlet.TimestampServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TimestampTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Server server;
	String url;
	File log;
	File doc;

	@Before
	public void startTheServer() throws Exception {
		log = new File(tmp.getRoot(), "tsa.log");
		ServletContextHandler context = new ServletContextHandler();
		context.setInitParameter("P12FILE", new Pki("Test TSA", null, null, true).p12(new File(tmp.getRoot(), "tsa.p12"),
				"changeit").getPath());
		context.setInitParameter("P12PASSWORD", "changeit");
		context.setInitParameter("LOGGING", "true");
		context.setInitParameter("LOGFILE", log.getPath());
		context.addServlet(TimestampServlet.class, "/tsa");
		server = new Server(new InetSocketAddress("localhost", 0));
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/tsa";
		doc = tmp.newFile("doc.txt");
		VerifyTest.write(doc, "hello world".getBytes());
	}

	@After
	public void stop() throws Exception {
		server.stop();
		Gui.closeAll();
	}

	String fire(File file, String command, String tssUrl) throws Exception {
		FileBrowser browser = Gui.browser(tmp.getRoot(), new String[] { "TSS_URL", tssUrl });
		Gui.select(browser, file);
		Gui.fire(browser, command);
		return Gui.answer(null);
	}

	@Test
	public void aDetachedTimestampShowsTheTsaAndTheTime() throws Exception {
		InputStream in = new URL(url).openStream();
		assertEquals("this servlet doesn't support method get", new String(in.readAllBytes()).trim());
		in.close();

		assertEquals("Timestamp saved: doc.txt.tsr", fire(doc, FileActionListener.TIMESTAMP, url));
		VerifyDialog dialog = VerifyTest.verify(new File(tmp.getRoot(), "doc.txt.tsr"), new String[0]);
		assertEquals("Test TSA", VerifyTest.signer(dialog, 0).toString());
		String details = VerifyTest.details(dialog, VerifyTest.signer(dialog, 0));
		assertTrue(details, details.contains("Time: ") && details.contains("Signature: verified"));
		assertEquals(1, new String(LicenseGenerator.getBytesFromFile(log)).split("\n").length);

		BigInteger first = serial(new File(tmp.getRoot(), "doc.txt.tsr"));
		fire(doc, FileActionListener.TIMESTAMP, url);
		assertFalse(first.equals(serial(new File(tmp.getRoot(), "doc.txt.tsr"))));
	}

	static BigInteger serial(File tsr) throws Exception {
		return new TimeStampToken(new CMSSignedData(LicenseGenerator.getBytesFromFile(tsr))).getTimeStampInfo()
				.getSerialNumber();
	}

	@Test
	public void anM7mHoldsTheSignedFileAndItsTimestamp() throws Exception {
		File p7m = P7Signer.sign(doc, VerifyTest.p12Identity(new Pki("Anna Bianchi"), tmp.getRoot()));
		assertEquals("Timestamp saved: doc.txt.m7m", fire(p7m, FileActionListener.M7MTIMESTAMP, url));
		VerifyDialog dialog = VerifyTest.verify(new File(tmp.getRoot(), "doc.txt.m7m"), new String[0]);
		assertEquals("Anna Bianchi", VerifyTest.signer(dialog, 0).toString());
		assertTrue(VerifyTest.details(dialog, VerifyTest.signer(dialog, 0)).contains("Signature: verified"));
		assertEquals("Test TSA", VerifyTest.signer(dialog, 1).toString());
		String details = VerifyTest.details(dialog, VerifyTest.signer(dialog, 1));
		assertTrue(details, details.contains("Time: ") && details.contains("Signature: verified"));
	}

	@Test
	public void withTheServerDownEachGivesAMessageAndWritesNothing() throws Exception {
		File p7m = P7Signer.sign(doc, VerifyTest.p12Identity(new Pki("Anna Bianchi"), tmp.getRoot()));
		server.stop();
		assertTrue(fire(doc, FileActionListener.TIMESTAMP, url).startsWith("Error: Connection refused"));
		assertTrue(fire(p7m, FileActionListener.M7MTIMESTAMP, url).startsWith("Error: Connection refused"));
		assertEquals("Select a signed file (.p7m)", fire(doc, FileActionListener.M7MTIMESTAMP, url));
		assertFalse(new File(tmp.getRoot(), "doc.txt.tsr").exists() || new File(tmp.getRoot(), "doc.txt.m7m").exists());
	}
}
