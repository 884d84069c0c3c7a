/*
 * Robolectric tests of the foreground service's notification and its buttons, each run with one
 * silent 65-second song from the Music rule. Button presses are sent as broadcasts by action name.
 * The tests then check the stored settings, the notification's texts, the service's audio effects
 * and the main screen's dials and preset list.
 */
package com.music.booster.max.volume.booster.service;

import static com.music.booster.max.volume.booster.AppStart.notificationText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.music.booster.max.volume.booster.Activity.MainActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 16 to 18: the notification, its buttons and closing it. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    @Rule
    public Music music = new Music("Alpha", 65);

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric delivers broadcasts through the main looper, so idling it here lets each press
     * take effect before the next press or assertion.
     */
    void press(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This gives null when nothing with id 111 is showing, which the close test checks for.
     */
    Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111);
    }

    @Test
    public void theNotificationShowsBassThreeDAndPresetAndOpensTheMainScreen() {
        AppStart.launch();
        Notification notification = posted();
        // Inflating the RemoteViews checks the real layout text alongside what notificationText
        // reports.
        TextView small = notification.contentView.apply(app, null).findViewById(R.id.tv_bass);
        assertEquals(" 10%", small.getText().toString());
        assertEquals(" 10%", notificationText(R.id.tv_bass));
        assertEquals(" 10%", notificationText(R.id.tv_3d));
        assertEquals(" Custom", notificationText(R.id.tv_preset));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void theButtonsStepSaveShowAndMoveTheMainScreen() {
        MainActivity main = AppStart.launch().get();
        // Starting from the unset defaults (bass 0, 3D 1, preset 0), these presses give bass
        // 0+1+1−1 = 1, 3D 1+1 = 2 and preset 0+1+1−1 = 1.
        press("bassAdd");
        press("bassAdd");
        press("bassremove");
        press("Virtualize");
        press("PRESETNEXT");
        press("PRESETNEXT");
        press("PRESETPREVIOUS");
        assertEquals(1, PrefUtils.readIntDefaultZero(main, Constants.bassLevelKey));
        assertEquals(2, PrefUtils.readIntDefaultOne(main, Constants.virtualizerLevelKey));
        assertEquals(1, PrefUtils.readIntSetting(main, Constants.presetKey));
        // Each level shows as ten percent per step, and preset setting n names equalizer preset
        // n−1, so 1 is Normal and 10 is Rock.
        assertEquals(" 10%", notificationText(R.id.tv_bass));
        assertEquals(" 20%", notificationText(R.id.tv_3d));
        // Level 2 of 18 is scaled onto a strength of 1000 with integer division: 2000 / 18 = 111.
        assertEquals(2 * 1000 / 18, ForegroundService.getInstance().getVirtualizer().getRoundedStrength());
        assertEquals(" Normal", notificationText(R.id.tv_preset));
        assertEquals(1, AppStart.dialLevel(main.findViewById(R.id.bb_boosterview)));
        assertEquals(2, AppStart.dialLevel(main.findViewById(R.id.bb_visualizerview)));
        assertEquals("Normal", ((Spinner) main.findViewById(R.id.spinnerPreset)).getSelectedItem());
    }

    @Test
    public void theButtonsStopAtTheirBoundsAndChangeNothingThere() {
        // Bass starts at its top (18), 3D at its bottom (1) and the preset at its top (10), so
        // every press below lands on a bound. Bass 18 at ten percent a step reads 180%.
        PrefUtils.setIntValue(app, Constants.bassLevelKey, 18);
        PrefUtils.setIntSetting(app, Constants.virtualizerLevelKey, 1);
        PrefUtils.writeInt(app, Constants.presetKey, 10);
        Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1);
        press("bassAdd");
        press("Virtualizeremove");
        press("PRESETNEXT");
        assertEquals(18, PrefUtils.readIntDefaultZero(app, Constants.bassLevelKey));
        assertEquals(1, PrefUtils.readIntDefaultOne(app, Constants.virtualizerLevelKey));
        assertEquals(10, PrefUtils.readIntSetting(app, Constants.presetKey));
        assertEquals(" 180%", notificationText(R.id.tv_bass));
        assertEquals(" 10%", notificationText(R.id.tv_3d));
        assertEquals(" Rock", notificationText(R.id.tv_preset));

        // New low values are written without restarting the service. The notification still reads
        // 180% afterwards, which shows that a press at a bound redraws nothing.
        PrefUtils.setIntValue(app, Constants.bassLevelKey, 1);
        PrefUtils.writeInt(app, Constants.presetKey, 0);
        press("bassremove");
        press("PRESETPREVIOUS");
        assertEquals(1, PrefUtils.readIntDefaultZero(app, Constants.bassLevelKey));
        assertEquals(0, PrefUtils.readIntSetting(app, Constants.presetKey));
        assertEquals(" 180%", notificationText(R.id.tv_bass));
        // No press in the whole test may have sent a myyy or preset broadcast.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertTrue(sent.getAction(), !sent.getAction().equals("myyy") && !sent.getAction().equals("preset"));
        }
    }

    @Test
    public void closeAndRemovingTheTaskTakeTheNotificationAwayAndStopTheService() {
        AppStart.launch();
        // Closing must both remove notification 111 and make the service stop itself.
        press("ACTION_CLOSE_NOTIFICATION");
        assertNull(posted());
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ForegroundService closed = ForegroundService.getInstance();
        assertTrue(shadowOf(closed).isStoppedBySelf());
        // onDestroy is called by hand here. Afterwards the player must be released (state END) and
        // the equalizer too, so reading the equalizer throws IllegalStateException.
        closed.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(closed.mediaPlayer).getState());
        assertThrows(IllegalStateException.class, closed.getEqualizer()::getEnabled);

        // onTaskRemoved gets a null intent, so that path must not depend on it.
        ForegroundService again = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get();
        again.onTaskRemoved(null);
        assertNull(posted());
        // getNextStoppedService removes the record it returns, so this reads the second stop, not
        // the first.
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(again).isStoppedBySelf());
    }
}
