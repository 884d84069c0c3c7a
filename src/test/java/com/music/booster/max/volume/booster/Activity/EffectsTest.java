/*
 * Drives MainActivity's effect controls with real touches and clicks after AppStart.launch. Each
 * test checks the audio effects, the widgets, the saved preferences and the notification texts
 * that a control updates. touch builds a gesture and dispatches it to a view, and turn uses it to
 * press a dial at a given step by reversing the dial's own angle arithmetic. The visualizer test
 * feeds a known waveform through the Visualizer's shadow and checks pixels of the bars it draws.
 */
package com.music.booster.max.volume.booster.Activity;

import static com.music.booster.max.volume.booster.Activity.PlayerTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;
import com.music.booster.max.volume.booster.AppStart;
import com.music.booster.max.volume.booster.Music;
import com.music.booster.max.volume.booster.R;
import com.music.booster.max.volume.booster.Widget.BarVisualizer;
import com.music.booster.max.volume.booster.Widget.BassboostCircleView;
import com.music.booster.max.volume.booster.util.Constants;
import com.music.booster.max.volume.booster.util.PrefUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;

/** Jobs 7 to 11 and 15: on/off, presets, band sliders, the dials, the visualizer and the ads. */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    /**
     * One track of 65 seconds, so a song is loaded and the controls respond. With no songs they
     * only show a toast, as PlayerTest shows.
     */
    @Rule
    public Music music = new Music("Alpha", 65);

    /**
     * Goes through dispatchTouchEvent, so the view's enabled check and touch handling apply as
     * they would for a finger.
     */
    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A press on a dial where the given step is: 15 degrees a step from the lower left. */
    static void turn(View dial, int step) {
        // Reverses BassboostCircleView's mapping: 270 / 18 = 15 degrees per step, starting from
        // 135. Step 9 gives 270 degrees, straight above the centre. Any radius above zero lands on
        // the same angle.
        double angle = Math.toRadians(135 + 15 * step);
        float x = dial.getWidth() / 2f + 40 * (float) Math.cos(angle);
        float y = dial.getHeight() / 2f + 40 * (float) Math.sin(angle);
        touch(dial, MotionEvent.ACTION_DOWN, x, y);
        // The dial acts on DOWN. UP lands on the same step, so it changes nothing.
        touch(dial, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void onOffSwitchesTheEffectsTheControlsAndTheSavedSetting() {
        MainActivity main = AppStart.launch().get();
        assertEquals(R.drawable.on, image(main, R.id.image_on_off));
        main.findViewById(R.id.image_on_off).performClick();
        assertEquals(R.drawable.off, image(main, R.id.image_on_off));
        // Off disables all three effects, the dials and the preset spinner, and saves false.
        assertFalse(main.equalizer.getEnabled() || main.bassBoost.getEnabled() || main.virtualizer.getEnabled());
        assertFalse(main.findViewById(R.id.bb_boosterview).isEnabled());
        assertFalse(main.findViewById(R.id.spinnerPreset).isEnabled());
        assertFalse(PrefUtils.readBoolean(main, Constants.equalizerKey));
        // A turn while off is ignored: the disabled dial returns false from its touch handler and
        // stays at step 0.
        turn(main.findViewById(R.id.bb_boosterview), 9);
        assertEquals(0, AppStart.dialLevel(main.findViewById(R.id.bb_boosterview)));

        main.findViewById(R.id.image_on_off).performClick();
        assertEquals(R.drawable.on, image(main, R.id.image_on_off));
        assertTrue(main.equalizer.getEnabled() && main.bassBoost.getEnabled() && main.virtualizer.getEnabled());
        assertTrue(main.findViewById(R.id.bb_visualizerview).isEnabled());
        assertTrue(PrefUtils.readBoolean(main, Constants.equalizerKey));
    }

    @Test
    public void choosingAPresetSetsTheBandsTheSlidersTheChartAndTheNotification() {
        MainActivity main = AppStart.launch().get();
        Spinner presets = main.findViewById(R.id.spinnerPreset);
        // Eleven entries: Custom at position 0, then the presets; position 3 is Dance.
        assertEquals(11, presets.getCount());
        assertEquals("Custom", presets.getItemAtPosition(0));
        presets.setSelection(3);
        // The spinner reports a selection through a posted callback, so the looper must idle
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dance", presets.getSelectedItem());
        // Band levels are in millibels. The slider and the chart show each level plus 1500, so 600
        // appears as 2100.
        assertEquals(600, main.equalizer.getBandLevel((short) 0));
        assertEquals(2100, main.chartBars[0].getProgress());
        assertEquals(2100f, main.chartData.getValue(0), 0);
        // The preset text in the notification has a leading space.
        assertEquals(" Dance", AppStart.notificationText(R.id.tv_preset));
        // The saved preset is the spinner position.
        assertEquals(3, PrefUtils.readIntSetting(main, Constants.presetKey));
    }

    @Test
    public void draggingABandSliderSetsItsLevelRedrawsTheChartAndReturnsToCustom() {
        MainActivity main = AppStart.launch().get();
        Spinner presets = main.findViewById(R.id.spinnerPreset);
        presets.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        View band = main.chartBars[2];
        // The middle of the slider's track, measured from the bottom the way VerticalSeekBar maps
        // touches. A press at the height minus this gives (middle - left padding) / track = 1/2.
        float middle = band.getPaddingLeft() + (band.getHeight() - band.getPaddingLeft() - band.getPaddingRight()) / 2f;
        touch(band, MotionEvent.ACTION_DOWN, 0, band.getHeight() - middle);
        touch(band, MotionEvent.ACTION_UP, 0, band.getHeight() - middle);
        shadowOf(Looper.getMainLooper()).idle();
        // Dragging a band slider puts the spinner back on Custom at position 0.
        assertEquals(0, presets.getSelectedItemPosition());
        // Half of the slider's range is 1700, so its max is 3400; 1700 less the 1500 offset gives
        // 200 mB.
        assertEquals(200, main.equalizer.getBandLevel((short) 2));
        assertEquals(1700f, main.chartData.getValue(2), 0);
        // Set in code, outside a drag. 3300 would mean 1800 mB, but the band gets 1500 and the
        // chart shows 3000, so the level is capped at 1500 and the chart follows the capped level.
        main.chartBars[2].setProgress(3300);
        assertEquals(1500, main.equalizer.getBandLevel((short) 2));
        assertEquals(3000f, main.chartData.getValue(2), 0);
    }

    @Test
    public void turningTheDialsSetsTheEffectsTheNotificationAndTheLevelsThatComeBack() {
        ActivityController<MainActivity> controller = AppStart.launch();
        MainActivity main = controller.get();
        turn(main.findViewById(R.id.bb_boosterview), 9);
        // Step 9 of 18 gives bass strength 500 of 1000, and the notification shows 90%.
        assertEquals(500, main.bassBoost.getRoundedStrength());
        assertEquals(" 90%", AppStart.notificationText(R.id.tv_bass));
        // The saved level is the dial step, not the effect strength.
        assertEquals(9, PrefUtils.readIntDefaultZero(main, Constants.bassLevelKey));

        BassboostCircleView threeD = main.findViewById(R.id.bb_visualizerview);
        turn(threeD, 18);
        assertEquals(1000, main.virtualizer.getRoundedStrength());
        assertEquals(" 180%", AppStart.notificationText(R.id.tv_3d));
        assertEquals(18, PrefUtils.readIntDefaultOne(main, Constants.virtualizerLevelKey));
        turn(threeD, 3);
        // 3 / 18 of 1000 is 166.7, kept as 166.
        assertEquals(166, main.virtualizer.getRoundedStrength());

        // Tears the activity down and launches again; both dials come back at their saved steps.
        controller.pause().stop().destroy();
        main = AppStart.launch().get();
        assertEquals(9, AppStart.dialLevel(main.findViewById(R.id.bb_boosterview)));
        assertEquals(3, AppStart.dialLevel(main.findViewById(R.id.bb_visualizerview)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theVisualizerDrawsBarsFromThePlayersWaveform() throws Exception {
        MainActivity main = AppStart.launch().get();
        BarVisualizer bars = main.findViewById(R.id.visualizer);
        // BarVisualizer keeps its Visualizer private, so reflection reaches it to feed a known
        // waveform.
        Field field = BarVisualizer.class.getDeclaredField("visualizer");
        field.setAccessible(true);
        ShadowVisualizer visualizer = shadowOf((Visualizer) field.get(bars));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                for (int i = 0; i < waveform.length; i++) {
                    // The first half is 255, the largest distance from 128, and the second half is
                    // 128, no distance at all. Bars on the left fill the height; bars on the right
                    // are empty.
                    waveform[i] = (byte) (i < waveform.length / 2 ? 255 : 128);
                }
                return Visualizer.SUCCESS;
            }
        });
        // Fires the capture callback, which stores the waveform and asks for a redraw.
        visualizer.triggerDataCapture();
        Bitmap bitmap = Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
        bars.draw(new Canvas(bitmap));
        int color = main.getResources().getColor(R.color.lineBarColor);
        // The left edge at mid-height lies inside a full bar in the bar colour. Two pixels from
        // the right edge at mid-height lies above an empty bar, so that pixel is some other
        // colour.
        assertEquals(color, bitmap.getPixel(0, bars.getHeight() / 2));
        assertNotEquals(color, bitmap.getPixel(bars.getWidth() - 2, bars.getHeight() / 2));
    }

    @Test
    public void theAdDialogIsFollowedByAnInterstitialAndABannerShows() {
        MainActivity main = AppStart.launch().get();
        // The first dialog shown since launch is the ad progress dialog; by now it must be
        // dismissed.
        android.app.Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertEquals("Showing Ad...", shadowOf((android.app.ProgressDialog) loading).getMessage().toString());
        assertFalse(loading.isShowing());
        // Exactly one log entry under the InterstitialAd tag is expected after launch.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        ViewGroup banner = main.findViewById(R.id.bannerLayout);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());
    }
}
