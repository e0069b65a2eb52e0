/*
 * Part of the jaccal stand-in (com.jaccal): hex text to bytes and back, with or without spaces.
 */
package com.jaccal;

public class Hex {

	public static byte[] parse(String hex) {
		hex = hex.replaceAll("\\s", "");
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return ret;
	}

	public static String toString(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				sb.append(' ');
			String h = Integer.toHexString(data[i] & 0xFF).toUpperCase();
			sb.append(h.length() == 1 ? "0" + h : h);
		}
		return sb.toString();
	}
}
