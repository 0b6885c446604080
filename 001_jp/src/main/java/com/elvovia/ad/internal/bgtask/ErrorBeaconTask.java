/*
 * Reports one error to the error host. run() collects query parameters from the ErrorBeacon, its
 * request context and, when present, the ad, then POSTs the serialized error to the "err" path on
 * baseUrls.errorHost. Common parameters are added first from BeaconUrlBuilder, so any key written
 * later with the same name replaces them. Like the other tasks, it counts only a completed request
 * with status 200 as success.
 */
package com.elvovia.ad.internal.bgtask;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.elvovia.ad.AdErrorInfo;
import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.StringBuilderFactory;
import com.elvovia.ad.internal.BeaconUrlBuilder;
import com.elvovia.ad.internal.DetailedError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.base_url.BaseUrlSet;
import com.elvovia.ad.internal.beacon.ErrorBeacon;
import com.elvovia.ad.internal.context.AdRequestContext;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.HashMap;

public final class ErrorBeaconTask extends BackgroundTask {
    @NonNull public final ErrorBeacon beacon;
    @NonNull public final BeaconUrlBuilder beaconBuilder;
    @NonNull public final HttpClient httpClient;
    @NonNull public final AdErrorInfo logger;

    public ErrorBeaconTask(
            @NonNull ErrorBeacon beacon,
            @NonNull BeaconUrlBuilder beaconBuilder,
            @NonNull HttpClient httpClient,
            @NonNull AdErrorInfo logger) {
        super(6);
        this.beacon = beacon;
        this.beaconBuilder = beaconBuilder;
        this.httpClient = httpClient;
        this.logger = logger;
    }

    @Override
    public final boolean run() throws Exception {
        BeaconUrlBuilder builder = this.beaconBuilder;
        ErrorBeacon beacon = this.beacon;
        AdInfo ad = beacon.ad;
        Long impressionTime = beacon.impressionTime;
        HashMap map = new HashMap<>();
        builder.addCommonParams(map);
        AdRequestContext context = beacon.context;
        map.put("ld", context.loadId);
        map.put("sl", context.slotId);
        int formatType = context.formatType;
        // 0 means the format type is missing.
        if (formatType == 0) {
            throw new NullPointerException();
        }
        // Maps the one-based format type to an ad format: 1 and 2 give CUSTOM_LAYOUT, 3 and 4 give
        // VIDEO_REWARD, and any other value throws, which TaskWorker reports without retrying.
        int formatIndex = formatType - 1;
        FiveAdFormat format;
        if (formatIndex == 0 || formatIndex == 1) {
            format = FiveAdFormat.CUSTOM_LAYOUT;
        } else if (formatIndex == 2 || formatIndex == 3) {
            format = FiveAdFormat.VIDEO_REWARD;
        } else {
            throw new RuntimeException();
        }
        map.put("af", Integer.toString(format.rawValue));
        // Only format type 2 adds the isnt flag, so a context with type 2 sends af as
        // CUSTOM_LAYOUT plus isnt=1.
        if (context.formatType == 2) {
            map.put("isnt", "1");
        }
        map.put("ss", beacon.status.isSet() ? "1" : "0");
        ErrorCode errorCode = beacon.error.errorCode;
        // c carries the code from getAdErrorCode(), while dc carries the detailed ErrorCode value
        // of the same error.
        map.put("c", StringBuilderFactory.create("").append(beacon.error.getAdErrorCode().value).toString());
        map.put("dc", "" + errorCode.value);
        DetailedError error = beacon.error;
        ArrayList<Integer> causes = new ArrayList<>();
        // Walks the cause chain from the first cause outward and skips the top error itself. For
        // causes with codes 5 then 7 the cause parameter becomes "5,7", and with no cause it is
        // left out.
        for (DetailedError cause = error.cause; cause != null; cause = cause.cause) {
            causes.add(Integer.valueOf(cause.errorCode.value));
        }
        if (!causes.isEmpty()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(causes.get(0));
            for (int i = 1; i < causes.size(); i++) {
                buffer.append(",");
                buffer.append(causes.get(i));
            }
            map.put("cause", buffer.toString());
        }
        // Ad fields are optional: without an ad, t, at, a, av and cr are left out, while pt is
        // always sent.
        if (ad != null) {
            map.put("t", ad.trackingId);
            map.put("at", "" + ad.adType);
            map.put("a", "" + ad.identity.adId);
            map.put("av", "" + ad.identity.adVersion);
            map.put("cr", "" + ad.identity.creativeId);
        }
        map.put("pt", StringBuilderFactory.create("").append(beacon.playTime).toString());
        if (impressionTime != null) {
            map.put("it", "" + impressionTime);
        }
        if (beacon.context.isCheck) {
            map.put("chk", "1");
        }
        BaseUrlSet baseUrls = builder.baseUrls;
        String beaconURI = BeaconUrlBuilder.buildUrl(
                new Uri.Builder().scheme("https").authority(baseUrls.errorHost), "err", map);
        // The body is the error's byte form from toBytes(), sent alongside the query parameters
        // built above.
        Result result = this.httpClient.request(beaconURI, "POST", this.beacon.error.toBytes(), null);
        if (!result.isSuccess) {
            return false;
        }
        if (((HttpResponse) result.value).statusCode != 200) {
            return false;
        }
        return true;
    }
}
