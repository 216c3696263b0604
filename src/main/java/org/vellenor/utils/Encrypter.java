/*
 * Computes lowercase hex message digests, either of a string's UTF-8 bytes or of a whole file's
 * contents, using the algorithm the caller names.
 */
package org.vellenor.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digests of strings and files.
 */
public class Encrypter {
	public static String cryptStr(String text, String algorithm) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		try {
			return toHex(md.digest(text.getBytes("UTF-8")));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String cryptFile(String path, String algorithm) throws NoSuchAlgorithmException, IOException {
		MessageDigest md = MessageDigest.getInstance(algorithm);
		InputStream in = new FileInputStream(path);
		try {
			byte[] buf = new byte[8192];
			int len;
			// read returns -1 at end of file, which ends the loop; the finally block closes the
			// stream even when a read fails.
			while ((len = in.read(buf)) > 0) {
				md.update(buf, 0, len);
			}
		} finally {
			in.close();
		}
		return toHex(md.digest());
	}

	private static String toHex(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xff stops negative bytes from sign-extending, and %02x keeps a leading
			// zero: byte -1 gives "ff" and 5 gives "05", so an MD5 digest is always 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
