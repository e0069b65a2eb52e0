/*
 * Stand-in for the jaccal smart-card library (com.jaccal): the answer to reset of the card.
 */
package com.jaccal;

public class Atr {
	byte[] bytes;

	public Atr(byte[] bytes) {
		this.bytes = bytes;
	}

	public String toString() {
		return Hex.toString(bytes);
	}
}
