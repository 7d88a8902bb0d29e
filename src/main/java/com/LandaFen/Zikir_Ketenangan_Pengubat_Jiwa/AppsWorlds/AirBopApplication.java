package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

import android.app.Application;

/**
 * The base Application of this app. AndromoApplication adds its start-up work on top of it.
 */
public class AirBopApplication extends Application {
}
