/*
 * Exposes a rectangle video ad SDK to a Cocos2d-x game through static methods keyed by app ID,
 * with events sent back through native callbacks. Calls from the game look up the rectangle in a
 * static map, then post their view work to the Android UI thread. SDK load and playback events go
 * the other way: the delegates post them to the Cocos GL thread, which calls the native methods.
 * Every rectangle view sits in one shared FrameLayout, which is hidden until showAd and positioned
 * by margins. A bridge instance records the activity and lifecycle state, and after onDestroy a
 * newly constructed bridge rebuilds the last initialized rectangle.
 */
package jp.tjkapp.adfurikun.rectangle.cocos2dx;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangle;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleAdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleLoadListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRectangleVideoListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AdfurikunRectangleActivityBridge {
    private static final String VERSION_NAME = "1.3.0";
    private static final String PLATFORM_TYPE = "cocos";
    /**
     * Holds one rectangle per app ID. init replaces an entry, and removeAd or onDestroy drops it.
     * Every public method looks up its rectangle here, so a call with an unknown ID does nothing.
     */
    private static HashMap<String, AdfurikunRectangle> mRectangleMap = new HashMap<>();
    /**
     * Holds custom parameters waiting for the next showAd of that ID. loadWithCustomParam stores
     * them, and getCustomParams removes them when it reads them.
     */
    private static HashMap<String, HashMap<String, String>> mCustomParamsMap = new HashMap<>();

    /**
     * Set by the constructor. Every thread hop goes through it, so calls made before any bridge is
     * constructed are dropped.
     */
    private static Activity mActivity;
    /**
     * Starts at 0, which matches none of the constants below. A rectangle created before the first
     * onResume or onPause is therefore neither resumed nor paused by init.
     */
    private static int mActivityLifecycleState;
    private static int LIFECYCLE_RESUME = 1;
    private static int LIFECYCLE_PAUSE = 2;
    private static int LIFECYCLE_DESTROY = 3;

    /**
     * Stores the ID and geometry of the most recent init so the constructor can rebuild after
     * onDestroy. Only one set is kept, so with several IDs only the last one initialized is
     * rebuilt.
     */
    private static int mPointX;
    private static int mPointY;
    private static int mWidth;
    private static int mHeight;
    private static String mAppId = null;

    /**
     * One container shared by all rectangles. setFrame moves it by its margins, so positioning any
     * ID moves every rectangle inside it.
     */
    public static FrameLayout mFrameLayout = null;

    /**
     * Compared by ordinal against hg in setFrameGravity: 0 is left, 1 is center, 2 is right.
     */
    public enum HorizontalGravity {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Compared by ordinal against vg in setFrameGravity and setFitWidthFrame: 0 is top, 1 is
     * center, 2 is bottom.
     */
    public enum VerticalGravity {
        TOP,
        CENTER,
        BOTTOM
    }

    /**
     * Returns SDK load results to the game thread, passing error types to native code as enum
     * ordinals.
     */
    private static class AdfurikunRectangleLoadDelegate implements AdfurikunRectangleLoadListener {
        @Override
        public void onRectangleLoadFinish(AdfurikunRectangleAdInfo info, final String appId) {
            // The lookup runs on the callback's thread before the hop. If the ID was removed in
            // the meantime, the game receives OTHER_ERROR instead of a finish.
            final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);

            runOnGLThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    if (rectangle != null) {
                        AdfurikunRectangleActivityBridge.onRectangleLoadFinish(appId);

                    } else {
                        AdfurikunRectangleActivityBridge.onRectangleLoadError(appId, AdfurikunMovieError.MovieErrorType.OTHER_ERROR.ordinal());
                    }
                }
            });
        }

        @Override
        public void onRectangleLoadError(final AdfurikunMovieError errorObject, final String appId) {
            runOnGLThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    AdfurikunRectangleActivityBridge.onRectangleLoadError(appId, errorObject.getErrorType().ordinal());
                }
            });
        }
    }

    /**
     * Forwards each playback event to its matching native method on the GL thread.
     */
    private static class AdfurikunRectangleVideoDelegate implements AdfurikunRectangleVideoListener {

        @Override
        public void onRectangleViewPlayStart(final String appId) {
            runOnGLThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    onRectanglePlayStart(appId);
                }
            });
        }

        @Override
        public void onRectangleViewPlayFinish(final String appId, final boolean isVideo) {
            runOnGLThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    onRectanglePlayFinish(appId, isVideo);
                }
            });
        }

        @Override
        public void onRectangleViewPlayFail(final String appId, final AdfurikunMovieError errorObject) {
            runOnGLThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    onRectanglePlayFail(appId, errorObject.getErrorType().ordinal());
                }
            });
        }

        @Override
        public void onRectangleViewClicked(final String appId) {
            runOnGLThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    onRectangleClicked(appId);
                }
            });
        }
    }

    /**
     * Creates or recreates the rectangle for this ID on the UI thread, because it builds and
     * attaches views. The call is dropped if no activity has been set.
     */
    public static void initializeWithAppID(final String appId, final int pointX, final int pointY, final int width, final int height) {
        runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                init(appId, pointX, pointY, width, height);
            }
        });
    }

    /**
     * Uses position 0,0 and size 0x0. A later setFrame call supplies the real frame.
     */
    public static void initializeWithAppID(final String appId) {
        runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                init(appId, 0, 0, 0, 0);
            }
        });
    }

    private static void init(String appId, int pointX, int pointY, int width, int height) {
        AdfurikunSdk.setPlatformInfo(PLATFORM_TYPE, VERSION_NAME);

        // Re-initializing an existing ID first removes the old rectangle, so its view and
        // listeners do not stay alongside the new one.
        if (mRectangleMap.containsKey(appId)) {
            AdfurikunRectangle rectangle = mRectangleMap.get(appId);
            if (rectangle != null) {
                rectangle.remove();
                mRectangleMap.remove(appId);
            }
        }

        AdfurikunRectangle rectangle = new AdfurikunRectangle(mActivity, appId, width, height);
        rectangle.setAdfurikunRectangleLoadListener(new AdfurikunRectangleLoadDelegate());
        rectangle.setAdfurikunRectangleVideoListener(new AdfurikunRectangleVideoDelegate());
        mRectangleMap.put(appId, rectangle);
        // Created once and reused for every ID until onDestroy clears it.
        if (mFrameLayout == null) {
            mFrameLayout = new FrameLayout(mActivity);
        }

        // The view is detached from any old parent because setFrame only adds views that have no
        // parent.
        View view = rectangle.getRectangleView();
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }

        // pointX and pointY become margins of the whole container, not of the rectangle view.
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.leftMargin = pointX;
        layoutParam.topMargin = pointY;

        // The container is detached before addContentView, because adding a view that already has
        // a parent throws IllegalStateException.
        ViewGroup parent = (ViewGroup) mFrameLayout.getParent();
        if (parent != null) {
            parent.removeView(mFrameLayout);
        }

        mActivity.addContentView(mFrameLayout, layoutParam);
        // The container stays invisible until showAd.
        setFrameLayoutVisible(false);

        // Brings the new rectangle in line with the last lifecycle event the bridge saw.
        if (mActivityLifecycleState == LIFECYCLE_RESUME) {
            rectangle.resume();
        }
        if (mActivityLifecycleState == LIFECYCLE_PAUSE) {
            rectangle.pause();
        }

        // Saved only after a successful setup, so the constructor can replay this exact call.
        mAppId = appId;
        mPointX = pointX;
        mPointY = pointY;
        mWidth = width;
        mHeight = height;
    }


    private static void setFrameLayoutVisible(boolean visible) {
        if (mFrameLayout == null) {
            return;
        }

        // bringToFront moves the container to the end of its parent's children so it draws above
        // its siblings.
        if (visible) {
            mFrameLayout.setVisibility(View.VISIBLE);
            mFrameLayout.bringToFront();
        } else {
            mFrameLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the caller's thread with no hop. An unknown ID is ignored.
     */
    public static void setTrackingId(String appId, HashMap<String, String> params) {
        AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null) {
            rectangle.setTrackingId(params);
        }
    }

    public static void load(String appId) {
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null) {
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    rectangle.load();
                }
            });
        }
    }

    public static void loadWithTimeout(String appId, final float timeout) {
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null) {
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    rectangle.loadWithTimeout(timeout);
                }
            });
        }
    }

    /**
     * Parameters are stored only when the rectangle exists and the map is non-empty. The load
     * itself does not use them; the next showAd for this ID does.
     */
    public static void loadWithCustomParam(String appId, HashMap<String, String> customParams, final float timeout) {
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null) {
            setCustomParams(appId, customParams);
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    rectangle.loadWithTimeout(timeout);
                }
            });
        }
    }

    /**
     * Makes the container visible, then plays with the pending custom parameters, or with null if
     * there are none.
     */
    public static void showAd(final String appId) {
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null) {
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    setFrameLayoutVisible(true);
                    rectangle.play(getCustomParams(appId));
                }
            });
        }
    }

    /**
     * Returns null for an ID that init has not registered or that has since been removed.
     */
    private static AdfurikunRectangle getAdfurikunRectangle(String appId) {
        if (mRectangleMap.containsKey(appId)) {
            return mRectangleMap.get(appId);
        }
        return null;
    }

    /**
     * Replaces the activity used by every static method. If the last event was onDestroy and an ID
     * was initialized, it rebuilds that rectangle with the saved geometry on the new activity's UI
     * thread.
     */
    public AdfurikunRectangleActivityBridge(Activity activity) {
        mActivity = activity;
        if(mActivityLifecycleState == LIFECYCLE_DESTROY && mAppId != null) {
            initializeWithAppID(mAppId, mPointX, mPointY, mWidth, mHeight);
        }
    }

    /**
     * Checks run on the caller's thread. On the UI thread the view is detached and released, and
     * the container is hidden. The rectangle itself stays in the map.
     */
    public static void disableAd(final String appId) {
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null && rectangle.getRectangleView() != null) {
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    if (mFrameLayout != null) {
                        View rectangleView = rectangle.getRectangleView();

                        ViewGroup parent = (ViewGroup) rectangleView.getParent();
                        if (parent != null) {
                            parent.removeView(rectangleView);
                        }

                        rectangle.releaseRectangleView();
                        setFrameLayoutVisible(false);
                    }
                }
            });
        }
    }

    /**
     * AdfurikunSdk.removeAppId is called even when no rectangle is registered for the ID.
     */
    public static void removeAd(final String appId) {
        AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null) {
            // disableAd posts its view cleanup holding its own reference to the rectangle, so
            // removing the map entry below does not cancel that cleanup.
            disableAd(appId);
            rectangle.remove();
            mRectangleMap.remove(appId);
        }
        AdfurikunSdk.removeAppId(appId);
    }

    /**
     * Applies a frame that is already in view pixels.
     */
    public static void setFrame(String appId, final int pointX, final int pointY, final int width, final int height) {
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null) {
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    setFrame(rectangle, pointX, pointY, width, height);
                }
            });
        }
    }


    /**
     * Converts a frame in game coordinates, with the origin at the bottom left, into view pixels
     * by scaling each value by the ratio of view size to design size. displaySizeW and
     * displaySizeH must be non-zero; float division by zero gives Infinity or NaN rather than an
     * exception.
     */
    public static void setConvertFrame(String appId, final float displaySizeW, final float displaySizeH, final float pointX, final float pointY, final float width, final float height) {
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null) {
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    // Flips y so it measures from the top. pointY is the top edge of the ad in
                    // game coordinates, so the result becomes the top margin.
                    float y = displaySizeH - pointY;

                    Point size = getViewSize(mActivity);

                    float widthRaito = width / displaySizeW;
                    float heightRaito = height / displaySizeH;

                    // Example: with a 640x1136 design, a 1080x1920 view and width 320, the ratio
                    // is 0.5, so viewWidth is 540. A height of 100 gives about 0.088, so
                    // viewHeight is 169.
                    int viewWidth = (int) (size.x * widthRaito);
                    int viewHeight = (int) (size.y * heightRaito);

                    float pointXRaito = pointX / displaySizeW;
                    float pointYRaito = y / displaySizeH;

                    // Example: pointX 320 gives a ratio of 0.5, so x is 540. pointY 1136 flips to
                    // 0, so y is 0 and the ad sits at the top.
                    int viewPointX = (int) (size.x * pointXRaito);
                    int viewPointY = (int) (size.y * pointYRaito);

                    setFrame(rectangle, viewPointX, viewPointY, viewWidth, viewHeight);
                }
            });
        }
    }

    /**
     * Scales the size the same way as setConvertFrame, then places the ad by gravity ordinals
     * instead of by a point.
     */
    public static void setFrameGravity(String appId, final float displaySizeW, final float displaySizeH, final float width, final float height, final int hg, final int vg) {
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null) {
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    Point size = getViewSize(mActivity);

                    float widthRaito = width / displaySizeW;
                    float heightRaito = height / displaySizeH;

                    int viewWidth = (int) (size.x * widthRaito);
                    int viewHeight = (int) (size.y * heightRaito);

                    int _x = 0;
                    int _y = 0;
                    // LEFT or any unrecognized value leaves x at 0. Example: with a 1080-pixel
                    // view and a 540-pixel ad, CENTER gives 1080*0.5-270 = 270 and RIGHT gives
                    // 540.
                    if (hg == HorizontalGravity.CENTER.ordinal()) {
                        _x = (int) (size.x * 0.5 - viewWidth * 0.5);

                    } else if (hg == HorizontalGravity.RIGHT.ordinal()) {
                        _x = size.x - viewWidth;
                    }

                    // TOP or any unrecognized value leaves y at 0. Example: with a 1920-pixel view
                    // and a 169-pixel ad, BOTTOM gives 1751.
                    if (vg == VerticalGravity.CENTER.ordinal()) {
                        _y = (int) (size.y * 0.5 - viewHeight * 0.5);

                    } else if (vg == VerticalGravity.BOTTOM.ordinal()) {
                        _y = size.y - viewHeight;
                    }

                    setFrame(rectangle, _x, _y, viewWidth, viewHeight);
                }
            });
        }
    }

    /**
     * Spans the full view width at x 0 and scales only the height. Vertical placement uses the
     * same gravity rules as setFrameGravity.
     */
    public static void setFitWidthFrame(String appId, final float displaySizeH, final float height, final int vg) {
        final AdfurikunRectangle rectangle = getAdfurikunRectangle(appId);
        if (rectangle != null) {
            runOnUiThread(mActivity, new Runnable() {
                @Override
                public void run() {
                    Point size = getViewSize(mActivity);

                    float heightRaito = height / displaySizeH;

                    int viewWidth = size.x;
                    int viewHeight = (int) (size.y * heightRaito);

                    int _y = 0;
                    if (vg == VerticalGravity.CENTER.ordinal()) {
                        _y = (int) (size.y * 0.5 - viewHeight * 0.5);

                    } else if (vg == VerticalGravity.BOTTOM.ordinal()) {
                        _y = size.y - viewHeight;
                    }

                    setFrame(rectangle, 0, _y, viewWidth, viewHeight);
                }
            });
        }
    }

    /**
     * Resizes the ad, attaches its view to the container if the view has no parent, then moves the
     * whole container by its margins. Nothing happens before init has created the container.
     */
    private static void setFrame(AdfurikunRectangle rectangle, int x, int y, int widh, int height) {
        if (mFrameLayout != null) {
            rectangle.changeAdSize(widh, height);

            View rectangleView = rectangle.getRectangleView();
            if (rectangleView != null && rectangleView.getParent() == null) {
                mFrameLayout.addView(rectangleView);
            }

            // The cast holds because init passed FrameLayout.LayoutParams to addContentView.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mFrameLayout.getLayoutParams();
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            layoutParams.setMargins(layoutParams.leftMargin,
                    layoutParams.topMargin,
                    layoutParams.rightMargin,
                    layoutParams.bottomMargin);
            mFrameLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Uses the decor view's size, which is 0x0 before the first layout pass. In that case every
     * size and position derived from it is 0.
     */
    private static Point getViewSize(Activity activity) {
        Point point = new Point(0, 0);
        View view = activity.getWindow().getDecorView();
        point.set(view.getWidth(), view.getHeight());
        return point;
    }

    /**
     * Records the state that init applies to rectangles created later, and resumes every rectangle
     * that exists now.
     */
    public void onResume() {
        mActivityLifecycleState = LIFECYCLE_RESUME;
        for (AdfurikunRectangle rectangle : mRectangleMap.values()) {
            rectangle.resume();
        }
    }

    /**
     * Records the state that init applies to rectangles created later, and pauses every rectangle
     * that exists now.
     */
    public void onPause() {
        mActivityLifecycleState = LIFECYCLE_PAUSE;
        for (AdfurikunRectangle rectangle : mRectangleMap.values()) {
            rectangle.pause();
        }
    }

    /**
     * Removes every rectangle and drops the container. mAppId and the saved geometry are kept so
     * the next constructed bridge can rebuild.
     */
    public void onDestroy() {
        if (!mRectangleMap.isEmpty()) {
            // removeAd removes entries from the map, so iterate over a copy of the keys
            for (String key : new ArrayList<>(mRectangleMap.keySet())) {
                removeAd(key);
            }
            mRectangleMap.clear();
            // Pending custom parameters are cleared here only when at least one rectangle existed.
            mCustomParamsMap.clear();
        }
        // The next init creates a fresh container on the new activity.
        mFrameLayout = null;
        mActivityLifecycleState = LIFECYCLE_DESTROY;
    }

    /**
     * Reads the parameters once: they are removed from the map as they are returned, so a second
     * showAd without a new loadWithCustomParam plays with null.
     */
    private static HashMap<String, String> getCustomParams(String appId) {
        try {
            if (mCustomParamsMap.containsKey(appId)) {
                return mCustomParamsMap.remove(appId);
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Null or empty parameters are ignored and leave any earlier pending entry in place. Non-empty
     * parameters replace it.
     */
    private static void setCustomParams(String appId, HashMap<String, String> params) {
        try {
            if (params != null && !params.isEmpty()) {
                mCustomParamsMap.put(appId, params);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The work is silently dropped when no activity is set.
     */
    private static void runOnUiThread(Activity activity, Runnable r) {
        if (activity != null) {
            // post the code to our UI thread
            activity.runOnUiThread(r);
        }
    }

    /**
     * The callback is dropped unless the activity is a Cocos2dxActivity, so native code hears no
     * events from any other activity type.
     */
    private static void runOnGLThread(Activity activity, Runnable r) {
        if (activity != null && activity instanceof Cocos2dxActivity) {
            Cocos2dxActivity glActivity = (Cocos2dxActivity) activity;
            glActivity.runOnGLThread(r);
        }
    }

    /**
     * Implemented in native game code. The delegates above call these only on the GL thread.
     */
    public static native void onRectangleLoadFinish(String appId);

    public static native void onRectangleLoadError(String appId, int errorCode);

    public static native void onRectanglePlayStart (String appId);

    public static native void onRectanglePlayFinish(String appId, boolean isVideoAd);

    public static native void onRectanglePlayFail(String appId, int errorCode);

    public static native void onRectangleClicked(String appId);
}
