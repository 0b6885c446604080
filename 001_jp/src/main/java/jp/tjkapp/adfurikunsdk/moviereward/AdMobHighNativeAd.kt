/*
 * Requests one AdMob native ad, keeps it, and turns it into views in two ways. load builds an
 * AdLoader whose cached listeners store the returned NativeAd, attach video callbacks, and forward
 * load, failure, impression, click and video start/end events to the AdMobHighNativeAdListener
 * given through setListener. After a successful load, setup inflates a layout into a NativeAdView,
 * binds the stored ad's assets and sizes them through changeAdSize, and getNativeAdView hands that
 * view out. createCarouselView instead builds a separate view tree in code for whatever NativeAd
 * is passed to it, without reading or writing the stored state. destroy releases the stored ad and
 * view and drops all three listeners, so isPrepared reads false afterwards.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Loads an AdMob native ad and builds the views that display it.
 */
class AdMobHighNativeAd {
    /**
     * Receiver of the outward events. Every call goes through ?., so while this is null, including
     * after destroy, events are silently dropped.
     */
    private var listener: AdMobHighNativeAdListener? = null

    private var adLoader: AdLoader? = null
    /**
     * Set by the loaded listener when a load succeeds and read by setup, isPrepared and the
     * impression callback; destroy releases it.
     */
    private var nativeAd: NativeAd? = null
    /**
     * Built by setup and resized by changeAdSize; stays null until setup runs with a loaded ad.
     */
    private var nativeAdView: NativeAdView? = null

    /**
     * Both listeners are created on first use and cached, so repeated load calls reuse the same
     * objects; destroy clears them so a later load creates fresh ones.
     */
    private var adListener: AdListener? = null
    private var nativeAdLoadedListener: NativeAd.OnNativeAdLoadedListener? = null

    /**
     * Returns without any listener callback when activity is null or the unit id is null or blank.
     * The outcome arrives asynchronously through the cached listeners, never as a return value.
     */
    fun load(activity: Activity?, adUnitId: String?, adMobAdChoicesPlacement: Int, userConsent: Boolean?) {
        if (activity == null || adUnitId.isNullOrBlank()) {
            return
        }

        val builder = AdLoader.Builder(activity, adUnitId)
        // The placement value is passed unchanged to NativeAdOptions as the AdChoices position.
        builder.withNativeAdOptions(NativeAdOptions.Builder().setAdChoicesPlacement(adMobAdChoicesPlacement).build())

        getNativeAdLoadedListener()?.let { builder.forNativeAd(it) }
        builder.withAdListener(getAdListener())

        // The built loader is kept in adLoader until destroy clears it.
        adLoader = builder.build().also {
            val request = AdRequest.Builder()
            // Consent adds the "npa" network extra: true sends "0", false sends "1"; a null
            // consent adds no extras at all.
            userConsent?.let { consent ->
                val extras = Bundle()
                extras.putString("npa", if (consent) "0" else "1")
                request.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }

            it.loadAd(request.build())
        }
    }

    fun getNativeAdView(): View? = nativeAdView

    /**
     * True from the moment the loaded listener stores an ad until destroy; it does not check
     * whether setup has built a view.
     */
    fun isPrepared(): Boolean {
        return nativeAd != null
    }

    /**
     * Does nothing before setup. All sizes derive from height scaled by computeSizeRatio: for
     * width 320 and height 180 the ratio is 1.0, so the media area is 144 px tall, iconSize is 36,
     * icon and CTA height are 28 px (28.8 truncated), headline and CTA text are 10.8 px, and body
     * and advertiser text are 7.2 px.
     */
    fun changeAdSize(width: Int, height: Int) {
        nativeAdView?.let { view ->
            val mediaViewHeight = height * 0.80f
            val iconSize = height * 0.20f * computeSizeRatio(width, height)
            val iconImageSize = iconSize * 0.80f
            val headerSize = iconSize * 0.30f
            val bodySize = iconSize * 0.20f

            // Pins the layout's parent area to exactly width by height pixels.
            view.findViewById<RelativeLayout>(R.id.admob_native_parent).layoutParams =
                FrameLayout.LayoutParams(width, height)

            // The media area always takes the full width and 80% of the height, unaffected by the
            // width ratio.
            view.mediaView?.let {
                it.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mediaViewHeight.toInt())
            }

            (view.iconView as ImageView).let { icon ->
                if (icon.visibility == View.VISIBLE) {
                    // The icon is resized only while it is visible; setup makes it visible when
                    // the ad has an icon drawable. The existing params are edited in place.
                    icon.layoutParams.width = iconImageSize.toInt()
                    icon.layoutParams.height = iconImageSize.toInt()
                }
            }

            (view.headlineView as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize)
            (view.bodyView as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, bodySize)
            (view.advertiserView as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, bodySize)

            (view.callToActionView as TextView).let { cta ->
                if (cta.visibility == View.VISIBLE) {
                    // Same rule for the call-to-action: its height matches the icon and its text
                    // uses the headline size, but only while it is visible.
                    cta.layoutParams.height = iconImageSize.toInt()
                    cta.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSize)
                }
            }
        }
    }

    /**
     * Builds a standalone tree of three rows (card with media, text row, button) for the given ad
     * and returns it under the keys WRAPPER and NATIVE_AD_VIEW. The returned NativeAdView is not
     * stored in the class, so destroy does not release it.
     */
    fun createCarouselView(context: Context, detail: Any?, width: Int, height: Int, bodySize: Float = 0.0F, infoSize: Float = 0.0F, buttonSize: Float = 0.0F): HashMap<String, View>? {
        val result = HashMap<String, View>()
        val nativeAdView = NativeAdView(context)
        val parentView = nativeAdView.parent
        if (parentView is ViewGroup) {
            parentView.removeView(nativeAdView)
        }

        var targetNativeAd: NativeAd? = null
        // Only a NativeAd detail continues; null or any other type returns null before the layout
        // is built.
        when (detail) {
            is NativeAd -> targetNativeAd = detail
            else -> return null
        }

        // linear layout for content area and background color
        val wrapperView = LinearLayout(context)
        wrapperView.orientation = LinearLayout.VERTICAL
        // The three rows are weighted by bodySize, infoSize and buttonSize against a sum of 7.3;
        // with 3.5, 3.0 and 0.8 on a 730 px height they get 350, 300 and 80 px.
        wrapperView.weightSum = 3.5F + 3.0F + 0.8F
        wrapperView.layoutParams = LinearLayout.LayoutParams(width, height)
        wrapperView.removeAllViews()

        // card view
        val cardView = LinearLayout(context)
        val cardParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, bodySize)
        cardParams.gravity = Gravity.CENTER
        cardView.orientation = LinearLayout.VERTICAL
        // The card's three children weigh 2, 6 and 2 against 10, so the top strip, the media and
        // the bottom strip take 20%, 60% and 20% of the card height.
        cardView.weightSum = 10F
        cardView.layoutParams = cardParams
        cardView.setPadding(2, 2, 2, -2)
        cardView.removeAllViews()

        // background view
        val backgroundView = View(context)
        backgroundView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2F)
        val headerCornerRadius = 15F
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColor(Color.parseColor("#eeeeee"))
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        // The values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners; only top-right has both radii non-zero, so it is the one visibly
        // rounded corner.
        gradientDrawable.cornerRadii = floatArrayOf(
            0F, headerCornerRadius,
            headerCornerRadius, headerCornerRadius,
            headerCornerRadius, 0F,
            0F, 0F
        )
        val ld = LayerDrawable(arrayOf(gradientDrawable))
        // Insets the strip's drawable 2 px on the left and right.
        ld.setLayerInset(0, 2, 0, 2, 0)
        backgroundView.background = ld

        // for media view
        val mediaView = LinearLayout(context)
        mediaView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 6F)
        mediaView.orientation = LinearLayout.VERTICAL
        mediaView.setBackgroundColor(Color.parseColor("#eeeeee"))
        mediaView.weightSum = 10F

        // bottom spacer under the media view
        val ctaView = View(context)
        ctaView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2F)
        ctaView.setBackgroundColor(Color.parseColor("#eeeeee"))

        // insert views
        cardView.addView(backgroundView, 0)
        cardView.addView(mediaView, 1)
        cardView.addView(ctaView, 2)
        wrapperView.removeView(cardView)
        wrapperView.addView(cardView, 0)

        // media view
        val mediaContentView = MediaView(context)
        // The MediaView fills the middle 60% of the card; its image is scaled with FIT_CENTER
        // during binding below.
        val mediaContentParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mediaContentView.layoutParams = mediaContentParams
        mediaView.addView(mediaContentView)

        // headline view
        val headline = RelativeLayout(context)
        // The text row's height comes from infoSize. Within it, the bold text sits at the top, and
        // the label and the advertiser line share the bottom edge.
        val headerParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, infoSize)
        headline.layoutParams = headerParams
        headline.setPadding(12, 5, 12, 5)

        // headline
        val headline1 = TextView(context)
        val text1Params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        text1Params.addRule(RelativeLayout.CENTER_IN_PARENT)
        text1Params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        headline1.layoutParams = text1Params
        headline1.setTextColor(Color.BLACK)
        headline1.setLineSpacing(0.5F, 1.0F)
        headline1.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        headline1.id = 232342
        // Long text is cut to three lines ending in an ellipsis.
        headline1.maxLines = 3
        headline1.ellipsize = TextUtils.TruncateAt.END
        // Text sizes are fixed dp converted to pixels: 14 dp at density 2.0 gives 28 px, and
        // dpToPx yields 0 when display metrics are unavailable.
        headline1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(context, 14).toFloat())
        headline.addView(headline1, 0)

        // AD label
        val text0 = TextView(context)
        val text0Params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        text0Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        text0Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        text0Params.setMargins(0, 0, 3, 0)
        text0.layoutParams = text0Params
        text0.setTextColor(Color.parseColor("#888888"))
        text0.text = "広告"
        // Id 100 is the anchor for the RIGHT_OF rule on the advertiser text below, so the two
        // values must stay in step.
        text0.id = 100
        text0.setPadding(6, 6, 6, 6)
        val gradientDrawable1 = GradientDrawable()
        gradientDrawable1.cornerRadius = 9F
        gradientDrawable1.setStroke(3, Color.parseColor("#eeeeee"))
        gradientDrawable1.setColor(Color.parseColor("#eeeeee"))
        text0.background = gradientDrawable1
        text0.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(context, 10).toFloat())
        headline.addView(text0, 1)

        // text1
        val text1 = TextView(context)
        val text2Params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        text2Params.addRule(RelativeLayout.CENTER_IN_PARENT)
        // Places the advertiser text to the right of the label with id 100, both on the row's
        // bottom edge.
        text2Params.addRule(RelativeLayout.RIGHT_OF, 100)
        text2Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        text1.layoutParams = text2Params
        text1.setTextColor(Color.parseColor("#888888"))
        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(context, 10).toFloat())
        headline.addView(text1, 2)

        // button view
        val bt = createButtonLayout(context, buttonSize)

        // button
        val button1 = TextView(context)
        val buttonTextParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        buttonTextParams.gravity = Gravity.CENTER
        buttonTextParams.topMargin = 3
        button1.layoutParams = buttonTextParams
        button1.setTextColor(Color.parseColor("#466DB2"))
        button1.text = "詳しくはこちら"
        button1.gravity = Gravity.CENTER
        button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(context, 13).toFloat())
        button1.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        bt.removeView(button1)
        bt.addView(button1)

        wrapperView.addView(headline, 1)
        wrapperView.addView(bt, 2)

        // bindings
        headline1.text = targetNativeAd.body
        text1.text = targetNativeAd.advertiser
        targetNativeAd.mediaContent?.let {
            mediaContentView.setMediaContent(it)
        }
        mediaContentView.setImageScaleType(ImageView.ScaleType.FIT_CENTER)

        nativeAdView.headlineView = headline1
        nativeAdView.bodyView = text0
        nativeAdView.advertiserView = text1
        // The whole button frame, not just its text, is registered as the call-to-action, so a tap
        // anywhere on the frame counts.
        nativeAdView.callToActionView = bt
        nativeAdView.mediaView = mediaContentView
        // setNativeAd comes after every asset view is assigned so the SDK registers them; the
        // wrapper is attached afterwards.
        nativeAdView.setNativeAd(targetNativeAd)
        nativeAdView.addView(wrapperView)

        result["WRAPPER"] = wrapperView
        result["NATIVE_AD_VIEW"] = nativeAdView
        return result
    }

    /**
     * Releases the view before the ad and clears every field, so afterwards isPrepared is false,
     * getNativeAdView returns null and no further events reach the old listener. Views from
     * createCarouselView are not touched.
     */
    fun destroy() {
        nativeAdView?.destroy()
        nativeAdView = null

        nativeAd?.destroy()
        nativeAd = null

        adLoader = null
        adListener = null
        nativeAdLoadedListener = null

        listener = null
    }

    /**
     * Does nothing when activity is null or no ad has loaded yet, so call it after onLoadSuccess.
     * Each call builds a new NativeAdView from the stored ad and replaces the field.
     */
    fun setup(activity: Activity?, width: Int, height: Int) {
        if (activity == null) {
            return
        }
        nativeAd?.let { ad ->
            val adView = NativeAdView(activity)

            val linearLayout = LayoutInflater.from(activity)
                .inflate(R.layout.adf_admob_native_layout, null)
            adView.addView(linearLayout)

            val mediaContainer = adView.findViewById<RelativeLayout>(R.id.admob_native_media_view_area)
            // The MediaView is created in code with id 101 and looked up by that id just below, so
            // no view in the inflated layout may share that id.
            val mediaView = MediaView(activity)
            mediaView.id = 101
            val mediaParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            mediaParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            mediaView.layoutParams = mediaParams
            mediaContainer.addView(mediaView)

            adView.mediaView = adView.findViewById(101)
            adView.headlineView = adView.findViewById(R.id.admob_native_headline)
            adView.bodyView = adView.findViewById(R.id.admob_native_body)
            adView.callToActionView = adView.findViewById(R.id.admob_native_call_to_action)
            adView.iconView = adView.findViewById(R.id.admob_native_icon)
            adView.advertiserView = adView.findViewById(R.id.admob_native_advertiser)
            // Star rating, price and store are explicitly left unbound.
            adView.starRatingView = null
            adView.priceView = null
            adView.storeView = null

            (adView.headlineView as TextView).text = ad.headline ?: ""
            (adView.bodyView as TextView).text = ad.body ?: ""
            (adView.advertiserView as TextView).text = ad.advertiser ?: ""

            // The call-to-action and icon are shown only when the ad supplies them. Otherwise
            // their visibility stays as the layout defines it, which also decides whether
            // changeAdSize resizes them.
            ad.callToAction?.let {
                (adView.callToActionView as TextView).text = it
                adView.callToActionView?.visibility = View.VISIBLE
            }

            ad.icon?.drawable?.let {
                (adView.iconView as ImageView).setImageDrawable(it)
                adView.iconView?.visibility = View.VISIBLE
            }

            ad.mediaContent?.let {
                adView.mediaView?.setMediaContent(it)
            }

            // Registration happens after all assets are bound, and video callbacks are attached
            // again to this ad's controller.
            adView.setNativeAd(ad)
            attachVideoCallbacks(ad)

            // The field must be assigned before changeAdSize, which works only on nativeAdView.
            nativeAdView = adView

            changeAdSize(width, height)
        }
    }

    /**
     * May be called before or after load; callbacks read the field at the moment they fire.
     */
    fun setListener(listener: AdMobHighNativeAdListener?) {
        this.listener = listener
    }

    /**
     * Created once and reused. On success it stores the ad, attaches video callbacks and reports
     * whether the media holds video; an ad without media content reports false.
     */
    private fun getNativeAdLoadedListener(): NativeAd.OnNativeAdLoadedListener? {
        if (nativeAdLoadedListener == null) {
            nativeAdLoadedListener = NativeAd.OnNativeAdLoadedListener {
                nativeAd = it
                attachVideoCallbacks(it)
                listener?.onLoadSuccess(it, it.mediaContent?.hasVideoContent() ?: false)
            }
        }
        return nativeAdLoadedListener
    }

    /**
     * Created once. The !! below holds because this branch assigns the field whenever it is null.
     */
    private fun getAdListener(): AdListener {
        if (adListener == null) {
            adListener = object : AdListener() {
                override fun onAdClicked() {
                    super.onAdClicked()
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    // Only the numeric error code is passed on.
                    listener?.onLoadFail(adError.code)
                }

                // Impressions are forwarded only for ads whose media content exists and has no
                // video. Video ads report through onVideoStart and onVideoFinish instead, and ads
                // without media content report nothing here.
                override fun onAdImpression() {
                    super.onAdImpression()
                    nativeAd?.let { ad ->
                        ad.mediaContent?.let {
                            if (!it.hasVideoContent()) {
                                listener?.onAdImpression()
                            }
                        }
                    }
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                }

                // The listener's click comes from onAdOpened, not onAdClicked.
                override fun onAdOpened() {
                    super.onAdOpened()
                    listener?.onClick()
                }
            }
        }

        return adListener!!
    }

    /**
     * Returns early for ads without media content, a controller or video, so only video ads get
     * lifecycle callbacks; of those callbacks, only start and end reach the listener.
     */
    private fun attachVideoCallbacks(nativeAd: NativeAd) {
        nativeAd.mediaContent?.videoController?.let { controller ->
            if (!controller.hasVideoContent()) {
                return
            }
            controller.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    super.onVideoEnd()
                    listener?.onVideoFinish()
                }

                override fun onVideoMute(isMute: Boolean) {
                    super.onVideoMute(isMute)
                }

                override fun onVideoPause() {
                    super.onVideoPause()
                }

                override fun onVideoPlay() {
                    super.onVideoPlay()
                }

                override fun onVideoStart() {
                    super.onVideoStart()
                    listener?.onVideoStart()
                }
            })
        }
    }

    /**
     * Divides the width-to-height ratio by 1.77777777778: 320 by 180 gives 1.0, and 360 by 180
     * gives 1.125. A zero or negative side falls back to 1.
     */
    private fun computeSizeRatio(width: Int, height: Int): Float {
        return if (width > 0 && height > 0) {
            width.toFloat() / height.toFloat() / 1.77777777778f
        } else 1F
    }

    companion object {
        /**
         * The product is truncated toward zero: 10 dp at density 1.5 gives 15 px, and at 1.75
         * gives 17 px. A null context or missing metrics give 0.
         */
        private fun dpToPx(context: Context?, dp: Int): Int {
            return if (context == null || context.resources == null || context.resources.displayMetrics == null) {
                0
            } else {
                (dp * context.resources.displayMetrics.density).toInt()
            }
        }

        /**
         * Builds the button frame whose height share in the wrapper is the given weight.
         */
        private fun createButtonLayout(context: Context, weight: Float): FrameLayout {
            val frameLayout = FrameLayout(context)
            val frameLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, weight)
            frameLayoutParams.gravity = Gravity.CENTER
            frameLayout.layoutParams = frameLayoutParams

            val gradientDrawable = GradientDrawable()
            gradientDrawable.setStroke(2, Color.parseColor("#dddddd"))
            gradientDrawable.setColor(Color.WHITE)
            gradientDrawable.shape = GradientDrawable.RECTANGLE
            // Radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left
            // corners. The top corners have a zero y radius, so only the two bottom corners are
            // rounded.
            gradientDrawable.cornerRadii = floatArrayOf(
                15F, 0F,
                15F, 0F,
                15F, 15F,
                15F, 15F
            )
            val ld = LayerDrawable(arrayOf(gradientDrawable))
            // The background starts 6 px below the frame's top edge, leaving a gap above the
            // bordered shape.
            ld.setLayerInset(0, 0, 6, 0, 0)
            frameLayout.background = ld

            return frameLayout
        }
    }
}
