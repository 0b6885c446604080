package jp.zenvanex.omotenashi.api;

import android.content.Context;

import jp.zenvanex.omotenashi.id.InstallIdManger;
import jp.zenvanex.omotenashi.id.LocalPreferencesInstallIdManager;

/**
 * Same as InstallIdApi, except the one-argument constructor uses LocalPreferencesInstallIdManager.
 */
public class LocalInstallIdApi extends InstallIdApi {
	/**
	 * コンストラクタ
	 * @param context
	 */
	public LocalInstallIdApi(Context context) {
		this(context, new LocalPreferencesInstallIdManager(context));
	}
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param iim
	 */
	public LocalInstallIdApi(Context context, InstallIdManger iim) {
		super(context, iim);
	}
	
	/**
	 * Install ID の取得
	 * @param context
	 * @return Install ID
	 */
	public static String getInstallId(Context context) {
        // Static methods are not overridden, so InstallIdApi.getInstallId still reads through the
        // shared-preferences manager. Call this one for the local ID.
        InstallIdApi api = new LocalInstallIdApi(context);
        return api.iim.read();
	}
	
}
