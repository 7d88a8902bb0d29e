/*
 * A support-library preference fragment that, when asked to create its preferences, passes itself
 * to PreferenceSetup.setUp and ignores the saved state and root key.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey){
        PreferenceSetup.setUp(this);
    }
}
