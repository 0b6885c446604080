/*
 * String constants for the referrer SDK: the prefix valid referrers must start with, preference
 * keys built from it, a no-referrer placeholder, and extra names.
 */
package jp.quatenex.line.freecoins.sdk;

public class Constants {
    static final String PREFIX = "LINE";
    /** SDKのバージョンを定数管理する。 */
    static final String SDK_VERSION = "1.1.4";
    /**
     * Evaluates to "LINE_sdk_pref"; changing PREFIX renames both preference keys.
     */
    static final String PREF_KEY = PREFIX + "_sdk_pref";
    static final String NO_REFERRER = "no_referrer";
    static final String REFERRER_PREF_KEY = PREFIX + "_referrer_pref";
    static final String REFERRER = "referrer";
    static final String ACTION = "action";
    static final String STATUS = "status";
}
