/*
 * Answers time-stamp requests posted over HTTP using the Bouncy Castle TSP classes. init registers
 * the Bouncy Castle provider, reads the PKCS12 path and password from context init parameters,
 * loads the signing key and certificate through KeyStoreLoader and sets loaded only when all of
 * that succeeds; doPost refuses work until then. Each POST decodes one DER request from the body,
 * signs a token with the loaded key, writes the encoded response and then passes request and
 * response to log, which appends a line to the file opened in init. destroy closes that file.
 */
package org.bralatia.servlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bralatia.loader.KeyStoreLoader;
import org.bralatia.util.ApduData;

/**
 * servlet che implementa un server Time Stamp .
 * 
 * in caso di errori, oppure nel caso in cui non possa operare (perché ad esempio non ha trovato il keystore),
 * aborta senza fornire dettagli.
 * operazione di logging, se abilitata - non è detto che lo sia (solo se logging è abilitato nei parametri iniziali, nel web.xml)
 * - è semplicissima, e può essere considerata "dummy".
 */

public class TimestampServlet extends HttpServlet {

	private PrivateKey privateKey = null;
	private X509Certificate cert = null;
	
	private boolean loaded = false;
	private boolean logging = false;
	
	private FileOutputStream log = null;
	

	public void init() throws ServletException{
		super.init();
		
		Security.addProvider(new BouncyCastleProvider());
		// Logging is on only for the exact value "true"; an absent parameter or any other spelling
		// leaves it off.
		logging = "true".equals(getServletContext().getInitParameter("LOGGING"));		
		String p12password = getServletContext().getInitParameter("P12PASSWORD");
		String p12file = getServletContext().getInitParameter("P12FILE");
		
        try{
            if(logging){
            	// The file opens in append mode, so restarts extend the existing log; any
            	// exception here jumps to the catch before the keystore is read, leaving loaded
            	// false.
            	log = new FileOutputStream( getServletContext().getInitParameter("LOGFILE"), true);
            }
            
         String ksType = "PKCS12";
 		 File keystore = new File( p12file );
 		// create a KeyStoreLoader object
 		KeyStoreLoader kl = new KeyStoreLoader(keystore, ksType, p12password);
         kl.load();
         privateKey = kl.getPrivateKey();
         cert = kl.getX509Certificate();
         // Set last, so a failure in the load or in either getter keeps doPost refusing requests.
         loaded = true;
        }catch(Exception e){
        	e.printStackTrace();        	
        }
	}
	
	
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException{
		
		// Without a loaded key the client gets no body at all, only a console line on the server.
		if(!loaded){
			System.out.println("unable to process request");
			return;
		}

		List certList = new ArrayList();
		certList.add(cert);
	
		try{
			// The store holds only the signing certificate and needs the "BC" provider registered
			// in init.
			CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");

			// SHA1 is the digest for the token signature and "1.2" is passed as the TSA policy
			// identifier.
			TimeStampTokenGenerator tsTokenGen = new TimeStampTokenGenerator(privateKey, cert, TSPAlgorithms.SHA1, "1.2");

			tsTokenGen.setCertificatesAndCRLs(certs);
			// Only the first ASN.1 object in the body is read and converted into a TimeStampReq.
			TimeStampRequest request = new TimeStampRequest( TimeStampReq.getInstance( new ASN1InputStream(req.getInputStream()).readObject() ) );
			TimeStampResponseGenerator tsRespGen = new TimeStampResponseGenerator(tsTokenGen, TSPAlgorithms.ALLOWED);

			// Each token needs its own serial number: 64 random bits.
			BigInteger serialNumber = new BigInteger(64, new SecureRandom());
			TimeStampResponse tsResp = tsRespGen.generate(request, serialNumber, new Date(), "BC");

			ServletOutputStream out = res.getOutputStream();
			out.write(tsResp.getEncoded());
			// The response is fully written and closed before log runs; any exception above skips
			// both writing and logging.
			out.close();
				
			log(req, request, tsResp);
		}catch(Exception e){
		  // Errors only reach the console; the client sees whatever was already written, possibly
		  // an empty body.
		  e.printStackTrace();
		  return;
		}
		
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		ServletOutputStream out = res.getOutputStream();
		out.println("this servlet doesn't support method get");
		out.close();
	}

	
	public void destroy() {
		// log stays null when logging is off or opening it failed, so the check skips the close in
		// those cases.
		try {
			if (log != null)
				log.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.destroy();
	}

	/**
	 * Builds one newline-terminated line of current date, client host, nonce, message-imprint
	 * algorithm OID and the imprint digest as uppercase hex, written with the default charset.
	 */
	private void log(HttpServletRequest req, TimeStampRequest request, TimeStampResponse tsResp){
		if(!logging)
			return;
		
		try{
			String tmt = new StringBuffer(new Date().toString()).append(" - ")
					.append(req.getRemoteHost()).append(" - ")
					.append(request.getNonce()).append(":")
					.append(request.getMessageImprintAlgOID()).append(":")
					.append(ApduData.toHexString(request.getMessageImprintDigest()))
					.append("\n")
					.toString();
			log.write(tmt.getBytes());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
