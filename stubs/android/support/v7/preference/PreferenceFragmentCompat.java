// Stand-in for the Android Support Library's PreferenceFragmentCompat: only the abstract hook the
// app's preferences fragment overrides (obfuscated name a()).
package android.support.v7.preference;

public abstract class PreferenceFragmentCompat extends android.app.Fragment {

    public abstract void a();
}
