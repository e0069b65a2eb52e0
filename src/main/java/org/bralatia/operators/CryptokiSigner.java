/*
 * Signs through a token's PKCS#11 module. The constructor logs into each present token in turn
 * until one holds a private key with the configured label and a certificate with the same id, and
 * keeps that session open. getCertificate and signDigestInfo need a successful constructor, and
 * close must follow signing to close the session and finalize the module. On any failure the
 * constructor closes by itself before rethrowing.
 */
package org.bralatia.operators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.bralatia.util.KeyAndCertificate;

/**
 * The identity on a smart card (or token) reached through its PKCS#11 module: CRYPTOKI_DRIVER
 * is the module, KEY_LABEL the private key's label, USER_PIN the user's login and PIN_SIGN the
 * login for a key that asks for its own.
 */
public class CryptokiSigner extends P7Signer.DigestInfoSigner {
	/** PKCS#11: the mechanism RSA PKCS#1 v1.5, the login for a single operation */
	static final long CKM_RSA_PKCS = 1L;
	static final long CKU_CONTEXT_SPECIFIC = 2L;
	/**
	 * Initialized in the constructor and finalized in close.
	 */
	Module module = null;
	/**
	 * The session of the token being tried; after construction, the one holding the key.
	 */
	Session session = null;
	KeyAndCertificate keyAndCertificate = null;
	String pinSign = null;

	public CryptokiSigner(Properties properties) throws Exception {
		String label = properties.getProperty("KEY_LABEL", "");
		pinSign = properties.getProperty("PIN_SIGN", "");
		module = Module.getInstance(properties.getProperty("CRYPTOKI_DRIVER", ""));
		module.initialize(null);
		try {
			// Passing true lists only slots that have a token present.
			Slot[] slots = module.getSlotList(true);
			// The loop stops at the first token where find succeeds. Sessions on other tokens are
			// closed, so at most one stays open. A failed login throws, which ends the whole
			// search through the catch below.
			for (int i = 0; i < slots.length && keyAndCertificate == null; i++) {
				session = slots[i].getToken().openSession(Token.SessionType.SERIAL_SESSION,
						Token.SessionReadWriteBehavior.RO_SESSION, null, null);
				session.login(Session.UserType.USER, properties.getProperty("USER_PIN", "").toCharArray());
				keyAndCertificate = find(label);
				if (keyAndCertificate == null)
					session.closeSession();
			}
			if (keyAndCertificate == null)
				throw new Exception("No key labelled '" + label + "' with its certificate on the token");
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	/**
	 * Only the first private key with the label is taken, and its certificate is matched by
	 * CKA_ID. findObjectsFinal must end each search before the next can start. Null means either
	 * object is missing.
	 */
	KeyAndCertificate find(String label) throws Exception {
		PrivateKey template = new PrivateKey();
		template.getLabel().setCharArrayValue(label.toCharArray());
		session.findObjectsInit(template);
		PKCS11Object[] keys = session.findObjects(1);
		session.findObjectsFinal();
		if (keys.length == 0)
			return null;
		PrivateKey key = (PrivateKey) keys[0];
		X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
		certTemplate.getId().setByteArrayValue(key.getId().getByteArrayValue());
		session.findObjectsInit(certTemplate);
		PKCS11Object[] certs = session.findObjects(1);
		session.findObjectsFinal();
		if (certs.length == 0)
			return null;
		return new KeyAndCertificate(key, (X509PublicKeyCertificate) certs[0]);
	}

	/**
	 * Parses the DER certificate value read from the token on each call.
	 */
	public X509Certificate getCertificate() throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(keyAndCertificate.getCertificate().getValue().getByteArrayValue()));
	}

	byte[] signDigestInfo(byte[] digestInfo) throws Exception {
		PrivateKey key = (PrivateKey) keyAndCertificate.getKey();
		// signInit must precede sign for each operation, which is why the retry below calls it
		// again.
		session.signInit(Mechanism.get(CKM_RSA_PKCS), key);
		try {
			return session.sign(digestInfo);
		} catch (TokenException e) {
			// a key that asks for its own login (CKA_ALWAYS_AUTHENTICATE): again, after PIN_SIGN
			session.signInit(Mechanism.get(CKM_RSA_PKCS), key);
			// Any TokenException from the first attempt leads here. If the second attempt fails
			// too, its error propagates.
			session.login(CKU_CONTEXT_SPECIFIC, pinSign.toCharArray());
			return session.sign(digestInfo);
		}
	}

	/**
	 * Each step has its own catch, so a failing session close still lets the module be finalized.
	 */
	public void close() {
		try {
			if (session != null)
				session.closeSession();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			module.finalize(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
