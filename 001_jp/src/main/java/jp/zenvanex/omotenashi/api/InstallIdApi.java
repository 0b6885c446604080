package jp.zenvanex.omotenashi.api;

import android.content.Context;

import jp.zenvanex.omotenashi.id.InstallIdManger;
import jp.zenvanex.omotenashi.id.SharedPreferencesInstallIdManager;

/**
 * Reads the install ID through an InstallIdManger. The one-argument constructor uses
 * SharedPreferencesInstallIdManager.
 */
public class InstallIdApi {
	protected InstallIdManger iim;
	protected Context context;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public InstallIdApi(Context context) {
		this(context, new SharedPreferencesInstallIdManager(context));
	}
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param iim
	 */
	public InstallIdApi(Context context, InstallIdManger iim) {
		this.context = context;
		this.iim = iim;
	}
	
	/**
	 * Install ID の取得
	 * @param context
	 * @return Install ID
	 */
	public static String getInstallId(Context context) {
        // A new instance is built on every call, so nothing is cached between calls.
        InstallIdApi api = new InstallIdApi(context);
        return api.iim.read();
	}
	
}
