/*
 * Stores and returns an app viewer id in the app's private preference file named after the
 * package, the same file SharedPreferencesInstallIdManager uses. One shared instance keeps the
 * first context it was given. A static in-memory copy saves repeated reads. The preference key
 * depends on isDebugMode, so debuggable and release builds keep separate ids.
 */
package jp.zenvanex.omotenashi.id;

import android.content.Context;
import android.content.SharedPreferences;

import jp.zenvanex.omotenashi.conf.Config;
import jp.zenvanex.omotenashi.conf.ConfigManager;
import jp.zenvanex.omotenashi.util.OmoteLog;

public class AppViewerIdManager {

    private static AppViewerIdManager _singleton;
    private static String _cachedId="";
    private Context _context;

    private AppViewerIdManager(Context context){
        _context = context;
    }

    public synchronized static AppViewerIdManager getInstance(Context context){
        if (_singleton == null){
            _singleton = new AppViewerIdManager(context);
        }
        return _singleton;
    }

    /**
     * The cache takes the new value even when _writePreference refuses a null or empty one; an
     * empty cache then makes the next getAppViewerId read storage again.
     */
    public synchronized void setAppViewerId(String appViewerId){
        _writePreference(appViewerId);
        _cachedId=appViewerId;
    }
    public String getAppViewerId(){
        String s;
        // An empty cache triggers a read. _readPreference returns an empty string when nothing is
        // stored, so the read repeats on every call until an id is saved.
        if (_cachedId == null || _cachedId.equals("")){
            _cachedId=_readPreference();
            s = _cachedId;
        }else{
            s = _cachedId;
        }
        return s;
    }
    public void deleteAppViewrId(){
        OmoteLog.w(Config.TAG,"AppViewerId をおもてなし内の Preferences から削除します。");
        // The cache is cleared first so that a later get reads storage, which no longer holds the
        // key after commit.
        _cachedId="";
        SharedPreferences pref ;
        pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(_getKey());
        editor.commit();
    }

    private void _writePreference(String appViewerId){
        if (appViewerId != null && !appViewerId.equals("")){
            OmoteLog.v(Config.TAG, "Preference に appViewerId : " + appViewerId +" を書き込む。");
            SharedPreferences pref ;
            pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(_getKey(), appViewerId);
            editor.commit();
        }else {
            OmoteLog.e(Config.TAG, "AppViewerId が null または 空 なのでpreferenceに書き込みません！");
            return;
        }
    }
    private String _readPreference(){
        SharedPreferences pref ;
        pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
        String appViewerId = pref.getString(_getKey(), "");
        return appViewerId;
    }

    private String _getKey(){
        return ConfigManager
                .getDefaultConfig(_context)
                .isDebugMode() ? "OMOTENASHI_APP_VIEWER_ID_DEV" : "OMOTENASHI_APP_VIEWER_ID";
    }
}
