/*
 * Shows the launching intent's "body" extra in an alert titled with the app name and closes the
 * activity when OK is pressed.
 */
package jp.co.soltavex.gang2.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * ローカル通知のメッセージ（body）をダイアログで表示し、OKで閉じるアクティビティです。
 */
public class DialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setCancelable(false) stops the back key or an outside touch from closing only the
		// dialog, which would leave this activity open with nothing in it.
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(getIntent().getStringExtra("body"))
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
	}
}
