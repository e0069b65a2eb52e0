package org.bralatia.operators;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * The signers of a SignedData (or the counter-signers of a signer), each as this package's
 * SignerInformation.
 */
public class SignerInformationStore {
	Vector signers = new Vector();

	/**
	 * Wraps each Bouncy Castle signer in this package's SignerInformation, keeping the order the
	 * given store lists them in.
	 */
	public SignerInformationStore(org.bouncycastle.cms.SignerInformationStore store) {
		for (Iterator it = store.getSigners().iterator(); it.hasNext();)
			signers.addElement(new SignerInformation((org.bouncycastle.cms.SignerInformation) it.next()));
	}

	/**
	 * Returns the field itself, so changes made through it change this store.
	 */
	public Collection getSigners() {
		return signers;
	}
}
