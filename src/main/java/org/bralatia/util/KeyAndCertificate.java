/*
 * Pairs a PKCS#11 key object with an X.509 certificate object from the IAIK wrapper, held in
 * protected fields that subclasses can reach and setters can replace.
 */
package org.bralatia.util;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

public class KeyAndCertificate{
	protected Key key_;
	protected X509PublicKeyCertificate certificate_;

	public KeyAndCertificate(Key key, X509PublicKeyCertificate certificate){
		this.key_=key;
		this.certificate_=certificate;
	}

	public X509PublicKeyCertificate getCertificate() {
		return certificate_;
	}

	public Key getKey() {
		return key_;
	}

	public void setCertificate(X509PublicKeyCertificate certificate) {
		certificate_ = certificate;
	}

	public void setKey(Key key) {
		key_ = key;
	}
}
