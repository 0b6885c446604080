/*
 * Builds banner ad workers by reflection from an ad network key. Keys starting with "1", "8" or
 * "9" all load the BannerWorker_Banner class. Other keys are looked up in a fixed table of SDK
 * names and marker class names, and the lookup gives a class name only when
 * AdNetworkWorkerCommon.isEnable accepts the key and the marker class. The chosen class is then
 * built through its single-String constructor.
 */
package jp.tjkapp.adfurikunsdk.moviereward

abstract class BannerWorker : NativeAdWorker() {

    companion object {
        fun createWorker(adNetworkKey: String): NativeAdWorker? {
            var worker: NativeAdWorker? = null
            try {
                // The check is done on the key's leading character, so "1", "10" and "1abc" all
                // choose the BannerWorker_Banner class.
                val cl = if(adNetworkKey.startsWith("1") or adNetworkKey.startsWith("8") or adNetworkKey.startsWith("9")) {
                    val workerName = BannerWorker::class.java.`package`?.name + ".BannerWorker_Banner"
                    LogUtil.debug("adfurikun", "workerName[$workerName]")
                    Class.forName(workerName)
                } else {
                    val workerName = getWorkerClassName(adNetworkKey)
                    if(workerName.isNotBlank()) {
                        LogUtil.debug("adfurikun", "BannerWorker_ workerName[$workerName]")
                        Class.forName(workerName)
                    } else {
                        // A blank name means the key is not in the table or the network is not
                        // enabled, so no class is loaded.
                        LogUtil.debug_e("adfurikun", "createWorker $adNetworkKey: sdk not found.")
                        return null
                    }
                }

                // The worker class must have a public constructor that takes the key string. A
                // missing class or constructor throws, which the catch below turns into a null
                // result.
                val constructor = cl.getConstructor(String::class.java)
                val obj = constructor.newInstance(adNetworkKey)
                // An object of any other type is dropped, and null is returned.
                if (obj is NativeAdWorker) {
                    worker = obj
                }
            } catch(e : Exception) {
                LogUtil.debug_e("adfurikun", "createWorker failed. $adNetworkKey")
            }

            return worker
        }

        private fun getWorkerClassName(adNetworkKey: String): String {
            var adnName = ""
            var adnId = ""

            // Each group of keys sets a name that becomes the BannerWorker_<name> class suffix. It
            // also sets a class name from that network's SDK, which is handed to isEnable.
            when(adNetworkKey) {
                "6000", "6011", "6012", "6013", "6014", "6015" -> {
                    adnName = "AppLovin"
                    adnId = "com.applovin.sdk.AppLovinSdk"
                }
                "6001", "6030", "6031", "6032", "6033", "6034" -> {
                    adnName = "UnityAds"
                    adnId = "com.unity3d.ads.UnityAds"
                }
                "6006" -> {
                    adnName = "Vungle"
                    adnId = "com.vungle.warren.Vungle"
                }
                "6016", "6040", "6041" -> {
                    adnName = "Fan"
                    adnId = "com.facebook.ads.AdSettings"
                }
                "6017", "6090", "6091", "6092", "6093", "6094" -> {
                    adnName = "Pangle"
                    adnId = "com.bytedance.sdk.openadsdk.api.init.PAGSdk"
                }
                "6019", "6060", "6160", "6161", "6162", "6163", "6164" -> {
                    adnName = "AdMob"
                    // The AdMob marker class depends on Util.isAdMobHighVersion.
                    adnId = if(Util.isAdMobHighVersion()) {
                        "com.google.android.gms.ads.admanager.AdManagerAdView"
                    } else {
                        "com.google.android.gms.ads.doubleclick.PublisherAdView"
                    }
                }
                "6110", "6111", "6112", "6113", "6114", "6115" -> {
                    adnName = "IronSource"
                    adnId = "com.ironsource.mediationsdk.IronSource"
                }
                "6120", "6121", "6122", "6123", "6124", "6125" -> {
                    adnName = "Mintegral"
                    adnId = "com.mbridge.msdk.mbbanner.view.MBBannerWebView"
                }
                "6140", "6141", "6142", "6143", "6144", "6145" -> {
                    adnName = "Fyber"
                    adnId = "com.fyber.inneractive.sdk.external.InneractiveAdManager"
                }
            }

            // A key not in the table leaves adnName blank, so the result is empty whatever
            // isEnable returns.
            if(AdNetworkWorkerCommon.isEnable(adNetworkKey, adnId) && adnName.isNotBlank()) {
                return BannerWorker::class.java.`package`?.name + ".BannerWorker_$adnName"
            }

            return ""
        }
    }
}
