package org.bralatia.operators;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;

/**
 * A PKCS#7/CMS SignedData as P7Verifier reads it: BouncyCastle's own CMSSignedData, whose signers
 * come out as this package's SignerInformation (with the CA and CRL checks).
 */
public class CMSSignedData {
	org.bouncycastle.cms.CMSSignedData signedData;

	public CMSSignedData(byte[] encoded) throws CMSException {
		signedData = new org.bouncycastle.cms.CMSSignedData(encoded);
	}

	/**
	 * Each call gives a new store that wraps every signer. The CA and CRL settings are then
	 * applied to those wrappers.
	 */
	public SignerInformationStore getSignerInfos() {
		return new SignerInformationStore(signedData.getSignerInfos());
	}

	public CMSProcessable getSignedContent() {
		// For a detached SignedData, BouncyCastle returns null here.
		return signedData.getSignedContent();
	}

	public String getSignedContentTypeOID() {
		return signedData.getSignedContentTypeOID();
	}

	public CertStore getCertificatesAndCRLs(String type, String provider)
			throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
		return signedData.getCertificatesAndCRLs(type, provider);
	}
}
