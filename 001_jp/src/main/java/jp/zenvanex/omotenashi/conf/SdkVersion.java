/*
 * Holds the SDK version string that DefaultConfig stores under OMOTENASHI_SDK_VERSION.
 */
package jp.zenvanex.omotenashi.conf;

public class SdkVersion {

    private static final String OMO_SDK_VER="2.1.0";

    public static String GetSdkVersion(){
        return OMO_SDK_VER;
    }
}
