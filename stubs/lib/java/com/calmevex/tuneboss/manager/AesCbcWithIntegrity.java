// Stand-in for the outside library java-aes-crypto (AesCbcWithIntegrity): a small replacement with
// only the members this app calls.
package com.calmevex.tuneboss.manager;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-CBC with PKCS5 padding, authenticated by HMAC-SHA256 over iv + cipher text.
 */
public class AesCbcWithIntegrity {

	/** A random AES key for confidentiality and an HMAC key for integrity. */
	public static class SecretKeys {
		private final SecretKey confidentialityKey;
		private final SecretKey integrityKey;

		private SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
			this.confidentialityKey = confidentialityKey;
			this.integrityKey = integrityKey;
		}
	}

	/** Cipher text with its iv and mac; toString() gives base64(iv):base64(mac):base64(cipher text). */
	public static class CipherTextIvMac {
		private final byte[] cipherText;
		private final byte[] iv;
		private final byte[] mac;

		private CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
			this.cipherText = cipherText;
			this.iv = iv;
			this.mac = mac;
		}

		@Override
		public String toString() {
			// java.util.Base64 exists on Android only from API 26; the library's
			// android.util.Base64 gives the same unwrapped text.
			Base64.Encoder b64 = Base64.getEncoder();
			return b64.encodeToString(iv) + ":" + b64.encodeToString(mac) + ":"
					+ b64.encodeToString(cipherText);
		}
	}

	public static SecretKeys generateKey() throws GeneralSecurityException {
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		keyGen.init(128);
		SecretKey confidentialityKey = keyGen.generateKey();
		byte[] integrityKeyBytes = new byte[32];
		new SecureRandom().nextBytes(integrityKeyBytes);
		SecretKey integrityKey = new SecretKeySpec(integrityKeyBytes, "HmacSHA256");
		return new SecretKeys(confidentialityKey, integrityKey);
	}

	public static CipherTextIvMac encrypt(String plaintext, SecretKeys secretKeys)
			throws UnsupportedEncodingException, GeneralSecurityException {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKeys.confidentialityKey, new IvParameterSpec(iv));
		byte[] cipherText = cipher.doFinal(plaintext.getBytes("UTF-8"));

		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(secretKeys.integrityKey);
		hmac.update(iv);
		byte[] mac = hmac.doFinal(cipherText);

		return new CipherTextIvMac(cipherText, iv, mac);
	}
}
