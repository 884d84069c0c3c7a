/*
 * A JUnit rule that gives each test a fresh music folder. before() writes one silent WAV for each
 * title and length pair into a new temporary folder, points the music.dir property at that folder
 * and puts the app's shared static playback and equalizer fields back to their starting values.
 * after() deletes the folder. Constructor arguments must come in title, seconds pairs.
 */
package com.music.booster.max.volume.booster;

import com.music.booster.max.volume.booster.util.Constants;
import com.music.booster.max.volume.booster.util.EqualizerSettings;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** A music folder of small WAV files for the media library stand-in (-Dmusic.dir). */
public class Music extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    private final String[] songs;

    /** Pairs of title and length in seconds. */
    public Music(Object... songs) {
        this.songs = new String[songs.length];
        for (int i = 0; i < songs.length; i++) {
            this.songs[i] = String.valueOf(songs[i]);
        }
    }

    @Override
    protected void before() throws Throwable {
        folder.create();
        for (int i = 0; i < songs.length; i += 2) {
            int rate = 8000;
            // At 8 bits and one channel each frame is one byte, so 65 seconds gives 8000 × 65 =
            // 520000 zero bytes of silence.
            int frames = rate * Integer.parseInt(songs[i + 1]);
            AudioInputStream audio = new AudioInputStream(new ByteArrayInputStream(new byte[frames]),
                    new AudioFormat(rate, 8, 1, true, false), frames);
            AudioSystem.write(audio, AudioFileFormat.Type.WAVE, new File(folder.getRoot(), songs[i] + ".wav"));
        }
        System.setProperty("music.dir", folder.getRoot().getPath());
        // A new process: the app's static state starts over.
        Constants.playing = false;
        Constants.selectedIndex = 0;
        EqualizerSettings.selectedPreset = 0;
        EqualizerSettings.bandLevels = new int[5];
        EqualizerSettings.bandLevelsSaved = true;
    }

    @Override
    protected void after() {
        // The music.dir property is not cleared, so it still names the deleted folder.
        folder.delete();
    }
}
