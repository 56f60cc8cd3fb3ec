// Stand-in for the obfuscated app-rating library (class a.a.a.a): holds the application context and
// the prompt settings. No rating prompt is ever shown.
package a.a.a;

import android.content.Context;

public class a_2 {

    private static a_2 instance;

    /** Application context. */
    public Context a_5;
    /** Prompt options. */
    public b b_3 = new b();
    public int c;
    public int d;
    public int e_3;

    private a_2(Context context) {
        a_5 = context;
    }

    /** One instance per application context. */
    public static synchronized a_2 a(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (instance == null || instance.a_5 != app) {
            instance = new a_2(app);
        }
        return instance;
    }
}
