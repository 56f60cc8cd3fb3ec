// Stand-in for the Android Support Library's MultiDex: nothing to do, the platform (minSdk 23)
// loads every dex file itself.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
