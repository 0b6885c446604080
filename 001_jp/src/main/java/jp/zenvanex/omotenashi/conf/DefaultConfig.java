/*
 * Supplies configuration values by key, looking first at the application's manifest meta-data and
 * then at the static defaults map m. The ApplicationInfo is fetched once and kept in a static
 * field, and each manifest value found is cached in the static cachedPair, so every instance
 * shares both. isDebugMode reads the debuggable flag afresh on each call. The id managers use it
 * to choose between development and production preference keys.
 */
package jp.zenvanex.omotenashi.conf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.zenvanex.omotenashi.util.OmoteLog;

public class DefaultConfig implements Config {

    /**
     * This map is static and shared by all instances, so a set on any DefaultConfig is seen by
     * every other. Values are stored as strings.
     */
    public static final Map<String, String> m = new ConcurrentHashMap<String, String>() {

        private static final long serialVersionUID = 6137533681099709619L;

        {

            // グローバル変数の設定値をここにセット
            // setプロパティ自体で上書き可能なので key/value のみ書いておけばいい
            put("HTTP_CONNECTION_TIMEOUT", "5000");
            put("HTTP_SO_TIMEOUT", "1000");
            put("OMOTENASHI_SDK_VERSION", SdkVersion.GetSdkVersion());
        }
    };

    private Context context;
    private static Map<String, String> cachedPair = new ConcurrentHashMap<String, String>();
    private static ApplicationInfo cachedInfo;

    public DefaultConfig(Context context) {
        this.context = context;
    }

    /**
     * A manifest value wins over m, so set cannot override a key that the manifest defines.
     */
    @Override
    public String get(String key) {

        String val = getFromManifest(key);
        if (val == null) {
            val = m.get(key);
        }
        return val;

    }

    @Override
    public void set(String key, String value) {
        m.put(key, value);

    }

    private String getFromManifest(String key) {

        // アプリケーション情報をキャッシュに取得
        try {
            if (cachedInfo == null) {
                cachedInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            OmoteLog.e(Config.TAG, e.getMessage());
        }

        // 既に取得済みの同一キーの値があれば返す
        if (cachedPair != null) {
            // Only values that were found get cached; a key absent from the manifest is looked up
            // in metaData again on every call.
            String val = cachedPair.get(key);
            if (val != null) {
                return val;
            }
        }

        // マニフェストを検索して設定値を取得する
        String val = (cachedInfo != null && cachedInfo.metaData != null)
                ? cachedInfo.metaData.getString(key) : null;

        // 取得でき場合はキャッシュに格納
        if (val != null) {
            OmoteLog.d(Config.TAG, "getFromManifest(" + key + ") -> " + val);
            cachedPair.put(key, val);
        }

        return val;
    }

    @Override
    public boolean isDebugMode() {
        boolean isDebug = false;
        PackageManager manager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(Config.TAG, "sDebugFlg can’t get application infomation");
        }
        // True only when FLAG_DEBUGGABLE is set in the app's flags, which follows the manifest's
        // debuggable attribute.
        isDebug = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        return isDebug;
    }

}
