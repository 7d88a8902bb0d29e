/*
 * The counter is atomic, so codes stay distinct across threads; the first call gives 1001, the
 * next 1002.
 */
package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, a new one each call, so that no two PendingIntents match. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
