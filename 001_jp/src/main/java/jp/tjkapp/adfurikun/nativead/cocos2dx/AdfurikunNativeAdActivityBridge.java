/*
 * Bridges a Cocos2d-x game to the native ad SDK. Static methods called from the game side create
 * one AdfurikunNativeAd per app ID, then load, place and show it, posting the view work onto the
 * Android UI thread. All ads share one static FrameLayout added to the activity's content, and
 * each placement call resizes the ad and moves that container by its margins. SDK callbacks go
 * through the two listener classes onto the GL thread and into the native methods. An instance
 * must be constructed with the activity before any posted work runs, and its lifecycle methods
 * resume, pause or tear down every ad; constructing again after onDestroy re-creates the last
 * initialized ad.
 */
package jp.tjkapp.adfurikun.nativead.cocos2dx;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAd;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdLoadListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdVideoListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdfurikunNativeAdActivityBridge {
    /**
     * Ads keyed by app ID; a second init for the same ID replaces the entry, and removeAd or
     * onDestroy drops it.
     */
    private static HashMap<String, AdfurikunNativeAd>       mNativeAdMap        = new HashMap<String, AdfurikunNativeAd>();
    /**
     * Custom parameters waiting for the next showAd of an app ID; getCustomParams removes them, so
     * each set is used by at most one play.
     */
    private static HashMap<String, HashMap<String, String>> mCustomParamsMap    = new HashMap<String, HashMap<String, String>>();
    /**
     * Set only by the constructor; until then every runOnUiThread call here does nothing, because
     * the helper skips a null activity.
     */
    private static Activity                                 mActivity = null;
    /**
     * App ID of the most recent init; the constructor uses it, with the four values below, to
     * rebuild the ad after onDestroy.
     */
    private static String                                   mAppId = null;

    /**
     * Saved left margin, top margin, width and height from the last init, replayed by the
     * constructor.
     */
    private static int mPointX = 0;
    private static int mPointY = 0;
    private static int mWidth = 0;
    private static int mHeight = 0;

    /**
     * Sent to the SDK through setPlatformInfo on every init.
     */
    private static final String VERSION_NAME  = "1.3.0";
    private static final String PLATFORM_TYPE = "cocos";

    /**
     * Callers pass these as ints matched against ordinal(): LEFT 0, CENTER 1, RIGHT 2; any other
     * int is treated as LEFT.
     */
    public enum HorizontalGravity{
        LEFT,
        CENTER,
        RIGHT,
    }
    /**
     * Same ordinal convention: TOP 0, CENTER 1, BOTTOM 2; unknown values fall back to TOP.
     */
    public enum VerticalGravity{
        TOP,
        CENTER,
        BOTTOM
    }
    
    /**
     * One container shared by every ad; setFrame moves it as a whole, so all ads placed in it move
     * together. Nulled by onDestroy and recreated by the next init.
     */
    public        static FrameLayout mFrameLayout = null;
    
    /**
     * Starts at 0, which matches none of the three constants, so an ad created before the first
     * onResume or onPause is neither resumed nor paused by init.
     */
    private static int mActivityLifecycleState      = 0;
    private static int LIFECYCLE_RESUME        	    = 1;
    private static int LIFECYCLE_PAUSE	        	= 2;
    private static int LIFECYCLE_DESTROY            = 3;
    
    /**
     * Runs init on the UI thread; pointX and pointY become the container's left and top margins,
     * and width and height go to the SDK constructor.
     */
    public static void initializeWithAppID(final String appId, final int pointX, final int pointY, final int width, final int height) {
        runOnUiThread(mActivity, new Runnable() {
            public void run() {
                init(appId, pointX, pointY, width, height);
            }
        });
    }
    
    /**
     * Zero margins and zero size, so setFrame or one of its variants must supply the real geometry
     * later.
     */
    public static void initializeWithAppID(final String appId) {
        runOnUiThread(mActivity, new Runnable() {
            public void run() {
                init(appId, 0, 0, 0, 0);
            }
        });
    }

    /**
     * Must run on the UI thread with mActivity set. Order: drop any ad already under this ID,
     * build the new one with its listeners, detach its view from any old parent, then re-add the
     * shared container to the activity's content and hide it. The ad view is not put into the
     * container here; setFrame does that.
     */
    private static void init(String appId, int leftMargin, int topMargin, int width, int height) {
        AdfurikunSdk.setPlatformInfo(PLATFORM_TYPE, VERSION_NAME );
        if(mNativeAdMap.containsKey(appId)) {
            AdfurikunNativeAd adfurikunNativeAd = mNativeAdMap.get(appId);
            if (adfurikunNativeAd != null) {
                adfurikunNativeAd.remove();
                mNativeAdMap.remove(appId);
            }
        }

        AdfurikunNativeAd adfurikunNativeAd = new AdfurikunNativeAd(mActivity, appId, width, height);
        adfurikunNativeAd.setAdfurikunNativeAdLoadListener(new AdfurikunNativeAdLoadDelegate());
        adfurikunNativeAd.setAdfurikunNativeAdVideoListener(new AdfurikunNativeAdVideoDelegate());
        mNativeAdMap.put(appId, adfurikunNativeAd);
        if (mFrameLayout == null) {
            mFrameLayout = new FrameLayout(mActivity);
        }

        // A view can have only one parent, so it is detached here before setFrame can add it to
        // the container.
        View adView = adfurikunNativeAd.getNativeAdView();
        if (adView != null) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
        }

        // The container wraps its content; only its margins position it, and setFrame rewrites
        // them later.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT );

        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;

        // Removing the container first lets addContentView attach it again, for example on a
        // second init, without the view already having a parent.
        ViewGroup parent = (ViewGroup) mFrameLayout.getParent();
        if (parent != null) {
            parent.removeView(mFrameLayout);
        }
        mActivity.addContentView( mFrameLayout , layoutParams );
        // Stays hidden until showAd makes it visible.
        setFrameLayoutVisible(false);

        // Brings the new ad into line with the activity's last reported lifecycle state.
        if(mActivityLifecycleState == LIFECYCLE_RESUME) {
            adfurikunNativeAd.resume();
        }
        if(mActivityLifecycleState == LIFECYCLE_PAUSE) {
            adfurikunNativeAd.pause();
        }
        // Remembered so the constructor can rebuild the same ad.
        mAppId 	= appId;
        mPointX = leftMargin;
        mPointY = topMargin;
        mWidth 	= width;
        mHeight	= height;
    }

    /**
     * Showing also raises the container above the other content views; hiding uses INVISIBLE, so
     * the container keeps its layout space.
     */
    private static void setFrameLayoutVisible(boolean visible) {
        if (mFrameLayout == null) {
            return;
        }
        if(visible){
            mFrameLayout.setVisibility(View.VISIBLE);
            mFrameLayout.bringToFront();
        }else{
            mFrameLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the calling thread, unlike the load and show methods; an unknown ID is ignored.
     */
    public static void setTrackingId(final String appId, HashMap<String, String> trackingIdMap) {
        AdfurikunNativeAd adfurikunNativeAd = getAdfurikunNativeAd(appId);
        if (adfurikunNativeAd != null) {
            adfurikunNativeAd.setTrackingId(trackingIdMap);
        }
    }

    /**
     * The map lookup happens on the calling thread and only the load call is posted; an unknown ID
     * posts nothing.
     */
    public static void load(final String appId) {
        AdfurikunNativeAd adfurikunNativeAd = getAdfurikunNativeAd(appId);
        if (adfurikunNativeAd != null) {
            final AdfurikunNativeAd nativeAd = adfurikunNativeAd;
            runOnUiThread(mActivity, new Runnable() {
                public void run() {
                    nativeAd.load();
                }
            });
        }
    }
    
    public static void loadWithTimeout(final String appId, final float timeout) {
    	AdfurikunNativeAd adfurikunNativeAd = getAdfurikunNativeAd(appId);
        if (adfurikunNativeAd != null) {
            final AdfurikunNativeAd nativeAd = adfurikunNativeAd;
            runOnUiThread(mActivity, new Runnable() {
                public void run() {
                    nativeAd.loadWithTimeout(timeout);
                }
            });
        }
    }
    
    /**
     * Stores the parameters at once for the next showAd; null or empty params are not stored, so
     * any earlier set for this ID stays. The load itself matches loadWithTimeout.
     */
    public static void loadWithCustomParam(final String appId, final HashMap<String, String> customParams, final float timeout) {
        AdfurikunNativeAd adfurikunNativeAd = getAdfurikunNativeAd(appId);
        if (adfurikunNativeAd != null) {
            final AdfurikunNativeAd nativeAd = adfurikunNativeAd;
            setCustomParams(appId, customParams);
            runOnUiThread(mActivity, new Runnable() {
                public void run() {
                    nativeAd.loadWithTimeout(timeout);
                }
            });
        }
    }

    /**
     * Makes the container visible, then plays with whatever params loadWithCustomParam stored,
     * consuming them; with none stored, null is passed.
     */
    public static void showAd(final String appId) {
        AdfurikunNativeAd adfurikunNativeAd = getAdfurikunNativeAd(appId);
        if (adfurikunNativeAd != null) {
            final AdfurikunNativeAd nativeAd = adfurikunNativeAd;
            runOnUiThread(mActivity, new Runnable() {
                public void run() {
                    setFrameLayoutVisible(true);
                    nativeAd.play(getCustomParams(appId));
                }
            });
        }
    }

    /**
     * Returns null both for an unknown ID and for an ID mapped to null.
     */
    private static AdfurikunNativeAd getAdfurikunNativeAd(String appId) {
        if (mNativeAdMap.containsKey(appId)) {
            return mNativeAdMap.get(appId);
        }
        return null;
    }

    /**
     * If the last lifecycle event was onDestroy and an ad had been initialized, the same ad is
     * re-created with its saved margins and size, posted on the new activity's UI thread.
     */
    public AdfurikunNativeAdActivityBridge(Activity activity) {
        mActivity = activity;
        if ( mActivityLifecycleState == LIFECYCLE_DESTROY && mAppId != null ) {
            initializeWithAppID(mAppId,mPointX, mPointY, mWidth, mHeight);
        }
    }

    /**
     * Returns at once if the ad has no view; otherwise, on the UI thread, detaches the view, calls
     * releaseNativeAdView and hides the shared container, which hides any other ad in it too.
     * Nothing happens once onDestroy has nulled the container.
     */
    public static void disableAd(final String appId) {
        AdfurikunNativeAd adfurikunNativeAd = getAdfurikunNativeAd(appId);
        if (adfurikunNativeAd != null) {
            final AdfurikunNativeAd nativeAd = adfurikunNativeAd;
            View adv = nativeAd.getNativeAdView();
            if (adv == null) {
                return;
            }
            runOnUiThread(mActivity, new Runnable() {
                public void run() {
                    if (mFrameLayout != null) {
                        View adView = nativeAd.getNativeAdView();
                        ViewGroup parent = (ViewGroup) adView.getParent();
                        if (parent != null) {
                            parent.removeView(adView);
                        }
                        nativeAd.releaseNativeAdView();
                        setFrameLayoutVisible(false);
                    }
                }
            });
        }
    }

    /**
     * disableAd only posts its view work, so remove() and the map removal here run before that
     * task; the posted task keeps its own reference to the ad. AdfurikunSdk.removeAppId is called
     * even when the ID was never initialized.
     */
    public static void removeAd(String appId) {
        AdfurikunNativeAd adfurikunNativeAd = getAdfurikunNativeAd(appId);
        if (adfurikunNativeAd != null) {
            disableAd(appId);
            adfurikunNativeAd.remove();
            mNativeAdMap.remove(appId);
        }
        AdfurikunSdk.removeAppId(appId);
    }

    /**
     * Takes pixel values directly: pointX and pointY become the container's left and top margins.
     */
    public static void setFrame(final String appId, final int pointX, final int pointY, final int width, final int height) {
        AdfurikunNativeAd adfurikunNativeAd = getAdfurikunNativeAd(appId);
        if (adfurikunNativeAd != null) {
            final AdfurikunNativeAd nativeAd = adfurikunNativeAd;
            runOnUiThread(mActivity, new Runnable() {
                public void run() {
                    setFrame(nativeAd, pointX, pointY, width, height);
                }
            });
        }
    }

    /**
     * Converts design coordinates with a bottom-left origin into pixels of the window's decor
     * view, scaling position and size by the ratio of window size to design size.
     */
    public static void setConvertFrame(final String appId, final float displaySizeW, final float displaySizeH, final float pointX, final float pointY, final float width, final float height) {
        AdfurikunNativeAd adfurikunNativeAd = getAdfurikunNativeAd(appId);
        if (adfurikunNativeAd != null) {
            final AdfurikunNativeAd nativeAd = adfurikunNativeAd;
            runOnUiThread(mActivity, new Runnable() {
                public void run() {
                    // Flips the y axis: a distance measured up from the bottom becomes one
                    // measured down from the top, so the given point becomes the frame's top-left
                    // corner.
                    float convertedPointY = displaySizeH - pointY;

                    Point disp = getViewSize(mActivity);

                    float widthRatio = width / displaySizeW;
                    float heightRatio = height / displaySizeH;

                    // Example: design 960x640, point (480, 320), size 480x160, window 1920x1080.
                    // The flipped y is 320, the ratios 0.5 and 0.25 give w=960 and h=270, and
                    // frameX=960, frameY=1080*0.5=540.
                    int w = (int)(disp.x * widthRatio);
                    int h = (int)(disp.y * heightRatio);

                    float convertedPointX = pointX / displaySizeW;
                    float convertedPointYA = convertedPointY / displaySizeH;

                    int frameX = (int)(disp.x * convertedPointX);
                    int frameY = (int)(disp.y * convertedPointYA);

                    setFrame(nativeAd, frameX, frameY, w, h);
                }
            });
        }
    }

    /**
     * Example: design 640x960, size 640x120, window 1080x1920, hGravity 1 (CENTER), vGravity 2
     * (BOTTOM): w=1080, h=1920*0.125=240, startX=540-540=0, startY=1920-240=1680.
     */
    public static void setFrameGravity(final String appId, final float displaySizeW, final float displaySizeH, final float width, final float height, final int hGravity, final int vGravity) {
        AdfurikunNativeAd adfurikunNativeAd = getAdfurikunNativeAd(appId);
        if (adfurikunNativeAd != null) {
            final AdfurikunNativeAd nativeAd = adfurikunNativeAd;
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    // disp size
                    Point disp = getViewSize(mActivity);

                    // disp percent
                    float widthRatio    = width  / displaySizeW;
                    float heightRatio   = height / displaySizeH;

                    int w = (int)(disp.x * widthRatio);
                    int h = (int)(disp.y * heightRatio);

                    int startX = 0;
                    int startY = 0;

                    // X
                    if      (hGravity == HorizontalGravity.CENTER.ordinal()) {
                        // The halving is done in double and truncated; a frame wider than the
                        // window gets a negative start.
                        startX = (int)(disp.x * 0.5 - w * 0.5);
                    }
                    else if (hGravity == HorizontalGravity.RIGHT.ordinal()) {
                        startX = disp.x - w;
                    }
                    else{
                        //LEFT
                        startX = 0;
                    }

                    // Y
                    if      (vGravity == VerticalGravity.CENTER.ordinal()) {
                        startY = (int)(disp.y * 0.5 - h * 0.5);
                    }
                    else if (vGravity == VerticalGravity.BOTTOM.ordinal()) {
                        startY = disp.y - h;
                    }
                    else{
                        //TOP
                        startY = 0;
                    }

                    setFrame(nativeAd, startX, startY, w, h);
                }
            });

        }
    }

    /**
     * Uses the full window width, with the height scaled from the design height and placed by
     * vertical gravity. Example: design height 960, height 120, window 1080x1920, vGravity 1
     * (CENTER): h=240, startY=960-120=840.
     */
    public static void setFitWidthFrame(final String appId, final float displaySizeH, final float height, final int vGravity) {
        AdfurikunNativeAd adfurikunNativeAd = getAdfurikunNativeAd(appId);
        if (adfurikunNativeAd != null) {
            final AdfurikunNativeAd nativeAd = adfurikunNativeAd;
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    // disp size
                    Point disp = getViewSize(mActivity);
                    // disp percent
                    float heightRatio   = height / displaySizeH;
                    int w = disp.x;
                    int h = (int)(disp.y * heightRatio);

                    int startX = 0;
                    int startY = 0;

                    // Y
                    if      (vGravity == VerticalGravity.CENTER.ordinal()) {
                        startY = (int)(disp.y * 0.5 - h * 0.5);
                    }
                    else if (vGravity == VerticalGravity.BOTTOM.ordinal()) {
                        startY = disp.y - h;
                    }
                    else{
                        //TOP
                        startY = 0;
                    }

                    setFrame(nativeAd, startX, startY, w, h);
                }
            });

        }
    }

    /**
     * Relies on init having added the container with addContentView, which gives it the
     * FrameLayout.LayoutParams cast here. Resizes the ad through the SDK and adds its view only if
     * it has no parent, so repeated calls don't add it twice, then moves the whole container by
     * its margins.
     */
    private static void setFrame(AdfurikunNativeAd nativeAd, final int pointX, final int pointY, final int width, final int height) {
        if (mFrameLayout != null) {
            nativeAd.changeAdSize(width , height);
            View adView = nativeAd.getNativeAdView();
            // adViewをFrameLayoutに登録（登録されていなければ）
            if (adView != null) {
                if (adView.getParent() == null) {
                    mFrameLayout.addView( adView );
                }
            }

            // position the contents frame
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mFrameLayout.getLayoutParams();
            layoutParams.leftMargin = pointX;
            layoutParams.topMargin = pointY;
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
            mFrameLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reads the decor view's current size; before the window is laid out both values are 0, and
     * every frame computed from them then has zero size.
     */
    private static Point getViewSize(Activity activity) {
        Point size = new Point(0, 0);
        View decorView = activity.getWindow().getDecorView();
        size.set(decorView.getWidth(), decorView.getHeight());
        return size;
    }

    /**
     * lifecycle
     */
    public void onResume() {
        // Recorded so ads created later by init pick up this state.
        mActivityLifecycleState = LIFECYCLE_RESUME;
        for (AdfurikunNativeAd nativeAd : mNativeAdMap.values()) {
            nativeAd.resume();
        }
    }

    public void onPause() {
        mActivityLifecycleState = LIFECYCLE_PAUSE;
        for (AdfurikunNativeAd nativeAd : mNativeAdMap.values()) {
            nativeAd.pause();
        }
    }

    /**
     * Removes every ad through removeAd, so each is disabled and its app ID removed from the SDK,
     * then drops the container reference. The DESTROY state lets the next constructor rebuild the
     * last ad. The custom params map is cleared only when at least one ad existed.
     */
    public void onDestroy() {
        if(!mNativeAdMap.isEmpty()){
            // removeAd modifies the map, so iterate over a copy of the keys
            for (String key : new ArrayList<String>(mNativeAdMap.keySet())) {
                removeAd( key );
            }
            mNativeAdMap.clear();
            mCustomParamsMap.clear();
        }
        mFrameLayout = null;
        mActivityLifecycleState     = LIFECYCLE_DESTROY;
    }

    /**
     * Removes and returns the stored params, so they serve one play only; returns null when none
     * are stored, and any exception is swallowed into that null.
     */
    private static HashMap<String, String> getCustomParams(String key){
        HashMap<String, String> tempCustomParams = null;
        try{
            if(mCustomParamsMap.containsKey(key)){
                tempCustomParams = mCustomParamsMap.remove(key);
            }
        }catch(Exception e){
        }
        return tempCustomParams;
    }
    
    private static void setCustomParams(String key, HashMap<String, String> customParams){
    	try{
    		if(customParams!=null && !customParams.isEmpty()){
    			mCustomParamsMap.put(key, customParams);
    		}
    	}catch(Exception e){
    	}
    }

    /** common */
    private static void runOnUiThread(Activity activity, Runnable r) {
        // With no activity yet, the runnable is dropped rather than queued.
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    /** common */
    private static void runOnGLThread(Activity activity, Runnable r) {
        // Callbacks reach the Cocos2d-x GL thread only when the activity is a Cocos2dxActivity;
        // otherwise they are dropped and the game never hears of the event.
        if (activity != null && activity instanceof Cocos2dxActivity) {
            Cocos2dxActivity cocos2dxActivity = (Cocos2dxActivity) activity;
            cocos2dxActivity.runOnGLThread(r);
        }
    }
    
    /**
     * Implemented on the native side through JNI and called here only from runnables posted to the
     * GL thread; error codes are ordinals of AdfurikunMovieError.MovieErrorType.
     */
    public static native void onNativeAdLoadFinish( String appId );
    public static native void onNativeAdLoadError( String appId ,final int error_code );
    public static native void onNativeAdPlayStart( String appId );
    public static native void onNativeAdPlayFinish( String appId, boolean isVideoAd );
    public static native void onNativeAdPlayFail( String appId, final int error_code );
    public static native void onNativeAdClicked( String appId );

    /**
     * Turns the SDK's load results into native calls on the GL thread.
     */
    private static class AdfurikunNativeAdLoadDelegate implements AdfurikunNativeAdLoadListener {
        @Override
        public void onNativeAdLoadFinish(AdfurikunNativeAdInfo nativeAdInfo, final String appId) {
            // The ad is looked up when the callback arrives; if it was removed in the meantime,
            // the game gets a load error with the OTHER_ERROR ordinal instead of a finish.
            final AdfurikunNativeAd nativeAd  = getAdfurikunNativeAd(appId);
            final Activity          activity  = mActivity;
            runOnGLThread(activity, new Runnable() {
                @Override
                public void run() {
                    if (nativeAd != null) {
                        AdfurikunNativeAdActivityBridge.onNativeAdLoadFinish(appId);
                    } else {
                        AdfurikunNativeAdActivityBridge.onNativeAdLoadError( appId, AdfurikunMovieError.MovieErrorType.OTHER_ERROR.ordinal() );
                    }
                }
            });
        }

        @Override
        public void onNativeAdLoadError(final AdfurikunMovieError movieError, final String appId) {
            final Activity activity = mActivity;
            runOnGLThread(activity, new Runnable() {
                @Override
                public void run() {
                    // The SDK error is reduced to the ordinal of its type for the native side.
                    AdfurikunNativeAdActivityBridge.onNativeAdLoadError( appId, movieError.getErrorType().ordinal() );
                }
            });
        }
    }

    /**
     * Forwards play start, finish, failure and click events for every ad to the native side on the
     * GL thread, passing the SDK's app ID through unchanged.
     */
    private static class AdfurikunNativeAdVideoDelegate implements AdfurikunNativeAdVideoListener {
        @Override
        public void onNativeAdViewPlayStart(final String appId) {
            final Activity activity = mActivity;
            runOnGLThread(activity, new Runnable() {
                @Override
                public void run() {
                    AdfurikunNativeAdActivityBridge.onNativeAdPlayStart( appId );
                }
            });
        }

        @Override
        public void onNativeAdViewPlayFinish(final String appId, final boolean isVideoAd) {
            final Activity activity = mActivity;
            runOnGLThread(activity, new Runnable() {
                @Override
                public void run() {
                    AdfurikunNativeAdActivityBridge.onNativeAdPlayFinish( appId, isVideoAd );
                }
            });
        }

        @Override
        public void onNativeAdViewPlayFail(final String appId, final AdfurikunMovieError movieError) {
            final Activity activity = mActivity;
            runOnGLThread(activity, new Runnable() {
                @Override
                public void run() {
                    AdfurikunNativeAdActivityBridge.onNativeAdPlayFail( appId, movieError.getErrorType().ordinal() );
                }
            });
        }

        @Override
        public void onNativeAdViewClicked(final String appId) {
            final Activity activity = mActivity;
            runOnGLThread(activity, new Runnable() {
                @Override
                public void run() {
                    AdfurikunNativeAdActivityBridge.onNativeAdClicked( appId );
                }
            });
        }
    }
}
