/*
 * Builds a new DefaultConfig for the given context on every call.
 */
package jp.zenvanex.omotenashi.conf;

import android.content.Context;

public class ConfigManager {

    public static Config getDefaultConfig(Context context) {
        return new DefaultConfig(context);
    }

}
