/*
 * Turns a Serializable object into a string of the letters 'a' to 'p' and back, using Java
 * serialization and the nibble encoding below. null becomes "", and "" or null becomes null, so
 * null survives a round trip.
 */
package com.minevel.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {

	public static String serialize(Serializable obj) throws IOException {
		if (obj == null) return "";
		ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
		ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
		objStream.writeObject(obj);
		objStream.close();
		return encodeBytes(serialObj.toByteArray());
	}

	public static Object deserialize(String str) throws IOException {
		if (str == null || str.length() == 0) return null;
		ObjectInputStream objStream = new ObjectInputStream(new ByteArrayInputStream(decodeBytes(str)));
		try {
			return objStream.readObject();
		} catch (ClassNotFoundException e) {
			// A class that cannot be found on this side surfaces as an IOException carrying the
			// original message.
			throw new IOException("Deserialization error: " + e.getMessage());
		} finally {
			objStream.close();
		}
	}

	// Each byte as two letters 'a'..'p', safe in prefs and Bundles
	public static String encodeBytes(byte[] bytes) {
		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			strBuf.append((char) (((bytes[i] >> 4) & 0xF) + ((int) 'a')));
			// The mask drops the sign bits that >> spreads: byte -1 (0xFF) becomes "pp", and 0x3C
			// becomes "dm".
			strBuf.append((char) (((bytes[i]) & 0xF) + ((int) 'a')));
		}
		return strBuf.toString();
	}

	public static byte[] decodeBytes(String str) {
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < str.length(); i += 2) {
			char c = str.charAt(i);
			// Expects an even-length string such as encodeBytes makes. The += narrows back to
			// byte: for "pp", 15<<4 is 240, which is -16 as a byte, and adding 15 gives -1.
			bytes[i / 2] = (byte) ((c - 'a') << 4);
			c = str.charAt(i + 1);
			bytes[i / 2] += (c - 'a');
		}
		return bytes;
	}
}
