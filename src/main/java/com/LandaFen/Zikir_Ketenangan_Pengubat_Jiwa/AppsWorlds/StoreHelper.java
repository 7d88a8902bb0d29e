/*
 * Chooses and opens an app's store page. STORE is fixed in the build and isAmazon and isSamsung
 * test it; openStore tries the store app's address first, falls back to the web address, then to a
 * short toast, so a missing handler never throws to the caller.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens an app's page in the store that this build is published in.
 */
final class StoreHelper {
    /** The store this build is published in: "google", "amazon" or "samsung". */
    static final String STORE = "google";

    private StoreHelper() {
    }

    /** @return Whether this build is published in the Amazon store. */
    static boolean isAmazon() {
        return "amazon".equals(STORE);
    }

    /** @return Whether this build is published in the Samsung store. */
    static boolean isSamsung() {
        return "samsung".equals(STORE);
    }

    /**
     * @param packageName The app's package name.
     * @return The address of the app's page in the Samsung store app.
     */
    static String storeUri(String packageName) {
        return "samsungapps://ProductDetail/" + packageName;
    }

    /**
     * Opens storeUri in the store app, or webUrl in a browser when no store app is installed.
     * Shows market_not_installed when neither opens.
     *
     * @param context  The Activity to start from.
     * @param storeUri The page's address in the store app.
     * @param webUrl   The page's web address.
     */
    static void openStore(Context context, String storeUri, String webUrl) {
        try {
            // A custom scheme resolves only when an app that handles it is installed; otherwise
            // startActivity throws ActivityNotFoundException and the web address is tried.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
        } catch (ActivityNotFoundException noStore) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } catch (ActivityNotFoundException noBrowser) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
