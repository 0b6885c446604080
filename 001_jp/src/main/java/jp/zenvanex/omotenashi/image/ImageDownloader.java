/*
 * Fetches one ad image from the URL in the given AdInfo on the calling thread, stores the bytes in
 * the file cache keyed by that URL, then decodes the cached file into the public field b. Errors
 * are only printed, so callers must check b afterwards.
 */
package jp.zenvanex.omotenashi.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import jp.zenvanex.omotenashi.api.AdInfo;
import jp.zenvanex.omotenashi.util.OmoteLog;

public class ImageDownloader {
	
	public interface ImageDownloadListener {
		public void onDownloadFinished(Bitmap b, AdInfo info);
	}
		   
    private final AdInfo info;
    private final Context context;
    /**
     * Read by the caller after startDownload returns; stays null until a download and decode
     * succeed.
     */
    public Bitmap b;

    public ImageDownloader(Context context, AdInfo info) {
		super();
		this.info = info;
		this.context = context;
	}

    public void startDownload() {
        URL url;
        InputStream inputstream = null;
		try {
			url = new URL(info.URL);
			inputstream = new BufferedInputStream(url.openStream());
			ImageCacheManager cacheManager = ImageFileCacheManager.getInstance(context);
			// If save fails it deletes its partial file, so the read below finds nothing and b
			// becomes null.
			cacheManager.save(info.URL, inputstream);
			b = cacheManager.readAsBitmap(info.URL);
		} catch (MalformedURLException e) {
			OmoteLog.w("omote_sdk", "URLの形式が不正です");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed here because save reads it to the end but never closes it.
			if (inputstream != null) {
				try {
					inputstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }  
}
