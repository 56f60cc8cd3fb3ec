/*
 * Sets up the process at startup. It installs multidex, keeps the application context and
 * resources in statics and runs the app initializer. It then configures the rating prompt and
 * records the prompt's install date and launch count in shared preferences.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources resources;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Disabling passes the static context, so this should be called only after onCreate has set
     * it.
     */
    static void setAnalyticsEnabled(boolean enabled) {
        if (enabled) {
            AnalyticsConsent.enable();
        }
        else {
            AnalyticsConsent.disable(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Android Multidex support
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AndromoApplication.resources = getResources();
        appContext = getApplicationContext();

        AppInitializer.initialize(this);

        hotchemi.android.rate.AppRate rate = hotchemi.android.rate.AppRate.with(this);
        rate.installDate = 1;
        rate.launchTimes = 0;
        rate.remindInterval = 1;
        rate.options.messageResId = R.string.rate_popup_text;

        final SharedPreferences prefs = rate.context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // A stored install date of 0 means none was saved yet, so only the first launch records
        // the current time in milliseconds.
        boolean firstTime = prefs.getLong("android_rate_install_date", 0) == 0;
        if (firstTime) {
            SharedPreferences.Editor editor = hotchemi.android.rate.PreferenceHelper.getPreferencesEditor(rate.context);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }

        // Each run of onCreate, that is each process start, adds one to the stored count; for
        // example 4 becomes 5.
        int launchTimes = hotchemi.android.rate.PreferenceHelper.getLaunchTimes(rate.context) + 1;
        SharedPreferences.Editor editor = hotchemi.android.rate.PreferenceHelper.getPreferencesEditor(rate.context);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }
}
