/*
 * Collects the result of checking one signature: a verified flag that starts false, error and
 * message lists, the signer's certificate and signer data, and child results that let
 * verifications nest into a tree.
 */
package org.bralatia.util;

import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bralatia.operators.SignerInformation;

/**
 * Contains results of a signature verification.
 */
public class SignatureVerification{
	private boolean verified=false;
	private Vector errors= new Vector();
	private Vector messages= new Vector();
	private X509Certificate certificate=null;
	private SignerInformation signerInfo=null;
	private Vector childs=new Vector();
	
	public SignatureVerification(X509Certificate cert, SignerInformation signerInfo){
		this.certificate=cert;
		this.signerInfo=signerInfo;
	}
	
	/**
	 * Leaves certificate and signer data null.
	 */
	public SignatureVerification(boolean verified){
		this.verified=verified;
	}
	
	public void addError(String error){
		errors.addElement(error);
	}
	/**
	 * Returns the live vector, so changes made by the caller show up here; setErrors replaces it
	 * outright.
	 */
	public Vector getErrors() {
		return errors;
	}
	public void setErrors(Vector errors) {
		this.errors = errors;
	}
	public void addMessage(String message){
		messages.addElement(message);
	}
	public Vector getMessages() {
		return messages;
	}
	public void setMessages(Vector messages) {
		this.messages = messages;
	}
	public boolean isVerified() {
		return verified;
	}
	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}
	
	/**
	 * Children are kept in insertion order; the same result can be added more than once.
	 */
	public void addChild(SignatureVerification verification){
		childs.addElement(verification);
	}
	
	public Vector getChilds() {
		return childs;
	}

	public SignerInformation getSignerInfo() {
		return signerInfo;
	}

	public void setSignerInfo(SignerInformation signerInfo) {
		this.signerInfo = signerInfo;
	}
}
