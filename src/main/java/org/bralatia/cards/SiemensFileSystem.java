/*
 * Implements a card file system over an open session by sending hand-built APDUs and tracking one
 * current file. The constructor selects the master file 3F00 and loads its size and access
 * conditions. listFiles asks the card for its elementary and dedicated files with the 80 16
 * command and loads each entry's details through setFileInfo. verify and readCurrent rely on the
 * current file's access conditions and length. Every command and its response are stored in the
 * shared cmd and response fields, so each call overwrites what the previous one left there.
 */
package org.bralatia.cards;

import com.jaccal.CardException;
import com.jaccal.CardResponse;
import com.jaccal.Session;
import com.jaccal.command.ApduCmd;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.bralatia.interfaces.CardFileSystem;
import org.bralatia.util.ApduData;
import org.bralatia.util.CardFile;

/**
 *
 * Implement the fileSystem interface for Siemens smart card
 * 
 *
 */
public class SiemensFileSystem implements CardFileSystem {

    String MF = "3F00";
    /**
     * Assigned only in setCurrent; verify, readCurrent and deleteCurrent all act on it.
     */
    CardFile curFile;
    ApduCmd cmd = null;
    CardResponse response = null;
    Session session;

    /**
     *
     * Constructor for Siemens file System.
     *
     * Load MF informations.
     * 
     * @param session
     * @throws CardException
     */
    public SiemensFileSystem(Session session) throws CardException {
        super();
        this.session = session;
        // Set the MF as current file
        setCurrent(new CardFile(MF));
        setFileInfo(curFile,session,true);
    }

    /**
     * Verify the PIN
     */
    public boolean verify(String PIN) throws CardException {
        String P2 = "00";
        int bso = 0; 
        /*
         * Scelta della SO
         */
        if (curFile.getAC_READ() > 0 && curFile.getAC_READ() != 0xFF) {
            bso = curFile.getAC_READ();
        } else if (curFile.getAC_UPDATE() > 0 && curFile.getAC_UPDATE() != 0xFF) {
            bso = curFile.getAC_UPDATE();
        }
        // Padded to two hex digits: an access condition of 5 gives "05", one of 0x12 gives "12".
        P2 = Integer.toString(bso, 16);
        if (P2.length() == 1)
            P2 = new StringBuffer("0").append(P2).toString();
        String hexPIN = ApduData.toHexString(PIN.getBytes());
        // VERIFY: CLA 00, INS 20, P1 00, P2 the chosen reference, then the length and the PIN
        // bytes in hex.
        cmd = new ApduCmd(new StringBuffer("002000").append(P2).append(
                ApduData.hexLength(hexPIN)).append(hexPIN).toString());
        System.out.println(cmd.toString());
        response = session.execute(cmd);
        System.out.println(response.toString());
        ApduData.printResponse(response, false);
        return Arrays.equals(response.getStatusWord().getBytes(), ApduData.OK);
    }

    /**
     * read the current file selected
     */
    public String readCurrent() throws CardException {
        if (curFile.getType() == CardFile.BIN) {
            int length = curFile.getLENGTH();
            String data = "";
            // Binary files are read in 255-byte steps up to getLENGTH(); a length of 0 sends
            // nothing and returns an empty string.
            for (int offset = 0; offset < length; offset += 255) {
                String p1p2 = Integer.toString(offset, 16);
                // The offset goes into P1-P2 as four hex digits: offset 255 gives "ff" and then
                // "00ff", offset 510 gives "01fe".
                if (p1p2.length() < 4) {
                    String zeros = "";
                    for (int i = 0; i < 4 - p1p2.length(); i++)
                        zeros = new StringBuffer(zeros).append("0").toString();
                    p1p2 = new StringBuffer(zeros).append(p1p2).toString();
                }
                cmd = new ApduCmd(new StringBuffer("00B0").append(p1p2).append("ff").toString());
                System.out.println(cmd.toString());
                response = session.execute(cmd);
                System.out.println(response.toString());
                ApduData.printResponse(response, false);
                // Chunks are joined as text decoded with the platform charset, not as hex.
                data = new StringBuffer(data).append(new String(response.getData())).toString();
            }
            return data;
        } else {
            // Any other file type gets a single READ RECORD, and the returned bytes come back as
            // hex.
            cmd = new ApduCmd("00 B2 00 00 FF");
            System.out.println(cmd.toString());
            response = session.execute(cmd);
            System.out.println(response.toString());
            ApduData.printResponse(response, false);
            return ApduData.toHexString(response.getData());
        }

    }

    /**
     * return the current file name
     */
    public CardFile getCurrent() {
        return curFile;
    }

    /**
     * change the current file
     */
    public void setCurrent(CardFile curFile) throws CardException {
        // The field is assigned before the SELECT is sent and its status word is not checked, so
        // curFile names the requested file whatever the card answers.
        this.curFile = curFile;
        System.out.println(new StringBuffer("SET CURRENT: ").append(curFile.getName()).toString());
        cmd = new ApduCmd(new StringBuffer("00A4000002").append(curFile.getName()).toString());
        System.out.println(cmd.toString());
        response = session.execute(cmd);
        System.out.println(response.toString());
        ApduData.printResponse(response, false);
    }

    /**
     * delete the current file
     */
    public boolean deleteCurrent() throws CardException, IOException {
        boolean ret = false;
        cmd = new ApduCmd(new StringBuffer("00E4000002").append(curFile.getName()).toString());
        System.out.println(cmd.toString());
        response = session.execute(cmd);
        System.out.println(response.toString());
        ApduData.printResponse(response, false);
        // Only the OK status word counts as success; curFile still names the deleted file
        // afterwards.
        if (Arrays.equals(response.getStatusWord().getBytes(), ApduData.OK))
            ret = true;
        return ret;
    }

    
    /**
     * List the sub-file of current file 
     */
    public CardFile[] listFiles() throws CardException {
        /*
         * Mostra i file del direcory corrente
         */
        String p1 = "01";
        // P1 01 lists elementary files; each entry is then selected by setFileInfo to load its
        // length and access conditions.
        cmd = new ApduCmd(new StringBuffer("8016").append(p1).append("0000").toString());
        System.out.println(cmd.toString());
        response = session.execute(cmd);
        System.out.println(response.toString());
        ApduData.printResponse(response, false);
        CardFile[] listFiles = getList(response, false);
        for (int i = 0; i < listFiles.length; i++) {
            setFileInfo(listFiles[i], session,false);
        }

        /*
         * Mostra i DF del direcory corrente
         */
        p1 = "00";
        cmd = new ApduCmd(new StringBuffer("8016").append(p1).append("0000").toString());
        System.out.println(cmd.toString());
        response = session.execute(cmd);
        System.out.println(response.toString());
        ApduData.printResponse(response, false);
        CardFile[] listDF = getList(response, true);
        for (int i = 0; i < listDF.length; i++) {
            setFileInfo(listDF[i], session,true);
            /* Ritornare nella root */
            cmd = new ApduCmd("00A4030000");
            System.out.println(cmd.toString());
            response = session.execute(cmd);
            System.out.println(response.toString());
            ApduData.printResponse(response, false);
        }
        /*
         * concat listDf + listFiles
         */
        CardFile[] files= new CardFile[listDF.length+listFiles.length];
        for (int i=0;i<listDF.length;i++) {
            files[i]=listDF[i];
        }
        for (int i=0;i<listFiles.length;i++) {
            files[i+listDF.length] = listFiles[i];
        }
        return files;
    }

    /**
     * Parse a APDU response and return the CardFile vector
     * 
     * @param response
     * @return the CardFile vector
     */
    private CardFile[] getList(CardResponse response, boolean isDF) {
        CardFile f;
        Vector list = new Vector();
        byte[] data = response.getData();
        String hexstr = "";
        // Each byte becomes two uppercase hex digits, and every ninth byte closes one 9-byte
        // entry; trailing bytes short of a full entry are dropped, so 20 data bytes give two
        // files.
        for (int i = 1; i <= data.length; i++) {
            int b = data[i - 1];
            if (b < 0)
                b = b + 256;
            String t = Integer.toString(b, 16).toUpperCase();
            if (t.length() == 1) {
                t = new StringBuffer("0").append(t).toString();
            }
            hexstr = new StringBuffer(hexstr).append(t).toString();
            if (i % 9 == 0) {
                // Hex characters 14-17 are 0-based entry bytes 7 and 8, the file name; characters
                // 8-9 are byte 4, the file type.
                f = new CardFile(hexstr.substring(14, 18), isDF); 
                int type = Integer.parseInt(hexstr.substring(8, 10), 16); 
                f.setType(type);
                list.addElement(f);
                hexstr = "";
            }
        }
        CardFile[] files = new CardFile[list.size()];
        for (int i=0;i<list.size();i++) {
            files[i] = (CardFile)list.elementAt(i);
        }
        return files;
    }

    /**
     * Set the file: LENGHT, AC_READ, AC_UPDATE
     * 
     * @param f
     * @throws CardException
     */
    private void setFileInfo(CardFile f, Session session, boolean isDF) throws CardException {
        // SELECT with P1 09 and a trailing Le of 00 asks for the file's control data, which the
        // tag lookups below parse; it also changes the card's selection.
        cmd = new ApduCmd(new StringBuffer("00A4090002").append(f.getName()).append("00").toString());
        System.out.println(cmd.toString());
        response = session.execute(cmd);
        System.out.println(response.toString());
        ApduData.printResponse(response, false);
        byte[] data = response.getData();
        byte[] len = null;
        // Size is read from tag 0x81 if present, else tag 0x80, as two unsigned big-endian bytes:
        // 0x01 0xF4 gives 1*256 + 244 = 500.
        len = ApduData.getTaggedValue(data, 0x81, 2);
        if (len == null)
            len = ApduData.getTaggedValue(data, 0x80, 2);
        if (len != null && len.length == 2) { 
            // set length
            int l = 0;
            if (len[0] < 0)
               l = len[0]+256;
            else
                l=len[0];
            l = l * 256;
            if (len[1] < 0)
                l += len[1]+256;
            else
                l+=len[1];
            f.setLENGTH(l);
        } 
        // set AC READ & UPDATE
        byte[] value = ApduData.getTaggedValue(data, 0x86, 2);
        if (value != null && value.length >=2) { 
            if (value[0] < 0)
                f.setAC_READ(value[0]+256);
            else
                f.setAC_READ(value[0]);
            if (value[1] < 0)
                f.setAC_UPDATE(value[1]+256);
            else
                f.setAC_UPDATE(value[1]);
            
        } else return;
    }
}
