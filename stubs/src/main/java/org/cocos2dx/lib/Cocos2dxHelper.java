/*
 * Stand-in for cocos2d-x's Cocos2dxHelper (the engine is not part of this project): only the listener that the
 * game's activity implements.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

	/**
	 * Unlike cocos2d-x's listener, this one lacks showDialog.
	 */
	public interface Cocos2dxHelperListener {
		void runOnGLThread(Runnable runnable);
	}
}
