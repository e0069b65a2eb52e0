/*
 * Reads a personal-data file from a smart card and splits it into text fields. getIdentity opens
 * the default session, selects directory 1100 and then file 1102, reads up to 255 bytes and hands
 * them to parseAnagrafica. parseAnagrafica walks length-prefixed fields whose lengths are written
 * as ASCII hex digits and decoded by calc. The session is closed in every case, including when a
 * command throws.
 */
package org.bralatia.cards;

import com.jaccal.CardException;
import com.jaccal.CardResponse;
import com.jaccal.Session;
import com.jaccal.SessionFactory;
import com.jaccal.command.ApduCmd;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.bralatia.interfaces.CardIdentifier;
import org.bralatia.util.ApduData;

public class GenericIdentifier implements CardIdentifier {


    /**
     * Turns ASCII hex digits, most significant first, into an int; digits 0-9 are offset by 0x30
     * and uppercase A-F by 0x37, so "1A" gives 1*16 + 10 = 26.
     */
    static int calc(byte[] arrayHex) {
        int ret = 0;
        int l = arrayHex.length;
        for (int i = l - 1; i >= 0; i--) {
            byte b = arrayHex[l - i - 1];
            int n = 0;
            if (b >= 0x30 && b <= 0x39)
                n = b - 0x30;
            else
                n = b - 0x37;
            // i counts down while the read index counts up, so the first byte gets the highest
            // power of 16; the double product is narrowed back to int by +=.
            ret += Math.pow(16, i) * n;
        }
        return ret;
    }

    static Vector parseAnagrafica(byte[] array) {
        Vector data = new Vector();
        int p = 0;
        int s = 0;
        if (array.length < 6)
            return null;
        byte[] ll = new byte[6];
        for (int i=0;i<ll.length;i++) {
            ll[i] = array[i];
        }
        // The six-digit header is the end offset counted from the start of the array, header
        // included: for "00000B03ABC" end is 11, field length "03" yields "ABC" and p lands on 11,
        // ending the loop.
        int end = calc(ll);
        p += 6;
        while (p < end) {
            byte[] li = new byte[2];
            for (int i=0;i<li.length;i++) {
                li[i] = array[p+i];
            }
            int endi = calc(li);
            p += 2;
            // A zero-length field adds nothing to the result.
            if (endi != 0) {
                byte[] tmp = new byte[endi];
                for (int i=0;i<tmp.length;i++) {
                    tmp[i] = array[p+i];
                }
                data.addElement(new String(tmp));
                p += endi;
            }
        }
        return data;
    }

    /* (non-Javadoc)
     * @see org.bralatia.interfaces.CardIdentifier#getIdentity()
     */
    public Vector getIdentity() throws CardException, IOException {
        Vector data = null;
        ApduCmd cmd = null;
        CardResponse response = null;
        SessionFactory factory = SessionFactory.getInstance();
        Session session = factory.createSession("default");
        System.out.println("Power on");
        session.open();
        try {
            String dir = "1100";
            String file = "1102";
            cmd = new ApduCmd("00a4000002",dir);
            response = session.execute(cmd);
            cmd = new ApduCmd("00a4000002",file);
            response = session.execute(cmd);
            // Only the status of the second select is checked; on any other status word the method
            // returns null.
            if (Arrays.equals(response.getStatusWord().getBytes(),ApduData.OK)) {
                cmd = new ApduCmd("00b00000FF");
                response = session.execute(cmd);
                data = parseAnagrafica(response.getData());
            }
        } finally {
            System.out.println("Power off");
            session.close();
        }
        return data;
    }

    public static void main(String[] args) {
        try {
            System.out.println(new GenericIdentifier().getIdentity());
        } catch (CardException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
