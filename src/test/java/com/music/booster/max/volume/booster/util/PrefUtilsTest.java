/*
 * Checks what PrefUtils' readers return for keys never written, on a fresh Robolectric
 * application.
 */
package com.music.booster.max.volume.booster.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilsTest {

    @Test
    public void missingValuesReadAsTheDefaultsTheJobsRelyOn() {
        Context context = RuntimeEnvironment.getApplication();
        // Missing booleans read true here, including a key named after the close action.
        assertTrue(PrefUtils.readBoolean(context, Constants.equalizerKey));
        assertTrue(PrefUtils.readBoolean(context, "ACTION_CLOSE_NOTIFICATION"));
        // Missing numbers read 1 for the 3D level but 0 for bass and for the last song length, and
        // a missing path reads as an empty string.
        assertEquals(1, PrefUtils.readIntDefaultOne(context, Constants.virtualizerLevelKey));
        assertEquals(0, PrefUtils.readIntDefaultZero(context, Constants.bassLevelKey));
        assertEquals("", PrefUtils.readString(context, Constants.songPathKey));
        assertEquals(0, PrefUtils.readLong(context, Constants.songLastDurationKey));
    }
}
