/*
 * Opens external apps by URL scheme through one shared static Android Context; setContext must run
 * before openUrlScheme, or context is still null when startActivity is called.
 */
package jp.co.soltavex.engine.androidlib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Android ネイティブ連携ライブラリです。
 */
public class LibUrlSchemeAndroid
{
	private static Context context;

	private static String MAC_ADDRESS = null;

	public static void setContext(Context cont)
	{
		context = cont;
	}

	/**
	 * 指定されたURLスキームで外部アプリケーションを起動します。
	 * @param urlScheme　起動したいアプリケーションのURLスキーム
	 */
	public static void openUrlScheme(String urlScheme)
	{
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
		try {
			// With no app installed for the scheme, the exception is caught and the call returns
			// without effect.
			context.startActivity(it);
		} catch (ActivityNotFoundException e) {
			// 起動できるアプリケーションがインストールされていない
		}
	}
}
