/*
 * Downloads a script from the given URL and caches its text in StorageManager under a key derived
 * from that URL. run() requires a completed request with status 200 and a readable body. A null
 * body is logged with ErrorCode.u3 and returns false, so TaskWorker retries. The cache entry and
 * update time are written under storage.lock, then OmidJsSaveRunnable is posted to the storage
 * looper's thread with the same key, content and time.
 */
package com.elvovia.ad.internal.bgtask;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.AdErrorInfo;
import com.elvovia.ad.StringBuilderFactory;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.StringHasher;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.storage.OmidJsSaveRunnable;
import com.elvovia.ad.internal.storage.StorageManager;
import com.elvovia.ad.internal.storage.StorageNames;
import com.elvovia.ad.internal.util.Result;

import java.util.regex.Pattern;

public final class OmidJsDownloadTask extends BackgroundTask {
    @NonNull public final String url;
    @NonNull public final HttpClient httpClient;
    @NonNull public final StorageManager storage;
    @NonNull public final AdErrorInfo logger;

    public OmidJsDownloadTask(
            @NonNull String url,
            @NonNull HttpClient httpClient,
            @NonNull StorageManager storage,
            @NonNull AdErrorInfo logger) {
        super(4);
        this.url = url;
        this.httpClient = httpClient;
        this.storage = storage;
        this.logger = logger;
    }

    @Override
    public final boolean run() throws Exception {
        Result result = this.httpClient.request(this.url, "GET", null, null);
        if (!result.isSuccess) {
            return false;
        }
        if (((HttpResponse) result.value).statusCode != 200) {
            return false;
        }
        @Nullable String content = ((HttpResponse) result.value).bodyAsString();
        if (content == null) {
            AdErrorInfo.logError(
                    String.format(
                            "DetailedErrorCode: %s, information: %s, exception: %s, cause: %s",
                            ErrorCode.u3.name(),
                            "null",
                            Log.getStackTraceString(null),
                            "null"));
            return false;
        }
        StorageManager storage = this.storage;
        String url = this.url;
        // Loads the storage naming rules before building the key.
        Pattern namePattern = StorageNames.namePattern;
        // The key is "omidjs-" followed by StringHasher.hash(url), so every download of the same
        // URL maps to one cache entry.
        String key = StringBuilderFactory.create("omidjs-").append(StringHasher.hash(url)).toString();
        long currentTime = System.currentTimeMillis();
        synchronized (storage.lock) {
            // An existing entry wins: a repeat download of a cached URL returns true without
            // replacing the content, touching the update time or posting another save.
            if (storage.omidJsCache.containsKey(key)) {
                return true;
            }
            storage.omidJsCache.put(key, content);
            storage.omidJsUpdatedAt = currentTime;
        }
        Looper looper = storage.looperProvider.getLooper();
        Handler handler = looper != null ? new Handler(looper) : null;
        handler.post(new OmidJsSaveRunnable(storage, key, content, currentTime));
        return true;
    }
}
