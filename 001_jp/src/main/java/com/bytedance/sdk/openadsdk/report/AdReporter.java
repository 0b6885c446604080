/*
 * Builds ad analytics events as JSON and hands them to AdEventHelper.EventBuilder for sending.
 * Most public methods place a small detail object, serialised to a string, under one key of a
 * params object and then funnel through dispatchEvent. dispatchEvent adds the ad id and meta on a
 * background task and then builds and sends the event. postTask decides where that work runs: it
 * posts through the main handler, queues on ThreadUtils, or runs inline on a worker thread. Some
 * methods also update AdStateManager or SessionStore, or fire show and click tracking URLs through
 * TrackSender or ReportEvents, and most entry points silently drop a null ad.
 */
package com.bytedance.sdk.openadsdk.report;

import android.text.TextUtils;
import android.util.Log;

import com.bykv.vk.openvk.component.video.api.keys.VideoKeys;
import com.bykv.vk.openvk.preload.falconx.loader.ILoader;
import com.bytedance.JProtect;
import com.bytedance.sdk.component.common.keys.CommonKeys;
import com.bytedance.sdk.component.common.keys.TaskKeys;
import com.bytedance.sdk.component.task.ReportTask;
import com.bytedance.sdk.component.task.TaskExecutor;
import com.bytedance.sdk.component.utils.Logger2;
import com.bytedance.sdk.component.utils.MainHandler;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.core.AdParser;
import com.bytedance.sdk.openadsdk.core.AdStateManager;
import com.bytedance.sdk.openadsdk.core.AppGlobals;
import com.bytedance.sdk.openadsdk.core.SettingsUtil;
import com.bytedance.sdk.openadsdk.core.cache.CacheStore;
import com.bytedance.sdk.openadsdk.core.runtime.SdkRuntime;
import com.bytedance.sdk.openadsdk.core.stats.upload.ReportEvents;
import com.bytedance.sdk.openadsdk.core.stats.upload.ReportEvents.AdParams;
import com.bytedance.sdk.openadsdk.core.stats.upload.ReportEvents.SdkParams;
import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.core.model.ExtraKeys;
import com.bytedance.sdk.openadsdk.core.model.InfoKeys;
import com.bytedance.sdk.openadsdk.core.model.LogKeys;
import com.bytedance.sdk.openadsdk.core.model.ModelKeys;
import com.bytedance.sdk.openadsdk.core.video.params.VideoParams;
import com.bytedance.sdk.openadsdk.event.EventSink;
import com.bytedance.sdk.openadsdk.preload.LoaderHelper;
import com.bytedance.sdk.openadsdk.report.callback.ReportCallback;
import com.bytedance.sdk.openadsdk.report.track.TrackSender;
import com.bytedance.sdk.openadsdk.tracking.DataUtils;
import com.bytedance.sdk.openadsdk.utils.DeviceUtils;
import com.bytedance.sdk.openadsdk.utils.SessionStore;
import com.bytedance.sdk.openadsdk.utils.SlotHelper;
import com.bytedance.sdk.openadsdk.utils.ThreadUtils;
import com.bytedance.sdk.openadsdk.utils.TimeInfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static reporting entry points and no fields, so calls share no state here beyond what
 * the called helpers keep; the nested Detail class groups resource reports whose tag comes from
 * SlotHelper.
 */
public class AdReporter {

    /**
     * Looks the class up by its own name, which loads and initialises it; the
     * ClassNotFoundException is swallowed so callers need no handling.
     */
    public static void initClass() {
        try {
            Class.forName(AdReporter.class.getName());
        } catch (ClassNotFoundException ignored) {
        }
    }

    /**
     * The caller's time is stored inside params, while the event itself is stamped with the
     * current time. The nested object holds the video id and style; if reading them throws (for
     * example getVideo() returning null), the message is logged and the event still goes out with
     * whatever keys were written before the failure.
     */
    public static void reportEvent(long time, AdModel ad, String tag) {
        if (ad == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            JSONObject extra = new JSONObject();
            params.put(CommonKeys.decode(""), time);
            extra.put(CommonKeys.decode(""), ad.getVideo().getId());
            extra.put(CommonKeys.decode(""), ad.getStyle());
            params.put(CommonKeys.decode(""), extra.toString());
        } catch (Exception e) {
            Logger2.d(e.getMessage());
        }
        dispatchEvent(System.currentTimeMillis(), ad, tag, CommonKeys.decode(""), params);
    }

    /**
     * Passes a fresh empty params object rather than null, so dispatchEvent still has an object to
     * add the ad id and meta to.
     */
    @JProtect
    private static void dispatchEmpty(long time, AdModel ad, String tag, String label) {
        dispatchEvent(time, ad, tag, label, new JSONObject());
    }

    /**
     * Builds and sends on the calling thread without postTask, and unlike dispatchEvent it does
     * not add the ad id or meta to params; params is passed through exactly as given, and the
     * value and ids come straight from the ad.
     */
    public static void sendAdEvent(long time, AdModel ad, String tag, String label, JSONObject params, ExtraCallback extraCallback, ReportCallback reportCallback) {
        if (ad == null) {
            return;
        }
        new AdEventHelper.EventBuilder(time, ad).value(ad.getLogValue()).requestId(ad.getRequestId()).adId(ad.getAdId()).adInfo(ad.getAdInfo()).tag(tag).label(label).params(params).send(reportCallback);
    }

    /**
     * A null task is ignored. A task submitted from a worker thread runs synchronously inside this
     * call, so the report is finished before postTask returns and any exception its body does not
     * catch reaches the caller.
     */
    public static void postTask(final ReportTask task) {
        if (task == null) {
            return;
        }
        // Either hand the task over via the main thread, queue it, or run it in place.
        if (ThreadUtils.needsMainLooper()) {
            // The posted runnable only forwards the task to ThreadUtils.execute with the same
            // argument 10 as the queued branch; the report body itself is not run by this
            // runnable.
            MainHandler.get().post(new Runnable() {
                @Override
                public void run() {
                    ThreadUtils.execute(task, 10);
                }
            });
        } else if (!ThreadUtils.isWorkerThread()) {
            ThreadUtils.execute(task, 10);
        } else {
            task.run();
        }
    }

    /**
     * Slots carrying bid markup (non-empty getBidAdm) produce no report at all; a null slot still
     * reports, with an empty code id passed to reportCachedAd.
     */
    public static void reportSlotRequest(AdSlot adSlot) {
        String codeId;
        if (adSlot == null) {
            codeId = "";
        } else {
            if (!TextUtils.isEmpty(adSlot.getBidAdm())) {
                return;
            }
            codeId = adSlot.getCodeId();
        }
        reportCachedAd(codeId);
    }

    /**
     * Fires the ad's show tracking URLs only when SettingsUtil returns a non-empty config for the
     * app context; in that case ad must be non-null, since getShowTracks is called on it directly.
     */
    public static void reportAppInfo(AdModel ad) {
        if (!TextUtils.isEmpty(SettingsUtil.getConfig(AppGlobals.getContext()))) {
            TrackSender.send(DataUtils.build(ad.getShowTracks(), true));
        }
    }

    /**
     * Nests video id and style and forwards through reportAdFormat to dispatchEvent; an exception
     * while reading the video is logged and the event is still sent.
     */
    public static void reportAction(AdModel ad, String tag) {
        if (ad == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            JSONObject extra = new JSONObject();
            extra.putOpt(AdParams.decode(""), ad.getVideo().getId());
            extra.putOpt(AdParams.decode(""), ad.getStyle());
            params.putOpt(AdParams.decode(""), extra.toString());
        } catch (Exception e) {
            Logger2.d(e.getMessage());
        }
        reportAdFormat(ad, tag, AdParams.decode(""), params);
    }

    /**
     * The nested object holds a fixed decoded string, a literal 0 and the caller's value; any JSON
     * failure is ignored without logging and the event is still dispatched.
     */
    public static void reportIntValue(AdModel ad, String tag, int value) {
        if (ad == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            JSONObject extra = new JSONObject();
            extra.putOpt(AdParams.decode(""), AdParams.decode(""));
            extra.putOpt(AdParams.decode(""), 0);
            extra.putOpt(AdParams.decode(""), value);
            params.putOpt(AdParams.decode(""), extra.toString());
        } catch (Exception ignored) {
        }
        reportAdFormat(ad, tag, AdParams.decode(""), params);
    }

    /**
     * Delegates with an empty message, which reportPlayStateWithMessage then leaves out of the
     * nested object.
     */
    public static void reportPlayState(AdModel ad, String tag, int code, int state, boolean flag) {
        reportPlayStateWithMessage(ad, tag, code, state, flag, "");
    }

    /**
     * Only ads whose getAdType() is 2 are reported; null ads and other types produce nothing. The
     * message key appears only for a non-empty message, and the render config string only for
     * state 2 or 5, so state 3 carries just code, state and flag.
     */
    public static void reportPlayStateWithMessage(AdModel ad, String tag, int code, int state, boolean flag, String message) {
        if (ad != null && ad.getAdType() == 2) {
            JSONObject params = new JSONObject();
            try {
                JSONObject extra = new JSONObject();
                extra.put(VideoKeys.decode(""), code);
                extra.put(VideoKeys.decode(""), state);
                extra.put(VideoKeys.decode(""), flag);
                if (!TextUtils.isEmpty(message)) {
                    extra.put(VideoKeys.decode(""), message);
                }
                if (state == 2 || state == 5) {
                    extra.put(VideoKeys.decode(""), ad.getRenderConfig().toString());
                }
                params.put(VideoKeys.decode(""), extra.toString());
            } catch (Exception ignored) {
            }
            dispatchEvent(System.currentTimeMillis(), ad, tag, VideoKeys.decode(""), params);
        }
    }

    /**
     * No null check here: params are built first and dispatchEvent then discards a null ad. The
     * catch covers Throwable, so even an Error while building is logged and the event is still
     * dispatched.
     */
    public static void reportCodeDuration(AdModel ad, String tag, int code, long duration) {
        JSONObject params = new JSONObject();
        try {
            JSONObject extra = new JSONObject();
            extra.put(VideoKeys.decode(""), code);
            extra.put(VideoParams.decode(""), duration);
            params.put(VideoParams.decode(""), extra.toString());
        } catch (Throwable e) {
            Logger2.d(e.toString());
        }
        dispatchEvent(System.currentTimeMillis(), ad, tag, VideoParams.decode(""), params);
    }

    /**
     * Writes value into the caller's params object itself (a new one when null), so the caller
     * sees the added key afterwards; reportNamedJson then nests the whole object as a string.
     */
    public static void reportIntWithExtras(AdModel ad, String tag, int value, JSONObject params) {
        if (params == null) {
            params = new JSONObject();
        }
        try {
            params.put(CommonKeys.decode(""), value);
        } catch (JSONException ignored) {
        }
        reportNamedJson(ad, tag, CommonKeys.decode(""), params);
    }

    /**
     * Same nested video id and style as reportAction, plus the caller's time as a top-level param;
     * read failures are logged and the event still goes through reportAdFormat.
     */
    public static void reportActionTime(AdModel ad, String tag, long time) {
        if (ad == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            JSONObject extra = new JSONObject();
            extra.putOpt(ModelKeys.decode(""), ad.getVideo().getId());
            extra.putOpt(ModelKeys.decode(""), ad.getStyle());
            params.putOpt(ModelKeys.decode(""), extra.toString());
            params.put(ModelKeys.decode(""), time);
        } catch (Exception e) {
            Logger2.d(e.getMessage());
        }
        reportAdFormat(ad, tag, ModelKeys.decode(""), params);
    }

    /**
     * The duration is capped at 600000, so 750000 is sent as 600000 while 12000 is sent unchanged.
     * A negative progress leaves its key out entirely, while 0 is still written; the slot type and
     * state always go into the nested object.
     */
    public static void reportProgress(AdModel ad, String tag, long duration, int progress, int state) {
        if (ad == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            JSONObject extra = new JSONObject();
            extra.putOpt(InfoKeys.decode(""), InfoKeys.decode(""));
            extra.putOpt(InfoKeys.decode(""), 0);
            extra.putOpt(InfoKeys.decode(""), ad.getSlotType());
            extra.put(InfoKeys.decode(""), state);
            if (progress >= 0) {
                extra.putOpt(VideoParams.decode(""), progress);
            }
            params.putOpt(InfoKeys.decode(""), extra.toString());
            params.put(InfoKeys.decode(""), Math.min(duration, 600000L));
        } catch (Exception ignored) {
        }
        reportAdFormat(ad, tag, VideoParams.decode(""), params);
    }

    /**
     * Nested object carries video id, style, the caller's code and message; the time is a
     * top-level param. A failure part-way is logged and whatever was written is still sent.
     */
    public static void reportTimedEvent(AdModel ad, String tag, long time, int code, String message) {
        if (ad == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            JSONObject extra = new JSONObject();
            extra.putOpt(ModelKeys.decode(""), ad.getVideo().getId());
            extra.putOpt(ModelKeys.decode(""), ad.getStyle());
            extra.put(InfoKeys.decode(""), code);
            extra.put(InfoKeys.decode(""), message);
            params.putOpt(InfoKeys.decode(""), extra.toString());
            params.put(InfoKeys.decode(""), time);
        } catch (Exception e) {
            Logger2.d(e.getMessage());
        }
        reportAdFormat(ad, tag, InfoKeys.decode(""), params);
    }

    /**
     * The event timestamp is taken on the calling thread before posting, so queueing delay does
     * not shift it. A time of -1 leaves the time key out, which is how reportUntimedJson uses
     * this; a null extra sends the string of an empty object instead.
     */
    public static void reportTimedJson(final AdModel ad, final String label, final long time, final JSONObject extra) {
        if (ad == null) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        postTask(new ReportTask(TaskKeys.decode("")) {
            @Override
            public void run() {
                JSONObject params = new JSONObject();
                try {
                    if (time != -1L) {
                        params.put(AdParams.decode(""), time);
                    }
                    String key;
                    String value;
                    if (extra != null) {
                        key = VideoKeys.decode("");
                        value = extra.toString();
                    } else {
                        key = VideoKeys.decode("");
                        value = new JSONObject().toString();
                    }
                    params.put(key, value);
                } catch (Exception e) {
                    Logger2.e(AdParams.decode(""), e.getMessage());
                }
                // Goes through sendAdEvent rather than dispatchEvent, so the ad id and meta are
                // not added to params, and the tag is a fixed decoded value while the caller's
                // label is used as the label.
                AdReporter.sendAdEvent(currentTimeMillis, ad, VideoKeys.decode(""), label, params, null, null);
            }
        });
    }

    /**
     * The null check runs inside the task, so a null ad still costs a posted task. Success is
     * encoded as 1 and failure as 2 in the nested state object.
     */
    public static void reportBoolean(final AdModel ad, final String tag, final long time, final boolean success) {
        postTask(new ReportTask(TaskKeys.decode("")) {
            @Override
            public void run() {
                if (ad == null) {
                    return;
                }
                JSONObject state = new JSONObject();
                JSONObject params = new JSONObject();
                try {
                    state.put(TaskKeys.decode(""), success ? 1 : 2);
                    params.put(TaskKeys.decode(""), state.toString());
                    params.put(TaskKeys.decode(""), time);
                } catch (Throwable e) {
                    Logger2.d(e.toString());
                }
                AdReporter.dispatchEvent(System.currentTimeMillis(), ad, tag, VideoParams.decode(""), params);
            }
        });
    }

    /**
     * elapsed() is read on the calling thread at call time, while timeInfo.start is read later on
     * the task thread; timeInfo must be non-null because elapsed() is called before posting.
     */
    public static void reportDurationInfo(final AdModel ad, final String tag, final TimeInfo timeInfo) {
        if (ad == null) {
            return;
        }
        final long elapsed = timeInfo.elapsed();
        postTask(new ReportTask(TaskKeys.decode("")) {
            @Override
            public void run() {
                JSONObject info = new JSONObject();
                JSONObject params = new JSONObject();
                try {
                    info.put(VideoKeys.decode(""), elapsed);
                    info.put(VideoKeys.decode(""), timeInfo.start);
                    // The cached flag (1 or 0 from isCached) is added only for one specific tag; a
                    // null tag throws here, the Throwable is ignored, and params goes out without
                    // the nested info.
                    if (tag.equals(VideoKeys.decode(""))) {
                        info.put(VideoKeys.decode(""), ad.isCached() ? 1 : 0);
                    }
                    params.put(VideoKeys.decode(""), info.toString());
                } catch (Throwable ignored) {
                }
                AdReporter.dispatchEvent(System.currentTimeMillis(), ad, tag, VideoKeys.decode(""), params);
            }
        });
    }

    /**
     * Sends an event with empty params apart from the ad id and meta that dispatchEvent adds.
     */
    public static void reportSimple(AdModel ad, String tag, String label) {
        if (ad == null) {
            return;
        }
        dispatchEmpty(System.currentTimeMillis(), ad, tag, label);
    }

    /**
     * A null extra is replaced by a new object. extraCallback.fill runs only for two specific
     * labels and a non-null callback, writing into extra (the caller's own object when one was
     * given) before it is serialised.
     */
    public static void reportExtendedEvent(AdModel ad, String tag, String label, long duration, int count, JSONObject extra, ExtraCallback extraCallback) {
        if (ad == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(VideoParams.decode(""), duration);
            params.put(VideoParams.decode(""), count);
            if (extra == null) {
                extra = new JSONObject();
            }
            if ((VideoParams.decode("").equals(label) || VideoParams.decode("").equals(label)) && extraCallback != null) {
                extraCallback.fill(extra);
            }
            params.put(VideoParams.decode(""), extra.toString());
        } catch (Throwable ignored) {
        }
        dispatchEvent(System.currentTimeMillis(), ad, tag, label, params);
    }

    /**
     * Both ad and extra must be non-null; if either is null no event is sent at all.
     */
    public static void reportLongJson(AdModel ad, String tag, String label, long time, JSONObject extra) {
        if (ad != null && extra != null) {
            JSONObject params = new JSONObject();
            try {
                params.put(ModelKeys.decode(""), time);
                params.put(ModelKeys.decode(""), extra.toString());
            } catch (Exception e) {
                Logger2.e(ModelKeys.decode(""), e.getMessage());
            }
            dispatchEvent(System.currentTimeMillis(), ad, tag, label, params);
        }
    }

    /**
     * The event time is captured before posting; all merging, tracking and state recording happen
     * later on the task. Unlike dispatchEvent, this path sets category, value and extValue and
     * does not add the ad id or meta.
     */
    @JProtect
    public static void reportAdDetail(final AdModel ad, final String category, final String tag, final String label, final long value, final long extValue, final JSONObject params) {
        if (ad == null) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        postTask(new ReportTask(TaskKeys.decode("")) {
            @Override
            public void run() {
                // With null params nothing is merged, tracked or recorded, and the event is still
                // sent with null params.
                if (params != null) {
                    JSONObject extra = new JSONObject();
                    try {
                        // Starts from the JSON string already stored in params under this key, so
                        // earlier extras are kept and merged; a missing value leaves an empty
                        // object, and an unparsable string throws and skips the rest of this
                        // block, which the outer catch ignores.
                        String saved = params.optString(SdkParams.decode(""), null);
                        if (saved != null) {
                            extra = new JSONObject(saved);
                        }
                        // Device info from DeviceUtils is merged in for every label except one;
                        // for that label the extra object is written back unchanged.
                        if (!SdkParams.decode("").equals(label)) {
                            extra.put(SdkParams.decode(""), DeviceUtils.getDeviceInfo(AppGlobals.getContext()).toString());
                        }
                        params.put(SdkParams.decode(""), extra.toString());
                        params.put(SdkParams.decode(""), tag);
                        // For one specific label this records the event in AdStateManager,
                        // computes the age, and fires click tracking URLs when SettingsUtil
                        // returns a non-empty config.
                        if (SdkParams.decode("").equals(label)) {
                            AdStateManager.recordEvent(ad);
                            String timeText = params.optString(SdkParams.decode(""));
                            // Age in whole seconds: the current time divided by 1000 minus the
                            // parsed time, so 5000 against a parsed 4940 gives 60.0; a zero or
                            // negative result is written as 0.
                            float floatValue = Double.valueOf(System.currentTimeMillis() / 1000L - AdModel.parseTime(timeText)).floatValue();
                            params.putOpt(SdkParams.decode(""), !(floatValue > 0.0F) ? 0.0F : floatValue);
                            if (!TextUtils.isEmpty(SettingsUtil.getConfig(AppGlobals.getContext()))) {
                                if (ad != null) {
                                    TrackSender.send(DataUtils.build(ad.getClickTracks(), true));
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // value and extValue are sent as decimal strings, so 5 becomes "5"; params may be
                // the caller's object, now carrying the merged extra and tag.
                new AdEventHelper.EventBuilder(currentTimeMillis, ad).category(category).tag(tag).label(label).value(String.valueOf(value)).extValue(String.valueOf(extValue)).adInfo(ad.getAdInfo()).params(params).requestId(ad.getRequestId()).send(null);
            }
        });
    }

    /**
     * Map entries are copied first and the ad's ext info is written afterwards, so it replaces a
     * map entry under the same key; null map values remove the key under org.json put rules.
     * Errors are ignored and the event is still sent.
     */
    public static void reportMapData(AdModel ad, String tag, String label, Map<String, Object> values) {
        if (ad == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            JSONObject extra = new JSONObject();
            if (values != null) {
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    extra.put(entry.getKey(), entry.getValue());
                }
            }
            extra.put(LogKeys.decode(""), ad.getExtInfo());
            params.put(LogKeys.decode(""), extra.toString());
        } catch (Exception ignored) {
        }
        dispatchEvent(System.currentTimeMillis(), ad, tag, label, params);
    }

    /**
     * With extra present, its string goes in one key and one of its fields, if present, is also
     * copied to the top level; a null extra sends empty params.
     */
    public static void reportStateJson(AdModel ad, String tag, String label, JSONObject extra) {
        if (ad == null) {
            return;
        }
        if (extra != null) {
            JSONObject params = new JSONObject();
            try {
                params.put(VideoKeys.decode(""), extra.toString());
                if (extra.has(VideoKeys.decode(""))) {
                    params.put(VideoKeys.decode(""), extra.get(VideoKeys.decode("")));
                }
            } catch (Exception e) {
                Logger2.e(VideoKeys.decode(""), e.getMessage());
            }
            dispatchEvent(System.currentTimeMillis(), ad, tag, label, params);
        } else {
            dispatchEmpty(System.currentTimeMillis(), ad, tag, label);
        }
        // Runs on the calling thread after dispatch was only handed to postTask, so AdStateManager
        // may record this before the event itself has been sent.
        if (VideoKeys.decode("").equals(label)) {
            AdStateManager.recordEvent(ad);
        }
    }

    /**
     * extra is optional but the time key is always written; JSON failures are ignored and the
     * event still goes out.
     */
    public static void reportJsonWithTime(AdModel ad, String tag, String label, JSONObject extra, long time) {
        if (ad == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            if (extra != null) {
                params.put(LogKeys.decode(""), extra.toString());
            }
            params.put(LogKeys.decode(""), time);
        } catch (Exception ignored) {
        }
        dispatchEvent(System.currentTimeMillis(), ad, tag, label, params);
    }

    /**
     * The event time is captured before posting; everything else, including state recording,
     * tracking and the runtime refresh, happens on the task.
     */
    @JProtect
    public static void reportAdStats(final AdModel ad, final String tag, final JSONObject extra) {
        if (ad == null) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        postTask(new ReportTask(ExtraKeys.decode("")) {
            @Override
            public void run() {
                JSONObject params = null;
                try {
                    // recordStats runs before params is assigned; if it throws, params stays null
                    // and the event below is still sent, with no params.
                    AdStateManager.recordStats(ad);
                    params = new JSONObject();
                    // When the caller supplies extra, that object itself gets slot type, position
                    // and the settings lookup for the rit id; otherwise a fresh object carries the
                    // same three fields under another key.
                    if (extra != null) {
                        extra.put(ExtraKeys.decode(""), ad.getSlotType());
                        extra.put(ExtraKeys.decode(""), ad.getPosition());
                        extra.put(ExtraKeys.decode(""), AppGlobals.getSettings().lookup(String.valueOf(ad.getRitId())));
                        params.put(CommonKeys.decode(""), extra.toString());
                    } else {
                        JSONObject info = new JSONObject();
                        info.put(ExtraKeys.decode(""), ad.getSlotType());
                        info.put(ExtraKeys.decode(""), ad.getPosition());
                        info.put(ExtraKeys.decode(""), AppGlobals.getSettings().lookup(String.valueOf(ad.getRitId())));
                        params.put(ExtraKeys.decode(""), info.toString());
                    }
                    params.putOpt(ExtraKeys.decode(""), ad.getAdId());
                    // Age in seconds since creation: a current time of 5000 s against a create
                    // time of 4880 gives 120.0, and a create time in the future gives 0.
                    float floatValue = Double.valueOf(System.currentTimeMillis() / 1000L - ad.getCreateTime()).floatValue();
                    params.putOpt(ExtraKeys.decode(""), !(floatValue > 0.0F) ? 0.0F : floatValue);
                    params.putOpt(ExtraKeys.decode(""), ad.getMeta());
                    String price = ad.getPrice();
                    // Price is scaled by 100000 and rounded, so "0.25" becomes 25000; an
                    // unparsable price writes 0 under a different key and logs the error.
                    if (!TextUtils.isEmpty(price) && !TextUtils.isEmpty(price)) {
                        try {
                            int round = Math.round(Float.parseFloat(price) * 100000.0F);
                            params.put(ExtraKeys.decode(""), round);
                        } catch (Throwable e) {
                            params.put(CommonKeys.decode(""), 0);
                            Logger2.e(CommonKeys.decode(""), e.getMessage());
                        }
                    }
                    if (ad.getMediaExtra() != null) {
                        try {
                            Object type = ad.getMediaExtra().get(ExtraKeys.decode(""));
                            // Only when the media extra's type parses as integer 2 is the amount
                            // scaled the same way, so "1.5" becomes 150000; a non-integer type
                            // throws and is logged.
                            if (type != null && Integer.parseInt(type.toString()) == 2) {
                                Object amount = ad.getMediaExtra().get(ExtraKeys.decode(""));
                                if (amount != null) {
                                    params.put(ExtraKeys.decode(""), Math.round(Double.parseDouble(amount.toString()) * 100000.0));
                                }
                            }
                        } catch (Throwable e) {
                            Logger2.log(CommonKeys.decode(""), CommonKeys.decode(""), e);
                        }
                    }
                    // Sits inside the same try as the fields above, so AdStatsRecorder.record is
                    // skipped if any earlier step throws an uncaught exception.
                    AdStatsRecorder.record(ad, tag);
                } catch (Exception ignored) {
                }
                new AdEventHelper.EventBuilder(currentTimeMillis, ad).tag(tag).label(ExtraKeys.decode("")).value(ad.getLogValue()).adInfo(ad.getAdInfo()).params(params).requestId(ad.getRequestId()).send(null);
                // Show tracking fires only for ads not yet marked reported: SDK-tracked ads go
                // through ReportEvents.submit, others through reportAppInfo, which also needs a
                // non-empty config.
                if (!ad.isReported()) {
                    if (ad.isSdkTracked()) {
                        ReportEvents.submit(ad.getShowTracks(), new SdkParams(ExtraKeys.decode(""), ad));
                    } else {
                        AdReporter.reportAppInfo(ad);
                    }
                }
                // Runs after every event from this task, whether or not tracking fired.
                SdkRuntime.refresh();
            }
        });
    }

    /**
     * The ad null check runs inside the task; the four flags and value go into one nested object,
     * and failures leave params without it.
     */
    public static void reportFlags(final AdModel ad, final String tag, final boolean firstFlag, final boolean secondFlag, final boolean thirdFlag, final boolean fourthFlag, final int value) {
        postTask(new ReportTask(CommonKeys.decode("")) {
            @Override
            public void run() {
                if (ad == null) {
                    return;
                }
                JSONObject params = new JSONObject();
                try {
                    JSONObject flags = new JSONObject();
                    flags.put(ModelKeys.decode(""), firstFlag);
                    flags.put(ModelKeys.decode(""), secondFlag);
                    flags.put(ModelKeys.decode(""), thirdFlag);
                    flags.put(ModelKeys.decode(""), fourthFlag);
                    flags.put(ModelKeys.decode(""), value);
                    params.put(ModelKeys.decode(""), flags.toString());
                } catch (Throwable ignored) {
                }
                AdReporter.dispatchEvent(System.currentTimeMillis(), ad, tag, ModelKeys.decode(""), params);
            }
        });
    }

    /**
     * Replays the session ad saved in SessionStore if it was saved within the last 600000 ms;
     * otherwise the stored session is cleared. The event time is captured before posting.
     */
    public static void reportCachedAd(final String codeId) {
        final long currentTimeMillis = System.currentTimeMillis();
        postTask(new ReportTask(TaskKeys.decode("")) {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    JSONObject extra = new JSONObject();
                    extra.put(CommonKeys.decode(""), codeId);
                    params.put(CommonKeys.decode(""), extra.toString());
                    long elapsed = System.currentTimeMillis() - SessionStore.getSavedTime();
                    // For example an entry saved 300000 ms ago is sent with that elapsed value;
                    // one 700000 ms old, or with a negative difference because the clock moved
                    // back, is cleared instead.
                    if (elapsed <= 600000L && elapsed >= 0L) {
                        params.put(CommonKeys.decode(""), elapsed);
                        // A parse failure is swallowed by the outer catch, and a null parsed ad
                        // returns; neither case clears SessionStore.
                        AdModel ad = AdParser.parse(new JSONObject(SessionStore.getAdJson()));
                        if (ad == null) {
                            return;
                        }
                        AdReporter.sendAdEvent(currentTimeMillis, ad, SessionStore.getTag(), SdkParams.decode(""), params, null, null);
                    } else {
                        SessionStore.clear();
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Plain pass-through to CacheStore; nothing is reported.
     */
    public static void cacheValue(String key, long value) {
        CacheStore.put(key, value);
    }

    /**
     * Event time is captured before posting; the null ad check, params building and any tracking
     * happen on the task.
     */
    @JProtect
    public static void reportAdEvent(final String label, final AdModel ad, final InfoKeys info, final String tag, final boolean flag, final Map<String, Object> extras, final int mode) {
        final long currentTimeMillis = System.currentTimeMillis();
        postTask(new ReportTask(TaskKeys.decode("")) {
            @Override
            public void run() {
                if (ad == null) {
                    return;
                }
                JSONObject params = new JSONObject();
                try {
                    // Without info only the ad id, age and meta are written; with info its JSON
                    // becomes the nested object and gets the flag.
                    if (info != null) {
                        JSONObject extra = info.toJson();
                        extra.put(ExtraKeys.decode(""), flag);
                        // Mode is written only when it is 1 or 2, so 0 or 3 leave the key out.
                        if (mode >= 1 && mode <= 2) {
                            extra.put(ExtraKeys.decode(""), mode);
                        }
                        // One key of extras is lifted to the top-level params when present, and
                        // the loop copies every entry except the one matching the skipped key into
                        // the nested object.
                        if (extras != null) {
                            if (extras.containsKey(ExtraKeys.decode(""))) {
                                params.put(ExtraKeys.decode(""), extras.get(ExtraKeys.decode("")));
                            }
                            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                                if (ExtraKeys.decode("").equals(entry.getKey())) {
                                    continue;
                                }
                                extra.put(entry.getKey(), entry.getValue());
                            }
                        }
                        extra.put(ExtraKeys.decode(""), ad.getSlotType());
                        // A null tag throws here and the exception is ignored, so params goes out
                        // without the nested object, ad id, age and meta.
                        if (tag.equals(ExtraKeys.decode(""))) {
                            extra.put(ExtraKeys.decode(""), ad.isCached() ? 1 : 0);
                        }
                        params.put(ExtraKeys.decode(""), extra.toString());
                    }
                    params.putOpt(ExtraKeys.decode(""), ad.getAdId());
                    float floatValue = Double.valueOf(System.currentTimeMillis() / 1000L - ad.getCreateTime()).floatValue();
                    params.putOpt(ExtraKeys.decode(""), !(floatValue > 0.0F) ? 0.0F : floatValue);
                    params.putOpt(ExtraKeys.decode(""), ad.getMeta());
                } catch (Exception ignored) {
                }
                new AdEventHelper.EventBuilder(currentTimeMillis, ad).tag(tag).label(label).value(ad.getLogValue()).adInfo(ad.getAdInfo()).params(params).requestId(ad.getRequestId()).send(null);
                // Click tracking URLs fire only for one specific label and a non-empty config; a
                // separate label check records the event in AdStateManager after sending.
                if (!TextUtils.isEmpty(SettingsUtil.getConfig(AppGlobals.getContext())) && ExtraKeys.decode("").equals(label)) {
                    TrackSender.send(DataUtils.build(ad.getClickTracks(), true));
                }
                if (ExtraKeys.decode("").equals(label)) {
                    AdStateManager.recordEvent(ad);
                }
            }
        });
    }

    /**
     * Nothing is posted unless the ad and callback are non-null and the callback reports itself
     * enabled; the event time is captured before posting.
     */
    @JProtect
    public static void reportLinkEvent(final String value, final AdModel ad, final String tag, final ExtraCallback extraCallback) {
        if (ad != null && extraCallback != null && extraCallback.isEnabled()) {
            final long currentTimeMillis = System.currentTimeMillis();
            postTask(new ReportTask(ExtraKeys.decode("")) {
                @Override
                public void run() {
                    JSONObject params = new JSONObject();
                    try {
                        params.put(CommonKeys.decode(""), value);
                        // The callback's own extra object receives the cached flag for one tag, so
                        // the callback sees that key afterwards.
                        if (extraCallback != null && extraCallback.getExtra() != null) {
                            JSONObject extra = extraCallback.getExtra();
                            if (tag.equals(ExtraKeys.decode(""))) {
                                extra.put(ExtraKeys.decode(""), ad.isCached() ? 1 : 0);
                            }
                            params.put(ExtraKeys.decode(""), extra.toString());
                        }
                    } catch (Throwable ignored) {
                    }
                    AdReporter.dispatchEvent(currentTimeMillis, ad, tag, CommonKeys.decode(""), params);
                }
            });
        }
    }

    /**
     * No ad check here; dispatchEvent drops a null ad. A null map leaves params empty, and a
     * failed copy also leaves the nested key out.
     */
    public static void reportMapEvent(String label, AdModel ad, String tag, Map<String, Object> values) {
        JSONObject params = new JSONObject();
        if (values != null) {
            try {
                JSONObject extra = new JSONObject();
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    extra.put(entry.getKey(), entry.getValue());
                }
                params.put(CommonKeys.decode(""), extra.toString());
            } catch (Exception ignored) {
            }
        }
        dispatchEvent(System.currentTimeMillis(), ad, tag, label, params);
    }

    /**
     * Uses TaskExecutor directly rather than postTask and involves no ad: an empty params object
     * is sent through EventSink under a fixed decoded name.
     */
    public static void sendSdkEvent() {
        TaskExecutor.execute(new ReportTask(TaskKeys.decode("")) {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    EventSink.get().send(AdParams.decode(""), params);
                } catch (Throwable e) {
                    Logger2.e(AdParams.decode(""), e.getMessage());
                }
            }
        });
    }

    /**
     * Central path for most reports: drops a null ad, then on a posted task adds the ad id and
     * meta into params and builds the event with the given time, tag and label plus the ad's log
     * value, ad info and request id.
     */
    @JProtect
    private static void dispatchEvent(final long time, final AdModel ad, final String tag, final String label, final JSONObject params) {
        if (ad == null) {
            return;
        }
        postTask(new ReportTask(InfoKeys.decode("")) {
            @Override
            public void run() {
                try {
                    // The caller's params object is mutated on the task thread; a null params is
                    // noted in the log and the event is still built, with null params.
                    if (params != null) {
                        params.putOpt(TaskKeys.decode(""), ad.getAdId());
                        params.putOpt(TaskKeys.decode(""), ad.getMeta());
                    } else {
                        Logger2.note(ModelKeys.decode(""), ModelKeys.decode(""));
                    }
                } catch (Exception ignored) {
                }
                new AdEventHelper.EventBuilder(time, ad).tag(tag).label(label).value(ad.getLogValue()).adInfo(ad.getAdInfo()).params(params).requestId(ad.getRequestId()).send(null);
            }
        });
    }

    /**
     * The null ad check runs inside the task; native ad type and slot type go into one nested
     * object.
     */
    public static void reportNativeType(final AdModel ad, final String tag) {
        postTask(new ReportTask(TaskKeys.decode("")) {
            @Override
            public void run() {
                if (ad == null) {
                    return;
                }
                JSONObject info = new JSONObject();
                JSONObject params = new JSONObject();
                try {
                    // If getNativeAd() returns null the Throwable is logged and the event is still
                    // dispatched without the nested info.
                    info.put(ExtraKeys.decode(""), ad.getNativeAd().getNativeAdType());
                    info.put(ExtraKeys.decode(""), ad.getSlotType());
                    params.put(ExtraKeys.decode(""), info.toString());
                } catch (Throwable e) {
                    Logger2.d(e.toString());
                }
                AdReporter.dispatchEvent(System.currentTimeMillis(), ad, tag, ExtraKeys.decode(""), params);
            }
        });
    }

    /**
     * Same shape as reportIntWithExtras: the caller's params receives value and is then nested as
     * a string by reportNamedJson.
     */
    public static void reportCodeWithExtras(AdModel ad, String tag, int value, JSONObject params) {
        if (params == null) {
            params = new JSONObject();
        }
        try {
            params.put(CommonKeys.decode(""), value);
        } catch (JSONException ignored) {
        }
        reportNamedJson(ad, tag, CommonKeys.decode(""), params);
    }

    /**
     * Only durations strictly between 0 and 200000 are dispatched, so 150000 is sent while 0 and
     * 200000 are dropped; the JSON is built before that check either way.
     */
    public static void reportDurationMs(final AdModel ad, final String tag, final long duration) {
        if (ad == null) {
            return;
        }
        postTask(new ReportTask(TaskKeys.decode("")) {
            @Override
            public void run() {
                JSONObject info = new JSONObject();
                JSONObject params = new JSONObject();
                try {
                    info.put(ExtraKeys.decode(""), duration);
                    params.put(ExtraKeys.decode(""), info.toString());
                } catch (Throwable ignored) {
                }
                if (duration > 0L && duration < 200000L) {
                    AdReporter.dispatchEvent(System.currentTimeMillis(), ad, tag, ExtraKeys.decode(""), params);
                }
            }
        });
    }

    /**
     * The event time and elapsed value are captured on the calling thread, so timeInfo must be
     * non-null; the settings check happens later on the task.
     */
    @JProtect
    public static void reportStageTime(final AdModel ad, final String tag, TimeInfo timeInfo) {
        if (ad == null) {
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        final long elapsed = timeInfo.elapsed();
        postTask(new ReportTask(ModelKeys.decode("")) {
            @Override
            public void run() {
                // When settings report disabled, the task ends here and nothing is sent.
                if (!AppGlobals.getSettings().isEnabled()) {
                    return;
                }
                JSONObject params = new JSONObject();
                try {
                    params.put(VideoParams.decode(""), elapsed);
                } catch (Throwable e) {
                    Logger2.e(CommonKeys.decode(""), e.getMessage());
                }
                // Map the stage tag onto its event label.
                int index;
                // Each case narrows by hash and then confirms with equals, since different strings
                // can share a hash code; any unmatched or colliding tag gets index -1.
                switch (tag.hashCode()) {
                    case -1695837674:
                        index = tag.equals(CommonKeys.decode("")) ? 0 : -1;
                        break;
                    case -1364000502:
                        index = tag.equals(CommonKeys.decode("")) ? 3 : -1;
                        break;
                    case -764631662:
                        index = tag.equals(VideoParams.decode("")) ? 4 : -1;
                        break;
                    case -712491894:
                        index = tag.equals(VideoParams.decode("")) ? 2 : -1;
                        break;
                    case 1844104722:
                        index = tag.equals(VideoParams.decode("")) ? 1 : -1;
                        break;
                    default:
                        index = -1;
                        break;
                }
                String label;
                if (index == 0) {
                    label = VideoParams.decode("");
                } else if (index == 1) {
                    label = VideoParams.decode("");
                } else if (index == 2) {
                    label = VideoParams.decode("");
                } else if (index == 3) {
                    label = VideoParams.decode("");
                } else if (index == 4) {
                    label = VideoParams.decode("");
                } else {
                    // An unmatched tag is still dispatched, with an empty label.
                    label = "";
                }
                AdReporter.dispatchEvent(currentTimeMillis, ad, tag, label, params);
            }
        });
    }

    /**
     * Wraps the single string value in a nested object; failures are ignored and the event is
     * still sent.
     */
    public static void reportNamedValue(AdModel ad, String tag, String value) {
        if (ad == null) {
            return;
        }
        JSONObject params = new JSONObject();
        JSONObject extra = new JSONObject();
        try {
            extra.putOpt(CommonKeys.decode(""), value);
            params.putOpt(CommonKeys.decode(""), extra.toString());
        } catch (Exception ignored) {
        }
        dispatchEvent(System.currentTimeMillis(), ad, tag, CommonKeys.decode(""), params);
    }

    /**
     * A null extra still sends an event, with params holding nothing before dispatchEvent adds the
     * ad id and meta.
     */
    public static void reportNamedJson(AdModel ad, String tag, String label, JSONObject extra) {
        if (ad == null) {
            return;
        }
        JSONObject params = new JSONObject();
        if (extra != null) {
            try {
                params.put(AdParams.decode(""), extra.toString());
            } catch (Exception ignored) {
            }
        }
        dispatchEvent(System.currentTimeMillis(), ad, tag, label, params);
    }

    /**
     * Both ad and extra must be non-null; otherwise no event is sent.
     */
    public static void reportJsonWithDuration(AdModel ad, String tag, String label, JSONObject extra, long duration) {
        if (ad != null && extra != null) {
            JSONObject params = new JSONObject();
            try {
                params.put(ModelKeys.decode(""), extra.toString());
                params.put(ModelKeys.decode(""), duration);
            } catch (Throwable ignored) {
            }
            dispatchEvent(System.currentTimeMillis(), ad, tag, label, params);
        }
    }

    /**
     * Passes -1 so reportTimedJson leaves the time key out.
     */
    public static void reportUntimedJson(AdModel ad, String label, JSONObject extra) {
        if (ad == null) {
            return;
        }
        reportTimedJson(ad, label, -1L, extra);
    }

    /**
     * The nested timestamp is the wall clock in milliseconds on the calling thread; the cached
     * flag is added only for one tag, and a null tag skips both.
     */
    public static void reportTimestamp(AdModel ad, String tag) {
        if (ad == null) {
            return;
        }
        JSONObject params = new JSONObject();
        JSONObject extra = new JSONObject();
        try {
            extra.put(VideoKeys.decode(""), System.currentTimeMillis());
            if (tag.equals(VideoKeys.decode(""))) {
                extra.put(VideoKeys.decode(""), ad.isCached() ? 1 : 0);
            }
            params.put(VideoKeys.decode(""), extra.toString());
        } catch (Exception ignored) {
        }
        dispatchEvent(System.currentTimeMillis(), ad, tag, VideoKeys.decode(""), params);
    }

    /**
     * Sends the caller's value as a single top-level param under a fixed label.
     */
    public static void reportLongValue(AdModel ad, String tag, long value) {
        if (ad == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(VideoKeys.decode(""), value);
        } catch (Exception ignored) {
        }
        dispatchEvent(System.currentTimeMillis(), ad, tag, VideoKeys.decode(""), params);
    }

    /**
     * Substitutes an empty object for null params so dispatchEvent can still add the ad id and
     * meta.
     */
    @JProtect
    public static void reportAdFormat(AdModel ad, String tag, String label, JSONObject params) {
        if (ad == null) {
            return;
        }
        JSONObject data = params == null ? new JSONObject() : params;
        dispatchEvent(System.currentTimeMillis(), ad, tag, label, data);
    }

    /**
     * Resource-related reports; every method posts a task, catches Throwable and logs it through
     * android.util.Log, so a null ad ends in the catch block with nothing sent.
     */
    public static class Detail {

        /**
         * Nothing is sent for a null tag or an ad with an empty resource path; the four counters
         * go into a nested stats object.
         */
        public static void reportResourceStats(final int count, final int start, final int end, final int cost, final AdModel ad, final String tag, final int source) {
            AdReporter.postTask(new ReportTask(CommonKeys.decode("")) {
                @Override
                public void run() {
                    try {
                        if (tag == null || TextUtils.isEmpty(ad.getResourcePath())) {
                            return;
                        }
                        JSONObject info = new JSONObject();
                        info.put(CommonKeys.decode(""), ad.getResourceId());
                        info.put(CommonKeys.decode(""), ad.getResourcePath());
                        // Status is 2 when count is positive and 0 otherwise, so count 3 gives 2
                        // while 0 or -1 give 0.
                        info.put(CommonKeys.decode(""), count <= 0 ? 0 : 2);
                        info.put(CommonKeys.decode(""), source);
                        JSONObject stats = new JSONObject();
                        stats.put(CommonKeys.decode(""), count);
                        stats.put(CommonKeys.decode(""), start);
                        stats.put(CommonKeys.decode(""), end);
                        stats.put(CommonKeys.decode(""), cost);
                        // stats is nested as a real JSON object inside info, and info is then
                        // serialised to a string as a whole.
                        info.put(CommonKeys.decode(""), stats);
                        JSONObject params = new JSONObject();
                        params.put(CommonKeys.decode(""), info.toString());
                        AdReporter.dispatchEvent(System.currentTimeMillis(), ad, tag, CommonKeys.decode(""), params);
                    } catch (Throwable e) {
                        Log.d(CommonKeys.decode(""), CommonKeys.decode(""), e);
                    }
                }
            });
        }

        /**
         * The tag comes from SlotHelper plus a fixed suffix; an ad with no event tag is skipped,
         * and current and total go into one nested object.
         */
        public static void reportCounts(final int total, final int current, final AdModel ad) {
            AdReporter.postTask(new ReportTask(CommonKeys.decode("")) {
                @Override
                public void run() {
                    try {
                        String tag = SlotHelper.getEventTag(ad);
                        if (tag == null) {
                            return;
                        }
                        String fullTag = tag + VideoParams.decode("");
                        JSONObject info = new JSONObject();
                        info.put(VideoParams.decode(""), current);
                        info.put(VideoParams.decode(""), total);
                        JSONObject params = new JSONObject();
                        params.put(VideoParams.decode(""), info.toString());
                        AdReporter.dispatchEvent(System.currentTimeMillis(), ad, fullTag, VideoParams.decode(""), params);
                    } catch (Throwable e) {
                        Log.d(VideoParams.decode(""), VideoParams.decode(""), e);
                    }
                }
            });
        }

        /**
         * The caller's tag is used as given, and null skips the report; the count comes from
         * LoaderHelper for the given loader and key.
         */
        public static void reportLoader(final long duration, final AdModel ad, final String tag, final ILoader loader, final String key) {
            AdReporter.postTask(new ReportTask(CommonKeys.decode("")) {
                @Override
                public void run() {
                    try {
                        if (tag == null) {
                            return;
                        }
                        int count = LoaderHelper.get().count(loader, key);
                        JSONObject info = new JSONObject();
                        info.put(TaskKeys.decode(""), ad.getResourceId());
                        info.put(TaskKeys.decode(""), ad.getResourcePath());
                        // The flag is 1 only when the resource path is non-empty and the loader
                        // count is positive, otherwise 0.
                        info.put(TaskKeys.decode(""), !TextUtils.isEmpty(ad.getResourcePath()) && count > 0 ? 1 : 0);
                        JSONObject stats = new JSONObject();
                        stats.put(TaskKeys.decode(""), count);
                        info.put(TaskKeys.decode(""), stats);
                        JSONObject params = new JSONObject();
                        params.put(TaskKeys.decode(""), info.toString());
                        params.put(TaskKeys.decode(""), duration);
                        AdReporter.dispatchEvent(System.currentTimeMillis(), ad, tag, TaskKeys.decode(""), params);
                    } catch (Throwable e) {
                        Log.d(TaskKeys.decode(""), TaskKeys.decode(""), e);
                    }
                }
            });
        }

        /**
         * Sends only the resource id and path, and only when SlotHelper yields a tag and the path
         * is non-empty.
         */
        public static void reportResource(final AdModel ad) {
            AdReporter.postTask(new ReportTask(CommonKeys.decode("")) {
                @Override
                public void run() {
                    try {
                        String tag = SlotHelper.getEventTag(ad);
                        if (tag == null || TextUtils.isEmpty(ad.getResourcePath())) {
                            return;
                        }
                        JSONObject info = new JSONObject();
                        info.put(LogKeys.decode(""), ad.getResourceId());
                        info.put(LogKeys.decode(""), ad.getResourcePath());
                        JSONObject params = new JSONObject();
                        params.put(LogKeys.decode(""), info.toString());
                        AdReporter.dispatchEvent(System.currentTimeMillis(), ad, tag, LogKeys.decode(""), params);
                    } catch (Throwable e) {
                        Log.d(LogKeys.decode(""), LogKeys.decode(""), e);
                    }
                }
            });
        }

        /**
         * Same guard as reportResource; the caller's extra is nested as an object inside info
         * rather than as a string.
         */
        public static void reportResourceExtra(final AdModel ad, final JSONObject extra) {
            AdReporter.postTask(new ReportTask(CommonKeys.decode("")) {
                @Override
                public void run() {
                    try {
                        String tag = SlotHelper.getEventTag(ad);
                        if (tag == null || TextUtils.isEmpty(ad.getResourcePath())) {
                            return;
                        }
                        JSONObject info = new JSONObject();
                        info.put(SdkParams.decode(""), ad.getResourceId());
                        info.put(SdkParams.decode(""), ad.getResourcePath());
                        info.put(SdkParams.decode(""), extra);
                        JSONObject params = new JSONObject();
                        params.put(SdkParams.decode(""), info.toString());
                        AdReporter.dispatchEvent(System.currentTimeMillis(), ad, tag, SdkParams.decode(""), params);
                    } catch (Throwable e) {
                        Log.d(SdkParams.decode(""), SdkParams.decode(""), e);
                    }
                }
            });
        }

        /**
         * The tag comes from SlotHelper with the same suffix as reportCounts; a null extra throws
         * on toString and is logged, so nothing is sent.
         */
        public static void reportJsonEvent(final String label, final JSONObject extra, final AdModel ad) {
            AdReporter.postTask(new ReportTask(CommonKeys.decode("")) {
                @Override
                public void run() {
                    try {
                        String tag = SlotHelper.getEventTag(ad);
                        if (tag == null) {
                            return;
                        }
                        String fullTag = tag + VideoParams.decode("");
                        JSONObject params = new JSONObject();
                        params.put(CommonKeys.decode(""), extra.toString());
                        AdReporter.dispatchEvent(System.currentTimeMillis(), ad, fullTag, label, params);
                    } catch (Throwable e) {
                        Log.d(CommonKeys.decode(""), CommonKeys.decode(""), e);
                    }
                }
            });
        }
    }
}
