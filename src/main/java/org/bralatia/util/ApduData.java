/*
 * Static helpers for smart-card APDU bytes: converting between hex strings and byte arrays,
 * printing bytes and commands to the console, and turning a status word into a text message. The
 * CLA/INS pair constants and the paired errorCodes and errors tables are what printCommand and
 * getErrorMessage compare against; both first convert signed bytes to 0–255, because the tables
 * hold unsigned values. getTaggedValue walks a list of one-byte tags with one-byte lengths.
 */
package org.bralatia.util;

import com.jaccal.CardResponse;
import com.jaccal.StatusWord;

import java.util.Arrays;

/**
 * classe per comodità generale - e per conversione bytes-string e viceversa - utilizzata  in tutti gli operatori
 */

public class ApduData {
	
	/**
	 * Each pair of characters becomes one byte, so "0A1F" gives {10, 31} and "FF" gives 255, cast
	 * to -1; an odd trailing character is dropped and a non-hex pair throws NumberFormatException.
	 */
	public static byte[] parse(String hexString){
			byte[] ret = new byte[hexString.length()/2];			
			for(int i=0;i<ret.length;i++)
				ret[i] = (byte) Integer.parseInt( hexString.substring(2*i, 2*(i+1)) , 16);
			
			return ret;		
	}
	
	/**
	 * clean is a regular expression for replaceAll, so " " strips spaces and "[: ]" strips colons
	 * and spaces before parsing.
	 */
	public static byte[] parse(String hexString, String clean){
		hexString = hexString.replaceAll(clean, "");
		return parse(hexString);
	}
	
	/**
	 * Prints a byte as a character only if its unsigned value is 34–126, 144–145 or 161–255,
	 * decoded as a one-byte string in the default charset; every other value, including 33, prints
	 * as "-". No newline is added.
	 */
	public static void print(byte[] arrayHex){
		
		int v = 0;
		int l = arrayHex.length;
		byte[] b = new byte[1];
		
		for(int i=0;i<l;i++){
			v = 0;
			if(arrayHex[i]<0)
				v = arrayHex[i] + 256;
			else
				v = arrayHex[i];
			
			if((v > 33  && v < 127) || (v > 143  && v < 146) || (v > 160)){
				b[0] = arrayHex[i];
				System.out.print(new String(b));
			}			
			else
				System.out.print("-");
		}	
	}
	
	/**
	 * Read as unsigned this pair is 144, 0, the last entry of errorCodes, which maps to "OK".
	 */
	public static byte[] OK = { (byte) 0x90, (byte) 0x00 };
	
	/**
	 * APDU defintion - in common among operators
	 */
	
	/** PUT data */
	public static int[] PUT_DATA = { 0, 218 };
	
	/** CREATE FILE */
	public static int[] CREATE_FILE = { 0, 224 };

	/** SELECT FILE */
	public static int[] SELECT_FILE = { 0, 164 };

	/** APPEND RECORD */
	public static int[] APPEND_RECORD = { 0, 226 };

	/** CHANGE KEY DATA */
	public static int[] CHANGE_KEY_DATA = { 9, 36 };
	
	/** CHANGE REFERENCE DATA */
	public static int[] CHANGE_REFERENCE_DATA = { 0, 36 };

	/** EXTERNAL AUTHENTICATE */
	public static int[] EXTERNAL_AUTHENTICATE = { 0, 130 };

	/** GENERATE KEY PAIR*/
	public static int[] GENERATE_KEY_PAIR = { 0, 70 };

	/** GET CHALLENGE*/
	public static int[] GET_CHALLENGE = { 0, 132 };

	/** MSE */
	public static int[] MSE = { 0, 34 };
	
	/** PSO CDS*/
	public static int[] PSO_CDS = {0, 42};

	/** PSO DEC*/
	public static int[] PSO_DEC = {0, 42};

	/** PSO ENC*/
	public static int[] PSO_ENC = {0, 42};

	/** READ BINARY*/
	public static int[] READ_BINARY = {0, 176};

	/** READ RECORD**/
	public static int[] READ_RECORD = {0, 178};

	/** RESET RETRY COUNTER*/
	public static int[] RESET_RETRY_COUNTER = {0, 44};

	/** UPDATE BINARY*/
	public static int[] UPDATE_BINARY = {0, 214};

	/** UPDATE RECORD*/
	public static int[] UPDATE_RECORD = {0, 220};

	/** VERIFY*/
	public static int[] VERIFY = {0, 32};
	
	/** GIVE RANDOM*/
	public static int[] GIVE_RANDOM = {128, 134};
	
	/**
	 * ERROR CODES 
	 */
	
	public static int[][] errorCodes = {
		{  99, 0 },
		{ 101, 129 },
		{ 103, 0 },
		{ 104, 129 },
		
		// Security Status Not Satisfied
		{ 105, 129 },
		{ 105, 130 },
		{ 105, 131 },		
		{ 105, 132 },

		// Conditions of use Not satisfied
		{ 105, 133 },
		{ 105, 134 },
		{ 105, 135 },
		{ 105, 136 },

		// incorrect parameters
		{ 106, 128 },		 
		{ 106, 129 },
		{ 106, 130 },
		{ 106, 131 },
		{ 106, 132 },
		{ 106, 133 },
		{ 106, 134 },
		{ 106, 135 },		
		{ 106, 136 },

		{ 108, 0 },
		{ 109, 0 },
		{ 110, 0 },
		{ 111, 0 },
		{ 111, 134 },
		{ 111, 135 },
		{ 111, 255 },
		
		{ 144, 0 }		
	};

	/**
	 * Matched to errorCodes by index, so both arrays hold 29 entries in the same order; adding or
	 * removing one without the other shifts every message after it.
	 */
	public static String[] errors = {
		"Failed Authentication xxx",
		"Memory Error",
		"Lc not valid",
		"Logic Channel not supported",

		"File type inconsistent with command",
		"Security Status not satisfied",
		"Authentication method blocked BSO blocked",
		"Referenced BSO is invalid",

		"Condition of use not satisfied",
		"No current EF selected",
		"Expected SM data object missing",
		"SM data object invalid",		

		"Incorrect parameters in the data field",
		"Function not supported",
		"File not found",
		"Record not found",		

		"Non enough memory",
		"Lc inconsistent with TLV structure",
		"Incorrect P1-P2",
		"Lc inconsistent with P1-P2",

		"Object not found (get data)",
		"Le inconsistent with expected data",
		"INS not valid",
		"CLA not valid",

		"General Error",
		"Key object not found",
		"Chaining Error",
		"Internal Error",

		"OK"
	};
	
	public static void printResponse(CardResponse response){
		printResponse(response, true);
	}
	
	/**
	 * The data dump runs only for non-empty data, but the trailing newline is printed whenever
	 * printData is true.
	 */
	public static void printResponse(CardResponse response, boolean printData){		
		System.out.println(new StringBuffer("response: ").append( getErrorMessage(response.getStatusWord()) ).toString());
		
		if(printData){
			if(response.getData().length > 0){
				System.out.println("data:");
				ApduData.print(response.getData());
			}
			System.out.print("\n");
		}				
	}
	
	/**
	 * A negative status byte gets 256 added so it can match the unsigned table: sw1 -112 becomes
	 * 144, and with sw2 0 matches the last entry, "OK". The first matching pair wins; a pair not
	 * in the table keeps "undefined error".
	 */
	public static String getErrorMessage(StatusWord status){
    	
    	String msg = "undefined error";
    	
    	int[] error = new int[2]; 
    	
    	error[0] = status.getSw1(); 
    	if(error[0] < 0)
    		error[0] += 256;    		
    
	  	error[1] = status.getSw2(); 
    	if(error[1] < 0)
    		error[1] += 256;
    	
    	for(int i=0;i<errorCodes.length;i++){
    		if (Arrays.equals(error, errorCodes[i])){    	
    			msg = errors[i];
    			break;
    		}
    	}    		
		
		return msg;
	}
	
	public static void printCommand(byte[] arrayHex){
		String cmd = "";
		
		// A command shorter than the four header bytes CLA, INS, P1, P2 prints only a newline.
		if(arrayHex.length < 4){
			System.out.print("\n");
			return;
		}
			
		int cla = arrayHex[0]; 
		if(cla < 0)
			cla += 256;

		int ins = arrayHex[1]; 
		if(ins < 0)
			ins += 256;
		
		int p1 = arrayHex[2]; 
		if(p1 < 0)
			p1 += 256;

		int p2 = arrayHex[3]; 
		if(p2 < 0)
			p2 += 256;		

		// Only CLA and INS select the branch; the chain tests them in order and the first equal
		// constant wins.
		int[] cmdArr = {cla, ins};
		
		if (Arrays.equals(cmdArr, PUT_DATA)){
			System.out.println("<PUT DATA>");
			return;
		}
		else if (Arrays.equals(cmdArr, CREATE_FILE)){
			System.out.println("<CREATE FILE>");
			return;
		}
		else if (Arrays.equals(cmdArr, SELECT_FILE)){
			System.out.print("<SELECT FILE");

			// Only a command that carries the 2-byte file identifier has one to print
			if(p1 == 0 && arrayHex.length > 6){
				int id0 = arrayHex[5];
				if(id0 < 0)
					id0 += 256;
			
				int id1 = arrayHex[6];
				if(id1 < 0)
					id1 += 256;
			
				// Integer.toString with radix 16 gives lowercase digits, padded to two, so the
				// identifier prints like " 0a ff".
				String h0 = Integer.toString(id0, 16);				
				if(h0.length() == 1)
					h0 = "0" + h0;
				
				String h1 = Integer.toString(id1, 16);
				if(h1.length() == 1)
					h1 = "0" + h1;
				System.out.print(" " + h0 + " " + h1);								
			}			
			System.out.print(">\n");
			return;
		}
		else if (Arrays.equals(cmdArr, APPEND_RECORD)){
			System.out.println("<APPEND RECORD>");
			return;		
		}
		else if (Arrays.equals(cmdArr, CHANGE_KEY_DATA)){
			System.out.println("<CHANGE KEY DATA>");
			return;
		}
		else if (Arrays.equals(cmdArr, CHANGE_REFERENCE_DATA)){
			System.out.println("<CHANGE_REFERENCE_DATA>");
			return;
		}
		else if (Arrays.equals(cmdArr, EXTERNAL_AUTHENTICATE)){
			System.out.println("<EXTERNAL AUTHENTICATE>");
			return;
		}
		else if (Arrays.equals(cmdArr, GENERATE_KEY_PAIR)){
			System.out.println("<GENERATE KEY PAIR>");
			return;
		}
		else if (Arrays.equals(cmdArr, GET_CHALLENGE)){
			System.out.println("<GET CHALLENGE>");
			return;
		}
		else if (Arrays.equals(cmdArr, MSE)){
			// p1 picks the label: 243 prints RESTORE, 241 SET, any other value leaves just
			// "<MSE>".
			System.out.print("<MSE");
			if(p1 == 243 )
				System.out.print(" RESTORE");
			else if(p1 == 241 )		
				System.out.print(" SET");
			System.out.print(">\n");
			return;
		}		
		else if (Arrays.equals(cmdArr, PSO_CDS)){
			System.out.print("<PSO");
			if(p1 == 128 )
				System.out.print(" DEC");
			else if(p1 == 134 )		
				System.out.print(" ENC");
			else if(p1 == 158 )		
				System.out.print(" CDS");
			System.out.print(">\n");
			return;
		}
		else if (Arrays.equals(cmdArr, READ_BINARY)){
			System.out.println("<READ BINARY>");
			return;
		}
		else if (Arrays.equals(cmdArr, READ_RECORD)){
			System.out.println("<READ RECORD>");
			return;
		}
		else if (Arrays.equals(cmdArr, RESET_RETRY_COUNTER)){
			System.out.println("<RESET RETRY COUNTER>");
			return;
		}
		else if (Arrays.equals(cmdArr, UPDATE_BINARY)){
			System.out.println("<UPDATE BINARY>");
			return;
		}
		else if (Arrays.equals(cmdArr, UPDATE_RECORD)){
			System.out.println("<UPDATE RECORD>");
			return;
		}
		else if (Arrays.equals(cmdArr, VERIFY)){
			System.out.println("<VERIFY>");
			return;
		}
		else if (Arrays.equals(cmdArr, GIVE_RANDOM)){
			System.out.println("<GIVE RANDOM>");
			return;
		}
		else{
			// Only the unknown case dumps the bytes and reaches the final newline; each known
			// command returns right after its own line.
			System.out.println("<UNNKNOWN COMMAND>");
			ApduData.print(arrayHex);
		}

		System.out.print("\n");		
	}
	
	/**
	 * Gives half the string length, the byte count of a hex string, as uppercase hex padded to two
	 * digits: "0A1B2C" gives "03"; an odd length rounds down and 512 or more characters give three
	 * digits, such as "100".
	 */
	public static String hexLength(String txt){
		String ret = Integer.toHexString(txt.length()/2);
		if(ret.length()==1)
			ret = "0" + ret;
		return ret.toUpperCase();
	} 
	
	/**
	 * tool used to fill a buffer, with zeros, at the beginning, to reach the correct length
	 *
	 * @return the final buffer composed of the <param>txt</param> and the zeros (el <param>length</param> param decide how much zeros)
	 */

	public static String fillZeros(String txt, int length){
		// A string already as long as length or longer comes back unchanged; "1F" with length 4
		// becomes "001F".
		String zeros = "";
		
		for(int j=0;j<(length - txt.length());j++)
			zeros += "0";
	 	
		txt = zeros + txt;
		
		return txt;
	} 
	
	/**
	 * Covers the whole array; an empty array gives "".
	 */
	public static String toHexString(byte[] arrayHex){
		return toHexString(arrayHex,0, arrayHex.length);
	}
	
	/**
	 * The loop runs from start up to but not including length, so length acts as an end index, not
	 * a count: start 2 with length 3 converts only index 2. Each byte becomes two uppercase hex
	 * digits, so {-1, 10} gives "FF0A".
	 */
	public static String toHexString(byte[] arrayHex,int start,int length){
		String ret = "";
		String dd = "";
		int v = 0;
		
		for(int i=start;i<length;i++){
				
			v = 0;
			dd = "";
			
			v = arrayHex[i];
				 
			if(v<0)
				v += 256;
			dd = Integer.toHexString(v).toUpperCase();
			if(dd.length()==1)
				dd =  "0"+dd;
				ret += dd;
		}
		
		return ret;
	}
	
	/**
	 * Entries are one tag byte, one length byte and that many value bytes, starting at skip; the
	 * loop jumps ll + 2 bytes per entry and returns a copy of the first matching value, or null if
	 * none matches. A tag above 128 is turned into its signed byte form to compare with stored
	 * bytes: tag 129 becomes -127, and {-127, 2, -86, -69} yields {-86, -69}. A length or value
	 * running past the array end throws ArrayIndexOutOfBoundsException.
	 */
	public static byte[] getTaggedValue(byte[] taggedList, int tag, int skip){
		byte[] ret = null;
		byte tg = 0;
		int ll = 0;
		byte tgg = 0;
		
		if(tag > 128 )
			tgg = (byte) (tag-256);
		else
			tgg = (byte) tag;
		
		for(int i=skip;i<taggedList.length;i+=(ll+2)){
			
			tg = taggedList[i];
			// The length byte is unsigned: 0x80 and above are 128 to 255
			ll = taggedList[i+1] & 0xFF;

			if(tg == tgg){					
					
					ret = new byte[ll];
					for(int j=0;j<ret.length;j++)
						ret[j] = taggedList[j+i+2];
					break;					
			}						
		}
		
		return ret;
	}
	
}
