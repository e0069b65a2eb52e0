/*
 * Downloads a certificate revocation list from an LDAP URL through JNDI and writes its raw bytes
 * to a file; main runs one such fetch and prints any failure.
 */
package org.bralatia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

public class CrlFetcher {
	
	public static void main(String[] args){
		try{
		fetch("ldap://ldap2.infocamere.it/cn%3dInfoCamere%20Firma%20Qualificata,ou%3dCertificatore%20Accreditato%20del%20Sistema%20Camerale,o%3dInfoCamere%20SCpA,c%3dIT?certificateRevocationList",
				new File("out.crl"));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void fetch(String url,File file) throws NamingException, FileNotFoundException, IOException{
		DirContext ctx=new InitialDirContext();
		// The URL itself is used as the search name, with an empty filter and no search controls.
		NamingEnumeration answer=ctx.search(url,"",null);
		while(answer.hasMoreElements()){
			SearchResult element=(SearchResult)answer.nextElement();
			Attributes ba=element.getAttributes();
			// Only the first value of the binary revocation list attribute is written; each
			// further search result reopens and overwrites the same file, so the last one wins.
			Attribute attribute=ba.get("certificaterevocationlist;binary");
			Enumeration vals=attribute.getAll();
			if(vals.hasMoreElements()){
				byte[] values=(byte[])vals.nextElement();
				// The stream is closed also when the write fails.
				FileOutputStream fos=new FileOutputStream(file);
				try{
					fos.write(values);
				}finally{
					fos.close();
				}
			}
		}
	}
}
