/*
 * Signs a file by reading it whole and building a CMS SignedData that encapsulates the content and
 * carries the signer's certificate. The DER encoding is written beside the file. The key comes
 * either from a PKCS#12 file through KeyStoreLoader or from a device through a DigestInfoSigner
 * subclass. BouncyCastle's generator drives that subclass as a ContentSigner: it writes the bytes
 * to be signed to getOutputStream, then calls getSignature, which hashes them with SHA-1 and has
 * the device sign the DigestInfo. Device signers are closed after signing, whether it succeeds or
 * fails.
 */
package org.bralatia.operators;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bralatia.copyzero.LicenseGenerator;
import org.bralatia.loader.KeyStoreLoader;

/**
 * Signs a file as PKCS#7 (file.p7m: SignedData holding the content and the signer's certificate,
 * SHA-1 with RSA) with the identity chosen by IDENTITY_DRIVER: P12, CRYPTOKI or APDU.
 */
public class P7Signer {

	/**
	 * Signs the file and writes file.p7m beside it; nothing is written when signing fails.
	 */
	public static File sign(File file, Properties properties) throws Exception {
		// Trimmed and upper-cased, so " p12 " selects the P12 branch.
		String driver = properties.getProperty("IDENTITY_DRIVER", "").trim().toUpperCase();
		// The whole file is held in memory and encapsulated in the output.
		byte[] content = LicenseGenerator.getBytesFromFile(file);
		byte[] signed = null;
		if (driver.equals("P12")) {
			KeyStoreLoader kl = new KeyStoreLoader(new File(properties.getProperty("P12_FILE", "")), "PKCS12",
					properties.getProperty("PASSWORD", ""));
			try {
				kl.load();
			} catch (Exception e) {
				// Any load failure is rewrapped with a hint, since a wrong password is the usual
				// cause.
				throw new Exception("Unable to open the P12 file (wrong password?): " + e.getMessage());
			}
			// Registers the provider so that the name "BC" resolves; when it is already
			// registered, addProvider leaves the list unchanged.
			Security.addProvider(new BouncyCastleProvider());
			signed = sign(content, new JcaContentSignerBuilder("SHA1withRSA").setProvider("BC").build(
					kl.getPrivateKey()), kl.getX509Certificate());
		} else if (driver.equals("CRYPTOKI") || driver.equals("APDU")) {
			// Both constructors open the device and close it themselves on failure, so only a
			// constructed signer needs closing here.
			DigestInfoSigner signer = driver.equals("CRYPTOKI") ? (DigestInfoSigner) new CryptokiSigner(properties)
					: new ApduSigner(properties);
			try {
				signed = sign(content, signer, signer.getCertificate());
			} finally {
				signer.close();
			}
		} else {
			throw new Exception("Unknown identity driver '" + driver
					+ "': choose P12, CRYPTOKI or APDU in Options > Identity");
		}
		// "a.pdf" yields "a.pdf.p7m". It is reached only after signing succeeded, so a failure
		// writes nothing.
		File p7m = new File(file.getPath() + ".p7m");
		Timestamper.write(p7m, signed);
		return p7m;
	}

	static byte[] sign(byte[] content, ContentSigner signer, X509Certificate certificate) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
				.setProvider("BC").build()).build(signer, certificate));
		List certs = new ArrayList();
		certs.add(certificate);
		// The certificate store holds only the signer's certificate, so no chain is embedded.
		generator.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs), "BC"));
		try {
			// Passing true encapsulates the content, so the .p7m carries the document itself.
			return generator.generate(new CMSProcessableByteArray(content), true).getContentInfo().getDEREncoded();
		} catch (RuntimeOperatorException e) {
			// Device errors come out of getSignature as RuntimeOperatorException; they are
			// rethrown as a checked Exception keeping the device's message and cause.
			throw new Exception(e.getMessage(), e.getCause());
		}
	}

	/**
	 * A signer whose key is on a device: collects what is to be signed, then has the device sign
	 * its SHA-1 DigestInfo with RSA (PKCS#1 v1.5).
	 */
	static abstract class DigestInfoSigner implements ContentSigner {
		/**
		 * Collects the bytes the generator writes and is reset after each signature, so a reused
		 * signer starts empty.
		 */
		ByteArrayOutputStream data = new ByteArrayOutputStream();

		abstract byte[] signDigestInfo(byte[] digestInfo) throws Exception;

		public abstract X509Certificate getCertificate() throws Exception;

		public abstract void close();

		public AlgorithmIdentifier getAlgorithmIdentifier() {
			// Must match what signDigestInfo produces: SHA-1 with RSA, with NULL parameters.
			return new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
		}

		public OutputStream getOutputStream() {
			return data;
		}

		public byte[] getSignature() {
			try {
				// The device receives only the DER DigestInfo (SHA-1 OID plus the 20-byte digest)
				// and applies the PKCS#1 v1.5 padding itself.
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(data.toByteArray());
				data.reset();
				return signDigestInfo(new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1,
						DERNull.INSTANCE), digest).getDEREncoded());
			} catch (Exception e) {
				// String.valueOf turns a null message into the text "null" instead of failing.
				throw new RuntimeOperatorException(String.valueOf(e.getMessage()), e);
			}
		}
	}
}
