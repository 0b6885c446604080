/*
 * Connects a Cocos2d-x game's native code to interstitial ad objects, keeping one AdfurikunInter
 * per app ID in a shared static map. The static methods called from native code look up that map
 * and run the ad calls on the UI thread of the stored Activity. Each ad gets a delegate that moves
 * SDK callbacks onto the GL thread and passes them to the native methods, tagged with the app ID.
 * A bridge instance relays activity lifecycle events to every stored ad and records the latest
 * state. The constructor must run before the static calls, because without an Activity the
 * UI-thread tasks are silently dropped.
 */
package jp.tjkapp.adfurikun.interstitial.cocos2dx;

import android.app.Activity;

import java.util.HashMap;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunInter;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunInterListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;
import jp.tjkapp.adfurikunsdk.moviereward.InterData;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdfurikunInterstitialActivityBridge {
    /**
     * Sent with VERSION_NAME to AdfurikunSdk.setPlatformInfo on every initializeWithAppID run.
     */
    private static final String PLATFORM_TYPE = "cocos";
    private static final String VERSION_NAME = "1.3.0";

    // Life cycle.
    private static int LIFECYCLE_RESUME = 1;
    private static int LIFECYCLE_PAUSE = 2;
    private static int LIFECYCLE_DESTROY = 3;

    private static Activity mActivity;
    private static HashMap<String, AdfurikunInter> mInterstitialMap = new HashMap<>();
    /**
     * Starts at 0, which matches none of the constants, so ads created before the first lifecycle
     * callback do not get onResume.
     */
    private static int mActivityLifecycleState;
    /**
     * Holds only the most recently initialized app ID, which the constructor uses to recreate an
     * ad after onDestroy.
     */
    private static String mAppId = null;

    /**
     * Called from Java on the GL thread through AdfurikunInterDelegate; the native side receives
     * the app ID so it can tell ads apart.
     */
    public native static void onPrepareSuccess(String appId, boolean isManualMode);
    public native static void onPrepareFailure(String appId, int adfurikunErrorCode);
    public native static void onStartPlaying(String appId, String adnetwork);
    public native static void onFinishedPlaying(String appId, String adnetwork);
    public native static void onFailedPlaying(String appId, String adnetwork);
    public native static void onAdClose(String appId, String adnetwork);
    public native static void onClick(String appId, String adnetwork);

    /**
     * A repeated call for a known ID reuses the stored ad, but it still resets platform info and
     * mAppId, and calls onResume again if the state is resumed.
     */
    public static void initializeWithAppID(final String appId){
        runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                AdfurikunInter adfurikunInter;
                if (mInterstitialMap.containsKey(appId)) {
                    adfurikunInter = mInterstitialMap.get(appId);
                } else {
                    adfurikunInter = new AdfurikunInter(appId, mActivity, true);
                    adfurikunInter.setAdfurikunInterListener(new AdfurikunInterDelegate(appId));
                    mInterstitialMap.put(appId, adfurikunInter);
                }

                AdfurikunSdk.setPlatformInfo(PLATFORM_TYPE, VERSION_NAME);

                // Ads created while the activity is already resumed would otherwise miss the
                // onResume that the earlier lifecycle loop delivered to the existing ads.
                if (mActivityLifecycleState == LIFECYCLE_RESUME) {
                    adfurikunInter.onResume();
                }

                mAppId = appId;
            }
        });
    }

    /**
     * Runs on the caller's thread and reads the map directly, so a call made right after
     * initializeWithAppID may find no entry yet and do nothing.
     */
    public static void setTrackingId(String appId, HashMap<String, String> params) {
        if (mInterstitialMap.containsKey(appId)) {
            AdfurikunInter adfurikunInter = mInterstitialMap.get(appId);
            adfurikunInter.setTrackingId(params);
        }
    }

    /**
     * An unknown app ID makes the posted task a no-op.
     */
    public static void load(final String appId){
        runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                if (mInterstitialMap.containsKey(appId)) {
                    AdfurikunInter adfurikunInter = mInterstitialMap.get(appId);
                    adfurikunInter.load();
                }
            }
        });
    }

    /**
     * The timeout is forwarded unchanged to the SDK.
     */
    public static void loadWithTimeout(final String appId, final float timeout) {
        runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                if (mInterstitialMap.containsKey(appId)) {
                    AdfurikunInter adfurikunInter = mInterstitialMap.get(appId);
                    adfurikunInter.loadWithTimeout(timeout);
                }
            }
        });
    }

    /**
     * Answers synchronously on the caller's thread and returns false for unknown IDs or before the
     * posted initialization has run.
     */
    public static boolean isPrepared(final String appId){
        if (mInterstitialMap.containsKey(appId)) {
            AdfurikunInter adfurikunInter = mInterstitialMap.get(appId);
            return adfurikunInter.isPrepared();
        }
        return false;
    }

    public static void play(final String appId){
        runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                if (mInterstitialMap.containsKey(appId)) {
                    AdfurikunInter adfurikunInter = mInterstitialMap.get(appId);
                    adfurikunInter.play();
                }
            }
        });
    }

    /**
     * Same as play(appId), but forwards customParams to the SDK play call.
     */
    public static void play(final String appId, final HashMap<String, String> customParams){
        runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                if (mInterstitialMap.containsKey(appId)) {
                    AdfurikunInter adfurikunInter = mInterstitialMap.get(appId);
                    adfurikunInter.play(customParams);
                }
            }
        });
    }


    /**
     * コンストラクタ
     * @param activity Cocos2d-xのActivity
     */
    public AdfurikunInterstitialActivityBridge(Activity activity) {
        // Static, so each new bridge replaces the Activity used by every static method.
        mActivity = activity;
        // After onDestroy has cleared the map, this recreates only the last ID. For example, after
        // initializing "A" then "B" and destroying, a new bridge restores "B" but not "A".
        if (mActivityLifecycleState == LIFECYCLE_DESTROY && mAppId != null) {
            initializeWithAppID(mAppId);
        }
    }

    public void onResume() {
        mActivityLifecycleState = LIFECYCLE_RESUME;
        for (AdfurikunInter adfurikunInter : mInterstitialMap.values()) {
            adfurikunInter.onResume();
        }
    }

    public void onPause() {
        mActivityLifecycleState = LIFECYCLE_PAUSE;
        for (AdfurikunInter adfurikunInter : mInterstitialMap.values()) {
            adfurikunInter.onPause();
        }
    }

    public void onDestroy() {
        mActivityLifecycleState = LIFECYCLE_DESTROY;
        for (AdfurikunInter adfurikunInter : mInterstitialMap.values()) {
            adfurikunInter.onDestroy();
        }
        // Clearing makes later lookups miss until the ID is initialized again; mAppId is kept so
        // the constructor can restore it.
        mInterstitialMap.clear();
    }

    /**
     * With no Activity set the runnable is dropped rather than run or queued.
     */
    private static void runOnUiThread(Activity activity, Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    private static void runOnGLThread(Runnable runnable) {
        // Callbacks are delivered only when the Activity is a Cocos2dxActivity; otherwise they are
        // discarded.
        if (mActivity instanceof org.cocos2dx.lib.Cocos2dxActivity) {
            ((Cocos2dxActivity)mActivity).runOnGLThread(runnable);
        }
    }

    /**
     * Binds one app ID to the listener so that callbacks from several ads reach native code
     * distinguishable by ID.
     */
    private static class AdfurikunInterDelegate implements AdfurikunInterListener {
        private String mAppId;

        public AdfurikunInterDelegate(String appId) {
            mAppId = appId;
        }

        @Override
        public void onPrepareSuccess(final boolean isManualMode) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    AdfurikunInterstitialActivityBridge.onPrepareSuccess(mAppId, isManualMode);
                }
            });
        }

        @Override
        public void onPrepareFailure(final AdfurikunMovieError adfurikunMovieErrro) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // Sends -1 when the SDK gives no error object.
                    final int errCode = (adfurikunMovieErrro != null ?  adfurikunMovieErrro.getErrorCode() : -1);
                    AdfurikunInterstitialActivityBridge.onPrepareFailure(mAppId, errCode);
                }
            });
        }

        @Override
        public void onStartPlaying(final InterData data) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    AdfurikunInterstitialActivityBridge.onStartPlaying(mAppId, data.getAdnetworkKey());
                }
            });
        }

        @Override
        public void onStartShowing(InterData data) {}

        @Override
        public void onFinishedPlaying(final InterData data) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    AdfurikunInterstitialActivityBridge.onFinishedPlaying(mAppId, data.getAdnetworkKey());
                }
            });
        }

        @Override
        public void onFailedPlaying(final InterData data, final AdfurikunMovieError adfurikunMovieErrro) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // Only the ad network key is passed on; the error object is not forwarded.
                    AdfurikunInterstitialActivityBridge.onFailedPlaying(mAppId, data.getAdnetworkKey());
                }
            });
        }

        @Override
        public void onAdClose(final InterData data) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    AdfurikunInterstitialActivityBridge.onAdClose(mAppId, data.getAdnetworkKey());
                }
            });
        }

        @Override
        public void onClick(final InterData data) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    AdfurikunInterstitialActivityBridge.onClick(mAppId, data.getAdnetworkKey());
                }
            });
        }
    }

}
