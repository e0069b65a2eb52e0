package org.bralatia.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Keys, certificates, CRLs and PKCS#12 files for the tests.
 */
public class Pki {
	static final long DAY = 24L * 3600 * 1000;
	static long serial = System.currentTimeMillis();

	public KeyPair keys;
	public X509Certificate cert;

	/** A self-signed certificate (a CA) */
	public Pki(String cn) throws Exception {
		this(cn, null, null, false);
	}

	/** A certificate issued by the issuer (self-signed when null); crlUrl its CRL distribution point */
	public Pki(String cn, Pki issuer, String crlUrl, boolean timeStamping) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		keys = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial++));
		gen.setSubjectDN(new X500Principal("CN=" + cn + ", O=Test"));
		gen.setIssuerDN(issuer == null ? new X500Principal("CN=" + cn + ", O=Test") : issuer.cert.getSubjectX500Principal());
		gen.setNotBefore(new Date(System.currentTimeMillis() - DAY));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 365 * DAY));
		gen.setPublicKey(keys.getPublic());
		gen.setSignatureAlgorithm("SHA1withRSA");
		if (crlUrl != null)
			gen.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(
					new DistributionPoint[] { new DistributionPoint(new DistributionPointName(new GeneralNames(
							new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null) }));
		if (timeStamping)
			gen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		cert = gen.generate(issuer == null ? keys.getPrivate() : issuer.keys.getPrivate(), "BC");
	}

	/** Writes a PKCS#12 file with this key and certificate */
	public File p12(File file, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("key", keys.getPrivate(), password.toCharArray(), new X509Certificate[] { cert });
		FileOutputStream out = new FileOutputStream(file);
		ks.store(out, password.toCharArray());
		out.close();
		return file;
	}

	/** A CRL of this CA that revokes the given certificates */
	public X509CRL crl(X509Certificate[] revoked) throws Exception {
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		gen.setIssuerDN(cert.getSubjectX500Principal());
		gen.setThisUpdate(new Date());
		gen.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		gen.setSignatureAlgorithm("SHA1withRSA");
		for (int i = 0; i < revoked.length; i++)
			gen.addCRLEntry(revoked[i].getSerialNumber(), new Date(), 0);
		return gen.generate(keys.getPrivate(), "BC");
	}

}
