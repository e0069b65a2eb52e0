/*
 * Stand-in for the jaccal smart-card library (com.jaccal), which no registry serves: only the
 * members that this project calls. See Session for the card it talks to.
 */
package com.jaccal;

public class CardException extends Exception {

	public CardException(String message) {
		super(message);
	}
}
