package jp.co.soltavex.gang2.android;

/**
 * Permission names for this package, referenced from code.
 */
public final class Manifest {
    public static final class permission {
        /** Permission to receive remote notifications from Google Cloud Messaging. */ 
                public static final String C2D_MESSAGE = "jp.co.soltavex.gang2.android.permission.C2D_MESSAGE";
    }
}
