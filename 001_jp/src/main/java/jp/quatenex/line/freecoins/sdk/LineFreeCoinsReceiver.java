/*
 * Receives a broadcast, reads its referrer extra and passes it, with the context, to the shared
 * LineTracker instance.
 */
package jp.quatenex.line.freecoins.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LineFreeCoinsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent){
        final String referrer = intent.getStringExtra(Constants.REFERRER);
        // The null check runs before startsWith, so an intent without the extra, or a value not
        // starting with "LINE", takes the else branch and is stored as the no-referrer
        // placeholder.
        if (referrer != null && referrer.startsWith(Constants.PREFIX)) {
            CLog.ld("Referrer received. Valid value:" + referrer);
            CLog.d("ReferrerReceiver.onReceive: setReferrer");
            LineTracker.getInstance().setReferrer(referrer, context);
        } else {
            CLog.ld("Referrer received. Invalid value:" + referrer);
            CLog.d("ReferrerReceiver.onReceive: NO_REFERRER");
            LineTracker.getInstance().setReferrer(Constants.NO_REFERRER, context);
        }
    }
}
