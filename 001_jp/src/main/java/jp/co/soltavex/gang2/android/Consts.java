/*
 * Holds billing constants: DEBUG follows the build configuration, and ResponseCode turns the
 * market's integer codes into names by declaration order.
 */
package jp.co.soltavex.gang2.android;

/**
 * アプリ内課金の定数です。
 */
public class Consts {

	public static final boolean DEBUG = BuildConfig.DEBUG;

	/**
	 * マーケットの課金サービスが返すレスポンスコード（順序はマーケットの値のとおり）
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		// 番号からレスポンスコードを得る。範囲外はRESULT_ERROR
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			// For example, 4 gives RESULT_ITEM_UNAVAILABLE, while -1 or 7 give RESULT_ERROR.
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}
}
