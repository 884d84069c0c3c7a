/*
 * Checks Constants' time formatting and its conversions between a playback position and a
 * percentage of a track's length.
 */
package com.music.booster.max.volume.booster.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConstantsTest {

    @Test
    public void formatTimeShowsHoursOnlyWhenNonzero() {
        // 999 ms shows 00:00, so partial seconds are dropped.
        assertEquals("00:00", Constants.formatTime(999));
        assertEquals("01:05", Constants.formatTime(65000));
        assertEquals("59:59", Constants.formatTime(3599999));
        assertEquals("01:02:05", Constants.formatTime(3725000));
        assertEquals("10:00:00", Constants.formatTime(36000000));
    }

    @Test
    public void percentOfAndPercentToMillisWorkInWholeSeconds() {
        assertEquals(0, Constants.percentOf(999, 65000));
        // Both conversions work from whole seconds: 30 s of 120 s is 25%, and 50% of 125 s is
        // 62.5, kept as 62000 ms.
        assertEquals(25, Constants.percentOf(30500, 120000));
        assertEquals(100, Constants.percentOf(65000, 65000));
        assertEquals(0, Constants.percentToMillis(0, 65000));
        assertEquals(62000, Constants.percentToMillis(50, 125500));
        assertEquals(65000, Constants.percentToMillis(100, 65999));
    }
}
