/*
 * Converts text to and from Base64 over its UTF-8 bytes. Each call first builds a DES key from the
 * static encryptionKey, which must be set beforehand and give at least 8 UTF-8 bytes, and prepares
 * a new Cipher, so no cipher state is shared between calls. Any exception, including a missing or
 * short key, prints an error to standard error and returns null. decrypt also prints a completion
 * line on every call, whether or not it succeeds.
 */
package com.example.contactmanager;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

public class Crypto {
	
    /**
     * Shared by all callers, so changing it affects every later call.
     */
    public static String encryptionKey;

    public static String encrypt (String plainText) {
    	try {
			DESKeySpec keySpec = new DESKeySpec (encryptionKey.getBytes ("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance ("DES");
			SecretKey key = keyFactory.generateSecret (keySpec);
	
			byte[] cleartext = plainText.getBytes("UTF8");      
	
			Cipher cipher = Cipher.getInstance ("DES"); // cipher is not thread safe
			cipher.init (Cipher.ENCRYPT_MODE, key);
			byte[] encryptedBytes = Base64.encodeBase64 (cleartext);

			String encrypted = new String(encryptedBytes);

			return encrypted;
    	} catch (Exception e) {
    		System.err.println ("ERROR: Encryption failed.");
        	return null;
    	}
    }

    public static String decrypt (String cryptedText) {
    	try {
			DESKeySpec keySpec = new DESKeySpec (encryptionKey.getBytes ("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance ("DES");
			SecretKey key = keyFactory.generateSecret (keySpec);

			byte[] encryptedWithoutB64 =  cryptedText.getBytes("UTF8");
			
			Cipher cipher = Cipher.getInstance ("DES"); // cipher is not thread safe
			cipher.init (Cipher.DECRYPT_MODE, key);
			byte[] plainTextPwdBytes = Base64.decodeBase64(encryptedWithoutB64);

			String decrypted = new String (plainTextPwdBytes, "UTF8");

			return decrypted;
    	} catch (Exception e) {
    		System.err.println ("ERROR: Decryption failed.");
        	return null;
    	}
    	finally{
    		System.out.println("CRYPTION DECRYPT COMPLETE.");
    	}
    }
}
