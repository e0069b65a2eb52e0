package org.bralatia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Base64;
import java.util.Properties;

import org.bralatia.operators.P7Verifier;
import org.bralatia.util.Verifications;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File doc;

	@Before
	public void document() throws Exception {
		doc = tmp.newFile("doc.txt");
		VerifyTest.write(doc, "da firmare".getBytes());
	}

	@After
	public void close() {
		Gui.closeAll();
	}

	/** Sign fired on the document with these settings; the message it gives */
	String sign(Properties settings) throws Exception {
		String[] s = new String[settings.size() * 2];
		int i = 0;
		for (java.util.Enumeration e = settings.propertyNames(); e.hasMoreElements(); i += 2) {
			s[i] = (String) e.nextElement();
			s[i + 1] = settings.getProperty(s[i]);
		}
		FileBrowser browser = Gui.browser(tmp.getRoot(), s);
		Gui.select(browser, doc);
		Gui.fire(browser, FileActionListener.SIGN);
		return Gui.answer(null);
	}

	/** The signer's subject, after checking that doc.txt.p7m verifies and holds the document */
	String verifiedSigner() throws Exception {
		P7Verifier verifier = new P7Verifier(new File(doc.getPath() + ".p7m"));
		Verifications v = verifier.verify();
		assertTrue(v.isVerified());
		assertEquals("da firmare", new String(verifier.getContent()));
		return v.getVerificationAt(0).getCertificate().getSubjectDN().getName();
	}

	@Test
	public void signsWithAP12File() throws Exception {
		Properties p = VerifyTest.p12Identity(new Pki("Anna Bianchi"), tmp.getRoot());
		assertEquals("Signed file saved: doc.txt.p7m", sign(p));
		assertTrue(verifiedSigner().contains("CN=Anna Bianchi"));
	}

	@Test
	public void aWrongPasswordOrNoDriverGiveAMessageAndWriteNothing() throws Exception {
		Properties p = VerifyTest.p12Identity(new Pki("Anna Bianchi"), tmp.getRoot());
		p.setProperty("PASSWORD", "wrong");
		assertTrue(sign(p).startsWith("Error: Unable to open the P12 file (wrong password?)"));
		p.setProperty("IDENTITY_DRIVER", "");
		assertTrue(sign(p).startsWith("Error: Unknown identity driver"));
		assertFalse(new File(doc.getPath() + ".p7m").exists());
	}

	@Test
	public void theCardSignsWithApdus() throws Exception {
		System.setProperty("jaccal.card", new File(System.getProperty("basedir"), "stubs/card/sample-card.properties")
				.getPath());
		Properties p = new Properties();
		String[] s = { "IDENTITY_DRIVER", "APDU", "APDU_DRIVER", "org.bralatia.cards.SiemensFileSystem",
				"ID_CERTIFICATE", "3F00/1100/1101", "ID_PIN", "01", "PIN", "12345678", "ID_SEO", "01", "ID_BSO", "01" };
		for (int i = 0; i < s.length; i += 2)
			p.setProperty(s[i], s[i + 1]);
		assertEquals("Signed file saved: doc.txt.p7m", sign(p));
		assertTrue(verifiedSigner().contains("CN=Mario Rossi"));
	}

	/** A SoftHSM2 token (SOFTHSM2_CONF, set for the tests by the pom) holding the key and its certificate */
	@Test
	public void signsWithAPkcs11Token() throws Exception {
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		File tokens = new File(conf.getParentFile(), "tokens");
		tokens.mkdirs();
		VerifyTest.write(conf, ("directories.tokendir = " + tokens.getAbsolutePath() + "\n").getBytes());
		Pki pki = new Pki("Luca Neri");
		File key = new File(tmp.getRoot(), "key.pem");
		VerifyTest.write(key, ("-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(pki.keys.getPrivate().getEncoded())
				+ "\n-----END PRIVATE KEY-----\n").getBytes());
		File cert = new File(tmp.getRoot(), "cert.der");
		VerifyTest.write(cert, pki.cert.getEncoded());
		String label = "t" + System.nanoTime();
		run(new String[] { "softhsm2-util", "--init-token", "--free", "--label", label, "--so-pin", "1234", "--pin", "1234" });
		run(new String[] { "softhsm2-util", "--import", key.getPath(), "--token", label, "--label", label, "--id", "01",
				"--pin", "1234" });
		run(new String[] { "pkcs11-tool", "--module", "/usr/lib/softhsm/libsofthsm2.so", "--token-label", label,
				"--login", "--pin", "1234", "--write-object", cert.getPath(), "--type", "cert", "--id", "01" });
		Properties p = new Properties();
		String[] s = { "IDENTITY_DRIVER", "CRYPTOKI", "CRYPTOKI_DRIVER", "/usr/lib/softhsm/libsofthsm2.so", "KEY_LABEL",
				label, "USER_PIN", "1234", "PIN_SIGN", "1234" };
		for (int i = 0; i < s.length; i += 2)
			p.setProperty(s[i], s[i + 1]);
		assertEquals("Signed file saved: doc.txt.p7m", sign(p));
		assertTrue(verifiedSigner().contains("CN=Luca Neri"));
	}

	static void run(String[] cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}
}
