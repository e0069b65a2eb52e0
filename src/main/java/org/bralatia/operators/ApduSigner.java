package org.bralatia.operators;

import com.jaccal.CardException;
import com.jaccal.CardResponse;
import com.jaccal.Session;
import com.jaccal.SessionFactory;
import com.jaccal.command.ApduCmd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Properties;

import org.bralatia.interfaces.CardFileSystem;
import org.bralatia.util.ApduData;
import org.bralatia.util.CardFile;

/**
 * The identity on a smart card spoken to in APDUs: APDU_DRIVER is the card's CardFileSystem,
 * ID_CERTIFICATE the path of the file that holds the certificate (e.g. 3F00/1100/1101), ID_PIN
 * and PIN the PIN's reference and value, ID_SEO the security environment to restore and ID_BSO
 * the key's reference. The card computes the signature (PSO COMPUTE DIGITAL SIGNATURE).
 */
public class ApduSigner extends P7Signer.DigestInfoSigner {
	Session session = null;
	X509Certificate certificate = null;

	/**
	 * If any step fails, the session is closed before the exception is rethrown. Callers therefore
	 * only close a signer that was built.
	 */
	public ApduSigner(Properties properties) throws Exception {
		session = SessionFactory.getInstance().createSession("default");
		session.open();
		try {
			CardFileSystem fs = fileSystem(session, properties.getProperty("APDU_DRIVER", ""));
			// Every path element except the last gets true as its second CardFile argument. For
			// 3F00/1100/1101, only 1101 gets false.
			String[] path = properties.getProperty("ID_CERTIFICATE", "").split("/");
			for (int i = 0; i < path.length; i++)
				fs.setCurrent(new CardFile(path[i], i < path.length - 1));
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(readBinary()));
			// The PIN goes as the hex of its bytes, after its length. It is sent with VERIFY (00
			// 20), and the reference from ID_PIN becomes P2.
			String hexPIN = ApduData.toHexString(properties.getProperty("PIN", "").getBytes());
			execute(new StringBuffer("002000").append(fill(properties.getProperty("ID_PIN", "")))
					.append(ApduData.hexLength(hexPIN)).append(hexPIN).toString());
			// MANAGE SECURITY ENVIRONMENT: F3 restores the environment named by ID_SEO. F1 B6 then
			// sets the signature key: tag 83, length 01, ID_BSO.
			execute(new StringBuffer("0022F3").append(fill(properties.getProperty("ID_SEO", ""))).toString());
			execute(new StringBuffer("0022F1B6038301").append(fill(properties.getProperty("ID_BSO", ""))).toString());
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	/**
	 * The CardFileSystem named by APDU_DRIVER, made on the session.
	 */
	public static CardFileSystem fileSystem(Session session, String driver) throws Exception {
		return (CardFileSystem) Class.forName(driver).getConstructor(new Class[] { Session.class })
				.newInstance(new Object[] { session });
	}

	static String fill(String reference) {
		// The reference is trimmed, so spaces in the properties never reach the APDU.
		return ApduData.fillZeros(reference.trim(), 2);
	}

	/**
	 * READ BINARY of the selected file, 255 bytes at a time, up to its end.
	 */
	byte[] readBinary() throws CardException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// P1P2 is the offset as 4 hex digits and Le is FF (255); the third read, at offset 510,
		// sends 01FE. Reading stops at the first status other than OK or at a block shorter than
		// 255 bytes.
		for (int offset = 0;; offset += 255) {
			CardResponse response = session.execute(new ApduCmd(new StringBuffer("00B0")
					.append(ApduData.fillZeros(Integer.toHexString(offset), 4)).append("FF").toString()));
			if (!Arrays.equals(response.getStatusWord().getBytes(), ApduData.OK))
				break;
			out.write(response.getData(), 0, response.getData().length);
			if (response.getData().length < 255)
				break;
		}
		return out.toByteArray();
	}

	byte[] execute(String apdu) throws CardException {
		ApduCmd cmd = new ApduCmd(apdu);
		System.out.println(cmd.toString());
		CardResponse response = session.execute(cmd);
		ApduData.printResponse(response, false);
		if (!Arrays.equals(response.getStatusWord().getBytes(), ApduData.OK))
			throw new CardException("The card refused " + apdu.substring(0, 8) + ": "
					+ ApduData.getErrorMessage(response.getStatusWord()));
		return response.getData();
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	byte[] signDigestInfo(byte[] digestInfo) throws Exception {
		String hex = ApduData.toHexString(digestInfo);
		// The final "00" is Le, asking for the whole signature.
		return execute(new StringBuffer("002A9E9A").append(ApduData.hexLength(hex)).append(hex).append("00").toString());
	}

	public void close() {
		session.close();
	}
}
