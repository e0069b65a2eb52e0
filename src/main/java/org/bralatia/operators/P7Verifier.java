/*
 * Parses a CMS signed-data blob, given as raw DER bytes or as Base64 text, and verifies each
 * signer and, recursively, each counter-signer against the certificates embedded in the blob.
 * Results come back as a Verifications object holding one SignatureVerification per top-level
 * signer, with counter-signer results nested as children. The checkCA, checkCrl and downloadCrl
 * options must be set before verify or performVerification is called, because they are read again
 * for every signer. Each verification run also stores the content, content type OID and, for
 * timestamp tokens, the token time on the instance, and the getters expose them.
 */
package org.bralatia.operators;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bralatia.util.SignatureVerification;
import org.bralatia.util.Verifications;

import sun.misc.BASE64Decoder;

public class P7Verifier {

    /**
     * Only verify() reads this field, so an instance built with the no-arg constructor must call
     * performVerification directly.
     */
    File file = null;
    byte[] content = null;
    /**
     * Stays null unless the content is a timestamp token that contains a generalized time.
     */
    Date time = null;
    String oid = null;
    boolean isTS = false;

    boolean checkCA = false;
    boolean checkCrl = false;
    boolean downloadCrl = false;


    public P7Verifier() {
    }

    public P7Verifier(File file) {
        this.file = file;
    }

    public Verifications verify() throws FileNotFoundException, IOException,
            NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException, CMSException,
            CertStoreException, CertificateNotYetValidException,
            CertificateExpiredException {

        // The length is cast to int and the whole file goes into one buffer.
        int sizecontent = (int) file.length();
        byte[] contentbytes = new byte[sizecontent];
        FileInputStream freader = new FileInputStream(file);

        // Prints the byte count returned by a single read call.
        System.out.println("\nContent Bytes: " + freader.read(contentbytes, 0, sizecontent));
        freader.close();

        return performVerification(contentbytes);
    }

    public Verifications performVerification(byte[] contentbytes) throws IOException,
            NoSuchAlgorithmException, NoSuchProviderException,
            InvalidAlgorithmParameterException, CMSException,
            CertStoreException, CertificateNotYetValidException,
            CertificateExpiredException {

        Verifications verifications = new Verifications();

        // Registers the provider whose name, "BC", is passed to the certificate store and to each
        // signer verification below.
        Security.addProvider(new BouncyCastleProvider());

        CMSSignedData signedData = null;
        Vector signers = null;

        boolean isBase64Encoded = false;
        try {

            // Raw DER is tried first; if that throws, the same bytes are read as Base64 text and
            // parsed again.
            signedData = new CMSSignedData(contentbytes);

        } catch (Exception ex) {
            ex.printStackTrace();

            try {

                BASE64Decoder decoder = new BASE64Decoder();
                byte[] data = decoder.decodeBuffer(new String(contentbytes));

                signedData = new CMSSignedData(data);
                isBase64Encoded = true;

            } catch (Exception exx) {
                exx.printStackTrace();
            }

            // When both parses fail, the method returns at once with verified and p7m set to
            // false, and no signer is examined.
            if (!isBase64Encoded) {
                verifications.setVerified(false);
                verifications.setP7m(false);

                return verifications;
            }

        }

        signers = new Vector();

        Iterator signersIterator = signedData.getSignerInfos().getSigners().iterator();

        while (signersIterator.hasNext()) {
            SignerInformation element = (SignerInformation) signersIterator.next();
            signers.addElement(element);
        }

        CMSProcessable cc = signedData.getSignedContent();
        // A detached signature holds no content: it is read as empty.
        this.content = cc == null ? new byte[0] : (byte[]) cc.getContent();

        // This stream is read only in the timestamp branch below.
        ASN1InputStream fis = new ASN1InputStream(new ByteArrayInputStream(content));

        oid = signedData.getSignedContentTypeOID();
        // TSTInfo content type: the content is a timestamp token
        if (oid.equals("1.2.840.113549.1.9.16.1.4")) {
            isTS = true;

            try {
                // The content is expected to be one top-level sequence. Each generalized-time
                // element overwrites time, so the last one wins. A parse failure is printed and
                // leaves time as it was.
                DERSequence seq = (DERSequence) fis.readObject();

                for (Enumeration objects = seq.getObjects(); objects.hasMoreElements();) {
                    Object element = objects.nextElement();

                    if (element instanceof DERGeneralizedTime) {
                        time = ((DERGeneralizedTime) element).getDate();
                    }
                }

                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The store holds only the certificates and CRLs carried inside the signed data.
        CertStore cs = signedData.getCertificatesAndCRLs("Collection", "BC");

        SignerInformation signer = null;
        X509Certificate certificate = null;

        for (int i = 0; i < signers.size(); i++) {
            signer = (SignerInformation) signers.elementAt(i);

            Iterator iter = cs.getCertificates(signer.getSID()).iterator();

            // Only the first certificate that matches the signer identifier is used.
            certificate = (X509Certificate) iter.next();

            SignatureVerification verification = verifySignature(signer, certificate);

            // Counter-signatures are attached as children before the result is added.
            buildVerifications(signer, verification, cs);

            // One failing top-level signer marks the whole result unverified. Counter-signer
            // results change only their own child nodes.
            if (!verification.isVerified())
                verifications.setVerified(false);

            verifications.addVerification(verification);
        }

        return verifications;
    }

    /**
     * Walks the counter-signature tree depth-first. Each counter-signer is verified with its first
     * matching certificate and attached to its parent's result before its own counter-signers are
     * visited. The recursion stops at any signer that has no counter-signers.
     */
    void buildVerifications(SignerInformation signer, SignatureVerification verification, CertStore cs) throws IOException, CertStoreException {
        if (signer.getCounterSigners().size() == 0) {
            return;
        }

        Collection childs = signer.getCounterSigners();

        SignatureVerification counterVerification = null;

        Iterator iter = childs.iterator();

        while (iter.hasNext()) {
            SignerInformation counterSigner = (SignerInformation) iter.next();

            Iterator itCert = cs.getCertificates(counterSigner.getSID()).iterator();
            X509Certificate counterCertificate = (X509Certificate) itCert.next();

            counterVerification = verifySignature(counterSigner, counterCertificate);

            verification.addChild(counterVerification);
            buildVerifications(counterSigner, counterVerification, cs);
        }
    }

    SignatureVerification verifySignature(SignerInformation signer, X509Certificate certificate) {

        if (checkCA) {
            signer.setCheckCA(checkCA);

            // The TRUSTED table is merged into the CA table. If a key exists in both, the CA entry
            // is kept: CA {a} and TRUSTED {a, b} give a from CA plus b.
            Hashtable ca = loadSerTable("CA");
            Hashtable tsa = loadSerTable("TRUSTED");

            Enumeration keys = tsa.keys();
            String key = null;

            X509Certificate cert = null;

            while (keys.hasMoreElements()) {
                key = (String) keys.nextElement();

                cert = (X509Certificate) tsa.get(key);

                // Null values from TRUSTED are skipped.
                if (cert != null) {
                    if (ca.get(key) == null) {
                        ca.put(key, cert);
                    }
                }
            }

            signer.setTrustedCA(ca);
        }

        if (checkCrl) {
            // With checkCrl the option is "1", and downloadCrl changes it to "0". If checkCrl is
            // off, no CRL option is set at all, even when downloadCrl is on.
            signer.setCrlOption("1");

            if (downloadCrl) {
                signer.setCrlOption("0");
            }
        }

        // The result depends on the options set above on the signer and on this certificate.
        return signer.verify(certificate, "BC");
    }

    /**
     * Reads a serialized Hashtable from data/<name>.ser, resolved against the working directory.
     * Any failure is printed and yields an empty table, so no CA is trusted from it.
     */
    public Hashtable loadSerTable(String name) {
        ObjectInputStream ois = null;
        // The table starts empty, so any failure below returns an empty table instead of null.
        Hashtable ht = new Hashtable();
        FileInputStream in = null;

        try {
            in = new FileInputStream("data/" + name + ".ser");
            ois = new ObjectInputStream(in);
            ht = (Hashtable) ois.readObject();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Only the file stream is closed here.
            try {
                if (in != null)
                    in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return ht;
    }

    /**
     * Returns the array stored by the last run itself. It is empty for a detached signature and
     * null before any run.
     */
    public byte[] getContent() {
        return content;
    }

    public Date getTime() {
        return time;
    }

    public String getOid() {
        return oid;
    }

    /**
     * True only after a run whose content type was the timestamp OID. A later run on other content
     * does not reset it.
     */
    public boolean isTS() {
        return isTS;
    }

    public boolean isCheckCA() {
        return checkCA;
    }

    public void setCheckCA(boolean checkCA) {
        this.checkCA = checkCA;
    }

    public boolean isCheckCrl() {
        return checkCrl;
    }

    public void setCheckCrl(boolean checkCrl) {
        this.checkCrl = checkCrl;
    }

    public boolean isDownloadCrl() {
        return downloadCrl;
    }

    /**
     * Takes effect only together with checkCrl.
     */
    public void setDownloadCrl(boolean downloadCrl) {
        this.downloadCrl = downloadCrl;
    }
}
