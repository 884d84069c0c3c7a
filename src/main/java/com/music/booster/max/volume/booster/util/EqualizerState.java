package com.music.booster.max.volume.booster.util;

/**
 * Holds one equalizer setup of five band values.
 */
public class EqualizerState {
    private short lowBand = -1;
    private short highBand = -1;
    private int[] bands = new int[5];
    private boolean enabled = true;
    private int level;


    public void setLevel(int level) {
        this.level = level;
    }

    public void setLowBand(short lowBand) {
        this.lowBand = lowBand;
    }

    /**
     * Returns the live array, so changes by the caller alter this state.
     */
    public int[] getBands() {
        return bands;
    }



    public void setHighBand(short highBand) {
        this.highBand = highBand;
    }
}
