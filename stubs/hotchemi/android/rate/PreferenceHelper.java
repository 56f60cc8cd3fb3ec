// Stand-in for the app-rating library's preference access: the "android_rate_pref_file"
// preferences.
package hotchemi.android.rate;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceHelper {

    private static final String PREF_FILE = "android_rate_pref_file";

    private PreferenceHelper() {
    }

    public static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
    }

    /** Stored launch count, 0 when none. */
    public static int getLaunchTimes(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0);
    }
}
