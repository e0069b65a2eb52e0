/*
 * Bundles a certificate with the result of verifying it and its signer data, plus an optional
 * display name; toString turns all this into a label, preferring the name and falling back on the
 * subject common name.
 */
package org.bralatia.util;

import java.security.cert.X509Certificate;

import org.bralatia.operators.SignerInformation;

public class CertificateInfo {
	
	String name=null;
	X509Certificate certificate=null;
	SignatureVerification verification=null;
	SignerInformation signerInfo=null;
	
	/**
	 * Leaves name null, so toString derives the label from the certificate subject.
	 */
	public CertificateInfo(X509Certificate certificate,SignatureVerification verification,SignerInformation signerInfo){
		this.certificate=certificate;
		this.verification=verification;
		this.signerInfo=signerInfo;
	}
	
	public CertificateInfo(String name,X509Certificate certificate,SignatureVerification verification,SignerInformation signerInfo){
		this(certificate,verification,signerInfo);
		this.name=name;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public X509Certificate getCertificate() {
		return certificate;
	}
	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}
	public SignatureVerification getVerification() {
		return verification;
	}
	public void setVerification(SignatureVerification verification) {
		this.verification = verification;
	}
	public SignerInformation getSignerInfo() {
		return signerInfo;
	}
	public void setSignerInfo(SignerInformation signerInfo) {
		this.signerInfo = signerInfo;
	}
	
	public String toString(){
		// Without a name the certificate must be non-null; if the parsed common name is empty, the
		// fixed label "certificate" is returned instead.
		if(name==null){
			String cn=AuthorityManager.parseCommonName(certificate.getSubjectDN().toString());
			if(!"".equals(cn)){
				return cn;
			}else{
				return "certificate";
			}
		}else{
			return name;
		}
	}
	
}
