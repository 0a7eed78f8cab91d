package com.calmevex.tuneboss.manager;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of a short text under a key derived from a seed: the key is the first
 * 128 bits of SHA-256(seed); the result is the cipher text as upper-case hex.
 */
public class AESHelper {

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		// Only the first 16 bytes of the 32-byte digest are kept, so the key is always AES-128
		// whatever the seed's length.
		SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS5 padding always adds bytes, so a 5-byte text gives one 16-byte block, or 32 hex
		// chars.
		byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));

		StringBuilder hex = new StringBuilder(encrypted.length * 2);
		for (byte b : encrypted) {
			// The mask keeps a negative byte such as -1 as "FF".
			hex.append(String.format("%02X", b & 0xFF));
		}
		return hex.toString();
	}
}
