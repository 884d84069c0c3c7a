/*
 * Sets up the app as a device would for the tests and runs a test of its own. launch grants the
 * permissions, calls MediaLibrary.install, creates the foreground service and registers its
 * binder, sets up MainActivity, delivers the start intent the activity sent to the service, and
 * drains the main looper and the AsyncTask queue. After a launch, the tests call runTasks,
 * dialLevel and notificationText to wait for work and read state. The start test prints what the
 * screen shows and saves a PNG of it.
 */
package com.music.booster.max.volume.booster;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.db.chart.model.ChartSet;
import com.db.chart.view.LineChartView;
import com.music.booster.max.volume.booster.Activity.MainActivity;
import com.music.booster.max.volume.booster.Widget.BassboostCircleView;
import com.music.booster.max.volume.booster.service.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.MediaLibrary;

/**
 * Starts the app as a phone would, with Robolectric as its host, on the audio files in the folder
 * named by -Dmusic.dir, then prints what the main screen shows and draws it into a PNG:
 * mvn -q test -Dtest=AppStart -Dmusic.dir=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class AppStart {

    /**
     * The host's part: the user grants the permissions, the launcher starts MainActivity, the
     * service it starts and binds is created, started and bound, and the main looper and the
     * app's AsyncTasks run until the songs have loaded.
     */
    public static ActivityController<MainActivity> launch() {
        return launch(true);
    }

    /** The same, with the permissions granted before the start or not. */
    public static ActivityController<MainActivity> launch(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            // Without this grant the activity starts with both permissions missing;
            // PermissionsTest depends on that path.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        }
        MediaLibrary.install();
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class).create();
        // Registered before the activity exists, so a bindService during setup connects to this
        // same service instance. Registering it afterwards would not hand this service's binder to
        // that bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForegroundService.class),
                service.get().onBind(null));
        // setup takes the activity through create, start, postCreate and resume, and makes it
        // visible.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records startService calls instead of running them. This delivers the intent
        // the activity started to the service created above, with start id 1.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Runs last, so everything queued by creation, the bind and the start command has run
        // before the caller looks.
        runTasks();
        return main;
    }

    /**
     * Runs the main looper until every AsyncTask queued so far has finished and reported, or for
     * 30 seconds at most.
     */
    public static void runTasks() {
        // SERIAL_EXECUTOR runs tasks one after another, so a latch opened by a task queued now
        // opens only after every earlier task has finished. Idling the main looper between waits
        // lets the results those tasks post be delivered.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        long end = System.currentTimeMillis() + 30000;
        try {
            // Ends when the latch opens or after 30 seconds. A timeout throws nothing, so the
            // caller's assertions are what catch unfinished work.
            while (!done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // The last task posted its result before the latch runnable could run; this idle delivers
        // that result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The step a dial shows. */
    public static int dialLevel(BassboostCircleView dial) {
        try {
            // The view has no getter for its step, so the private field is read by reflection.
            // Renaming the field makes this throw IllegalStateException.
            java.lang.reflect.Field progress = BassboostCircleView.class.getDeclaredField("progress");
            progress.setAccessible(true);
            return progress.getInt(dial);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of a TextView in the service's expanded notification. */
    public static String notificationText(int id) {
        ForegroundService service = ForegroundService.getInstance();
        // Inflates the expanded RemoteViews of the service's current notification to read the
        // texts they would show. This needs a launch first, so that getInstance returns the
        // running service.
        View views = service.notification.bigContentView.apply(service, null);
        return ((TextView) views.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        MainActivity main = launch().get();
        TextView noSong = main.findViewById(R.id.noSongAvailable);
        // With no songs, only the no-song message is printed.
        if (noSong.getVisibility() == View.VISIBLE) {
            System.out.println("Song:      " + noSong.getText());
        } else {
            System.out.println("Song:      " + ((TextView) main.findViewById(R.id.songName)).getText());
            System.out.println("Artist:    " + ((TextView) main.findViewById(R.id.songArtist)).getText());
            System.out.println("Time:      " + ((TextView) main.findViewById(R.id.songDuration)).getText());
        }
        ImageView onOff = main.findViewById(R.id.image_on_off);
        // The image holds no other state, so on or off is read from the drawable resource it was
        // created from.
        System.out.println("Equalizer: " + (shadowOf(onOff.getDrawable()).getCreatedFromResId() == R.drawable.on ? "on" : "off"));
        Spinner presets = main.findViewById(R.id.spinnerPreset);
        StringBuilder names = new StringBuilder();
        // A spinner without an adapter prints an empty list.
        for (int i = 0; presets.getAdapter() != null && i < presets.getAdapter().getCount(); i++) {
            names.append(i == 0 ? "" : ", ").append(presets.getAdapter().getItem(i));
        }
        System.out.println("Presets:   " + names);
        LineChartView chart = main.findViewById(R.id.lineChart);
        StringBuilder bands = new StringBuilder();
        for (ChartSet set : chart.getData()) {
            for (int i = 0; i < set.size(); i++) {
                bands.append(i == 0 ? "" : ", ").append(set.getLabel(i));
            }
        }
        System.out.println("Bands:     " + bands);
        // Each step is ten percent, as on the dial's own label.
        System.out.println("Bass dial: " + dialLevel(main.findViewById(R.id.bb_boosterview)) * 10 + "%");
        System.out.println("3D dial:   " + dialLevel(main.findViewById(R.id.bb_visualizerview)) * 10 + "%");
        // The notification texts begin with a space, as the tests' expected values show, so no
        // separator is added here.
        System.out.println("Notification: bass" + notificationText(R.id.tv_bass) + ", 3D" + notificationText(R.id.tv_3d)
                + ", preset" + notificationText(R.id.tv_preset));

        View screen = main.getWindow().getDecorView();
        // After setup, the decor view has the size of the 411 by 820 dp window set by the
        // qualifiers, and NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Resolved against the working directory; if there is no target folder there, opening the
        // stream throws.
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:    " + png);
    }
}
