/*
 * Reads and writes an install ID and a status flag in the app's private preference file named
 * after its package. The keys are chosen by isDebugMode, so debuggable builds use the _DEV keys. A
 * static _cachedId holds the last ID read and is shared by all instances, including
 * LocalPreferencesInstallIdManager. read tries readLocal first; only when that finds nothing does
 * it walk the installed packages, looking for the same key in each package's preference file of
 * the same name. A hit is written back locally with write and then cached. write and delete clear
 * the cache, so the next readLocal goes back to storage.
 */
package jp.zenvanex.omotenashi.id;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

/**
 * SharedPreferenceでインストールIDを読み書きする機能
 */
@SuppressLint("WorldWriteableFiles")
public class SharedPreferencesInstallIdManager implements InstallIdManger {

    protected Context context;

    /**
     * null means not loaded. An empty stored string is never cached, so the cache stays null for
     * an absent or deleted ID.
     */
    protected static String _cachedId = null;

    public SharedPreferencesInstallIdManager(Context context) {
        this.context = context;
    }

    // Config のフラグにより切り替え (開発用、本番用の2通り)
    protected String getInstallIdKey() {
        return ConfigManager.getDefaultConfig(context).isDebugMode() ? "OMOTENASHI_INSTALL_ID_DEV"
                : "OMOTENASHI_INSTALL_ID";
    }

    private String getStatusFlagKey() {
        return ConfigManager.getDefaultConfig(context).isDebugMode() ? "OMOTENASHI_STATUS_FLG_DEV"
                : "OMOTENASHI_STATUS_FLG";
    }

    @SuppressLint("WorldReadableFiles")
    protected String readLocal() {
        // Returns the cache without touching storage. Otherwise an empty stored string, which is
        // also the getString default, maps to null.
        if (_cachedId != null) {
            return _cachedId;
        } else {
            SharedPreferences myPref = context.getSharedPreferences(context.getPackageName(),
                    Context.MODE_PRIVATE);
            String myId = myPref.getString(getInstallIdKey(), "");
            if (!myId.equals("")) {
                _cachedId = myId;
                return myId;    // キャッシュに保存したら、それを読み出す。
            }else{
                return null;
            }
        }
    }

    @Override
    @SuppressLint("WorldReadableFiles")
    public String read() {
        // ---------------------------------------------
        // (1) もまずはアプリ自身のpreferenceから試し読み
        // ---------------------------------------------
        String retid = readLocal();

        // A local hit skips the package scan entirely.
        if (retid != null && !retid.equals("")) {
            // アプリ自身のIDストアからIDが取得できた場合は、即返す。
            return retid;
        }

        // ◆◆ 以降は、アプリ自身のIDストアに取得できなかった場合の読み取り ◆◆
        // ---------------------------------------------
        // (2) すべてのアプリのpreferenceを検索対象としたい。
        // ---------------------------------------------

        List<ApplicationInfo> appInfoList =
                context.getPackageManager().getInstalledApplications(
                        PackageManager.GET_META_DATA);

        /*
         * getInstalledApplications()ではすべてのアプリのプリファレンスにアクセスできない。<-アプリ自身のIDストアに読み
         * 取れなかった場合は、バグ回避のためIDは null を返す。
         */
        for (ApplicationInfo info : appInfoList) {
            // A package whose context cannot be created is logged and skipped, and the scan
            // continues with the next one.
            try {
                // すべてのアプリプリファレンスを検索する。
                Context ctxt = context.createPackageContext(info.packageName,
                        Context.CONTEXT_IGNORE_SECURITY);
                SharedPreferences pref = ctxt.getSharedPreferences(info.packageName,
                        Context.MODE_PRIVATE);
                String str = pref.getString(getInstallIdKey(), "");

                if (!str.equals("")) {
                    // write clears _cachedId, so the cache must be set after this call, not before
                    // it.
                    write(str);     // (3) 見つかったらすぐに自アプリのpreferenceに書き込み (キャッシュ)
                    _cachedId = str;
                    retid = str;
                    break;
                }

            } catch (PackageManager.NameNotFoundException e1) {
                OmoteLog.e("SharedPref", e1.getLocalizedMessage());
            }
        }

        // Stays null when no package holds the key; otherwise the first match in
        // getInstalledApplications order wins.
        return retid;

    }

    @Override
    @SuppressLint("WorldReadableFiles")
    public void write(String installId) {
        // Clearing the cache makes the next readLocal reload the value that is about to be
        // committed.
        _cachedId = null;
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(getInstallIdKey(), installId);
        editor.commit();
    }

    @Override
    @SuppressLint("WorldReadableFiles")
    public void writeStatus() {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // This is the only place the flag is written, and it is always set to true; getStatus
        // reports false until writeStatus has run for the current key.
        editor.putBoolean(getStatusFlagKey(), true);
        editor.commit();
    }

    @Override
    @SuppressLint("WorldReadableFiles")
    public boolean getStatus() {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        boolean flg = pref.getBoolean(getStatusFlagKey(), false);

        return flg;
    }

    @SuppressLint("WorldReadableFiles")
    public void delete() {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // An empty string is stored instead of removing the key, and readLocal treats that as no
        // ID.
        editor.putString(getInstallIdKey(), "").commit(); // preferenceから削除
        _cachedId = null; // キャッシュのインストールIDも消す。
    }

}
