/*
 * Preference fragment whose onCreatePreferences is empty, so it loads no preference resource and
 * shows no preferences.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
