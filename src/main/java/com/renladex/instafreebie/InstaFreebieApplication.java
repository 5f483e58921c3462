/*
 * Startup sets up crash reporting, keeps the application context in a static field, initializes
 * the keystore and then runs a one-time migration that clears the stored user id and token. The
 * context is stored before the keystore and migration run, so it is already set when they execute.
 * A keystore failure is rethrown unchecked, so the app does not start without it. The migration
 * flag lives in its own preferences file, apart from the data it clears.
 */
package com.renladex.instafreebie;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.renladex.instafreebie.utils.AppUtils;
import com.renladex.instafreebie.utils.security.InstaFreebieKeystore;

import io.fabric.sdk.android.Fabric;

public class InstaFreebieApplication extends Application {

    private static final String PREFS_MIGRATION = "migration_prefs";
    private static final String PREFS_KEY_MIGRATION_PERFORMED = "migration_key_performed";

    /**
     * Null until onCreate runs, so callers that run before application start see null.
     */
    private static Context _currentApplicationContext;
    public static Context getCurrentApplicationContext() {
        return _currentApplicationContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initFabric();
        _currentApplicationContext = getApplicationContext();
        try {
            InstaFreebieKeystore.initialize();
        } catch (Exception e) {
            // Wrapping the checked exception lets onCreate rethrow it, which aborts process
            // startup instead of continuing without a keystore.
            throw new RuntimeException(e);
        }

        migrateToCryptedPreferences();
    }

    private void initFabric() {
        Fabric.with(new Fabric.Builder(this)
                .kits(new Crashlytics())
                .build());
    }

    /**
     * Clears the stored user id and token once, so that users have to log in again
     * and their data is then stored in encrypted form.
     */
    public void migrateToCryptedPreferences() {
        SharedPreferences prefs = getSharedPreferences(PREFS_MIGRATION, MODE_PRIVATE);
        boolean migrationPerformed = prefs.getBoolean(PREFS_KEY_MIGRATION_PERFORMED, false);
        // The flag defaults to false, so only the first launch after install or data clearing
        // resets the login; every later launch skips this block.
        if (!migrationPerformed) {
            AppUtils utils = new AppUtils();
            utils.setUserId(null);
            utils.setTokenId(null);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREFS_KEY_MIGRATION_PERFORMED, true);
            // commit writes synchronously, and the flag is stored only after both values are
            // cleared, so a crash before this line repeats the clearing on the next launch.
            editor.commit();
        }
    }
}
