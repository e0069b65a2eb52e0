/*
 * Part of the jaccal stand-in (com.jaccal): the card itself, a device that is not here. Its
 * content comes from a card image, a properties file:
 *   pin.ref, pin, pin.tries      the PIN's reference (P2 of VERIFY), value and tries
 *   key, key.password            a PKCS#12 file (beside the image) whose key the card signs with
 *   file.<FID path>=<type> <AC read> <AC update> [content]
 *     type BIN, LF, TLV, CYC or DF; access conditions in hex: 00 always, FF never, else the
 *     reference of the PIN that must be verified; content "certificate" (the key's certificate),
 *     "text:..." or "hex:...", records of LF/CYC files separated by ",".
 * It answers SELECT (00 A4, P1 00, 03, 09), READ BINARY, READ RECORD, LIST FILES (80 16),
 * DELETE FILE, VERIFY, MSE and PSO COMPUTE DIGITAL SIGNATURE; anything else 6D00. Changes live
 * only as long as the session; the image file is never written.
 */
package com.jaccal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;

class Card {

	static class CardNode {
		int fid;
		int type;
		int acRead;
		int acUpdate;
		byte[] data = new byte[0];
		Vector records = new Vector();
		Vector children = new Vector();
		CardNode parent;

		boolean isDF() {
			return type == DF;
		}

		int size() {
			if (isDF()) {
				int s = 0;
				for (int i = 0; i < children.size(); i++)
					s += ((CardNode) children.elementAt(i)).size();
				return s;
			}
			if (type == BIN)
				return data.length;
			int s = 0;
			for (int i = 0; i < records.size(); i++)
				s += ((byte[]) records.elementAt(i)).length;
			return s;
		}
	}

	static final int BIN = 1, LF = 2, TLV = 5, CYC = 6, DF = 0x26;

	CardNode mf;
	CardNode currentDF;
	CardNode currentEF;
	int pinRef;
	String pin;
	int tries;
	int maxTries;
	boolean verified = false;
	PrivateKey key;
	Certificate certificate;
	int seo = -1;
	int keyRef = -1;

	Card(String image) throws CardException {
		Properties p = new Properties();
		File file = new File(image);
		try {
			FileInputStream in = new FileInputStream(file);
			p.load(in);
			in.close();
			pinRef = Integer.parseInt(p.getProperty("pin.ref", "01"), 16);
			pin = p.getProperty("pin", "");
			maxTries = Integer.parseInt(p.getProperty("pin.tries", "3"));
			tries = maxTries;
			if (p.getProperty("key") != null) {
				char[] pwd = p.getProperty("key.password", "").toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				FileInputStream kin = new FileInputStream(new File(file.getParentFile(), p.getProperty("key")));
				ks.load(kin, pwd);
				kin.close();
				for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
					String alias = (String) e.nextElement();
					if (ks.isKeyEntry(alias)) {
						key = (PrivateKey) ks.getKey(alias, pwd);
						certificate = ks.getCertificate(alias);
					}
				}
			}
			mf = node(p, "3F00", null);
		} catch (CardException e) {
			throw e;
		} catch (Exception e) {
			throw new CardException("unreadable card image " + image + ": " + e);
		}
		currentDF = mf;
	}

	CardNode node(Properties p, String path, CardNode parent) throws Exception {
		String spec = p.getProperty("file." + path);
		if (spec == null)
			throw new CardException("the card image has no file." + path);
		String[] parts = spec.trim().split("\\s+", 4);
		CardNode n = new CardNode();
		n.parent = parent;
		n.fid = Integer.parseInt(path.substring(path.length() - 4), 16);
		String[] types = { "BIN", "LF", "TLV", "CYC", "DF" };
		int[] codes = { BIN, LF, TLV, CYC, DF };
		for (int i = 0; i < types.length; i++)
			if (types[i].equals(parts[0]))
				n.type = codes[i];
		n.acRead = Integer.parseInt(parts[1], 16);
		n.acUpdate = Integer.parseInt(parts[2], 16);
		String content = parts.length > 3 ? parts[3] : "";
		if (n.isDF()) {
			Vector names = new Vector();
			for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				String child = name.startsWith("file." + path + "/") ? name.substring(path.length() + 6) : "";
				if (child.length() == 4)
					names.addElement(child);
			}
			Collections.sort(names);
			for (int i = 0; i < names.size(); i++)
				n.children.addElement(node(p, path + "/" + names.elementAt(i), n));
		} else if (content.equals("certificate")) {
			n.data = certificate.getEncoded();
		} else if (n.type == BIN) {
			n.data = content(content, content.substring(content.indexOf(':') + 1));
		} else if (content.indexOf(':') >= 0) {
			String[] recs = content.substring(content.indexOf(':') + 1).split(",");
			for (int i = 0; i < recs.length; i++)
				n.records.addElement(content(content, recs[i]));
		}
		return n;
	}

	byte[] content(String spec, String value) throws Exception {
		if (spec.startsWith("hex:"))
			return Hex.parse(value);
		return value.getBytes("ISO-8859-1");
	}

	CardResponse process(byte[] apdu) {
		if (apdu.length < 4)
			return sw(0x6700);
		int ins = apdu[1] & 0xFF;
		int p1 = apdu[2] & 0xFF;
		int p2 = apdu[3] & 0xFF;
		byte[] data = new byte[0];
		int le = 256;
		if (apdu.length == 5) {
			le = apdu[4] & 0xFF;
		} else if (apdu.length > 5) {
			int lc = apdu[4] & 0xFF;
			if (apdu.length < 5 + lc)
				return sw(0x6700);
			data = new byte[lc];
			System.arraycopy(apdu, 5, data, 0, lc);
			if (apdu.length > 5 + lc)
				le = apdu[5 + lc] & 0xFF;
		}
		if (le == 0)
			le = 256;
		switch (ins) {
		case 0xA4:
			return select(p1, data);
		case 0xB0:
			return readBinary((p1 << 8) | p2, le);
		case 0xB2:
			return readRecord(p1, le);
		case 0x16:
			return list(p1);
		case 0xE4:
			return delete(data);
		case 0x20:
			return verify(p2, data);
		case 0x22:
			return mse(p1, p2, data);
		case 0x2A:
			if (p1 == 0x9E && p2 == 0x9A)
				return sign(data);
			return sw(0x6A86);
		default:
			return sw(0x6D00);
		}
	}

	CardResponse select(int p1, byte[] data) {
		if (p1 == 0x03) {
			if (currentDF.parent == null)
				return sw(0x6A82);
			currentDF = currentDF.parent;
			currentEF = null;
			return sw(0x9000);
		}
		if ((p1 != 0x00 && p1 != 0x09) || data.length != 2)
			return sw(0x6A86);
		int fid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		CardNode found = null;
		if (fid == mf.fid)
			found = mf;
		else if (fid == currentDF.fid)
			found = currentDF;
		else if (currentDF.parent != null && fid == currentDF.parent.fid)
			found = currentDF.parent;
		for (int i = 0; found == null && i < currentDF.children.size(); i++) {
			CardNode c = (CardNode) currentDF.children.elementAt(i);
			if (c.fid == fid)
				found = c;
		}
		if (found == null)
			return sw(0x6A82);
		if (found.isDF()) {
			currentDF = found;
			currentEF = null;
		} else {
			currentEF = found;
		}
		if (p1 == 0x00)
			return sw(0x9000);
		int size = found.size();
		byte[] fci = { 0x6F, 11, (byte) (found.isDF() ? 0x81 : 0x80), 2, (byte) (size >> 8), (byte) size,
				(byte) 0x82, 1, (byte) found.type, (byte) 0x86, 2, (byte) found.acRead, (byte) found.acUpdate };
		return new CardResponse(fci, new StatusWord(0x90, 0x00));
	}

	boolean allowed(int ac) {
		return ac == 0 || (ac != 0xFF && verified && ac == pinRef);
	}

	CardResponse readBinary(int offset, int le) {
		if (currentEF == null || currentEF.type != BIN)
			return sw(0x6986);
		if (!allowed(currentEF.acRead))
			return sw(0x6982);
		if (offset >= currentEF.data.length)
			return sw(0x6B00);
		int n = Math.min(le, currentEF.data.length - offset);
		byte[] ret = new byte[n];
		System.arraycopy(currentEF.data, offset, ret, 0, n);
		return new CardResponse(ret, new StatusWord(0x90, 0x00));
	}

	CardResponse readRecord(int number, int le) {
		if (currentEF == null || currentEF.type == BIN || currentEF.isDF())
			return sw(0x6981);
		if (!allowed(currentEF.acRead))
			return sw(0x6982);
		int index = number == 0 ? 0 : number - 1;
		if (index >= currentEF.records.size())
			return sw(0x6A83);
		byte[] rec = (byte[]) currentEF.records.elementAt(index);
		byte[] ret = new byte[Math.min(le, rec.length)];
		System.arraycopy(rec, 0, ret, 0, ret.length);
		return new CardResponse(ret, new StatusWord(0x90, 0x00));
	}

	/** 9-byte records: size (2), 00 00, type, AC read, AC update, FID (2) */
	CardResponse list(int p1) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < currentDF.children.size(); i++) {
			CardNode c = (CardNode) currentDF.children.elementAt(i);
			if (c.isDF() != (p1 == 0x00))
				continue;
			int size = c.size();
			byte[] rec = { (byte) (size >> 8), (byte) size, 0, 0, (byte) c.type, (byte) c.acRead,
					(byte) c.acUpdate, (byte) (c.fid >> 8), (byte) c.fid };
			out.write(rec, 0, rec.length);
		}
		return new CardResponse(out.toByteArray(), new StatusWord(0x90, 0x00));
	}

	CardResponse delete(byte[] data) {
		if (data.length != 2)
			return sw(0x6A80);
		int fid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		CardNode dir = currentDF;
		CardNode found = null;
		if (fid == currentDF.fid && currentDF.parent != null) {
			found = currentDF;
			dir = currentDF.parent;
		}
		for (int i = 0; found == null && i < dir.children.size(); i++) {
			CardNode c = (CardNode) dir.children.elementAt(i);
			if (c.fid == fid)
				found = c;
		}
		if (found == null)
			return sw(0x6A82);
		if (!allowed(found.acUpdate))
			return sw(0x6982);
		dir.children.removeElement(found);
		currentDF = dir;
		currentEF = null;
		return sw(0x9000);
	}

	CardResponse verify(int ref, byte[] data) {
		if (ref != pinRef)
			return sw(0x6A88);
		if (tries == 0)
			return sw(0x6983);
		if (pin.equals(new String(data))) {
			verified = true;
			tries = maxTries;
			return sw(0x9000);
		}
		verified = false;
		tries--;
		return sw(0x63C0 | tries);
	}

	CardResponse mse(int p1, int p2, byte[] data) {
		if (p1 == 0xF3) {
			seo = p2;
			return sw(0x9000);
		}
		if (p1 == 0xF1) {
			for (int i = 0; i + 2 < data.length; i += 2 + (data[i + 1] & 0xFF)) {
				int tag = data[i] & 0xFF;
				if (tag == 0x83 || tag == 0x84)
					keyRef = data[i + 2] & 0xFF;
			}
			return sw(0x9000);
		}
		return sw(0x6A86);
	}

	CardResponse sign(byte[] digestInfo) {
		if (!verified)
			return sw(0x6982);
		if (keyRef < 0)
			return sw(0x6985);
		if (key == null)
			return sw(0x6A88);
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, key);
			return new CardResponse(rsa.doFinal(digestInfo), new StatusWord(0x90, 0x00));
		} catch (Exception e) {
			return sw(0x6F00);
		}
	}

	static CardResponse sw(int sw) {
		return new CardResponse(new byte[0], new StatusWord(sw >> 8, sw & 0xFF));
	}
}
