/*
 * Activates the Open Measurement SDK through OmidApi and creates a partner object once a media
 * config enables it, and starts a script download whenever the config points at a new, uncached
 * URL. Config events are handled on the main looper. Each event with an omid config replaces
 * mediaConfig, may enqueue a download and, while omidState is ACTIVATING, calls activate and then
 * createPartner. omidState starts as ACTIVATING when OmidApi.available is true and as INACTIVE
 * otherwise, and moves from ACTIVATING to INITIALIZED or CREATE_FAILED. onOmidError reports an
 * error and sends the tracker beacons that carry a reason code.
 */
package com.elvovia.ad.internal.omid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.AdErrorInfo;
import com.elvovia.ad.ErrorReporter;
import com.elvovia.ad.internal.BackgroundTaskQueue;
import com.elvovia.ad.internal.PlayerError;
import com.elvovia.ad.internal.StringHasher;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyEvent;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyInfo;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyTracker;
import com.elvovia.ad.internal.bgtask.OmidJsDownloadTask;
import com.elvovia.ad.internal.cache.MediaConfigEvent;
import com.elvovia.ad.internal.cache.OmidCacheListener;
import com.elvovia.ad.internal.media_config.MediaConfigInfo;
import com.elvovia.ad.internal.media_config.MediaConfigItem;
import com.elvovia.ad.internal.storage.StorageManager;
import com.elvovia.ad.internal.util.Result;

import java.util.Iterator;

/**
 OMIDの有効化とOMID JSの取得を管理する
 @param context コンテキスト
 @param storage
 @param bgTaskRunner
 @param errorReporter
 */
public final class OmidController implements OmidCacheListener,
        OmidSessionData.OmidSessionCallback {
    // OMIDが利用できない状態
    private static final int OMID_STATE_INACTIVE = 1;
    // Partner作成済み
    private static final int OMID_STATE_INITIALIZED = 2;
    // 有効化待ち
    private static final int OMID_STATE_ACTIVATING = 3;
    // 有効化またはPartner作成に失敗
    private static final int OMID_STATE_CREATE_FAILED = 4;

    @NonNull
    public final Context context;
    @NonNull
    public final StorageManager storage;
    @NonNull
    public final BackgroundTaskQueue bgTaskRunner;
    /**
     * Guards omidState, which is read and written inside synchronized blocks.
     */
    @NonNull
    public final Object lock = new Object();
    /**
     * Posts onto the main looper, where config events are handled.
     */
    @NonNull
    public final Handler handler;
    @NonNull
    public final AdErrorInfo errorReporter;
    /**
     * Last omid config received; the next one is compared with it to decide whether the script URL
     * changed.
     */
    @Nullable
    public MediaConfigItem mediaConfig;// メディア構成
    /**
     * Holds the partner object returned by createPartner once activation succeeds; null until
     * then.
     */
    @Nullable
    public Object omidSession;
    public int omidState;

    /**
     エラーを報告し、サードパーティトラッカーのイベントURLに理由コードを埋め込んで送信する
     */
    public final void onOmidError(
            int reason,
            @NonNull ThirdPartyInfo thirdPartyInfo,
            @NonNull PlayerError error) {
        // Reports first, then, for each tracker, sends a beacon for every event of type 1 with
        // [REASON] in its URL replaced by the code for reason. Events of other types are skipped,
        // and a URL without [REASON] is sent unchanged.
        ErrorReporter.report(errorReporter, error);
        Iterator<ThirdPartyTracker> iterator = thirdPartyInfo.trackers.iterator();
        while (iterator.hasNext()) {
            for (ThirdPartyEvent event : iterator.next().events) {
                if (event.type == 1) {
                    String url = event.url.replace("[REASON]",
                            Integer.toString(OmidErrorReason.toCode(reason)));
                    bgTaskRunner.sendBeacon(url);
                }
            }
        }
    }

    public OmidController(
            @NonNull Context context,
            @NonNull StorageManager storage,
            @NonNull BackgroundTaskQueue bgTaskRunner,
            @NonNull AdErrorInfo errorReporter) {
        this.context = context;
        this.storage = storage;
        this.bgTaskRunner = bgTaskRunner;
        this.errorReporter = errorReporter;
        // Handler 異なるスレッドとの間でデータ受け渡しを行う場合に、データ受け渡しの中継役を担うオブジェクト
        // Looper スレッドで実行するメッセージループ
        // getMainLooper() アプリメインスレッドの Looper オブジェクトを返す
        this.handler = new Handler(Looper.getMainLooper());
        this.mediaConfig = null;// メディア構成
        this.omidSession = null; // createPartnerで作成したPartner
        // Without the SDK classes the controller stays INACTIVE, so no config can trigger
        // activation.
        this.omidState = OmidApi.available ? OMID_STATE_ACTIVATING : OMID_STATE_INACTIVE;
    }

    @Override
    public final void onMediaConfigLoaded(
            @NonNull
            final MediaConfigEvent event) {
        // メインスレッドで処理する
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Events whose info has no omid config are ignored, and mediaConfig keeps its
                // value.
                MediaConfigInfo mediaConfigInfo = event.mediaConfigInfo;
                if (mediaConfigInfo.omid != null
                        && mediaConfigInfo.omid.config != null) {
                    MediaConfigItem newMediaConfig = mediaConfigInfo.omid.config;
                    MediaConfigItem oldMediaConfig = mediaConfig;
                    mediaConfig = newMediaConfig;
                    // The first config, or one with a different script URL, triggers the cache
                    // check, and an equal URL skips it. Example: configs with URLs A, A, B check
                    // the cache once for A and once for B.
                    if (oldMediaConfig == null
                            || !oldMediaConfig.omidJsUrl.equals(mediaConfig.omidJsUrl)) {
                        /* URLが新しい場合、キャッシュに無ければ
                        OmidJsDownloadTaskを追加 */
                        StorageManager storageManager = storage;
                        String url = mediaConfig.omidJsUrl;
                        // The cache key is the prefix plus the URL's hash, and the storage map is
                        // read under the storage manager's lock.
                        String cacheKey = "omidjs-" + StringHasher.hash(url);
                        // synchronizer:同期
                        String cachedPath = null;
                        synchronized (storageManager.lock) {
                            cachedPath = (String) storageManager.cachedFiles.get(cacheKey);
                        }
                        // Only a missing entry enqueues a download; the task gets the queue's HTTP
                        // client, storage manager and listener.
                        if (cachedPath == null) {// キャッシュ未保存
                            BackgroundTaskQueue bgTaskQueue = bgTaskRunner;
                            String omidJsUrl = mediaConfig.omidJsUrl;
                            bgTaskQueue.taskRunner.enqueue(new OmidJsDownloadTask(omidJsUrl,
                                    bgTaskQueue.httpClient, bgTaskQueue.storageManager, bgTaskQueue.listener));
                        }
                    }
                    // Activation runs only for an enabled config and only while ACTIVATING, so
                    // once it has succeeded or failed, later configs do not retry it.
                    if (mediaConfig.enabled) {
                        synchronized (lock) {
                            if (omidState != OMID_STATE_ACTIVATING) {
                                return;
                            }
                        }
                        // omid開始
                        Object[] objArr = new Object[]{context};
                        // activate is called with a null target and the context; with void.class,
                        // a success carries null.
                        Result result = OmidApi.invokeSafely(OmidApi.activateMethod, void.class,
                                null, objArr);
                        if (!result.isSuccess) {
                            synchronized (lock) {
                                omidState = OMID_STATE_CREATE_FAILED;
                            }
                        } else {// Partner作成
                            // createPartner runs only after activate succeeded; its result, cast
                            // to the Partner class, becomes omidSession.
                            result = OmidApi.invokeSafely(OmidApi.createPartnerMethod,
                                    OmidApi.partnerClass, null,
                                    "ExamplePartner", "2.7.20240214");
                            if (result.isSuccess) {
                                omidSession = result.value;
                                synchronized (lock) {
                                    omidState = OMID_STATE_INITIALIZED;
                                }
                                return;
                            }
                            synchronized (lock) {
                                omidState = OMID_STATE_CREATE_FAILED;
                            }
                        }
                        // Reached when either call fails; result then holds that call's error,
                        // which is reported once.
                        ErrorReporter.report
                                (errorReporter, result.error);
                    }
                }
            }
        });
    }

}
