package org.bralatia.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class URLFetcher {

	public static void main(String[] args){
	
	}
	
	/**
	 * Copies the URL body to the file in 512-byte chunks. read returns -1 at end of stream, which
	 * ends the loop; both streams are closed, also when reading or writing fails.
	 */
	public static void fetch(String url,File file) throws IOException{
		URL fileUrl=new URL(url);
		BufferedInputStream bis=new BufferedInputStream(fileUrl.openStream());
		byte[] buf= new byte[512];
		FileOutputStream fos=null;
		try{
			fos=new FileOutputStream(file);
			int length=0;
			while((length=bis.read(buf))>0){
				fos.write(buf,0,length);
			}
		}finally{
			bis.close();
			if(fos!=null)
				fos.close();
		}
	}
}
