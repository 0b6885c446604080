/*
 * Finds the Open Measurement SDK classes, enum constants and methods by reflection once, in a
 * static initializer, and keeps them in static fields, so this class refers to no SDK type
 * directly. available is true only when every lookup succeeded; otherwise the catch nulls the
 * looked-up references. Callers go through invokeSafely, which turns a missing method, a missing
 * return type, a failed call or a result of the wrong type into a failed Result instead of an
 * exception. findEnumConstant resolves the SDK enum values by their string form.
 */
package com.elvovia.ad.internal.omid;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.PlayerError;
import com.elvovia.ad.internal.exception.EnumLookupException;
import com.elvovia.ad.internal.util.Result;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

/**
 OMID API wrapper class OMIDの呼び出しをラップします。
 各methodをnameで代わりに使用する
 */
public final class OmidApi {
    /**
     * SDK classes resolved by Class.forName in the static block; they are null after a failed
     * initialization.
     */
    public static Class<?> omidClass;
    public static Class<?> partnerClass;
    public static Class<?> verificationScriptResourceClass;
    public static Class<?> adSessionContextClass;
    public static Class<?> adSessionConfigurationClass;
    public static Class<?> adSessionClass;
    public static Class<?> adEventsClass;
    public static Class<?> mediaEventsClass;

    /**
     * Enum classes whose constants are looked up below; several of them also appear in the method
     * signatures.
     */
    public static Class<?> creativeTypeClass;
    public static Class<?> impressionTypeClass;
    public static Class<?> ownerClass;
    public static Class<?> friendlyObstructionPurposeClass;
    public static Class<?> playerStateClass;
    public static Class<?> interactionTypeClass;

    /**
     * CreativeType constants found by the strings nativeDisplay and video.
     */
    public static Object nativeDisplay;
    public static Object videoCreativeType;

    /**
     * ImpressionType constants for onePixel, viewable and other.
     */
    public static Object onePixelImpressionType;
    public static Object viewableImpressionType;
    public static Object otherImpressionType;

    /**
     * Owner constants for none and native; createAdSessionConfiguration takes two Owner arguments.
     */
    public static Object noneOwner;
    public static Object nativeOwner;

    /**
     * FriendlyObstructionPurpose constants, one for each purpose string looked up below.
     */
    public static Object videoControlsPurpose;
    public static Object closeAdPurpose;
    public static Object notVisiblePurpose;
    public static Object otherPurpose;

    /**
     * PlayerState constants for collapsed and expanded.
     */
    public static Object collapsedPlayerState;
    public static Object expandedPlayerState;

    /**
     * InteractionType constant for click, the argument type of adUserInteractionMethod.
     */
    public static Object clickInteractionType;

    /**
     * Methods of the Omid class: getVersion takes nothing and activate takes a Context.
     */
    public static Method getVersionMethod;
    public static Method activateMethod;
    /**
     createPartner Partner 関係者
     */
    public static Method createPartnerMethod;
    /**
     createVerificationScriptResourceWithParameters
     ver 検証
     script スクリプト
     resource 資源
     */
    public static Method createVerificationScriptResourceWithParametersMethod;
    /**
     * Takes only a URL, while the variant with parameters takes a String, a URL and a String.
     */
    public static Method createVerificationScriptResourceWithoutParametersMethod;

    /**
     nativeAd ネイティブ広告
     createNativeAdSessionContextMethod ネイティブ広告セッションコンテキストのメソッド作成
     */
    public static Method createNativeAdSessionContextMethod;
    /**
     * Takes a CreativeType, an ImpressionType, two Owner values and a primitive boolean.
     */
    public static Method createAdSessionConfigurationMethod;
    /**
     * Takes an AdSessionConfiguration and an AdSessionContext.
     */
    public static Method createAdSessionMethod;
    /**
     createAdEvents 広告イベント作成
     */
    public static Method createAdEventsMethod;
    /**
     * Both event factories take an AdSession.
     */
    public static Method createMediaEventsMethod;

    /**
     * registerAdView takes a View; addFriendlyObstruction takes a View, a purpose constant and a
     * String.
     */
    public static Method registerAdViewMethod;
    public static Method addFriendlyObstructionMethod;
    /**
     adSessionStart 広告セッションスタート
     */
    public static Method adSessionStartMethod;
    public static Method finishMethod;

    /**
     * AdEvents methods that take no arguments.
     */
    public static Method loadedMethod;
    public static Method impressionOccurredMethod;

    /**
     * MediaEvents methods: start takes two primitive floats, and the quartile, playback and buffer
     * events take none.
     */
    public static Method mediaStartMethod;
    public static Method firstQuartileMethod;
    public static Method midpointMethod;
    public static Method thirdQuartileMethod;
    public static Method completeMethod;
    public static Method pauseMethod;
    public static Method resumeMethod;
    public static Method bufferStartMethod;
    public static Method bufferFinishMethod;
    /**
     * Takes one primitive float.
     */
    public static Method volumeChangeMethod;
    public static Method adUserInteractionMethod;

    /**
     * Written once at the end of the static block; true only if every lookup there completed
     * without an exception.
     */
    public static final boolean available;

    /**
     * Calls method on obj with args and casts the result to returnType, giving a failed Result
     * instead of throwing. For a void method, pass void.class: invoke returns null, and Class.cast
     * lets null through for any class, so the call succeeds holding null. A non-null result that
     * is not a returnType instance makes cast throw, and that is reported as an invocation
     * failure.
     */
    public static <T> Result<T> invokeSafely(
            @Nullable
            Method method,
            @Nullable
            Class<T> returnType,
            @Nullable
            Object obj,
            Object... args) {
        // A null method is what the fields hold after a failed static lookup, so it is reported
        // instead of invoked.
        if (method == null) {
            return Result.failure(new PlayerError(ErrorCode.OMID_ERROR_METHOD_NOT_FOUND));
        }
        if (returnType == null) {
            return Result.failure(new PlayerError(ErrorCode.OMID_ERROR_RETURN_TYPE_NOT_FOUND));
        }
        try {
            // Exceptions thrown inside the called method arrive wrapped by reflection and are
            // caught here, along with access and argument errors.
            return Result.success(returnType.cast(method.invoke(obj, args)));
        } catch (Exception e) {
            return Result.failure(new PlayerError(ErrorCode.OMID_ERROR_METHOD_INVOCATION_FAILED, e));
        }
    }

    /**
     * Scans the constants in declaration order and returns the first whose toString equals name,
     * so the match uses toString rather than name() and must agree case for case. If nothing
     * matches, it throws EnumLookupException with the missing name.
     */
    @NonNull
    public static Object findEnumConstant(
            @NonNull
            Class<?> enumClass,
            @NonNull
            String name)
            throws EnumLookupException {
        // getEnumConstants()とはJavaEnum定数を返します returns null if not an enum
        for (Object enumConstant : enumClass.getEnumConstants()) {
            // Objectを文字列化
            if (enumConstant.toString().equals(name)) {
                return enumConstant;
            }
        }

        throw new EnumLookupException(
                ErrorCode.OMID_ERROR_ENUM_CONSTANT_NOT_FOUND,
                name);
    }

    // static initialization:静的な初期化
    static {
        // Kept local until the end so the final field available is assigned exactly once, after
        // the block has either finished or failed.
        boolean available2 = false;
        try {
            // Classes load first because the enum lookups and method signatures below take them as
            // arguments; a missing class throws and jumps to the catch.
            omidClass =
                    Class.forName("com.iab.omid.library.linecorp1.Omid");
            partnerClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.Partner");
            verificationScriptResourceClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession" +
                            ".VerificationScriptResource");
            adSessionContextClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.AdSessionContext");
            adSessionConfigurationClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession" +
                            ".AdSessionConfiguration");
            adSessionClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.AdSession");
            adEventsClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.AdEvents");
            mediaEventsClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.media.MediaEvents");
            creativeTypeClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.CreativeType");
            impressionTypeClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.ImpressionType");
            ownerClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.Owner");
            friendlyObstructionPurposeClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession" +
                            ".FriendlyObstructionPurpose");
            playerStateClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.media.PlayerState");
            interactionTypeClass =
                    Class.forName("com.iab.omid.library.linecorp1.adsession.media.InteractionType");
            // Each constant is found by its string form; a missing one throws and stops the block
            // like a missing class.
            nativeDisplay = findEnumConstant(creativeTypeClass, "nativeDisplay");
            videoCreativeType = findEnumConstant(creativeTypeClass, "video");

            onePixelImpressionType = findEnumConstant(impressionTypeClass, "onePixel");
            viewableImpressionType = findEnumConstant(impressionTypeClass, "viewable");
            Object otherImpressionType2 = findEnumConstant(impressionTypeClass, "other");
            otherImpressionType = otherImpressionType2;

            Object none = findEnumConstant(ownerClass, "none");
            noneOwner = none;
            Object nativeOwner2 = findEnumConstant(ownerClass, "native");
            nativeOwner = nativeOwner2;

            videoControlsPurpose = findEnumConstant(friendlyObstructionPurposeClass, "VIDEO_CONTROLS");
            closeAdPurpose = findEnumConstant(friendlyObstructionPurposeClass, "CLOSE_AD");
            notVisiblePurpose = findEnumConstant(friendlyObstructionPurposeClass, "NOT_VISIBLE");
            otherPurpose = findEnumConstant(friendlyObstructionPurposeClass, "OTHER");

            Object fullscreenState = findEnumConstant(playerStateClass, "collapsed");
            collapsedPlayerState = fullscreenState;
            Object normalState = findEnumConstant(playerStateClass, "expanded");
            expandedPlayerState = normalState;

            Object clickInteractionType2 = findEnumConstant(interactionTypeClass, "click");
            clickInteractionType = clickInteractionType2;

            // getMethod finds only public methods and needs the exact declared parameter types; a
            // mismatch throws NoSuchMethodException.
            Method getVersionMethod2 =
                    omidClass.getMethod("getVersion");
            getVersionMethod = getVersionMethod2;

            Method activateMethod2 =
                    omidClass.getMethod("activate", Context.class);
            activateMethod = activateMethod2;

            Method createPartnerMethod2 =
                    partnerClass.getMethod("createPartner", String.class,
                            String.class);
            createPartnerMethod = createPartnerMethod2;

            Method createVerificationScriptResourceWithParametersMethod2 =
                    verificationScriptResourceClass.getMethod(
                            "createVerificationScriptResourceWithParameters",
                            String.class, URL.class, String.class);
            createVerificationScriptResourceWithParametersMethod =
                    createVerificationScriptResourceWithParametersMethod2;

            Method createVerificationScriptResourceWithoutParametersMethod2 =
                    verificationScriptResourceClass.getMethod(
                            "createVerificationScriptResourceWithoutParameters",
                            URL.class);
            createVerificationScriptResourceWithoutParametersMethod =
                    createVerificationScriptResourceWithoutParametersMethod2;

            // This signature uses partnerClass, so it has to come after the class lookups.
            Method createNativeAdSessionContextMethod2 =
                    adSessionContextClass.getMethod("createNativeAdSessionContext",
                            partnerClass, String.class,
                            List.class, String.class, String.class);
            createNativeAdSessionContextMethod = createNativeAdSessionContextMethod2;

            // Boolean.TYPE names primitive boolean; Boolean.class would not match a boolean
            // parameter.
            Method createAdSessionConfigurationMethod2 =
                    adSessionConfigurationClass.getMethod(
                            "createAdSessionConfiguration",
                            creativeTypeClass,
                            impressionTypeClass,
                            ownerClass,
                            ownerClass,
                            Boolean.TYPE);
            createAdSessionConfigurationMethod = createAdSessionConfigurationMethod2;

            Method createAdSessionMethod2 =
                    adSessionClass.getMethod(
                            "createAdSession",
                            adSessionConfigurationClass,
                            adSessionContextClass);
            createAdSessionMethod = createAdSessionMethod2;

            Method createAdEventsMethod2 =
                    adEventsClass.getMethod(
                            "createAdEvents",
                            adSessionClass);
            createAdEventsMethod = createAdEventsMethod2;

            Method createMediaEventsMethod2 =
                    mediaEventsClass.getMethod(
                            "createMediaEvents",
                            adSessionClass);
            createMediaEventsMethod = createMediaEventsMethod2;

            Method registerAdViewMethod2 =
                    adSessionClass.getMethod(
                            "registerAdView",
                            View.class);
            registerAdViewMethod = registerAdViewMethod2;

            Method addFriendlyObstructionMethod2 =
                    adSessionClass.getMethod(
                            "addFriendlyObstruction",
                            View.class,
                            friendlyObstructionPurposeClass,
                            String.class);
            addFriendlyObstructionMethod = addFriendlyObstructionMethod2;

            Method adSessionStartMethod2 =
                    adSessionClass.getMethod(
                            "start");
            adSessionStartMethod = adSessionStartMethod2;

            Method finishMethod2 =
                    adSessionClass.getMethod(
                            "finish");
            finishMethod = finishMethod2;

            Method loadedMethod2 =
                    adEventsClass.getMethod(
                            "loaded");
            loadedMethod = loadedMethod2;

            Method impressionOccurredMethod2 =
                    adEventsClass.getMethod(
                            "impressionOccurred");
            impressionOccurredMethod = impressionOccurredMethod2;

            // Float.TYPE names primitive float, matching parameters declared as float.
            Method mediaStartMethod2 =
                    mediaEventsClass.getMethod(
                            "start",
                            Float.TYPE,
                            Float.TYPE);
            mediaStartMethod = mediaStartMethod2;

            Method firstQuartileMethod2 =
                    mediaEventsClass.getMethod(
                            "firstQuartile");
            firstQuartileMethod = firstQuartileMethod2;

            Method midpointMethod2 =
                    mediaEventsClass.getMethod(
                            "midpoint");
            midpointMethod = midpointMethod2;

            Method thirdQuartileMethod2 =
                    mediaEventsClass.getMethod(
                            "thirdQuartile");
            thirdQuartileMethod = thirdQuartileMethod2;

            Method completeMethod2 =
                    mediaEventsClass.getMethod(
                            "complete");
            completeMethod = completeMethod2;

            Method pauseMethod2 =
                    mediaEventsClass.getMethod(
                            "pause");
            pauseMethod = pauseMethod2;

            Method resumeMethod2 =
                    mediaEventsClass.getMethod(
                            "resume");
            resumeMethod = resumeMethod2;

            Method bufferStartMethod2 =
                    mediaEventsClass.getMethod(
                            "bufferStart");
            bufferStartMethod = bufferStartMethod2;

            Method bufferFinishMethod2 =
                    mediaEventsClass.getMethod(
                            "bufferFinish");
            bufferFinishMethod = bufferFinishMethod2;

            // 存在確認のみ
            mediaEventsClass.getMethod(
                    "skipped");

            Method volumeChangeMethod2 =
                    mediaEventsClass.getMethod(
                            "volumeChange",
                            Float.TYPE);
            volumeChangeMethod = volumeChangeMethod2;

            // 存在確認のみ
            mediaEventsClass.getMethod(
                    "playerStateChange",
                    playerStateClass);

            Method adUserInteractionMethod2 =
                    mediaEventsClass.getMethod(
                            "adUserInteraction",
                            interactionTypeClass);
            adUserInteractionMethod = adUserInteractionMethod2;

            // Reached only when every lookup above succeeded, including the two whose results are
            // discarded, so a missing skipped or playerStateChange also leaves available false.
            available2 = true;
        } catch (Exception e) {
            // Fields set before the failing lookup would otherwise keep their values; nulling the
            // methods makes invokeSafely report method-not-found for them.
            omidClass = null;
            partnerClass = null;
            verificationScriptResourceClass = null;
            adSessionContextClass = null;
            adSessionConfigurationClass = null;
            adSessionClass = null;
            adEventsClass = null;
            mediaEventsClass = null;
            creativeTypeClass = null;
            impressionTypeClass = null;
            ownerClass = null;
            friendlyObstructionPurposeClass = null;
            playerStateClass = null;
            interactionTypeClass = null;
            nativeDisplay = null;
            videoCreativeType = null;
            onePixelImpressionType = null;
            viewableImpressionType = null;
            otherImpressionType = null;
            noneOwner = null;
            nativeOwner = null;
            videoControlsPurpose = null;
            closeAdPurpose = null;
            notVisiblePurpose = null;
            otherPurpose = null;
            clickInteractionType = null;
            getVersionMethod = null;
            activateMethod = null;
            createPartnerMethod = null;
            createVerificationScriptResourceWithParametersMethod = null;
            createVerificationScriptResourceWithoutParametersMethod = null;
            createNativeAdSessionContextMethod = null;
            createAdSessionConfigurationMethod = null;
            createAdSessionMethod = null;
            createAdEventsMethod = null;
            createMediaEventsMethod = null;
            registerAdViewMethod = null;
            addFriendlyObstructionMethod = null;
            adSessionStartMethod = null;
            finishMethod = null;
            loadedMethod = null;
            impressionOccurredMethod = null;
            mediaStartMethod = null;
            firstQuartileMethod = null;
            midpointMethod = null;
            thirdQuartileMethod = null;
            completeMethod = null;
            pauseMethod = null;
            resumeMethod = null;
            bufferStartMethod = null;
            bufferFinishMethod = null;
            volumeChangeMethod = null;
            adUserInteractionMethod = null;
        }
        available = available2;
    }
}
