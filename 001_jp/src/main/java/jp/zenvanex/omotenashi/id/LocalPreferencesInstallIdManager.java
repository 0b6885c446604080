/*
 * Reads the install ID only from this app's own preferences and never scans other installed
 * packages.
 */
package jp.zenvanex.omotenashi.id;

import android.content.Context;

public class LocalPreferencesInstallIdManager extends SharedPreferencesInstallIdManager {

	public LocalPreferencesInstallIdManager(Context context) {
		super(context);
	}
	
	@Override
    public String read() {
        return readLocal();
    }
	
}
