/*
 * Wraps one BouncyCastle signer and turns its check into a SignatureVerification. The signature
 * check runs first and its exceptions become error texts. The CA and CRL checks then run as set
 * through the setters, and each can only lower the result. The setters must be called before
 * verify; with none called, only the signature is checked. Counter-signers come back wrapped the
 * same way through SignerInformationStore, so a caller can walk a tree of signers.
 */
package org.bralatia.operators;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.bralatia.util.AuthorityManager;
import org.bralatia.util.CrlFetcher;
import org.bralatia.util.SignatureVerification;
import org.bralatia.util.URLFetcher;

/**
 * One signer of a SignedData, over BouncyCastle's SignerInformation. verify() checks the
 * signature and, when asked, the certificate's CA (checkCA with the trusted table) and its CRL
 * (option "1" the CRL file in data/, "0" downloaded first): every failure is an error on the
 * returned SignatureVerification, never a throw.
 */
public class SignerInformation {
	org.bouncycastle.cms.SignerInformation signer;
	boolean checkCA = false;
	/**
	 * Certificates keyed by the issuer's common name; when null, every CA check fails.
	 */
	Hashtable trustedCA = null;
	/**
	 * Only "1" and "0" enable the CRL check; null or any other value skips it.
	 */
	String crlOption = null;

	public SignerInformation(org.bouncycastle.cms.SignerInformation signer) {
		this.signer = signer;
	}

	public SignerId getSID() {
		return signer.getSID();
	}

	public Collection getCounterSigners() {
		return new SignerInformationStore(signer.getCounterSignatures()).getSigners();
	}

	public void setCheckCA(boolean checkCA) {
		this.checkCA = checkCA;
	}

	public void setTrustedCA(Hashtable trustedCA) {
		this.trustedCA = trustedCA;
	}

	public void setCrlOption(String crlOption) {
		this.crlOption = crlOption;
	}

	public SignatureVerification verify(X509Certificate certificate, String provider) {
		SignatureVerification verification = new SignatureVerification(certificate, this);
		boolean verified = false;
		try {
			// The provider name is passed through to BouncyCastle for the signature computation.
			verified = signer.verify(certificate, provider);
			if (!verified)
				verification.addError("signature does not match the content");
		} catch (CertificateExpiredException e) {
			verification.addError("certificate expired at signing time");
		} catch (CertificateNotYetValidException e) {
			verification.addError("certificate not yet valid at signing time");
		} catch (CMSException e) {
			verification.addError("signature does not match the content (" + e.getMessage() + ")");
		} catch (Exception e) {
			verification.addError("signature not verifiable: " + e.getMessage());
		}
		if (checkCA)
			verified = checkCA(certificate, verification) && verified;
		if ("1".equals(crlOption) || "0".equals(crlOption))
			verified = checkCrl(certificate, verification) && verified;
		verification.setVerified(verified);
		return verification;
	}

	/**
	 * The issuer is looked up by common name, the key of the CA tables.
	 */
	boolean checkCA(X509Certificate certificate, SignatureVerification verification) {
		// A null issuer name is reported as an unknown authority, like a name missing from the
		// table.
		String issuer = AuthorityManager.parseCommonName(certificate.getIssuerDN().getName());
		X509Certificate ca = null;
		if (trustedCA != null && issuer != null)
			ca = (X509Certificate) trustedCA.get(issuer);
		if (ca == null) {
			verification.addError("unknown certification authority: " + issuer);
			return false;
		}
		try {
			// Checks that the CA's public key verifies the certificate's signature; any exception
			// counts as a failure.
			certificate.verify(ca.getPublicKey());
		} catch (Exception e) {
			verification.addError("certificate not signed by the certification authority " + issuer);
			return false;
		}
		verification.addMessage("certification authority: " + issuer);
		return true;
	}

	/**
	 * The CRL of the issuer is kept in data/ under the issuer's common name.
	 */
	boolean checkCrl(X509Certificate certificate, SignatureVerification verification) {
		String issuer = AuthorityManager.parseCommonName(certificate.getIssuerDN().getName());
		// Resolved against the working directory: an issuer named "Root CA" is read from
		// "data/Root CA.crl".
		File crlFile = new File("data/" + issuer + ".crl");
		// With "0" the download runs before the lookup and may replace a file already there.
		if ("0".equals(crlOption))
			downloadCrl(certificate, crlFile, verification);
		// A missing CRL is noted but does not fail the verification.
		if (!crlFile.exists()) {
			verification.addMessage("no CRL for " + issuer);
			return true;
		}
		try {
			FileInputStream in = new FileInputStream(crlFile);
			X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
			in.close();
			if (crl.isRevoked(certificate)) {
				verification.addError("certificate revoked");
				return false;
			}
			verification.addMessage("certificate not revoked (CRL of " + crl.getThisUpdate() + ")");
			return true;
		} catch (Exception e) {
			// A CRL that cannot be parsed fails the check, unlike a missing one.
			verification.addError("CRL not readable: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Fetches the CRL from the certificate's first distribution point that answers: ldap:// through
	 * CrlFetcher, http:// through URLFetcher.
	 */
	void downloadCrl(X509Certificate certificate, File crlFile, SignatureVerification verification) {
		// Read as the CRL distribution points extension; without it nothing is downloaded and any
		// existing file is used.
		byte[] ext = certificate.getExtensionValue("2.5.29.31");
		if (ext == null)
			return;
		try {
			DistributionPoint[] points = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(ext))
					.getDistributionPoints();
			for (int i = 0; i < points.length; i++) {
				DistributionPointName name = points[i].getDistributionPoint();
				// Only full names are tried; relative names are skipped.
				if (name == null || name.getType() != DistributionPointName.FULL_NAME)
					continue;
				GeneralName[] names = GeneralNames.getInstance(name.getName()).getNames();
				for (int j = 0; j < names.length; j++) {
					// Only URI general names carry a fetchable address.
					if (names[j].getTagNo() != GeneralName.uniformResourceIdentifier)
						continue;
					String url = DERIA5String.getInstance(names[j].getName()).getString();
					// The first successful fetch ends the search. A failed one is recorded as a
					// message and the next URI is tried. A scheme other than ldap or http skips
					// the return through continue.
					try {
						if (url.startsWith("ldap://"))
							CrlFetcher.fetch(url, crlFile);
						else if (url.startsWith("http://"))
							URLFetcher.fetch(url, crlFile);
						else
							continue;
						return;
					} catch (Exception e) {
						verification.addMessage("CRL download failed from " + url + ": " + e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			// A malformed extension only adds a message; checkCrl then goes on with whatever file
			// exists.
			verification.addMessage("CRL distribution point not readable: " + e.getMessage());
		}
	}
}
