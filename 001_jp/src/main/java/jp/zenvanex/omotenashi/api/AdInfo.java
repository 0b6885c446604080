package jp.zenvanex.omotenashi.api;

/**
 * スマート広告1件の情報（ネイティブ側へそのまま渡す）
 */
public class AdInfo {
	// 広告ID（計測に使う）
	public int AD_ID;
	// 広告画像のURL
	public String URL;
}
