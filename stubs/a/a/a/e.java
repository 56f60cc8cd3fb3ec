// Stand-in for the obfuscated app-rating library's preference access (class a.a.a.e): the
// "android_rate_pref_file" preferences.
package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class e {

    private static final String PREF_FILE = "android_rate_pref_file";

    private e() {
    }

    public static SharedPreferences.Editor a(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
    }

    /** Stored launch count, 0 when none. */
    public static int c(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0);
    }
}
