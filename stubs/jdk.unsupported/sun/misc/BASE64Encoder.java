/*
 * Stand-in for sun.misc.BASE64Encoder, a JDK 8 class that JDK 17 no longer has.
 * Only what this project calls; the work is done by java.util.Base64 (MIME flavour).
 * Compiled into module jdk.unsupported (see pom.xml, --patch-module).
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {

	public String encode(byte[] data) {
		// Lines end in \r\n here; the JDK 8 class ended them with the platform line separator.
		return Base64.getMimeEncoder().encodeToString(data);
	}
}
