package jp.zenvanex.omotenashi.conf;

/**
 * TAG is shared by the SDK's log calls. ConfigManager hands out DefaultConfig as the
 * implementation.
 */
public interface Config {

    // ログ出力などに使用されるTAG
    public static final String TAG = "omote_sdk";

    /**
     * OmoteSdk 設定値を読み出す
     *
     * @param key 設定項目名
     * @return 設定値
     */
    public String get(String key);

    /**
     * 設定値を書き込む
     *
     * @param key 設定項目名
     * @param value 新しい設定値
     */
    public void set(String key, String value);

    /**
     * デバッグモードかどうか (=「デバッグ可能」なアプリかどうか)
     *
     * @return デバッグモードの場合は true
     */
    public boolean isDebugMode();

}
