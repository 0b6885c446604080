/*
 * Sends one beacon as a GET to the URL that BeaconUrlBuilder builds for it. run() returns true
 * only when the request completes with status 200, and TaskWorker.runTasks retries a false result
 * with backoff.
 */
package com.elvovia.ad.internal.bgtask;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.BeaconUrlBuilder;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.Result;

public final class BeaconSendTask extends BackgroundTask {
    @NonNull public final Beacon beacon;
    @NonNull public final BeaconUrlBuilder beaconBuilder;
    @NonNull public final HttpClient httpClient;

    public BeaconSendTask(
            @NonNull Beacon beacon,
            @NonNull BeaconUrlBuilder beaconBuilder,
            @NonNull HttpClient httpClient) {
        super(1);
        this.beacon = beacon;
        this.beaconBuilder = beaconBuilder;
        this.httpClient = httpClient;
    }

    @Override
    public final boolean run() throws Exception {
        String url = this.beaconBuilder.buildBeaconUrl(this.beacon);
        Result result = this.httpClient.request(url, "GET", null, null);
        if (!result.isSuccess) {
            return false;
        }
        // Any other status, including other 2xx codes, counts as failure, so the beacon is sent
        // again later.
        if (((HttpResponse) result.value).statusCode != 200) {
            return false;
        }
        return true;
    }
}
