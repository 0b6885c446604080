/*
 * Stores every nonce that generateNonce hands out in a static set for the life of the process, so
 * isNonceKnown accepts only values issued here. Nothing ever removes an entry, and both methods
 * synchronize on the class.
 */
package jp.co.soltavex.gang2.android;

import java.security.SecureRandom;
import java.util.HashSet;

/**
 * 課金情報の要求に付けるnonceを管理します。
 * アプリが発行したnonceだけを正しいものとします。
 */
public class Security {

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	public static synchronized boolean isNonceKnown(long nonce) {
		return sKnownNonces.contains(nonce);
	}
}
