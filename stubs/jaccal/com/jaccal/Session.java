/*
 * Stand-in for the jaccal smart-card library (com.jaccal) and for the card behind it, a device
 * that is not here. open() powers on the card described by the card image whose path is the
 * system property jaccal.card (a sample is stubs/card/sample-card.properties); execute() answers
 * each command from that image, through Card.
 */
package com.jaccal;

import com.jaccal.command.ApduCmd;

public class Session {
	String name;
	Card card = null;

	Session(String name) {
		this.name = name;
	}

	public Atr open() throws CardException {
		String image = System.getProperty("jaccal.card");
		if (image == null || image.equals(""))
			throw new CardException("no card: the system property jaccal.card names no card image");
		card = new Card(image);
		// Fixed ATR for every card image; the real library returns the ATR the card sends.
		return new Atr(Hex.parse("3B BE 11 00 00 41 01 38 00 00 00 00 00 00 00 00 01 90 00"));
	}

	public CardResponse execute(ApduCmd cmd) throws CardException {
		if (card == null)
			throw new CardException("session not open");
		return card.process(cmd.getBytes());
	}

	public void close() {
		card = null;
	}
}
