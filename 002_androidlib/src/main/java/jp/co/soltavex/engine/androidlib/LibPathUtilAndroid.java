/*
 * Provides static lookups for system, user, save-data, resource, temporary and desktop
 * directories; every one returns an empty string and keeps no state.
 */
package jp.co.soltavex.engine.androidlib;

/**
 * パス関連のAndroidネイティブ処理ライブラリです。
 *
 */
public class LibPathUtilAndroid
{

	public static String getSystemDir()
	{
		return "";
	}

	public static String getUserDir()
	{
		return "";
	}

	public static String getSaveDataDir()
	{
		return "";
	}

	public static String getResourceDir()
	{
		return "";
	}

	public static String getTeporaryDir()
	{
		return "";
	}

	public static String getDesktopDir()
	{
		return "";
	}
}
