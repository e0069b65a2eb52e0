/*
 * Stand-in for the jaccal smart-card library (com.jaccal): the two status bytes of a response.
 */
package com.jaccal;

public class StatusWord {
	byte sw1;
	byte sw2;

	public StatusWord(int sw1, int sw2) {
		this.sw1 = (byte) sw1;
		this.sw2 = (byte) sw2;
	}

	public byte[] getBytes() {
		return new byte[] { sw1, sw2 };
	}

	public byte getSw1() {
		return sw1;
	}

	public byte getSw2() {
		return sw2;
	}

	public String toString() {
		return Hex.toString(getBytes());
	}
}
