/*
 * Exercises MainActivity's player with three tracks given to the Music rule as title and length in
 * seconds. It covers loading, play and pause ticks, the end of a track, next and previous
 * wrapping, seeking, restoring after recreation, the song list, settings, back handling, and the
 * state with no songs. Time moves only through idleFor on the main looper, so each second of
 * playback is a posted tick. pendingTicks counts those ticks by walking the message queue's
 * private list, and the tests use the count to check that exactly one update loop is running.
 */
package com.music.booster.max.volume.booster.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.music.booster.max.volume.booster.AppStart;
import com.music.booster.max.volume.booster.Music;
import com.music.booster.max.volume.booster.R;
import com.music.booster.max.volume.booster.util.Constants;
import com.music.booster.max.volume.booster.util.PrefUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Jobs 2 to 6 and 12 to 14: songs, playing, seeking, resuming, the song list, settings, back. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Given out of order so the title sort shows: loading yields Alpha, Beta, Gamma, and Alpha is
     * shown first.
     */
    @Rule
    public Music music = new Music("Beta", 3, "Alpha", 65, "Gamma", 4);

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static int image(MainActivity main, int id) {
        // The resource a drawable was created from tells which icon is on screen.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void idleFor(long millis) {
        // Advances the main looper's clock and runs everything due by then, including the player's
        // events and the activity's ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** How many update-loop ticks wait in the main queue. */
    static int pendingTicks(MainActivity main) throws ReflectiveOperationException {
        // The queue offers no way to list its messages, so its private list is walked by
        // reflection. Only messages bound for the activity's handler are counted.
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int ticks = 0;
        for (Message message = (Message) head.get(Looper.getMainLooper().getQueue()); message != null;
                message = (Message) next.get(message)) {
            ticks += message.getTarget() == main.handler ? 1 : 0;
        }
        return ticks;
    }

    @Test
    public void loadsTheSongsInTitleOrderAndShowsTheFirst() {
        MainActivity main = AppStart.launch().get();
        assertEquals(3, Constants.songList.size());
        assertEquals("Gamma", Constants.songList.get(2).getTitle());
        assertEquals(View.GONE, main.findViewById(R.id.noSongAvailable).getVisibility());
        assertEquals("Alpha", text(main, R.id.songName));
        assertEquals("<unknown>", text(main, R.id.songArtist));
        // The time label is position/duration in mm:ss, so 65 seconds reads 01:05.
        assertEquals("00:00/01:05", text(main, R.id.songDuration));
    }

    @Test
    public void playMovesTimeAndSeekBarEverySecondAndSavesThePositionThenPauses() {
        MainActivity main = AppStart.launch().get();
        main.findViewById(R.id.playIcon).performClick();
        assertEquals(R.drawable.ic_pause, image(main, R.id.playIcon));
        // 13 seconds of looper time: the position is 13000 ms, and the seek bar shows 13 / 65 of
        // 100 = 20.
        idleFor(13000);
        assertTrue(main.mediaPlayer.isPlaying());
        assertEquals("00:13/01:05", text(main, R.id.songDuration));
        assertEquals(20, ((SeekBar) main.findViewById(R.id.seekSongProgress)).getProgress());
        assertEquals(13000, PrefUtils.readLong(main, Constants.songLastDurationKey));

        main.findViewById(R.id.playIcon).performClick();
        assertFalse(main.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_media, image(main, R.id.playIcon));
        // After pause the ticks stop, so three more seconds leave the label at 00:13.
        idleFor(3000);
        assertEquals("00:13/01:05", text(main, R.id.songDuration));
    }

    @Test
    public void theEndOfATrackPlaysTheNextSong() throws Exception {
        MainActivity main = AppStart.launch().get();
        // Previous from the first song wraps to the last, Gamma, and plays it. Four seconds later
        // that 4-second track ends and playback moves on, wrapping to Alpha.
        main.findViewById(R.id.preIcon).performClick();
        assertEquals("Gamma", text(main, R.id.songName));
        idleFor(4000);
        assertEquals("Alpha", text(main, R.id.songName));
        assertTrue(main.mediaPlayer.isPlaying());
        // One pending tick means starting the next song did not add a second update loop; pressing
        // next again still leaves one.
        assertEquals(1, pendingTicks(main));
        main.findViewById(R.id.nextIcon).performClick();
        assertEquals(1, pendingTicks(main));
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        MainActivity main = AppStart.launch().get();
        MediaPlayer paused = main.mediaPlayer;
        // The player from launch has not played yet; previous replaces it with one that plays.
        main.findViewById(R.id.preIcon).performClick();
        assertEquals("Gamma", text(main, R.id.songName));
        assertTrue(main.mediaPlayer.isPlaying());
        MediaPlayer playing = main.mediaPlayer;
        Equalizer equalizer = main.equalizer;
        main.findViewById(R.id.nextIcon).performClick();
        assertEquals("Alpha", text(main, R.id.songName));
        // Switching songs releases the old players and their effects: both players reach END, and
        // the old equalizer throws when used.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertThrows(IllegalStateException.class, equalizer::getEnabled);
        // Next from Alpha steps to Beta, whose 3 seconds read 00:03.
        main.findViewById(R.id.nextIcon).performClick();
        assertEquals("Beta", text(main, R.id.songName));
        assertEquals("00:00/00:03", text(main, R.id.songDuration));
    }

    @Test
    public void theSongSeekBarSeeksToItsShareOfTheTrack() {
        MainActivity main = AppStart.launch().get();
        main.findViewById(R.id.playIcon).performClick();
        SeekBar seekBar = main.findViewById(R.id.seekSongProgress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The listener is driven by hand around a setProgress call, the way a drag would drive it;
        // the seek is applied when tracking stops.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        listener.onStopTrackingTouch(seekBar);
        idleFor(1000);
        assertEquals(33000, main.mediaPlayer.getCurrentPosition());
        assertEquals("00:33/01:05", text(main, R.id.songDuration));
    }

    @Test
    public void theLastSongItsIndexAndPositionComeBackWhenRecreated() throws Exception {
        ActivityController<MainActivity> controller = AppStart.launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.nextIcon).performClick();
        idleFor(2000);
        // Teardown must release the player and remove every pending tick.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(main.mediaPlayer).getState());
        assertEquals(0, pendingTicks(main));
        // The relaunch restores Beta at 2000 ms. Next then moves on to Gamma, which shows that the
        // saved index came back as well.
        main = AppStart.launch().get();
        assertEquals("Beta", text(main, R.id.songName));
        assertEquals("00:02/00:03", text(main, R.id.songDuration));
        assertEquals(2000, main.mediaPlayer.getCurrentPosition());
        main.findViewById(R.id.nextIcon).performClick();
        assertEquals("Gamma", text(main, R.id.songName));
    }

    @Test
    public void theSongListHighlightsTheCurrentSongAndPlaysTheTappedOne() {
        ActivityController<MainActivity> controller = AppStart.launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.playIcon).performClick();
        main.findViewById(R.id.songLayout).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SongListActivity.class.getName(), started.getComponent().getClassName());
        // Paused as it would be behind the list screen; resume later picks up the chosen song.
        controller.pause();
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class, started).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertEquals(3, rows.getAdapter().getItemCount());
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        // Alpha, the current song, is at position 0, and its row is drawn in the main colour.
        assertEquals(main.getResources().getColor(R.color.colorMain),
                ((TextView) first.findViewById(R.id.txt_name_song)).getCurrentTextColor());

        // Tapping Gamma's row saves it and finishes the list screen.
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.content_item_view).performClick();
        assertTrue(list.isFinishing());
        idleFor(1000);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gamma", text(main, R.id.songName));
        assertEquals(2, Constants.selectedIndex);
        assertTrue(main.mediaPlayer.isPlaying());
        // On resume the chosen song plays from the start.
        assertEquals(0, main.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void theSettingsIconOpensTheSettingsScreen() {
        MainActivity main = AppStart.launch().get();
        main.findViewById(R.id.imv_settings).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        assertEquals("Settings", settings.getTitle().toString());
    }

    @Test
    public void backOffersTheStoreRatingUntilRatedThenTheExitDialog() {
        MainActivity main = AppStart.launch().get();
        // The first back shows the rate dialog. Rate Us opens the store page and leaves the
        // close-notification flag false.
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRateUs).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(PrefUtils.readBoolean(main, "ACTION_CLOSE_NOTIFICATION"));

        // Once rated, back shows the exit dialog instead: negative keeps the activity open,
        // positive finishes it.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit App!", shadowOf(exit).getTitle().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing() || main.isFinishing());
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void laterOnTheRateDialogClosesTheApp() {
        MainActivity main = AppStart.launch().get();
        main.onBackPressed();
        // Later finishes the activity at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLater).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withNoSongsTheControlsAnswerNoSongAndChangeNothing() {
        // Points the library at a folder that does not exist, so launch finds no songs.
        System.setProperty("music.dir", "/nonexistent");
        MainActivity main = AppStart.launch().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.noSongAvailable).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.songDetailsLayout).getVisibility());
        // With no song, each control, the on/off image included, only shows the toast.
        for (int control : new int[]{R.id.playIcon, R.id.nextIcon, R.id.preIcon, R.id.songLayout, R.id.image_on_off}) {
            ShadowToast.reset();
            main.findViewById(control).performClick();
            assertEquals("No song", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(main.mediaPlayer.isPlaying());
        assertEquals(R.drawable.off, image(main, R.id.image_on_off));
        // No screen was started, and no song path was saved.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals("", PrefUtils.readString(main, Constants.songPathKey));
    }
}
