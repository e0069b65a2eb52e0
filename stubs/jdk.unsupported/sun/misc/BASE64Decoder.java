/*
 * Stand-in for sun.misc.BASE64Decoder, a JDK 8 class that JDK 17 no longer has.
 * Only what this project calls; the work is done by java.util.Base64 (MIME flavour, so line
 * breaks are skipped). Compiled into module jdk.unsupported (see pom.xml, --patch-module).
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

	public byte[] decodeBuffer(String data) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
