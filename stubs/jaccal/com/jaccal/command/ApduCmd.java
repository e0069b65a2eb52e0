/*
 * Stand-in for the jaccal smart-card library (com.jaccal): a command APDU given as hex text,
 * with or without spaces.
 */
package com.jaccal.command;

import com.jaccal.Hex;

public class ApduCmd {
	byte[] bytes;

	public ApduCmd(String hex) {
		bytes = Hex.parse(hex);
	}

	public ApduCmd(String header, String data) {
		this(header + data);
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String toString() {
		return "APDU: " + Hex.toString(bytes);
	}
}
