package com.music.booster.max.volume.booster;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.music.booster.max.volume.booster.Activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public Music music = new Music("Beta", 3, "Alpha", 65);

    @Test
    public void startsWithPermissionsAndShowsTheFirstSongByTitle() {
        MainActivity main = AppStart.launch().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.songDetailsLayout).getVisibility());
        assertEquals("Alpha", ((TextView) main.findViewById(R.id.songName)).getText().toString());
        assertEquals("<unknown>", ((TextView) main.findViewById(R.id.songArtist)).getText().toString());
        assertEquals("00:00/01:05", ((TextView) main.findViewById(R.id.songDuration)).getText().toString());
    }
}
