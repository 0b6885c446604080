/*
 * Collects device and app facts for ad requests, such as app name and version, network type,
 * device class, locale country and language, maker, model, user agent and advertising ID. Most of
 * these are read fresh from the Context or Build on each call and fall back to an empty string or
 * 0 when the context is null or a lookup throws. The user agent and the advertising ID are instead
 * cached in the "GlossomAdsLibrary" preferences. getUserAgent refreshes its cache when asked.
 * getAdvertisingInfo reuses the stored ID until its interval has passed and otherwise starts
 * GetAdvertisingIdTask, which writes the new ID, its limit flag and the fetch time back for later
 * calls and for getPreferencesAdvertisingId.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.AsyncTask
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Base64
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Date

object GlossomAdsDevice {
    /**
     * getAdvertisingInfo calls this directly on the caller's thread when the cached values are
     * still fresh. Otherwise GetAdvertisingIdTask calls it from onPostExecute, which AsyncTask
     * runs on the main thread.
     */
    interface AdvertisingInfoCallback {
        fun finishAdvertisingInfo(advertisingId: String?, limitAdTracking: Boolean)
    }

    /**
     * nowTime is the moment getAdvertisingInfo started the request, not when the fetch finished,
     * and it is the value saved as idfa_time.
     */
    private class GetAdvertisingIdTask(
        var nowTime: Long,
        var callback: AdvertisingInfoCallback?
    ) : AsyncTask<Void, Void, Void>() {
        /**
         * doInBackground writes these two fields and onPostExecute reads them; AsyncTask runs the
         * two steps in that order.
         */
        var mAdvertisingId: String? = null
        var mLimitAdTracking: Boolean = false

        /**
         * Runs after doInBackground has returned, so both fields hold their final values here.
         */
        override fun onPostExecute(result: Void?) {
            mAdvertisingId?.let {
                // A null or blank ID is not cached, so idfa_time keeps its old value and the next
                // getAdvertisingInfo call fetches again.
                if (it.isNotBlank()) {
                    // NO_WRAP keeps the encoded ID on one line; getPreferencesAdvertisingId and
                    // getAdvertisingInfo read it back through GlossomAdsUtils.decode64.
                    val base64Id = Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
                    GlossomAdsPreferencesUtil.setString(AdfurikunSdk.appContext, "GlossomAdsLibrary", "idfa", base64Id)
                    GlossomAdsPreferencesUtil.setBoolean(AdfurikunSdk.appContext, "GlossomAdsLibrary", "idfa_limit", mLimitAdTracking)
                    GlossomAdsPreferencesUtil.setLong(AdfurikunSdk.appContext, "GlossomAdsLibrary", "idfa_time", nowTime)
                }
            }
            // The callback fires on every path, including failed fetches, where it receives a null
            // ID and false.
            callback?.finishAdvertisingInfo(mAdvertisingId, mLimitAdTracking)
        }

        override fun doInBackground(vararg params: Void?): Void? {
            // With no application context nothing is fetched, and the fields stay null and false.
            AdfurikunSdk.appContext?.let {
                try {
                    AdvertisingIdClient.getAdvertisingIdInfo(it)?.let { info ->
                        mAdvertisingId = info.id
                        mLimitAdTracking = info.isLimitAdTrackingEnabled
                    }
                } catch (e: NoClassDefFoundError) {
                    LogUtil.detail_e("adfurikun", "Google Play Services SDK not installed!")

                } catch (e: Exception) {
                    LogUtil.detail_e("adfurikun", "Advertising Id not available!")
                }
            }

            return null
        }
    }

    // ISO 3166 alpha-2 to alpha-3 country codes, built on first use
    private var iso3Map: HashMap<String, String>? = null
        get() {
            // The map is built on the first read and stored in the backing field, so later reads
            // reuse the same instance.
            if (field == null) {
                val record = HashMap<String, String>()
                record["AF"] = "AFG"
                record["AL"] = "ALB"
                record["DZ"] = "DZA"
                record["AS"] = "ASM"
                record["AD"] = "AND"
                record["AO"] = "AGO"
                record["AI"] = "AIA"
                record["AQ"] = "ATA"
                record["AG"] = "ATG"
                record["AR"] = "ARG"
                record["AM"] = "ARM"
                record["AW"] = "ABW"
                record["AU"] = "AUS"
                record["AT"] = "AUT"
                record["AZ"] = "AZE"
                record["BS"] = "BHS"
                record["BH"] = "BHR"
                record["BD"] = "BGD"
                record["BB"] = "BRB"
                record["BY"] = "BLR"
                record["BE"] = "BEL"
                record["BZ"] = "BLZ"
                record["BJ"] = "BEN"
                record["BM"] = "BMU"
                record["BT"] = "BTN"
                record["BO"] = "BOL"
                record["BA"] = "BIH"
                record["BW"] = "BWA"
                record["BV"] = "BVT"
                record["BR"] = "BRA"
                record["IO"] = "IOT"
                record["VG"] = "VGB"
                record["BN"] = "BRN"
                record["BG"] = "BGR"
                record["BF"] = "BFA"
                record["BI"] = "BDI"
                record["KH"] = "KHM"
                record["CM"] = "CMR"
                record["CA"] = "CAN"
                record["CV"] = "CPV"
                record["KY"] = "CYM"
                record["CF"] = "CAF"
                record["TD"] = "TCD"
                record["CL"] = "CHL"
                record["CN"] = "CHN"
                record["CX"] = "CXR"
                record["CC"] = "CCK"
                record["CO"] = "COL"
                record["KM"] = "COM"
                record["CD"] = "COD"
                record["CG"] = "COG"
                record["CK"] = "COK"
                record["CR"] = "CRI"
                record["CI"] = "CIV"
                record["CU"] = "CUB"
                record["CY"] = "CYP"
                record["CZ"] = "CZE"
                record["DK"] = "DNK"
                record["DJ"] = "DJI"
                record["DM"] = "DMA"
                record["DO"] = "DOM"
                record["EC"] = "ECU"
                record["EG"] = "EGY"
                record["SV"] = "SLV"
                record["GQ"] = "GNQ"
                record["ER"] = "ERI"
                record["EE"] = "EST"
                record["ET"] = "ETH"
                record["FO"] = "FRO"
                record["FK"] = "FLK"
                record["FJ"] = "FJI"
                record["FI"] = "FIN"
                record["FR"] = "FRA"
                record["GF"] = "GUF"
                record["PF"] = "PYF"
                record["TF"] = "ATF"
                record["GA"] = "GAB"
                record["GM"] = "GMB"
                record["GE"] = "GEO"
                record["DE"] = "DEU"
                record["GH"] = "GHA"
                record["GI"] = "GIB"
                record["GR"] = "GRC"
                record["GL"] = "GRL"
                record["GD"] = "GRD"
                record["GP"] = "GLP"
                record["GU"] = "GUM"
                record["GT"] = "GTM"
                record["GN"] = "GIN"
                record["GW"] = "GNB"
                record["GY"] = "GUY"
                record["HT"] = "HTI"
                record["HM"] = "HMD"
                record["VA"] = "VAT"
                record["HN"] = "HND"
                record["HK"] = "HKG"
                record["HR"] = "HRV"
                record["HU"] = "HUN"
                record["IS"] = "ISL"
                record["IN"] = "IND"
                record["ID"] = "IDN"
                record["IR"] = "IRN"
                record["IQ"] = "IRQ"
                record["IE"] = "IRL"
                record["IL"] = "ISR"
                record["IT"] = "ITA"
                record["JM"] = "JAM"
                record["JP"] = "JPN"
                record["JO"] = "JOR"
                record["KZ"] = "KAZ"
                record["KE"] = "KEN"
                record["KI"] = "KIR"
                record["KP"] = "PRK"
                record["KR"] = "KOR"
                record["KW"] = "KWT"
                record["KG"] = "KGZ"
                record["LA"] = "LAO"
                record["LV"] = "LVA"
                record["LB"] = "LBN"
                record["LS"] = "LSO"
                record["LR"] = "LBR"
                record["LY"] = "LBY"
                record["LI"] = "LIE"
                record["LT"] = "LTU"
                record["LU"] = "LUX"
                record["MO"] = "MAC"
                record["MK"] = "MKD"
                record["MG"] = "MDG"
                record["MW"] = "MWI"
                record["MY"] = "MYS"
                record["MV"] = "MDV"
                record["ML"] = "MLI"
                record["MT"] = "MLT"
                record["MH"] = "MHL"
                record["MQ"] = "MTQ"
                record["MR"] = "MRT"
                record["MU"] = "MUS"
                record["YT"] = "MYT"
                record["MX"] = "MEX"
                record["FM"] = "FSM"
                record["MD"] = "MDA"
                record["MC"] = "MCO"
                record["MN"] = "MNG"
                record["MS"] = "MSR"
                record["MA"] = "MAR"
                record["MZ"] = "MOZ"
                record["MM"] = "MMR"
                record["NA"] = "NAM"
                record["NR"] = "NRU"
                record["NP"] = "NPL"
                record["AN"] = "ANT"
                record["NL"] = "NLD"
                record["NC"] = "NCL"
                record["NZ"] = "NZL"
                record["NI"] = "NIC"
                record["NE"] = "NER"
                record["NG"] = "NGA"
                record["NU"] = "NIU"
                record["NF"] = "NFK"
                record["MP"] = "MNP"
                record["NO"] = "NOR"
                record["OM"] = "OMN"
                record["PK"] = "PAK"
                record["PW"] = "PLW"
                record["PS"] = "PSE"
                record["PA"] = "PAN"
                record["PG"] = "PNG"
                record["PY"] = "PRY"
                record["PE"] = "PER"
                record["PH"] = "PHL"
                record["PN"] = "PCN"
                record["PL"] = "POL"
                record["PT"] = "PRT"
                record["PR"] = "PRI"
                record["QA"] = "QAT"
                record["RE"] = "REU"
                record["RO"] = "ROU"
                record["RU"] = "RUS"
                record["RW"] = "RWA"
                record["SH"] = "SHN"
                record["KN"] = "KNA"
                record["LC"] = "LCA"
                record["PM"] = "SPM"
                record["VC"] = "VCT"
                record["WS"] = "WSM"
                record["SM"] = "SMR"
                record["ST"] = "STP"
                record["SA"] = "SAU"
                record["SN"] = "SEN"
                record["CS"] = "SCG"
                record["SC"] = "SYC"
                record["SL"] = "SLE"
                record["SG"] = "SGP"
                record["SK"] = "SVK"
                record["SI"] = "SVN"
                record["SB"] = "SLB"
                record["SO"] = "SOM"
                record["ZA"] = "ZAF"
                record["GS"] = "SGS"
                record["ES"] = "ESP"
                record["LK"] = "LKA"
                record["SD"] = "SDN"
                record["SR"] = "SUR"
                record["SJ"] = "SJM"
                record["SZ"] = "SWZ"
                record["SE"] = "SWE"
                record["CH"] = "CHE"
                record["SY"] = "SYR"
                record["TW"] = "TWN"
                record["TJ"] = "TJK"
                record["TZ"] = "TZA"
                record["TH"] = "THA"
                record["TL"] = "TLS"
                record["TG"] = "TGO"
                record["TK"] = "TKL"
                record["TO"] = "TON"
                record["TT"] = "TTO"
                record["TN"] = "TUN"
                record["TR"] = "TUR"
                record["TM"] = "TKM"
                record["TC"] = "TCA"
                record["TV"] = "TUV"
                record["VI"] = "VIR"
                record["UG"] = "UGA"
                record["UA"] = "UKR"
                record["AE"] = "ARE"
                record["GB"] = "GBR"
                record["UM"] = "UMI"
                record["US"] = "USA"
                record["UY"] = "URY"
                record["UZ"] = "UZB"
                record["VU"] = "VUT"
                record["VE"] = "VEN"
                record["VN"] = "VNM"
                record["WF"] = "WLF"
                record["EH"] = "ESH"
                record["YE"] = "YEM"
                record["ZM"] = "ZMB"
                record["ZW"] = "ZWE"
                field = record
            }
            return field
        }

    /**
     * Milliseconds, compared against differences of Date().time. Each getAdvertisingInfo call
     * overwrites it, and only that method reads it.
     */
    private var advertisingIdInterval = 60000

    @JvmStatic
    fun getAppName(context: Context?): String {
        return context?.let {
            // getIdentifier returns 0 when the app defines no string resource named app_name, and
            // that case falls through to "".
            val resourceId = it.resources?.getIdentifier("app_name", "string", it.packageName ?: "") ?: 0
            if (resourceId != 0) {
                try {
                    // This return sits inside the inline let, so it returns from getAppName
                    // itself.
                    return it.resources?.getString(resourceId) ?: ""
                } catch (e: Resources.NotFoundException) {
                }
            }

            return ""
        } ?: ""
    }

    @JvmStatic
    fun getAppVersionName(context: Context?): String {

        try {
            context?.let {
                // getPackageInfo throws when the package name is unknown; the catch below turns
                // that into "".
                return it.packageManager?.getPackageInfo(it.packageName ?: "", 0)?.versionName ?: ""
            }

        } catch (e: Exception) {
        }
        return ""
    }

    // The SIM operator is read but not reported; the carrier name is always empty
    @JvmStatic
    fun getCarrierName(context: Context?): String {
        try {
            context?.let {
                val telephonyManager = it.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                telephonyManager.simOperator ?: ""
            }
        } catch (e: Exception) {
        }

        return ""
    }

    // 2: Wi-Fi, 3: cellular, 0: none or unknown
    @JvmStatic
    fun getConnectionType(context: Context?): Int {
        // A null context or a failed cast gives null here, so the whole block is skipped and the
        // result is 0.
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        connectivityManager?.let {
            // Falls back to the active NetworkInfo when the capabilities lookup fails
            var useNetworkInfo = false
            try {
                val network = it.activeNetwork
                // A null capabilities object, for example with no active network, returns 0
                // without the fallback. So does a network with neither transport, such as
                // Ethernet, because useNetworkInfo is set only when an exception is thrown.
                it.getNetworkCapabilities(network)?.let { ncf ->
                    if (ncf.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return 2
                    } else if (ncf.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return 3
                    }
                }
            } catch (e: Exception) {
                useNetworkInfo = true
            }
            if (useNetworkInfo) {
                try {
                    // This is reached only after the capabilities lookup has thrown. Any type
                    // other than mobile or Wi-Fi still ends at 0.
                    it.activeNetworkInfo?.let { info ->
                        if (info.type == ConnectivityManager.TYPE_MOBILE) {
                            return 3
                        } else if (info.type == ConnectivityManager.TYPE_WIFI) {
                            return 2
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }

        return 0
    }

    @JvmStatic
    val osName = "Android"

    @JvmStatic
    val osVersion: String
        get() = Build.VERSION.RELEASE

    @JvmStatic
    fun getCountryName(context: Context?): String {
        // Returns the same value as getISO3.
        return getISO3(context)
    }

    @JvmStatic
    fun getDeviceType(context: Context?): Int {
        // Masking keeps only the size bits of screenLayout. Both SIZE_LARGE and SIZE_XLARGE are at
        // least SIZE_LARGE, so both give 5, while SIZE_SMALL and SIZE_NORMAL give 4. A null
        // context or configuration gives 0.
        context?.resources?.configuration?.let {
            return when {
                (it.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE -> 5     // tablet
                else -> 4   // phone
            }
        }

        return 0;
    }

    @JvmStatic
    fun getISO3(context: Context?): String {
        context?.let {
            // This is the two-letter region of the current configuration locale, for example "JP",
            // or "" when the locale has no region.
            var countryCode = it.resources.configuration.locale?.country ?: ""

            // A mapped code is replaced, so "JP" becomes "JPN". A code missing from the map,
            // including "", is returned unchanged, so callers can get two letters or an empty
            // string.
            iso3Map?.let { it ->
                it[countryCode]?.let {
                    if (it.isNotBlank()) {
                        countryCode = it
                    }
                }
            }

            return countryCode
        }

        return ""
    }

    @JvmStatic
    fun getLocalLanguage(context: Context?): String {
        // This is the locale language code, for example "ja", or "" if the context or
        // configuration is missing.
        return context?.resources?.configuration?.locale?.language ?: ""
    }

    @JvmStatic
    val makerName: String
        get() = Build.MANUFACTURER

    @JvmStatic
    val modelName: String
        get() = Build.MODEL

    @JvmStatic
    fun getPreferencesAdvertisingId(context: Context?): String {
        // The stored idfa value is the Base64 string written by GetAdvertisingIdTask, so it is
        // decoded before being returned. A missing preferences object or a null decode result
        // gives "".
        val pref = GlossomAdsPreferencesUtil.getSharedPreferences(context, "GlossomAdsLibrary")

        pref?.let {
            GlossomAdsUtils.decode64(it.getString("idfa", "") ?: "")?.let { idfa ->
                return idfa
            }
        }

        return ""
    }

    @JvmStatic
    fun getUserAgent(context: Context?, isCurrent: Boolean = false, isPref: Boolean = false): String {
        context?.let {
            var cacheUserAgent = GlossomAdsPreferencesUtil.getString(it, "GlossomAdsLibrary", "userAgent", "")

            // isPref returns the cache even when it is blank. Without isPref, a non-blank cache is
            // returned unless isCurrent asks for a fresh value, and a blank cache always leads to
            // a fresh read.
            if (isPref || (!isCurrent && cacheUserAgent.isNotBlank())) {
                return cacheUserAgent
            }

            try {
                // If this throws, cacheUserAgent keeps the value read from preferences, and that
                // value is written back unchanged below.
                cacheUserAgent = WebSettings.getDefaultUserAgent(it) ?: ""
            } catch (e: Exception) {
            }
            // The value is stored even when it is empty, so a later call with isPref returns "".
            GlossomAdsPreferencesUtil.setString(it, "GlossomAdsLibrary", "userAgent", cacheUserAgent)

            return cacheUserAgent
        }

        return ""
    }

    /**
     * This must run after AdfurikunSdk.appContext is set, because the preferences and the
     * background fetch both use it. Either branch ends with a callback: immediately when the cache
     * is fresh, or later from the task.
     */
    fun getAdvertisingInfo(updateInterval: Int, callback: AdvertisingInfoCallback?) {
        advertisingIdInterval = updateInterval
        val pref = GlossomAdsPreferencesUtil.getSharedPreferences(AdfurikunSdk.appContext, "GlossomAdsLibrary")
        var advertisingId: String
        var limitAdTracking: Boolean
        val now = Date().time
        // -1 marks that no fetch time has been stored yet, and that case forces a fetch.
        val oldTime = pref?.getLong("idfa_time", -1L) ?: -1L
        // Worked example with an interval of 60000: a fetch stored 30000 ms ago gives 60000 <=
        // 30000, which is false, so the cache is used. A fetch stored 90000 ms ago gives 60000 <=
        // 90000, which is true, so a new task starts.
        if (oldTime == -1L || advertisingIdInterval <= now - oldTime) {
            GetAdvertisingIdTask(now, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            limitAdTracking  = pref?.getBoolean("idfa_limit", false) ?: false
            // When tracking is limited, an empty ID is reported even if an ID is stored.
            if (limitAdTracking) {
                advertisingId = ""
                callback?.finishAdvertisingInfo(advertisingId, limitAdTracking)
            } else {
                advertisingId = pref?.getString("idfa", "") ?: ""
                // A blank stored value is passed on as-is without decoding, so the callback
                // receives "".
                if (advertisingId.isNotBlank()) advertisingId = GlossomAdsUtils.decode64(advertisingId)
                callback?.finishAdvertisingInfo(advertisingId, limitAdTracking)
            }
        }
    }

    /**
     * Returns "" for a null context.
     */
    fun getPackageName(context: Context?): String {
        return context?.packageName ?: ""
    }
}
