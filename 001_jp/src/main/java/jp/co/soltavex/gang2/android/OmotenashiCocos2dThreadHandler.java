/*
 * Adapts a Cocos2d-x helper listener to OmotenashiCocos2dx's thread handler. Posted runnables run
 * on the GL thread through runOnGLThread. The same listener must also be an Activity, because
 * getBehindActivity casts it.
 */
package jp.co.soltavex.gang2.android;

import android.app.Activity;

import jp.zenvanex.omotenashi.cocos2dx.OmotenashiCocos2dx;

import org.cocos2dx.lib.Cocos2dxHelper;

public class OmotenashiCocos2dThreadHandler implements OmotenashiCocos2dx.Cocos2dxThreadHandler{
	public Cocos2dxHelper.Cocos2dxHelperListener _listener; // this activity object.

	public OmotenashiCocos2dThreadHandler(Cocos2dxHelper.Cocos2dxHelperListener listener){
		_listener = listener;
	}

	@Override
	public void post(Runnable r) {
		this._listener.runOnGLThread(r);
	}

	@Override
	public Activity getBehindActivity() {
		return (Activity)this._listener;
	}
}
