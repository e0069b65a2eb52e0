package org.bralatia.interfaces;

import com.jaccal.CardException;

import java.io.IOException;

import org.bralatia.util.CardFile;

/**
 * The file system of a smart card, one implementation for each kind of card.
 */
public interface CardFileSystem {

	/**
	 * Returns whether the card accepted the PIN; false is reported as a refusal.
	 */
	public boolean verify(String PIN) throws CardException;

	public String readCurrent() throws CardException;

	public CardFile getCurrent();

	public void setCurrent(CardFile curFile) throws CardException;

	public boolean deleteCurrent() throws CardException, IOException;

	public CardFile[] listFiles() throws CardException;
}
