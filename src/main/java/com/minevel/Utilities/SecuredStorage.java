package com.minevel.Utilities;

import com.minevel.Main.GlobalSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted file storage of HashMap bundles.
 */
public class SecuredStorage {
	
	/**
	 * Returns a bundle  defined by `bundleId`.
	 * @param bundleId the secured bundleId identifier.
	 * @return a bundle defined by bundleId (`HashMap`).
     */
	public static HashMap<String, Object> getSecuredBundle(String bundleId) {
		
		// Null when the store file is missing or unreadable, or when no bundle has this id.
		HashMap<String, Object> securedStored = getSecuredStorage();
		
		if(securedStored != null && securedStored.get(bundleId) != null)
			return (HashMap<String, Object>)securedStored.get(bundleId);
		
		return null;
		
	}
	
	/**
	 * Store a value defined by `value` at the bundleId `bundleId` and key `key`.
	 * @param bundleId the secured bundleId identifier.
	 * @param key the key to use for identifying the value stored.
	 * @param value the value to store.
     */
	public static void putSecuredBundle(String bundleId, String key, String value) {
		
		// Every put rewrites the whole store; if the existing file cannot be read, the new file
		// holds only this bundle.
		HashMap<String, Object> securedStored = getSecuredStorage();
		
		if(securedStored == null) securedStored = new HashMap<String, Object>();
		
		Object secSt = securedStored.get(bundleId);
		HashMap<String, Object> toUpdate;
		// An existing bundle is updated in place, so its other keys are kept.
		if(secSt != null) toUpdate = (HashMap)secSt;
		else toUpdate = new HashMap<String, Object>();
		toUpdate.put(key, value);
		securedStored.put(bundleId, toUpdate);
		putSecuredStorage(securedStored);
		
	}
	
	/**
	 * Remove a bundle defined by `bundleId`.
	 * @param bundleId the secured bundleId identifier.
	 */
	public static void removeSecuredBundle (String bundleId) {
		
		HashMap<String, Object> securedStored = getSecuredStorage();
		// When nothing could be read, nothing is written back.
		if(securedStored != null) {
			securedStored.remove(bundleId);
			putSecuredStorage(securedStored);
		}
		
	}
	
	// Reads and decrypts the stored bundles; null if missing or unreadable.
	private static HashMap<String, Object> getSecuredStorage() {
		
		// The store file sits in the database directory, named after appName with a ".sql"
		// extension.
		String securedStorageFile = new File(GlobalSettings.myDbHelper.getReadableDatabase().getPath()).getParent() + "/" + GlobalSettings.appName + ".sql";
		
		try {
			
			BufferedInputStream myInput = new BufferedInputStream(new FileInputStream(securedStorageFile));
			ByteArrayOutputStream myOutput = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[1024];
			int length;
			
			while((length = myInput.read(buffer)) != -1) myOutput.write(buffer, 0, length);
			
			myInput.close();
			buffer = null;
			// Any failure, such as a missing file, a key mismatch, bad padding or an unknown
			// class, falls through to the null return.
			return (HashMap<String, Object>)SecuredStorage.deserialize(SecuredStorage.doEncrypt(false, myOutput.toByteArray()));
			
		} catch (Exception e) {
			
		}
		
		return null;
		
	}
	
	private static void putSecuredStorage(HashMap<String, Object> toStore) {
		
		String securedStorageFile = new File(GlobalSettings.myDbHelper.getReadableDatabase().getPath()).getParent() + "/" + GlobalSettings.appName + ".sql";
		
		try {
			
			// Opening truncates the file before serialize and encrypt run; if either throws, the
			// file is left empty and later reads return null.
			FileOutputStream myOutput = new FileOutputStream(securedStorageFile);
			File myFile = new File(securedStorageFile);
			myOutput.write(SecuredStorage.doEncrypt(true, SecuredStorage.serialize(toStore)));
			myOutput.close();
			
		} catch (Exception e1) {
			
		}
		
	}
	
	private static byte[] serialize(Object o) throws IOException {
		
		ByteArrayOutputStream ba = new ByteArrayOutputStream(1000);
		ObjectOutputStream oba = new ObjectOutputStream(ba);
		oba.writeObject(o);
		return ba.toByteArray();
		
	}
	
	private static Object deserialize(byte []b) throws IOException, ClassNotFoundException{
		
		ByteArrayInputStream ba = new ByteArrayInputStream(b);
		ObjectInputStream oba = new ObjectInputStream(ba);
		return oba.readObject();
		
	}
	
	/**
	 * Both directions must build the same key and cipher, or stored data cannot be read back.
	 */
	private static byte[] doEncrypt(boolean mode, byte[] contents) throws Exception {

		String seed = "5@7wg5#q3*45&b";
		seed = String.valueOf(GlobalSettings.audid) + seed;
		// The key is the first 16 bytes of SHA-256 over audid followed by the seed, giving
		// AES-128; a different audid makes an existing file unreadable.
		byte[] rawKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes()), 16);
		SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
		Cipher cipher = Cipher.getInstance("AES");

		if (mode) cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		else cipher.init(Cipher.DECRYPT_MODE, skeySpec);

		return cipher.doFinal(contents);

	}
	
}
