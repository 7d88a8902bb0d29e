package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a(){
        // The contents of the preference screen come from PreferenceSetup.
        PreferenceSetup.setUp(this);
    }
}
