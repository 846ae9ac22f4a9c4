package com.elvinex.d2r;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.List;

/** What a game provides to the gear settings. */
interface GearHost {
    Activity activity();
    String dataDirName();            // the game's data folder name
    boolean libraryLoaded();
    boolean started();
    SharedPreferences gamePrefs();
    List<GearSettings.Section> gearSections(GearSettings s);
    void immersive();
    FrontMenu.Pad pad();
    void crumb(String line);         // the game's diagnostics breadcrumb
    FrontMenu front();
    VkDrivers drivers();

    // --- optional capabilities with defaults: override where the game supports them ---
    default String gearTitle(GearSettings g){ return g.s("gear_title"); }
    default boolean gearUsesPortResources() { return false; }
    /**
     * Null means the game has no driver status to show.
     */
    default String driverStatus()           { return null; }
    /**
     * Null means the game reports no frame statistics.
     */
    default float[] frameStats()            { return null; }
    /** The folder where a driver zip is looked for. */
    default File driverImportDir()          { return new File(Environment.getExternalStorageDirectory(),
                                                      "Download/" + dataDirName() + "/drivers"); }
    /**
     * Used only when forcedDriver() is null.
     */
    default String defaultDriver(VkDrivers d) { return d.gpuDefault(); }
    /** A driver that wins over every default. Null = none. */
    default String forcedDriver()           { return null; }
    /** Where the driver manifest is fetched from. */
    default String driverManifestUrl()      { return "https://drivers.example/main/drivers/manifest.json"; }
    /** Where the driver sources index is fetched from. */
    default String driverSourcesUrl()       { return "https://drivers.example/main/drivers/sources.json"; }
    /** Request code for the picked-zip delivery. */
    default int driverZipRequest()          { return 4712; }
}
