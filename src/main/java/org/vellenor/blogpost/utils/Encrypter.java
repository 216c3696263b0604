/*
 * Derives an AES key from a seed and encrypts or decrypts text with it, passing ciphertext around
 * as unwrapped Base64; decrypt only reverses encrypt when both get the same key bytes.
 */
package org.vellenor.blogpost.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the blog password the app stores: the raw key is kept beside the Base64 ciphertext.
 */
public class Encrypter {
	public static byte[] getRawKey(byte[] seed) throws Exception {
		// SHA-256 gives 32 bytes, and the first 16 make an AES-128 key; the same seed always
		// yields the same key.
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
	}

	public static String encrypt(byte[] rawKey, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rawKey, "AES"));
		// PKCS5 padding turns a 5-byte text into one 16-byte block, which is 24 Base64 characters;
		// a 16-byte text gains a whole padding block and becomes 32 bytes.
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String decrypt(byte[] rawKey, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rawKey, "AES"));
		return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
	}
}
