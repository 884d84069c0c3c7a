/*
 * Process-wide equalizer state kept in static fields: the chosen preset, five band levels, band
 * settings starting at -1, on and saved flags, and a unit gain.
 */
package com.music.booster.max.volume.booster.util;

public class EqualizerSettings {

    public static EqualizerState equalizerState;
    public static int selectedPreset;
    public static int[] bandLevels = new int[5];
    static short lowBandSetting = -1;
    static short highBandSetting = -1;
    public static boolean equalizerEnabled = true;
    public static boolean bandLevelsSaved = true;
    public static double gain = 1.0;
}
