/*
 * Builds serialized lookup tables of X.509 certificates keyed by the issuer's common name.
 * processCA downloads a signed file from url into the temp directory, checks the signature with
 * P7Verifier, unzips the verified content in memory and writes the table to data/CA.ser;
 * processTrusted builds the same kind of table from the files in the local trusted directory and
 * writes data/TRUSTED.ser. Both return false on any failure instead of throwing, and both derive
 * keys with parseCommonName.
 */
package org.bralatia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bralatia.operators.P7Verifier;

/**
 * classe di utilità per il download del file zip firmato delle Certification Authority
 * e per la creazione delle tabelle serializzate dei certificati
 * 
 */

public class AuthorityManager {

	String url = null;

	public AuthorityManager(String url) {
		super();
		this.url = url;
	}

	/**
	 * scarica il file zip firmato dall'url - ne verifica la firma - estrae i certificati - e crea una hashtable,
	 * che viene serializzata su disco
	 */
	public boolean processCA(){
		try{
			
			String tempdir = System.getProperty("java.io.tmpdir");
			// The current time in milliseconds gives each download its own temp file name ending
			// in ".zip.p7m".
			String filename = new StringBuffer(tempdir).append("/").append(System.currentTimeMillis()).append(".zip.p7m").toString();
			File file = new File(filename);
			
			URLFetcher.fetch(url,file);
			
			P7Verifier pf = new P7Verifier(file);			
			Verifications sv = pf.verify();
			byte[] zipByte = null;
			// An unverified file returns false before any content is read, so no table is written.
			if(sv.isVerified())
				zipByte = pf.getContent();
			else
				return false;
				
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipByte));
			ZipEntry entry = null;
			
			/**
			 * leggo il file zip in memoria e lo elaboro
			 */
			byte[] data = new byte[512];
			// One 512-byte buffer is reused for every entry; read returns -1 at the end of the
			// current entry, so the inner loop collects exactly one entry into bos.
			int byteCount = -1;
			
			Hashtable ht = new Hashtable();
			
			while( (entry = zip.getNextEntry()) != null ){
			 if(!entry.isDirectory()){
		 	  
				ByteArrayOutputStream bos = new ByteArrayOutputStream( );
	            while(( byteCount = zip.read(data) ) != -1 ){						         	
	            	bos.write(data, 0, byteCount);
	            }				            
	            CertificateFactory cf = CertificateFactory.getInstance("X.509");                
	            
	            X509Certificate cert = null;
	            try{
	            	cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bos.toByteArray()));			            	
	            }catch(Exception e){	            	
	            	// le voci che non sono certificati vengono ignorate
	            }
	            
	            bos.close();
	            
	            if(cert != null){	            	
	            	// la tabella è indicizzata per common name dell'emittente
	            	String key = parseCommonName( cert.getIssuerDN().getName() );
	            	// Hashtable.put replaces an existing key, so two certificates with the same
	            	// issuer CN keep only the later one, and a certificate whose issuer has no CN
	            	// is left out.
	            	if(key != null)
	            		ht.put(key, cert);
	            }
			 }
			}
			
			// The data/ path is relative to the working directory; if the file cannot be opened
			// the exception is caught below and the method returns false.
			serializeTable(ht, "CA");
			zip.close();
			return true;
			
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * serializza la hashtable sul disco
	 */	
	private void serializeTable(Hashtable ht, String name) throws Exception{
		 ObjectOutputStream oos = new ObjectOutputStream( 
			      new FileOutputStream(new StringBuffer("data/").append(name).append(".ser").toString()) 
			   );
		 
		oos.writeObject(ht);
		
		System.out.println(new StringBuffer("Serialized table: ").append(name).toString());			
		oos.close();
	}
	
	/**
	 * estrae il commonname dai certificati conosciuti - allo scopo di inserirli nella tabella hashed
	 */
	public static String parseCommonName(final String name){
		String cn = null;
		
		if(name == null || name.equals(""))
			return null;
		
		StringTokenizer st = new StringTokenizer(name, ",");		
		if(st.countTokens() > 1){
			while (st.hasMoreTokens()){
			    String token = st.nextToken();
			    if(token == null || token.equals(""))
			    	continue;
			    token = token.trim();
			    if(token.startsWith("CN=")){
			    	cn = token.substring(3);
			    	break;
			    }
			}
		} else {

		    if(name == null || name.equals(""))
		    	return null;
		    String token = name.trim();
		    if(token.startsWith("CN=")){
		    	cn = token.substring(3);
		    }				
		}
		
		return cn;
	}

	public boolean processTrusted(){
		try{
			
			String trustedDir = "trusted";			
			File dir = new File(trustedDir);
			// Without a trusted directory the method returns false and writes nothing.
			if(!dir.isDirectory())
				return false;
				
			Hashtable ht = new Hashtable();
			File[] certs = dir.listFiles();
			for(int i=0;i<certs.length;i++){
				if(!certs[i].isDirectory()){
					FileInputStream certStream = new FileInputStream(certs[i]);
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					X509Certificate cert = null;
					try{
						// A file that does not parse as a certificate prints its stack trace and
						// is skipped rather than ending the run.
						cert = (X509Certificate) cf.generateCertificate(certStream);
					}catch(Exception ex){
						ex.printStackTrace();
					}
					certStream.close();
					if(cert != null){
						String key = parseCommonName( cert.getIssuerDN().getName() );
						if(key != null)
							ht.put(key, cert);
					}
				}
			}
			
			serializeTable(ht, "TRUSTED");
			return true;			
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
		
	public static void main(String[] args) {
		
		// processTrusted never reads url, so null is passed here.
		AuthorityManager auth = new AuthorityManager(null);		
		auth.processTrusted();	
		
	}
	
}
