/*
 * Uploads the media user attributes as query parameters of a GET to the fixed "mua" endpoint, and
 * only after a 200 response records the serialized attributes in StorageManager. The in-memory
 * copy and its timestamp are set under storage.lock. The same bytes and time are then handed to
 * MediaUserAttributeSaveRunnable on the storage looper's thread. A failed upload returns false
 * before anything is stored, so TaskWorker retries the upload and storage keeps its previous data.
 */
package com.elvovia.ad.internal.bgtask;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.BeaconUrlBuilder;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.media_user_attribute.MediaUserAttribute;
import com.elvovia.ad.internal.media_user_attribute.MediaUserAttributes;
import com.elvovia.ad.internal.storage.MediaUserAttributeSaveRunnable;
import com.elvovia.ad.internal.storage.StorageManager;
import com.elvovia.ad.internal.util.Result;

import java.util.HashMap;
import java.util.List;

public final class MediaUserAttributeTask extends BackgroundTask {
    @NonNull public final MediaUserAttributes attributes;
    @NonNull public final BeaconUrlBuilder beaconBuilder;
    @NonNull public final HttpClient httpClient;
    @NonNull public final StorageManager storage;

    public MediaUserAttributeTask(
            @NonNull MediaUserAttributes attributes,
            @NonNull BeaconUrlBuilder beaconBuilder,
            @NonNull HttpClient httpClient,
            @NonNull StorageManager storage) {
        super(5);
        this.attributes = attributes;
        this.beaconBuilder = beaconBuilder;
        this.httpClient = httpClient;
        this.storage = storage;
    }

    @Override
    public final boolean run() throws Exception {
        BeaconUrlBuilder builder = this.beaconBuilder;
        HashMap map = new HashMap<>();
        builder.addCommonParams(map);
        List list = this.attributes.attributes;
        // Numbers each pair by list position, so two attributes become k0, v0, k1, v1; an empty
        // list sends only the common parameters.
        for (int i = 0; i < list.size(); i++) {
            map.put("k" + i, ((MediaUserAttribute) list.get(i)).key);
            map.put("v" + i, ((MediaUserAttribute) list.get(i)).value);
        }
        String beaconURI = BeaconUrlBuilder.buildUrl(
                new Uri.Builder().scheme("https").authority("data.adserver.example"), "mua", map);
        Result result = this.httpClient.request(beaconURI, "GET", null, null);
        if (!result.isSuccess) {
            return false;
        }
        if (((HttpResponse) result.value).statusCode != 200) {
            return false;
        }
        StorageManager storage = this.storage;
        final byte[] confData = this.attributes.toBytes();
        // One timestamp is shared by the in-memory update and the posted save, so both record the
        // same update time.
        final long currentTime = System.currentTimeMillis();
        // When toBytes() gives null nothing is stored, yet the task still returns true because the
        // upload itself succeeded.
        if (confData != null) {
            synchronized (storage.lock) {
                storage.mediaUserAttributeData = confData;
                storage.mediaUserAttributeUpdatedAt = currentTime;
            }
            Looper looper = storage.looperProvider.getLooper();
            Handler handler = looper != null ? new Handler(looper) : null;
            handler.post(new MediaUserAttributeSaveRunnable(storage, confData, currentTime));
        }
        return true;
    }
}
