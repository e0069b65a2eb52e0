/*
 * Fetches RFC 3161 time-stamp tokens over HTTP and stores them in two forms: a detached .tsr file
 * next to any file, or an .m7m MIME message that packs a .p7m with the token of its bytes. request
 * is the single network path, and detached and m7m both call it. readM7m undoes m7m by picking out
 * the two parts by their MIME type. covers checks a token against bytes by recomputing the digest
 * the token records.
 */
package org.bralatia.operators;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bralatia.copyzero.LicenseGenerator;

/**
 * RFC 3161 timestamps from the server at TSS_URL: a detached token (file.tsr) or, for a .p7m, an
 * .m7m file (a MIME multipart that holds the .p7m and its token).
 */
public class Timestamper {

	/**
	 * Asks the server for a token over the SHA-1 digest of data and checks the answer against the
	 * request.
	 */
	public static TimeStampToken request(String url, byte[] data) throws Exception {
		// A null or blank URL is refused before any digest or connection work, and the message
		// tells the user which option to set.
		if (url == null || url.trim().equals(""))
			throw new Exception("No timestamp server: set TSS_URL in Options > Timestamp");
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		// Asks the server to put its signing certificate into the token.
		generator.setCertReq(true);
		// The whole of data is hashed in memory with SHA-1. The random nonce is checked again by
		// validate, so a reply meant for another request is rejected.
		TimeStampRequest request = generator.generate(TSPAlgorithms.SHA1,
				MessageDigest.getInstance("SHA-1").digest(data), BigInteger.valueOf(new SecureRandom().nextLong()));
		// The URL is trimmed here too, so stray spaces from the options field still give a valid
		// address.
		HttpURLConnection con = (HttpURLConnection) new URL(url.trim()).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/timestamp-query");
		// The DER request is the whole POST body. The output stream is closed before
		// getInputStream, which is what sends the request and waits for the reply.
		OutputStream out = con.getOutputStream();
		out.write(request.getEncoded());
		out.close();
		TimeStampResponse response = new TimeStampResponse(read(con.getInputStream()));
		// validate throws when a granted reply does not match the request. A refused reply carries
		// no token, which the next line turns into an error that includes the server's status
		// text.
		response.validate(request);
		if (response.getTimeStampToken() == null)
			throw new Exception("The timestamp server refused the request: " + response.getStatusString());
		return response.getTimeStampToken();
	}

	/**
	 * Writes the token of the file's content to file.tsr.
	 */
	public static File detached(File file, String url) throws Exception {
		byte[] token = request(url, LicenseGenerator.getBytesFromFile(file)).getEncoded();
		// The token goes beside the file with ".tsr" appended, for example a.pdf gives a.pdf.tsr.
		// Any file of that name is overwritten.
		File tsr = new File(file.getPath() + ".tsr");
		write(tsr, token);
		return tsr;
	}

	/**
	 * Writes name.m7m (the .p7m's name less .p7m): the .p7m and the token of its bytes.
	 */
	public static File m7m(File p7m, String url) throws Exception {
		byte[] signed = LicenseGenerator.getBytesFromFile(p7m);
		byte[] token = request(url, signed).getEncoded();
		// Drops the last four characters whatever they are: "doc.txt.p7m" gives "doc.txt", and
		// from that the file doc.txt.m7m and the part doc.txt.tsr. A name shorter than four
		// characters throws.
		String name = p7m.getName().substring(0, p7m.getName().length() - 4);
		MimeMultipart multipart = new MimeMultipart();
		multipart.addBodyPart(part(signed, "application/pkcs7-mime", p7m.getName()));
		multipart.addBodyPart(part(token, "application/timestamp-reply", name + ".tsr"));
		// An empty-property mail session is enough, because the message is only written to a file
		// and never sent.
		MimeMessage message = new MimeMessage(javax.mail.Session.getInstance(new Properties()));
		message.setContent(multipart);
		// saveChanges fills in the headers, including the multipart boundary, before the message
		// is written out.
		message.saveChanges();
		File m7m = new File(p7m.getParentFile(), name + ".m7m");
		FileOutputStream out = new FileOutputStream(m7m);
		message.writeTo(out);
		out.close();
		return m7m;
	}

	/**
	 * Forces base64 so the binary DER of the .p7m and the token survives inside the text MIME
	 * format.
	 */
	static MimeBodyPart part(byte[] data, String type, String fileName) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
		part.setFileName(fileName);
		part.setHeader("Content-Transfer-Encoding", "base64");
		return part;
	}

	/**
	 * The two parts of an .m7m: { the .p7m, the token }.
	 */
	public static byte[][] readM7m(File m7m) throws Exception {
		FileInputStream in = new FileInputStream(m7m);
		MimeMessage message = new MimeMessage(javax.mail.Session.getInstance(new Properties()), in);
		byte[][] parts = new byte[2][];
		Multipart multipart = (Multipart) message.getContent();
		// Parts are matched by MIME type, not by position. Parts of other types are skipped, and
		// if a type occurs twice the later part wins.
		for (int i = 0; i < multipart.getCount(); i++) {
			Part part = multipart.getBodyPart(i);
			if (part.isMimeType("application/pkcs7-mime"))
				parts[0] = read(part.getInputStream());
			else if (part.isMimeType("application/timestamp-reply"))
				parts[1] = read(part.getInputStream());
		}
		in.close();
		// An .m7m lacking either part is rejected, so callers can index both slots without
		// checking for null.
		if (parts[0] == null || parts[1] == null)
			throw new Exception(m7m.getName() + " does not hold a .p7m and its timestamp");
		return parts;
	}

	/**
	 * Whether the token was given for these bytes.
	 */
	public static boolean covers(byte[] token, byte[] data) throws Exception {
		// Looks up the digest by the algorithm OID that the token itself records, then compares
		// that fresh digest of data with the message imprint inside the token.
		TimeStampToken tst = new TimeStampToken(new org.bouncycastle.cms.CMSSignedData(token));
		return Arrays.equals(tst.getTimeStampInfo().getMessageImprintDigest(),
				MessageDigest.getInstance(tst.getTimeStampInfo().getMessageImprintAlgOID()).digest(data));
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Reads until read returns 0 or -1 and then closes the stream, so callers hand over
		// ownership of it.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	static void write(File file, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}
}
