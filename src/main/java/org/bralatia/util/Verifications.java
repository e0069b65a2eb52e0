/*
 * Holds an ordered list of signature verification results with two flags, both true by default,
 * that the class itself never derives from the list.
 */
package org.bralatia.util;

import java.util.Vector;

public class Verifications {
	private Vector verifications=new Vector();
	boolean isP7m=true;
	boolean isVerified=true;
	
	public boolean isP7m() {
		return isP7m;
	}
	public void setP7m(boolean isP7m) {
		this.isP7m = isP7m;
	}
	public boolean isVerified() {
		return isVerified;
	}
	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}
	
	public void addVerification(SignatureVerification verification){
		verifications.addElement(verification);
	}
	
	/**
	 * Indices run from 0 to size()-1; any other index makes the Vector throw.
	 */
	public SignatureVerification getVerificationAt(int i){
		return (SignatureVerification)verifications.elementAt(i);
	}
	
	public int size(){
		return verifications.size();
	}
}
