// Stand-in for the Android Support Library's PreferenceFragmentCompat: only the abstract hook the
// app's preferences fragment overrides.
package android.support.v7.preference;

import android.os.Bundle;

/**
 * Extends the framework Fragment here, where the library class extends the support Fragment.
 */
public abstract class PreferenceFragmentCompat extends android.app.Fragment {

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
