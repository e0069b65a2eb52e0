package org.bralatia.loader;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Loads a keystore file (e.g. PKCS12) and gives its key entry: the private key and its
 * certificate.
 */
public class KeyStoreLoader {
	File file = null;
	String type = null;
	String password = null;
	PrivateKey privateKey = null;
	X509Certificate certificate = null;

	public KeyStoreLoader(File file, String type, String password) {
		this.file = file;
		this.type = type;
		this.password = password;
	}

	/**
	 * Throws when the file can't be read or the password is wrong.
	 */
	public void load() throws Exception {
		// A null password loads the store with an empty one.
		char[] pwd = password == null ? new char[0] : password.toCharArray();
		KeyStore ks = KeyStore.getInstance(type);
		FileInputStream in = new FileInputStream(file);
		try {
			ks.load(in, pwd);
		} finally {
			in.close();
		}
		// Only the first key entry, in the store's alias order, is used. Its key is read with the
		// store password.
		for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
			String alias = (String) aliases.nextElement();
			if (ks.isKeyEntry(alias)) {
				privateKey = (PrivateKey) ks.getKey(alias, pwd);
				certificate = (X509Certificate) ks.getCertificate(alias);
				return;
			}
		}
		// A store that holds only certificates ends here.
		throw new Exception("no key entry in " + file);
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public X509Certificate getX509Certificate() {
		return certificate;
	}
}
