/*
 * Abstract ContentProvider base whose only state is a per-thread Boolean flag, which is null for
 * each thread until that thread sets it.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    @SuppressWarnings("unused")
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
