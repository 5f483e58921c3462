// Stand-in for the Crashlytics crash-reporting kit, which no registry here serves: it reports
// nothing to any service and only writes logged exceptions to logcat.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
