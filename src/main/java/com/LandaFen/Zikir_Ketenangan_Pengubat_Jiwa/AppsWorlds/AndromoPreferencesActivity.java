/*
 * Hosts the preference fragment directly in the content view. Adding it only when
 * savedInstanceState is null keeps a recreated activity from stacking a second copy over the one
 * the fragment manager restores.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the app's general settings (AndromoPreferencesFragment).
 */
public class AndromoPreferencesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment()).commit();
        }
    }
}
