/*
 * Loads and shows an app-open ad by trying the ad network entries of fetched ad info one at a
 * time, each through a worker, until one preloads or the list or the time runs out. load posts to
 * the main thread, sets a deadline checked on a private HandlerThread, and fetches ad info through
 * loadInfo; its listener applies the playback limits, handleAdInfo orders the entries, and
 * loadNextAdNetwork starts workers whose callbacks in workerListener either keep the worker as
 * preparedWorker or move to the next entry. A separate prefetchInfo serves initialize, which
 * pre-initializes each ad network once, and is refreshed after each ad close. play consumes
 * preparedWorker, so every successful load allows one play, and listener callbacks for prepare
 * results are posted to the main thread.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError.MovieErrorType
import java.util.Collections
import java.util.UUID

class AdfurikunAppOpenAd(appId: String?, context: Context) {

    /**
     * When null, GetInfo receives an empty string and no session id is saved.
     */
    val appId: String?

    private var loading = false

    /**
     * Set only by initialize and passed to the init of every worker created afterwards.
     */
    private var appLogoIcon: Int? = null

    private var adListener: AdfurikunAppOpenAdListener? = null

    /**
     * Bound to the HandlerThread started in init and used only for checkTimeoutTask; destroy quits
     * its looper.
     */
    private var handler: Handler? = null

    private var loadInfo: GetInfo? = null

    private var loadListener: GetInfo.GetInfoListener? = null

    /**
     * Kept apart from loadInfo so pre-initialization and its refresh after an ad close do not go
     * through the load listener.
     */
    private var prefetchInfo: GetInfo? = null

    private var prefetchListener: GetInfo.GetInfoListener? = null

    /**
     * Entry order for the current load; reset to null by load so handleAdInfo orders it once per
     * load.
     */
    private var adInfoDetailList: MutableList<AdInfoDetail>? = null

    /**
     * Index of the entry picked last; -1 means none yet, because pickNextDetail pre-increments, so
     * the first pick is index 0.
     */
    private var adInfoDetailIndex = -1

    /**
     * currentWorker is the worker being preloaded; on success it moves to preparedWorker, which
     * play clears after starting it.
     */
    private var currentWorker: AppOpenAdWorker? = null

    private var preparedWorker: AppOpenAdWorker? = null

    /**
     * Collects errors from failed networks during one load and is attached to the failure reported
     * for that load.
     */
    private var adNetworkErrors: MutableList<AdNetworkError>? = null

    private var userAgent: String? = null

    /**
     * Absolute deadline in milliseconds; 0 means never set, and isTimeout is then false.
     */
    private var timeoutTime: Long = 0

    private var initialized = false

    private var appInitSent = false

    /**
     * True from initialize until workers are pre-initialized, a load starts, or the prefetch
     * fails.
     */
    private var initPending = false

    private var playing = false

    /**
     * Runs on the handler thread at the deadline and acts only if the load has not already ended.
     */
    private val checkTimeoutTask = Runnable {
        if (loading) failIfTimedOut()
    }

    private val workerListener: AppOpenAdWorker.WorkerListener = object : AppOpenAdWorker.WorkerListener {

        // The deadline is checked before the worker is kept, so a preload finishing late is
        // reported as a NO_AD failure instead.
        override fun onLoadSuccess(adNetworkKey: String?) {
            handler?.removeCallbacks(checkTimeoutTask)
            FileUtil.removeAdfCrashFlg(appId)

            if (failIfTimedOut()) return

            loading = false
            preparedWorker = currentWorker
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onPrepareSuccess returned. adnetworkKey: $adNetworkKey")

            AdfurikunSdk.getMainThreadHandler()?.post { adListener?.onPrepareSuccess(appId) }
        }

        override fun onLoadFail(adNetworkError: AdNetworkError?) {
            val totalCount = adInfoDetailList?.size ?: 0
            if (adNetworkError != null) {
                adNetworkErrors?.add(adNetworkError)
            }

            // Compares against the last picked index, so a failure at the final entry still calls
            // loadNextAdNetwork once; e.g. with 2 entries, failing at index 1 gives 2 > 1, the
            // next pick at 2 is null, onLoadFail runs again, and 2 > 2 ends in NO_AD.
            if (totalCount > adInfoDetailIndex) {
                loadNextAdNetwork()
            } else {
                FileUtil.removeAdfCrashFlg(appId)

                if (failIfTimedOut()) return

                notifyPrepareFailure(MovieErrorType.NO_AD)
            }
        }

        override fun onStartPlaying(data: AppOpenAdData) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onStartPlaying returned. adnetworkKey: ${data.adnetworkKey}")
            adListener?.onStartPlaying(data)
        }

        override fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onFailedPlaying returned. adnetworkKey: ${data.adnetworkKey}, error: ${error?.errorType?.name}")
            playing = false
            adListener?.onFailedPlaying(data, error)
        }

        // The crash flag set by play is removed here, and prefetchInfo is refreshed for later
        // pre-initialization.
        override fun onAdClose(data: AppOpenAdData) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onAdClose returned. adnetworkKey: ${data.adnetworkKey}")
            FileUtil.removeAdfCrashFlg(appId)
            playing = false
            adListener?.onAdClose(data)
            prefetchInfo?.forceUpdate()
        }
    }

    /**
     * AdfurikunSdk.init runs before the main thread handler, the session id and GetInfo are used.
     */
    init {
        this.appId = appId
        this.adInfoDetailIndex = -1
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad init called")

        AdfurikunEventTracker.setInitTime(appId)
        AdfurikunSdk.init(context)
        val sessionId = UUID.randomUUID().toString()
        // userAgent is filled by this posted task, so both GetInfo constructors below get the
        // field's value from before the task has run.
        AdfurikunSdk.getMainThreadHandler()?.post { initUserAgent() }

        if (appId != null) {
            FileUtil.saveSessionId(appId, sessionId)
        }

        // Both GetInfo instances share one session id, which is also saved for appId.
        val getInfo = GetInfo(
            appId ?: "",
            userAgent,
            27,
            sessionId
        )
        getInfo.setGetInfoListener(getLoadListener)
        loadInfo = getInfo

        val prefetchGetInfo = GetInfo(
            appId ?: "",
            userAgent,
            27,
            sessionId
        )
        prefetchGetInfo.setGetInfoListener(getPrefetchListener)
        prefetchInfo = prefetchGetInfo

        val thread = HandlerThread("adfurikun_app_open_ads")
        thread.start()
        handler = Handler(thread.looper)
    }

    /**
     * Releases both GetInfo instances and both workers; quitting the looper drops any pending
     * timeout check. loading and playing are left as they are.
     */
    @Synchronized
    fun destroy() {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad destroy called")
        loadInfo?.destroy()
        loadInfo = null
        loadListener = null
        prefetchInfo?.destroy()
        prefetchInfo = null
        prefetchListener = null
        adInfoDetailList?.clear()
        adInfoDetailList = null
        adNetworkErrors = null
        currentWorker?.destroy()
        currentWorker = null
        preparedWorker?.destroy()
        preparedWorker = null
        handler?.looper?.quit()
    }

    /**
     * Runs once per instance; later calls only log. Without cached prefetch info, it forces an
     * update whose listener then calls initWorkersIfReady.
     */
    fun initialize(appLogoIcon: Int? = null) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad initialize called. appLogoIcon: $appLogoIcon")
        if (initialized) return
        initialized = true
        initPending = true
        this.appLogoIcon = appLogoIcon

        // With prefetchInfo gone after destroy, initPending stays true and nothing is initialized.
        val getInfo = prefetchInfo ?: return
        val cachedAdInfo = getInfo.adInfoCache
        if (cachedAdInfo != null) {
            initWorkersIfReady(cachedAdInfo)
        } else {
            getInfo.forceUpdate()
        }
    }

    /**
     * The work is posted to the main thread, so only the posting is synchronized; a call while a
     * load is running gets a LOADING failure right away.
     */
    @Synchronized
    fun load(timeout: Long) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad load($timeout) called. isLoading: $loading")
        AdfurikunSdk.getMainThreadHandler()?.post {
            if (loading) {
                adListener?.onPrepareFailure(appId, AdfurikunMovieError(MovieErrorType.LOADING))
                return@post
            }

            loading = true
            initPending = false
            // A timeout of 0 or less means 3000 ms; e.g. load(5000) at time t gives a deadline of
            // t + 5000 and a check task delayed by about 5000 ms.
            timeoutTime = if (timeout > 0) timeout + System.currentTimeMillis() else 3000L + System.currentTimeMillis()
            adInfoDetailIndex = -1
            adInfoDetailList = null
            currentWorker = null
            adNetworkErrors = Collections.synchronizedList(mutableListOf())
            handler?.postDelayed(checkTimeoutTask, timeoutTime - System.currentTimeMillis())
            fetchAdInfo()
        }
    }

    fun isPrepared(): Boolean = preparedWorker != null

    /**
     * Ignored silently while an ad is playing or nothing is prepared; the frequency counters and
     * crash flag are saved before the worker plays.
     */
    @Synchronized
    fun play(activity: Activity) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad play called. isPlaying: $playing")
        AdfurikunSdk.getMainThreadHandler()?.post {
            if (playing) return@post

            val worker = preparedWorker ?: return@post
            FileUtil.savePlaybackFrequency(appId)
            FileUtil.savePlaybackFrequencyInterval(appId)
            FileUtil.saveAdfCrashFlg(appId)
            AdfurikunSdk.setActivity(activity)
            playing = true
            worker.play()
            // Clearing it makes isPrepared false, so each prepared ad plays once and another load
            // is needed.
            preparedWorker = null
        }
    }

    fun setAdfurikunAppOpenAdListener(listener: AdfurikunAppOpenAdListener?) {
        adListener = listener
    }

    /**
     * Created lazily and cached; results arriving after the load has ended, for example by
     * timeout, are dropped.
     */
    private val getLoadListener: GetInfo.GetInfoListener
        get() {
            if (loadListener == null) {
                loadListener = object : GetInfo.GetInfoListener {
                    override fun updateSuccess(adInfo: AdInfo?) {
                        if (!loading) return

                        if (adInfo == null) {
                            notifyPrepareFailure(MovieErrorType.API_REQUEST_FAILURE)
                            return
                        }

                        // checkPlaybackFrequency reports the failure itself, so this only stops.
                        if (!checkPlaybackFrequency(adInfo)) return

                        handleAdInfo(adInfo)
                    }

                    override fun updateFail(failType: Int, reason: String?, e: Exception?) {
                        if (loading) {
                            notifyPrepareFailure(MovieErrorType.API_REQUEST_FAILURE)
                        }
                    }
                }
            }
            return loadListener!!
        }

    private val getPrefetchListener: GetInfo.GetInfoListener
        get() {
            if (prefetchListener == null) {
                prefetchListener = object : GetInfo.GetInfoListener {
                    override fun updateSuccess(adInfo: AdInfo?) {
                        initWorkersIfReady(adInfo)
                    }

                    override fun updateFail(failType: Int, reason: String?, e: Exception?) {
                        initPending = false
                    }
                }
            }
            return prefetchListener!!
        }

    private fun isTimeout(): Boolean = timeoutTime > 0 && timeoutTime < System.currentTimeMillis()

    /**
     * Resets all per-load state, destroys the worker in progress and reports NO_AD; it returns
     * true so callers stop. adNetworkErrors is null by the time the posted failure reads it.
     */
    private fun failIfTimedOut(): Boolean {
        if (!isTimeout()) return false
        loading = false
        adInfoDetailIndex = -1
        adInfoDetailList = null
        currentWorker?.destroy()
        currentWorker = null
        adNetworkErrors = null
        notifyPrepareFailure(MovieErrorType.NO_AD)
        return true
    }

    /**
     * A crash flag left set because no success, final failure or close removed it makes the next
     * fetch skip the cache and force an update.
     */
    private fun fetchAdInfo() {
        val getInfo = loadInfo ?: return
        AdfurikunEventTracker.setRequestGetinfoTime(appId)

        if (FileUtil.isAdfCrashFlg(appId)) {
            getInfo.forceUpdate()
            return
        }

        val cachedAdInfo = getInfo.adInfoCache
        if (cachedAdInfo != null) {
            // The crash flag is set before cached info is used; it is cleared on load success,
            // final load failure or ad close.
            FileUtil.saveAdfCrashFlg(appId)
            getInfo.setAdInfo(cachedAdInfo)
            AdfurikunEventTracker.setResponseGetinfoTime(appId)

            if (checkPlaybackFrequency(cachedAdInfo)) {
                handleAdInfo(cachedAdInfo)
            }
        } else {
            getInfo.forceUpdate()
        }
    }

    /**
     * Sends the app init event once per instance and a load event with a new load id on every
     * call.
     */
    @Synchronized
    private fun handleAdInfo(adInfo: AdInfo?) {
        if (adInfo == null) return
        AdfurikunEventTracker.setResponseGetinfoTime(appId)

        if (!appInitSent) {
            appInitSent = true
            AdfurikunEventTracker.sendAppInit(getInfo = loadInfo)
        }

        val getInfo = loadInfo
        if (getInfo != null) {
            getInfo.createLoadId()
            AdfurikunEventTracker.sendAdLoad(getInfo = getInfo)
        }

        try {
            // For WATERFALL, the array is replaced only when the converted list is not empty; any
            // exception leaves the current order.
            if (DeliveryWeightMode.WATERFALL == adInfo.deliveryWeightMode) {
                val sortedDetails = Util.convertSameAdNetworkWeight(adInfo.adInfoDetailArray)
                if (sortedDetails.size > 0) {
                    val detailArray = adInfo.adInfoDetailArray
                    detailArray.clear()
                    detailArray.addAll(sortedDetails)
                }
            } else if (DeliveryWeightMode.HYBRID == adInfo.deliveryWeightMode) {
                adInfo.sortOnHybrid()
            }
        } catch (e: Exception) { /* ignore */ }

        if (adInfoDetailList == null) {
            adInfoDetailList = orderDetails(adInfo)
        }
        loadNextAdNetwork()
    }

    /**
     * Entries whose worker cannot be created or fails isCheckParams are skipped by recursion on
     * the same thread; accepted workers are set up and preloaded on the main thread.
     */
    @Synchronized
    private fun loadNextAdNetwork() {
        if (failIfTimedOut()) return

        val adInfoDetail = pickNextDetail(adInfoDetailList)
        if (adInfoDetail != null) {
            val adNetworkKey = adInfoDetail.adNetworkKey
            LogUtil.debug_w("adfurikun", "作成対象: $adNetworkKey")

            val worker = AppOpenAdWorker.createWorker(adNetworkKey)
            if (worker != null && worker.isCheckParams(adInfoDetail.convertParamToBundle())) {
                currentWorker = worker
                AdfurikunSdk.getMainThreadHandler()?.post {
                    try {
                        worker.init(adInfoDetail, loadInfo, appId, userAgent, 27, appLogoIcon)
                        worker.setWorkerListener(workerListener)
                        worker.preload()
                        LogUtil.detail_i("adfurikun", "作成した: $adNetworkKey")
                    } catch (e: Exception) {
                        // An exception during setup counts as a network failure, so the next entry
                        // is tried.
                        workerListener.onLoadFail(null)
                    }
                }
            } else {
                LogUtil.detail_i("adfurikun", "作成できない: $adNetworkKey")
                loadNextAdNetwork()
            }
        } else {
            // The list is exhausted here; onLoadFail then finds the index past the end and reports
            // NO_AD.
            loading = false
            workerListener.onLoadFail(null)
        }
    }

    /**
     * The index always advances, even when the list is null or the get is out of range, which
     * throws and yields null.
     */
    private fun pickNextDetail(adInfoDetailList: MutableList<AdInfoDetail>?): AdInfoDetail? {
        return try {
            val index = ++adInfoDetailIndex
            adInfoDetailList?.get(index)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * For RANDOM, each entry is weighted by its value for the current country code, and 0 if that
     * code is missing. The adInfo array is refilled in place from size draws, and null draws are
     * dropped, so it can end up shorter. Other modes return the array unchanged.
     */
    private fun orderDetails(adInfo: AdInfo): MutableList<AdInfoDetail> {
        if (DeliveryWeightMode.RANDOM == adInfo.deliveryWeightMode) {
            try {
                val size = adInfo.adInfoDetailArray.size
                if (size > 0) {
                    val detailArray = adInfo.adInfoDetailArray
                    val selector = RandomWeightSelector()
                    val countryCode = Util.getCountryCodeFromRegion()
                    for (detail in detailArray) {
                        val weight = detail.weight
                        selector.add(
                            detail.adNetworkKey,
                            if (weight?.containsKey(countryCode) == true) weight[countryCode] ?: 0 else 0,
                            detail
                        )
                    }
                    detailArray.clear()
                    for (i in 0 until size) {
                        val detail = selector.nextEntity()?.userdata as? AdInfoDetail
                        if (detail != null) detailArray.add(detail)
                    }
                    return detailArray
                }
            } catch (e: Exception) { /* ignore */ }
        }
        return adInfo.adInfoDetailArray
    }

    /**
     * Returns false after reporting a failure itself; a limit of 0 or less disables the
     * per-session cap, and any exception allows the load.
     */
    private fun checkPlaybackFrequency(adInfo: AdInfo): Boolean {
        try {
            val maxPerSession = adInfo.adInfoConfig.playbackFrequency
            if (maxPerSession > 0) {
                val currentCount = FileUtil.getPlaybackFrequency(appId)
                if (currentCount >= maxPerSession) {
                    notifyPrepareFailure(MovieErrorType.PLAYBACK_FREQUENCY_FAILURE)
                    return false
                }
            }

            val interval = adInfo.adInfoConfig.playbackFrequencyInterval
            val sessionCount = FileUtil.getPlaybackFrequencyInterval(appId)
            // Allows loads only when the count is 0 or a multiple of the interval; e.g. with
            // interval 3, counts 1, 2, 4 and 5 are blocked and 3 and 6 pass. An interval of 1 or
            // less disables the check.
            if (interval > 1 && sessionCount > 0 && (sessionCount < interval || sessionCount % interval > 0)) {
                FileUtil.savePlaybackFrequencyInterval(appId)
                notifyPrepareFailure(MovieErrorType.PLAYBACK_FREQUENCY_INTERVAL_FAILURE)
                return false
            }
        } catch (e: Exception) { /* ignore */ }
        return true
    }

    /**
     * Does nothing once a load has started or nothing is pending; initPending is cleared before
     * the posted work runs, so pre-initialization is queued at most once.
     */
    private fun initWorkersIfReady(adInfo: AdInfo?) {
        if (loading || !initPending) return
        AdfurikunSdk.getMainThreadHandler()?.post { initWorkers(adInfo) }
        initPending = false
    }

    /**
     * Workers created here are only initialized and not kept. A network name is recorded only
     * after init, so a later entry of the same network can still try if an earlier one failed the
     * parameter check.
     */
    private fun initWorkers(adInfo: AdInfo?) {
        try {
            val initializedAdNetworkNames = HashSet<String?>()

            // Initialize each ad network only once
            adInfo?.adInfoDetailArray?.forEach { adInfoDetail ->
                val name = AppOpenAdWorker.convertAdNetworkKeyToName(adInfoDetail.adNetworkKey)
                if (!initializedAdNetworkNames.contains(name)) {
                    val worker = AppOpenAdWorker.createWorker(adInfoDetail.adNetworkKey)
                    if (worker != null && worker.isCheckParams(adInfoDetail.convertParamToBundle())) {
                        worker.init(adInfoDetail, loadInfo, appId, userAgent, 27, appLogoIcon)
                        initializedAdNetworkNames.add(name)
                    }
                }
            }
        } catch (e: Exception) { /* ignore */ }
    }

    /**
     * Ends the load and cancels the timeout check before the callback is posted to the main
     * thread.
     */
    private fun notifyPrepareFailure(errorType: MovieErrorType) {
        loading = false
        handler?.removeCallbacks(checkTimeoutTask)
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onPrepareFailure returned. error: ${errorType.name}")
        AdfurikunSdk.getMainThreadHandler()?.post {
            adListener?.onPrepareFailure(
                appId,
                AdfurikunMovieError(errorType, adNetworkErrors)
            )
        }
    }

    /**
     * Called only through the task posted from init, so it runs on the main thread.
     */
    private fun initUserAgent() {
        userAgent = GlossomAdsDevice.getUserAgent(AdfurikunSdk.getAppContext())
    }

    companion object
}
