/*
 * Reads and writes typed values in Android SharedPreferences through wrappers that tolerate nulls.
 * Each getter returns the caller's default when no preferences object is available, and each
 * setter does nothing in that case. The overloads that take a context and prefName look up the
 * file through getSharedPreferences on every call and then delegate to the overloads that take a
 * SharedPreferences. A null context or a blank name therefore ends in the default value or a
 * skipped write.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.SharedPreferences

object GlossomAdsPreferencesUtil {

	// default
	@JvmStatic
	fun getDefaultSharedPreferences(context: Context?): SharedPreferences? {
		// Fixed file name shared by every caller of the default preferences.
		return getSharedPreferences(context, "GlossomAdsLibrary")
	}

	// SharedPreferences
	@JvmStatic
	fun getSharedPreferences(context: Context?, prefName: String): SharedPreferences? {
		// A null context or a blank name such as "  " yields null, which every get and set
		// overload treats as having no storage.
		return if (prefName.isNotBlank() && context != null) {
			// MODE_PRIVATE keeps the file readable only by the calling app.
			context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
		} else {
			null
		}
	}

	// get
	@JvmStatic
	fun getBoolean(preferences: SharedPreferences?, key: String, defValue: Boolean = false): Boolean {
		return if (preferences != null) {
			preferences.getBoolean(key, defValue)
		} else {
			defValue
		}
	}

	@JvmStatic
	fun getInt(preferences: SharedPreferences?, key: String, defValue: Int = 0): Int {
		return if (preferences != null) {
			preferences.getInt(key, defValue)
		} else {
			defValue
		}
	}

	@JvmStatic
	fun getLong(preferences: SharedPreferences?, key: String, defValue: Long = 0): Long {
		return if (preferences != null) {
			preferences.getLong(key, defValue)
		} else {
			defValue
		}
	}

	@JvmStatic
	fun getFloat(preferences: SharedPreferences?, key: String, defValue: Float = 0F): Float {
		return if (preferences != null) {
			preferences.getFloat(key, defValue)
		} else {
			defValue
		}
	}

	@JvmStatic
	fun getString(preferences: SharedPreferences?, key: String, defValue: String = ""): String {
		// The elvis covers both a null preferences object and a null returned by the platform
		// call, so the result is never null.
		return preferences?.getString(key, defValue) ?: defValue
	}

	// set
	@JvmStatic
	fun setBoolean(preferences: SharedPreferences?, key: String, value: Boolean) {
		// apply() updates memory at once and writes to disk asynchronously, so a failed write is
		// not reported to the caller. A null preferences object skips the write.
		preferences?.edit()?.putBoolean(key, value)?.apply()
	}

	@JvmStatic
	fun setInt(preferences: SharedPreferences?, key: String, value: Int) {
		preferences?.edit()?.putInt(key, value)?.apply()
	}

	@JvmStatic
	fun setLong(preferences: SharedPreferences?, key: String, value: Long) {
		preferences?.edit()?.putLong(key, value)?.apply()
	}

	@JvmStatic
	fun setFloat(preferences: SharedPreferences?, key: String, value: Float) {
		preferences?.edit()?.putFloat(key, value)?.apply()
	}

	@JvmStatic
	fun setString(preferences: SharedPreferences?, key: String, value: String) {
		preferences?.edit()?.putString(key, value)?.apply()
	}

	// get (context/prefName key)
	@JvmStatic
	fun getBoolean(context: Context?, prefName: String, key: String, defValue: Boolean = false): Boolean {
		// With a null context or a blank prefName this returns defValue, so getBoolean(null, "p",
		// "k", true) gives true.
		return getBoolean(getSharedPreferences(context, prefName), key, defValue)
	}

	@JvmStatic
	fun getInt(context: Context?, prefName: String, key: String, defValue: Int = 0): Int {
		return getInt(getSharedPreferences(context, prefName), key, defValue)
	}

	@JvmStatic
	fun getLong(context: Context?, prefName: String, key: String, defValue: Long = 0): Long {
		return getLong(getSharedPreferences(context, prefName), key, defValue)
	}

	@JvmStatic
	fun getFloat(context: Context?, prefName: String, key: String, defValue: Float = 0F): Float {
		return getFloat(getSharedPreferences(context, prefName), key, defValue)
	}

	@JvmStatic
	fun getString(context: Context?, prefName: String, key: String, defValue: String = ""): String {
		return getString(getSharedPreferences(context, prefName), key, defValue)
	}

	// set (context/prefName key)
	@JvmStatic
	fun setBoolean(context: Context?, prefName: String, key: String, value: Boolean) {
		// With a null context or a blank prefName the value is dropped without any signal.
		setBoolean(getSharedPreferences(context, prefName), key, value)
	}

	@JvmStatic
	fun setInt(context: Context?, prefName: String, key: String, value: Int) {
		setInt(getSharedPreferences(context, prefName), key, value)
	}

	@JvmStatic
	fun setLong(context: Context?, prefName: String, key: String, value: Long) {
		setLong(getSharedPreferences(context, prefName), key, value)
	}

	@JvmStatic
	fun setFloat(context: Context?, prefName: String, key: String, value: Float) {
		setFloat(getSharedPreferences(context, prefName), key, value)
	}

	@JvmStatic
	fun setString(context: Context?, prefName: String, key: String, value: String) {
		setString(getSharedPreferences(context, prefName), key, value)
	}
}
