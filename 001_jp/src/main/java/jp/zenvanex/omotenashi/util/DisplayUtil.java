/*
 * Converts ad sizes designed for 320 dpi to the device: density is densityDpi / 320, so a 480 dpi
 * screen gives 1.5.
 */
package jp.zenvanex.omotenashi.util;

import android.content.Context;

public class DisplayUtil {
	
	// 広告画像の作成DPI基準密度
	private static final float AD_DENSITY_BASE = 320f;

	public static float getDensity(Context context) {
		// 現在のDPIに基づく密度
		float density = context.getResources().getDisplayMetrics().densityDpi / AD_DENSITY_BASE;
		return density;
	}
	
	public static int getAdHeight(Context context, int adHeightBase) {
		// 320DPIの画像から現在の画像に換算する
		float density = context.getResources().getDisplayMetrics().densityDpi / AD_DENSITY_BASE;
		// The cast truncates: base 50 at 240 dpi gives 50 * 0.75 = 37.5, returned as 37.
		return (int)(adHeightBase * density);
	}
}
