/*
 * Holds the values one measurement session is built from: context, ad view, verification scripts,
 * third-party tracker info, creative info and the controller that receives its callbacks. It has
 * no logic beyond storing them.
 */
package com.elvovia.ad.internal.omid;

import androidx.annotation.NonNull;

import com.elvovia.ad.AdErrorInfo;
import com.elvovia.ad.internal.ad.third_party.ThirdPartyInfo;

public final class OmidSessionData {
    public interface OmidSessionCallback {
    }

    @NonNull
    public final Object context;
    @NonNull
    public final Object adView;
    @NonNull
    public final Object verificationScripts;
    @NonNull
    public final ThirdPartyInfo thirdPartyInfo;
    @NonNull
    public final AdErrorInfo creativeInfo;
    @NonNull
    public final OmidSessionCallback listener;

    /**
     * The controller is taken as an OmidController but stored as the OmidSessionCallback it
     * implements.
     */
    public OmidSessionData(
            @NonNull Object context,
            @NonNull Object adView,
            @NonNull Object verificationScripts,
            @NonNull ThirdPartyInfo thirdPartyInfo,
            @NonNull AdErrorInfo creativeInfo,
            @NonNull OmidController listener) {
        this.context = context;
        this.adView = adView;
        this.verificationScripts = verificationScripts;
        this.thirdPartyInfo = thirdPartyInfo;
        this.creativeInfo = creativeInfo;
        this.listener = listener;
    }
}
