/*
 * Holds one equalizer configuration: virtualizer and bass strengths starting at -1, five band
 * levels, an enabled flag and a preset. getBands returns the internal array itself, so writes
 * through it change this state.
 */
package com.music.booster.max.volume.booster.util;

public class EqualizerState {
    private short virtualizerStrength = -1;
    private short bassStrength = -1;
    private int[] bands = new int[5];
    private boolean enabled = true;
    private int preset;


    public void setPreset(int preset) {
        this.preset = preset;
    }

    public void setVirtualizerStrength(short virtualizerStrength) {
        this.virtualizerStrength = virtualizerStrength;
    }

    public int[] getBands() {
        return bands;
    }



    public void setBassStrength(short bassStrength) {
        this.bassStrength = bassStrength;
    }
}
