/*
 * Stand-in for the jaccal smart-card library (com.jaccal): the data and status word the card
 * answered.
 */
package com.jaccal;

public class CardResponse {
	byte[] data;
	StatusWord statusWord;

	public CardResponse(byte[] data, StatusWord statusWord) {
		this.data = data;
		this.statusWord = statusWord;
	}

	public byte[] getData() {
		return data;
	}

	public StatusWord getStatusWord() {
		return statusWord;
	}

	public String toString() {
		return new StringBuffer("data: ").append(Hex.toString(data)).append(" sw: ")
				.append(statusWord.toString()).toString();
	}
}
