/*
 * Caches images as files in one directory under the app's internal files dir, each named by
 * Hash.string2MD5 of its URL, so save, readAsBitmap, exsists and getFileFullPath all resolve a URL
 * to the same path. One process-wide instance keeps the first context it was given. save copies a
 * stream into the file and readAsBitmap decodes it back. gc deletes files last modified more than
 * three minutes ago, and flush removes the whole directory with a shell command.
 */
package jp.zenvanex.omotenashi.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import jp.zenvanex.omotenashi.util.Hash;
import jp.zenvanex.omotenashi.util.OmoteLog;

public class ImageFileCacheManager implements ImageCacheManager {
	
	private final Context context;
	
	private static final String CACHE_DIR = "omotenashi_cache";
	private static ImageFileCacheManager instance = null;
	
	/**
	 * 1000*60*3 = 180000 ms.
	 */
	private final int EXPIRATION_TIME_MILLIS = 1000*60*3; // 3分
	/**
	 * Compared with nextInt(100), which yields 0 to 99, so 100 runs GC on every call, 0 never, and
	 * 30 about 30% of calls.
	 */
	private final float GC_PROBABILITY = 100; // GCの確率（0〜100） 100:必ずGCする、0:必ずGCしない
	
	private ImageFileCacheManager(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized so two threads cannot create two instances; the context from later calls is
	 * ignored.
	 */
	public static synchronized ImageFileCacheManager getInstance(Context context) {
		if (instance == null) {
			instance = new ImageFileCacheManager(context);
		}
		return instance;
	}
	
	/**
	 * イメージキャッシュの保存を試みる
	 * 
	 * @param url キャッシュのキー
	 * @param inputstream 保存するデータ
	 * @return 保存できた場合にtrue
	 */
	@Override
	public synchronized boolean save(String url, InputStream inputstream) {
    	boolean result = false;
    	String filename = Hash.string2MD5(url);
		String path = getCacheDirPath() + "/" + filename;
		FileOutputStream os = null;
		try {
			// The directory must exist before the FileOutputStream opens, or the first save fails
			// with FileNotFoundException.
			prepareCacheDir();
			byte[] buff = new byte[1024];
			OmoteLog.d("omote_sdk", "保管場所 = " + path);
			os = new FileOutputStream(path);
			int size;
			// Copies in 1 KB chunks until read returns -1.
			while ((size = inputstream.read(buff)) != -1) {
				os.write(buff, 0, size);
			}
			os.flush();
			os.close();
			// Set only after flush and close succeed, so a failing close also counts as failure.
			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// On any failure the partly written file is deleted, so exsists never reports a
			// half-written image.
			if (!result) {
				try {
					if (os != null) {
						os.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// 途中まで書いたファイルはキャッシュとして残さない
				new File(path).delete();
			}
		}
		
		return result;
	}
	
	/**
	 * キャッシュの読み出し（常にnullを返す）
	 * 
	 * @param url
	 * @return 結果
	 */
	@Override
	public InputStream read(String url) {
		return null;
	}

	/**
	 * キャッシュの読み出し
	 * 
	 * @param url
	 * @return 結果
	 */
	@Override
	public Bitmap readAsBitmap(String url) {
    	String filename = Hash.string2MD5(url);
		FileInputStream fis = null;
        Bitmap bitmap = null;
		try {
			String path = getCacheDirPath() + "/" + filename;
			// A missing file is caught and yields null; BitmapFactory also returns null for data
			// it cannot decode.
			fis = new FileInputStream(new File(path));
			bitmap = BitmapFactory.decodeStream(fis); 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bitmap;
	}

	/**
	 * 指定したURLがキャッシュ済みかどうか取得する
	 * 
	 * @param url
	 * @return 結果
	 */
	@Override
	public synchronized boolean exsists(String url) {
    	String filename = Hash.string2MD5(url);
		String path = getCacheDirPath() + "/" + filename;
		File file = new File(path);
		// Checks presence only, not age: an expired file still counts until gc deletes it.
		return file.exists();
	}
	
	/**
	 * キャッシュ領域を全削除する
	 */
	@Override
	public synchronized void flush() {
		Runtime runtime = Runtime.getRuntime();
		String cachePath = getCacheDirPath();
		String cmd = "rm -R " + cachePath;
		try {
			OmoteLog.w("omote_sdk", "広告用画像キャッシュを全削除します。");
			// exec starts the process without waiting for it, so the directory may still exist
			// when flush returns.
			runtime.exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * キャッシュ領域を必要に応じてGCする
	 */
	@Override
	public synchronized void gc() {
		// ある一定の確率でGCする
		int r = new Random().nextInt(100);
		if (r >= GC_PROBABILITY) {
			return;
		}
		else {
			OmoteLog.d("omote_sdk", "画像キャッシュをGCします");
			doGC();
		}
	}
	
	/**
	 * URLに対応するキャッシュファイルのフルパスを返す
	 */
	public static String getFileFullPath(Context context, String url) {
		// Goes through getInstance, so calling this first creates the singleton with this context.
		ImageFileCacheManager inst = getInstance(context);
    	String filename = Hash.string2MD5(url);
		return inst.getCacheDirPath()+"/"+filename;
	}
	
	/**
	 * 期限切れのキャッシュを削除する
	 */
	private void doGC() {
		long now = System.currentTimeMillis();
		File dir = new File(getCacheDirPath());
		File[] filelist = dir.listFiles();
		// listFiles returns null before the directory is first created; then nothing is deleted or
		// logged.
		if (filelist != null) {
			for (File f : filelist) {
				
				if (isExpired(now, f)) {
					OmoteLog.i("omote_sdk", "期限切れキャッシュ:" + f.getName() + "を削除します。");
					f.delete();
				}
			}
	        long end = System.currentTimeMillis();
	        OmoteLog.i("omote_sdk", "キャッシュGC ブロック時間：" + (end - now) + "ms");
		}
	}

	/**
	 * ファイルの有効期限が切れている場合にtrueを返す
	 * @param now 現在の UnixTime
	 * @param file チェックするファイル
	 * @return 期限切れの場合にtrue
	 */
	private boolean isExpired(long now, File file) {
		long created = file.lastModified();
		// Example: modified 200000 ms ago gives 200000 > 180000, expired; exactly 180000 ms is
		// kept.
		return (now - created) > EXPIRATION_TIME_MILLIS;
	}

	/**
	 * キャッシュ用ディレクトリをチェックし無い場合は作成する。
	 */
	private void prepareCacheDir() {
		// キャッシュディレクトリなければ作成する
		String fullpath = getCacheDirPath();
		File dir = new File(fullpath);
		if (!dir.exists()) {
			OmoteLog.i("omote_sdk", "キャッシュディレクトリが存在しないので作成します");
			dir.mkdir();
		}
	}

	private String getCacheDirPath() {
        // For example <filesDir>/omotenashi_cache; getFilesDir's directory is the parent, so mkdir
        // below needs only one level.
        String dir = context.getFilesDir().getAbsolutePath() + "/" + CACHE_DIR;
		return dir;
	}
}
