/*
 * Returns the MD5 digest of the string's UTF-8 bytes as 32 lowercase hex digits.
 */
package jp.zenvanex.omotenashi.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {

	/**
	 * 文字列のMD5ハッシュ（16進小文字）を返す
	 */
	public static String string2MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0–255, so -1 prints as ff, and %02x pads to
				// two digits, so 10 becomes 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this line is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
