/*
 * Forwards log messages to the shared Firebase Crashlytics instance, which is fetched once when
 * the class loads.
 */
package mc.caisses_sociales.android.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class Crashlytics {

    static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public static void log(int priority, String tag, String message) {
        crashlytics.log(message);
    }
}
