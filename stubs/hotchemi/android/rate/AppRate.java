// Stand-in for the app-rating library's AppRate: holds the application context and the prompt
// settings. No rating prompt is ever shown.
package hotchemi.android.rate;

import android.content.Context;

public class AppRate {

    private static AppRate instance;

    /** Application context. */
    public Context context;
    /** Prompt options. */
    public DialogOptions options = new DialogOptions();
    public int installDate;
    public int launchTimes;
    public int remindInterval;

    private AppRate(Context context) {
        this.context = context;
    }

    /** One instance per application context. */
    public static synchronized AppRate with(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        // A different application context gets a new instance here, while the library keeps its
        // first instance.
        if (instance == null || instance.context != app) {
            instance = new AppRate(app);
        }
        return instance;
    }
}
