package org.bralatia.interfaces;

import com.jaccal.CardException;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads the holder's identity from a smart card.
 */
public interface CardIdentifier {

	/**
	 * @return the fields of the card's personal data, or null when the card has none
	 */
	public Vector getIdentity() throws CardException, IOException;
}
