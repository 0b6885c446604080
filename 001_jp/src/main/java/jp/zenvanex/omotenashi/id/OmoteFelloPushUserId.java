/*
 * Reads a user id saved under the key userId in the private preference file named by _prefix, and
 * returns null when that key is absent.
 */
package jp.zenvanex.omotenashi.id;

import android.content.Context;
import android.content.SharedPreferences;

public class OmoteFelloPushUserId {
	
	private final String _prefix="com_unicon_ltd_konect_sdk_push";
	private Context _context;
	
	public OmoteFelloPushUserId(Context context){
		_context = context;
	}
    public String getUserId() {
        SharedPreferences pref = null;
        pref = _context.getSharedPreferences(_prefix,Context.MODE_PRIVATE);
        String userIdKey = "userId";
        // A missing key and the getString default both lead to null.
        boolean isExists = pref.contains(userIdKey);
        if (isExists) {
            String uid = pref.getString("userId",  null);
            return uid;
        }else{
        	return null;
        }
    }

}
