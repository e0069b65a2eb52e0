/*
 * Drives the CA list download, the trusted table and CRL checking through the GUI. A local HTTP
 * server and an in-memory LDAP directory are started on free ports before each test. Tables go to
 * the working directory's data folder as CA.ser and TRUSTED.ser, and CRLs as "<CA name>.crl". That
 * folder is emptied after each test, which makes test order irrelevant. The CRL option takes "0",
 * "1" or "2", as the last tests show.
 */
package org.bralatia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;

import org.bralatia.copyzero.LicenseGenerator;
import org.bralatia.operators.P7Signer;
import org.bralatia.util.AuthorityManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CaCrlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer http;
	InMemoryDirectoryServer ldap;
	/**
	 * Maps a request path to the bytes to serve. Paths with no entry get a 404.
	 */
	Hashtable served = new Hashtable();
	String httpUrl;
	Pki ca;

	@Before
	public void start() throws Exception {
		// The code under test reads and writes its tables in data relative to the working
		// directory.
		new File("data").mkdirs();
		ca = new Pki("Test CA");
		// Port 0 lets the system choose a free port, and httpUrl is then built from the port
		// actually bound.
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = (byte[]) served.get(exchange.getRequestURI().getPath());
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null)
					exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		http.start();
		httpUrl = "http://localhost:" + http.getAddress().getPort();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=Test");
		// With no schema, the directory accepts any attributes, such as the binary CRL on an
		// applicationProcess entry.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("localhost"), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.startListening();
		// The base entry has to exist before entries such as cn=Test CA,o=Test can be added under
		// it.
		ldap.add(new Entry("o=Test", new Attribute("objectClass", "organization"), new Attribute("o", "Test")));
	}

	@After
	public void stop() {
		http.stop(0);
		ldap.shutDown(true);
		Gui.closeAll();
		// Only files in data are deleted; the folder itself stays for the next test.
		File[] data = new File("data").listFiles();
		for (int i = 0; i < data.length; i++)
			data[i].delete();
	}

	/**
	 * Sets the CA URL in the options dialog and presses the first button found beside the field.
	 * The click is queued on the event thread so this thread is free to reach Gui.answer, which
	 * returns the message the download ends with.
	 */
	String download(String url) throws Exception {
		FileBrowser browser = Gui.browser(tmp.getRoot(), new String[0]);
		Gui.fire(browser, FileActionListener.OPTIONS);
		OptionsDialog options = (OptionsDialog) Gui.window(OptionsDialog.class);
		options.ca_url.setText(url);
		final JButton download = (JButton) Gui.find(options.ca_url.getParent(), JButton.class);
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				download.doClick();
			}
		});
		String message = Gui.answer(null);
		options.dispose();
		return message;
	}

	static Hashtable table(String name) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream("data/" + name + ".ser"));
		Hashtable table = (Hashtable) in.readObject();
		in.close();
		return table;
	}

	/**
	 * Keys each certificate by the common name of its issuer DN, for example "Test CA", the same
	 * name table(...).get uses.
	 */
	static void writeTable(String name, Pki[] cas) throws Exception {
		Hashtable table = new Hashtable();
		for (int i = 0; i < cas.length; i++)
			table.put(AuthorityManager.parseCommonName(cas[i].cert.getIssuerDN().getName()), cas[i].cert);
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("data/" + name + ".ser"));
		out.writeObject(table);
		out.close();
	}

	/** The details of the signer of a document signed by the key, verified with the CRL setting */
	String verify(Pki signer, String crl) throws Exception {
		File doc = tmp.newFile();
		VerifyTest.write(doc, "hello".getBytes());
		File p7m = P7Signer.sign(doc, VerifyTest.p12Identity(signer, tmp.getRoot()));
		VerifyDialog dialog = VerifyTest.verify(p7m, new String[] { "CRL", crl });
		return VerifyTest.details(dialog, VerifyTest.signer(dialog, 0));
	}

	@Test
	public void downloadWritesTheCaTableAndRefusesAnAlteredZip() throws Exception {
		// Builds a zip in memory with one entry, testca.cer, holding the CA certificate. It is
		// signed with a separate "CA list" key and served as ca.zip.p7m.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("testca.cer"));
		out.write(ca.cert.getEncoded());
		out.close();
		File zipFile = new File(tmp.getRoot(), "ca.zip");
		VerifyTest.write(zipFile, zip.toByteArray());
		byte[] signed = LicenseGenerator.getBytesFromFile(P7Signer.sign(zipFile, VerifyTest.p12Identity(new Pki(
				"CA list"), tmp.getRoot())));
		served.put("/ca.zip.p7m", signed);
		assertEquals("Download completed", download(httpUrl + "/ca.zip.p7m"));
		assertEquals(ca.cert, table("CA").get("Test CA"));

		// Removes the table so the next assertion shows that a failed download writes none.
		new File("data/CA.ser").delete();
		byte[] altered = (byte[]) signed.clone();
		// ISO-8859-1 maps each byte to one character, so the string index of the entry name is its
		// byte offset. Changing that byte to 'X' makes the content no longer match its signature.
		altered[new String(signed, "ISO-8859-1").indexOf("testca.cer")] = 'X';
		served.put("/ca.zip.p7m", altered);
		assertEquals("Download error", download(httpUrl + "/ca.zip.p7m"));
		assertFalse(new File("data/CA.ser").exists());
	}

	@Test
	public void authorityManagerBuildsTheTrustedTableFromTheTrustedFolder() throws Exception {
		File trusted = new File("trusted");
		trusted.mkdirs();
		VerifyTest.write(new File(trusted, "ca.cer"), ca.cert.getEncoded());
		// main reads the certificates in the trusted folder and writes them to data/TRUSTED.ser.
		AuthorityManager.main(new String[0]);
		new File(trusted, "ca.cer").delete();
		assertEquals(ca.cert, table("TRUSTED").get("Test CA"));
	}

	@Test
	public void withBothTablesOnlyASignerOfAKnownCaVerifies() throws Exception {
		// Only Test CA is known, the trusted table is empty, and CRL "2" keeps revocation out of
		// the result.
		writeTable("CA", new Pki[] { ca });
		writeTable("TRUSTED", new Pki[0]);
		String details = verify(new Pki("Anna Bianchi", ca, null, false), "2");
		assertTrue(details, details.contains("Signature: verified") && details.contains("certification authority: Test CA"));
		details = verify(new Pki("Carlo Verdi", new Pki("Other CA"), null, false), "2");
		assertTrue(details, details.contains("Signature: not verified")
				&& details.contains("Error: unknown certification authority: Other CA"));
		// An unreadable TRUSTED.ser still lets the known CA be reported.
		VerifyTest.write(new File("data/TRUSTED.ser"), "not a table".getBytes());
		details = verify(new Pki("Anna Bianchi", ca, null, false), "2");
		assertTrue(details, details.contains("certification authority: Test CA"));
	}

	@Test
	public void crlDownloadedFromLdapOrHttpShowsARevokedCertificate() throws Exception {
		// The third argument becomes the certificate's CRL location: an HTTP path here, and an
		// LDAP URL below with an escaped space that names the binary CRL attribute.
		Pki byHttp = new Pki("Anna Bianchi", ca, httpUrl + "/ca.crl", false);
		Pki byLdap = new Pki("Carlo Verdi", ca, "ldap://localhost:" + ldap.getListenPort()
				+ "/cn=Test%20CA,o=Test?certificateRevocationList;binary", false);
		// One CRL revokes both certificates. It is served over HTTP and stored in the directory
		// entry of the CA.
		byte[] crl = ca.crl(new java.security.cert.X509Certificate[] { byHttp.cert, byLdap.cert }).getEncoded();
		served.put("/ca.crl", crl);
		ldap.add(new Entry("cn=Test CA,o=Test", new Attribute("objectClass", "applicationProcess"), new Attribute("cn",
				"Test CA"), new Attribute("certificateRevocationList;binary", crl)));
		// CRL "0" fetches the CRL from the certificate's own location.
		String details = verify(byHttp, "0");
		assertTrue(details, details.contains("Signature: not verified") && details.contains("Error: certificate revoked"));
		// The HTTP fetch left data/Test CA.crl behind, so it is deleted to make the second check
		// go to LDAP.
		new File("data/Test CA.crl").delete();
		details = verify(byLdap, "0");
		assertTrue(details, details.contains("Signature: not verified") && details.contains("Error: certificate revoked"));
	}

	@Test
	public void crlOneChecksTheFileThereAndTwoChecksNothing() throws Exception {
		Pki signer = new Pki("Anna Bianchi", ca, null, false);
		// CRL "1" uses only data/Test CA.crl. Without the file the signature still verifies with a
		// "no CRL" message; once a CRL revoking the signer is written, it fails. CRL "2" mentions
		// no CRL at all.
		String details = verify(signer, "1");
		assertTrue(details, details.contains("Signature: verified") && details.contains("Message: no CRL for Test CA"));
		VerifyTest.write(new File("data/Test CA.crl"), ca.crl(new java.security.cert.X509Certificate[] { signer.cert })
				.getEncoded());
		details = verify(signer, "1");
		assertTrue(details, details.contains("Error: certificate revoked"));
		details = verify(signer, "2");
		assertTrue(details, details.contains("Signature: verified") && !details.contains("CRL"));
	}
}
