package org.bralatia.util;

/**
 * classe che descrive i files sulla smart card
 * la descrizione del file e' con le usuali caratteristiche di identita', tipologia, access_control
 *
 */
public class CardFile {

	/**
	 * Identifier given to the master file by the no-argument constructor.
	 */
	String MF = "3F00";
	
	String name = "";
	boolean isDF;

	int type = 0;
	
	/**
	 * Values for type. type stays 0 until setType, and none of these constants is 0.
	 */
	public static int BIN = 1;
	public static int LF = 2;	
	public static int TLV = 5;
	public static int CYC = 6;
	public static int DF = 0x26;
	
	/** 
	 * costruttore di default, che definisce il file MF (master file), e cioe' una cartella
	 */
	public CardFile(){
		this.name = MF;
		isDF = true;	
	}
	
	/**
	 * di default considera il file una cartella
	 */
	public CardFile(String name) {
		this.name = name;
		isDF = true;	
	}

	/**
	 * e' poi possibile modificarne la tipologia
	 */
	public CardFile(String name, boolean isDF) {
		this.name = name;
		this.isDF = isDF;
	}
	
	public boolean isDF() {
		return isDF;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		
		this.type = type;
	}
	/**
	 * Length and access conditions stay 0 until their setters are called.
	 */
	private int LENGTH = 0;
	private int AC_READ = 0;
	private int AC_UPDATE = 0;

	public int getAC_READ() {
		return AC_READ;
	}

	public void setAC_READ(int ac_read) {
		AC_READ = ac_read;
	}

	public int getAC_UPDATE() {
		return AC_UPDATE;
	}

	public void setAC_UPDATE(int ac_update) {
		AC_UPDATE = ac_update;
	}

	public int getLENGTH() {
		return LENGTH;
	}

	public void setLENGTH(int length) {
		LENGTH = length;
	}	
}
