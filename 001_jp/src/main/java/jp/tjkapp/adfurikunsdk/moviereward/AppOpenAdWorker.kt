/*
 * Base for app-open ad workers: createWorker maps an ad network key to a network name, builds the
 * subclass name from this package plus "AppOpenAdWorker_" and that name, and creates it by
 * reflection. Callers then call init, which stores config and ends with the subclass's initWorker,
 * followed by preload and play. Subclasses report SDK outcomes through the notify methods, which
 * send tracking events and forward results to workerListener. Close, impression and play-failure
 * callbacks are posted to the main thread handler, while load results reach the listener on the
 * calling thread. destroy clears the listener, so posted callbacks that run afterwards reach no
 * one.
 */
package jp.tjkapp.adfurikunsdk.moviereward

abstract class AppOpenAdWorker : AdNetworkWorkerCommon() {
    interface WorkerListener {
        fun onLoadSuccess(adNetworkKey: String)
        fun onLoadFail(error: AdNetworkError)
        fun onStartPlaying(data: AppOpenAdData)
        fun onAdClose(data: AppOpenAdData)
        fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError)
    }

    companion object {
        /**
         * Returns null instead of throwing when the key maps to no network, the class cannot be
         * loaded, it has no public constructor taking a String, construction throws, or the
         * instance is not an AppOpenAdWorker. The key is passed to that constructor.
         */
        fun createWorker(adNetworkKey: String): AppOpenAdWorker? {
            try {
                val workerName = findWorkerClassName(adNetworkKey)
                if (workerName.isNotBlank()) {
                    LogUtil.debug("adfurikun", "AppOpenAdWorker_ workerName[${workerName}]")

                    val clz = Class.forName(workerName)
                    val constructor = clz.getConstructor(String::class.java)
                    val inst = constructor.newInstance(adNetworkKey)

                    if (inst is AppOpenAdWorker) {
                        return inst
                    }
                } else {
                    LogUtil.debug_e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                }
            } catch (e: Exception) {
                LogUtil.debug_e("adfurikun", "createWorker failed. $adNetworkKey")
            }
            return null
        }

        /**
         * Example: key "6019" maps to "AdMob" and, if isEnable accepts the key with the AdMob SDK
         * class name, yields "jp.tjkapp.adfurikunsdk.moviereward.AppOpenAdWorker_AdMob". Unknown
         * names give an empty name and class, so the result is an empty string, which createWorker
         * treats as not found.
         */
        private fun findWorkerClassName(adNetworkKey: String): String {
            val adNetworkName = convertAdNetworkKeyToName(adNetworkKey)
            val (name, sdkClassName) = when (adNetworkName) {
                "AdMob" -> arrayOf("AdMob", "com.google.android.gms.ads.admanager.AdManagerAdView")
                "Mintegral" -> arrayOf("Mintegral", "com.mbridge.msdk.MBridgeSDK")
                "Pangle" -> arrayOf("Pangle", "com.bytedance.sdk.openadsdk.api.init.PAGSdk")
                else -> arrayOf("", "")
            }

            return if (AdNetworkWorkerCommon.isEnable(adNetworkKey, sdkClassName) && name.isNotBlank()) {
                val packName = AppOpenAdWorker::class.java.`package`?.name
                "${packName}.AppOpenAdWorker_${name}"
            } else {
                ""
            }
        }

        /**
         * Several keys map to the same network; any unlisted key returns an empty string.
         */
        fun convertAdNetworkKeyToName(adNetworkKey: String): String {
            return when (adNetworkKey) {
                "6160", "6161", "6162", "6163", "6164" -> "AdMob"
                "6090", "6091", "6092", "6093", "6094" -> "Pangle"
                "6017" -> "Pangle"
                "6019" -> "AdMob"
                "6120", "6121", "6122", "6123", "6124", "6125" -> "Mintegral"
                else -> ""
            }
        }
    }

    var mGetInfo: GetInfo? = null
    var workerListener: WorkerListener? = null
    var adnwTimeout = 3
    var mAppLogoIcon: Int? = null
    private var adData: AppOpenAdData? = null
    /**
     * Falls back to a fresh AppOpenAdData when adData is null, as after destroy or before init, so
     * listener callbacks always get a non-null value.
     */
    private val currentAdData: AppOpenAdData
        get() {
            return adData ?: AppOpenAdData(g(), adNetworkKey, adNetworkName)
        }
    /**
     * Set by startLookup during preload; notifyLoadSuccess measures load time from it.
     */
    private var startTime = 0L

    private fun startLookup() {
        createLookupId()
        startTime = System.currentTimeMillis()

        // ad_lookupイベント発信
        AdfurikunEventTracker.sendAdLookup(null, adNetworkKey, mGetInfo)
    }

    override fun play() {
        super.play()
        AdfurikunDebugLogEventManager.addDebugLogEvent(g(), "appopenad play init called. adNetworkKey: ${adNetworkKey}")
    }

    override fun preload() {
        super.preload()
        AdfurikunDebugLogEventManager.addDebugLogEvent(g(), "appopenad preload init called. adNetworkKey: ${adNetworkKey}")
        startLookup()
    }

    override fun isPrepared(): Boolean = true

    override fun destroy() {
        super.destroy()
        this.workerListener = null
        this.mGetInfo = null
        this.adData = null
    }

    /**
     * initWorker runs last so the subclass already sees mGetInfo, adData and the stored IDs. A
     * missing appId or userAgent is passed on as an empty string, and adnwTimeout falls back to 3
     * when any link of the config chain is null.
     */
    fun init(adInfoDetail: AdInfoDetail?, getInfo: GetInfo?, appId: String?, userAgent: String?, adType: Int, appLogoIcon: Int?) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(g(), "appopenad worker init called. adNetworkKey: ${adNetworkKey}")

        super.initCommon(adInfoDetail)
        mAdInfoDetail = adInfoDetail
        this.mGetInfo = getInfo
        adnwTimeout = getInfo?.adInfo?.adInfoConfig?.adnwTimeout ?: 3
        this.c(appId ?: "")
        this.d(userAgent ?: "")
        this.a(adType)
        this.adData = AppOpenAdData(appId, adNetworkKey, adNetworkName)
        this.mAppLogoIcon = appLogoIcon

        initWorker()
    }

    open fun notifyLoadError(errorCode: Int?, errorMessage: String?) {
        workerListener?.onLoadFail(AdNetworkError(adNetworkKey, errorCode, errorMessage))
    }

    open fun notifyLoadSuccess() {
        // Whole seconds by integer division: a load finishing 2,500 ms after startLookup reports
        // 2.
        val ldTime = (System.currentTimeMillis() - startTime) / 1000

        // ad_readyイベント発信
        AdfurikunEventTracker.sendAdReady(null, adNetworkKey, 0, ldTime, mGetInfo)

        // ad_fillイベント発信
        AdfurikunEventTracker.sendAdFill(null, mGetInfo)

        workerListener?.onLoadSuccess(adNetworkKey)
    }

    open fun notifyAdClose() {
        LogUtil.debug_i("adfurikun", "onAdClose: [コールバック]広告を閉じた(アドネットワーク:${mOriginalAdNetworkName}, アドネットワークキー:$adNetworkKey)")

        // movie_closeイベント発信
        AdfurikunEventTracker.sendVideoClose(null, adNetworkKey, customParams, mGetInfo, mImpressionLookupId)

        // The close event is sent at once, but the listener call is posted, so it is skipped if
        // mainThreadHandler is null, and it reads workerListener only when it runs.
        AdfurikunSdk.mainThreadHandler?.post {
            workerListener?.onAdClose(currentAdData)
        }
    }

    open fun notifyPlaySuccess() {
        LogUtil.debug_i("adfurikun", "onStartPlaying: [コールバック]動画視聴開始(アドネットワーク:${mOriginalAdNetworkName}, アドネットワークキー:$adNetworkKey)")

        // Copies the current lookup ID so the later close event in notifyAdClose carries this
        // impression's ID.
        mImpressionLookupId = mLookupId
        c()

        // movie_impressionイベント発信
        AdfurikunEventTracker.sendVideoImpression(null, adNetworkKey, customParams, mGetInfo)

        AdfurikunSdk.mainThreadHandler?.post {
            workerListener?.onStartPlaying(currentAdData)
        }
    }

    open fun notifyPlayFail(errorCode: Int = 0, errorMessage: String? = "") {
        // Subclasses check this flag later; the AdMob worker uses it to decide what to do on
        // dismissal.
        mIsFailedPlaying = true

        // movie_errorイベント発信
        val eventErrInfo = EventErrorInfo("play_error", errorCode, errorMessage)
        AdfurikunEventTracker.sendVideoError(null, adNetworkKey, eventErrInfo, mGetInfo, mLookupId)

        AdfurikunSdk.mainThreadHandler?.post {
            val movieErrors = ArrayList<AdNetworkError>()
            movieErrors.add(AdNetworkError(adNetworkKey, errorCode, errorMessage))
            val movieError = AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE, movieErrors)
            workerListener?.onFailedPlaying(currentAdData, movieError)
        }
    }
}
