/*
 * Stand-in for the Adfurikun SDK's worker base (an ad service that cannot be had here): the state and hooks that
 * the app-open ad workers use. Its short names are the SDK's own: g() is the app ID, c(String) sets it; d(String) (the
 * user agent), a(int) (the ad type) and c() (an impression) change nothing here.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Bundle;

import java.util.Map;
import java.util.UUID;

public abstract class AdNetworkWorkerCommon {

	public AdInfoDetail mAdInfoDetail;
	public String mOriginalAdNetworkName;
	public Map<String, String> customParams;
	public String mLookupId;
	public String mImpressionLookupId;
	public boolean mIsFailedPlaying;
	public boolean mIsPlaying;
	public boolean mIsLoading;
	public String mSdkVersion;

	private String appId;

	/** Whether the ad network's SDK is in the app: its class can be loaded. */
	public static boolean isEnable(String adNetworkKey, String sdkClassName) {
		try {
			Class.forName(sdkClassName);
			return true;
		} catch (ClassNotFoundException e) {
			LogUtil.debug("adfurikun", adNetworkKey + ": " + sdkClassName + " not found");
			return false;
		}
	}

	public abstract String getAdNetworkKey();

	public abstract String getAdNetworkName();

	public abstract void initWorker();

	public abstract boolean isProvideTestMode();

	public abstract boolean isCheckParams(Bundle options);

	public boolean isPrepared() {
		return false;
	}

	public void play() {
	}

	public void preload() {
	}

	public void destroy() {
		mIsPlaying = false;
		mIsLoading = false;
	}

	public void initCommon(AdInfoDetail adInfoDetail) {
		mAdInfoDetail = adInfoDetail;
		mOriginalAdNetworkName = getAdNetworkName();
	}

	public String g() {
		return appId;
	}

	public void c(String appId) {
		this.appId = appId;
	}

	public void d(String userAgent) {
	}

	public void a(int adType) {
	}

	public void c() {
	}

	public void createLookupId() {
		mLookupId = UUID.randomUUID().toString();
	}

	public String logPrefix() {
		return getAdNetworkName() + "(" + getAdNetworkKey() + ")";
	}

	public Bundle currentOptions() {
		return mAdInfoDetail != null ? mAdInfoDetail.convertParamToBundle() : null;
	}

	public void finishPlaying() {
		mIsPlaying = false;
	}
}
