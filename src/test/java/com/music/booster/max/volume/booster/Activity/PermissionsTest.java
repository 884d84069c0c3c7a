/*
 * Launches MainActivity without the storage and recording permissions and plays the system's side
 * of the runtime-permission exchange. asked idles the looper, takes the request intent the
 * activity started and checks that it names both permissions. answer grants them in the shadow
 * application when the answer is a grant, then hands back a result intent as the system would. The
 * tests cover a grant, a refusal with a rationale, where a dialog asks again or closes, and a
 * refusal for good, where a dialog opens the app's settings page and the return from it asks
 * again.
 */
package com.music.booster.max.volume.booster.Activity;

import static com.music.booster.max.volume.booster.Activity.PlayerTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.music.booster.max.volume.booster.AppStart;
import com.music.booster.max.volume.booster.Music;
import com.music.booster.max.volume.booster.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the permissions, granted, refused with a rationale, and refused for good. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Order matters: asked compares the arrays exactly, and answer pairs each result with the
     * permission at the same index.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    @Rule
    public Music music = new Music("Alpha", 65);

    /**
     * Depth-first search of the view tree for a TextView whose text equals the string exactly.
     * Used to find the granted message anywhere in the window.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The permissions were requested (once more): the request. */
    static Intent asked(MainActivity main) {
        // The request is started through the main looper, so the looper idles first.
        // getNextStartedActivityForResult removes the intent it returns, so a second call only
        // sees a newer request.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(PERMISSIONS, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        return request;
    }

    /** The user's answer to a request, as the system hands it back. */
    static void answer(MainActivity main, Intent request, int answer) {
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow makes later permission checks agree with the result delivered
            // below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        // Delivered to the activity as the answer to the request intent, with one result per
        // permission; both get the same answer.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer, answer}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutThePermissionsTheyAreRequestedAndAGrantBuildsTheScreen() {
        MainActivity main = AppStart.launch(false).get();
        Intent request = asked(main);
        // No song is shown before the grant.
        assertEquals("", text(main, R.id.songName));
        answer(main, request, PackageManager.PERMISSION_GRANTED);
        // The grant starts the loading; runTasks waits for it to finish before the song name is
        // checked.
        AppStart.runTasks();
        assertTrue(shows(main.getWindow().getDecorView(), "Permission Granted, Now you can access data."));
        assertEquals("Alpha", text(main, R.id.songName));
    }

    @Test
    public void aRefusalWithARationaleAsksAgainOrCloses() {
        MainActivity main = AppStart.launch(false).get();
        // Only the recording permission is flagged, and that is enough for the refusal to show the
        // rationale dialog.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        answer(main, asked(main), PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This app needs Storage and Microphone permissions.", shadowOf(dialog).getMessage().toString());
        // The positive button requests again, so asked finds a new request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        answer(main, asked(main), PackageManager.PERMISSION_DENIED);
        // Negative on the second rationale dialog closes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRefusalForGoodOpensTheAppSettingsAndTheReturnBuildsTheScreen() {
        MainActivity main = AppStart.launch(false).get();
        // With no rationale flag, a refusal counts as for good and the Need Permission dialog
        // appears.
        answer(main, asked(main), PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Need Permission", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + main.getPackageName(), settings.intent.getDataString());
        // The settings page is opened for a result with request code 1, so the activity notices
        // the return.
        assertEquals(1, settings.requestCode);

        // Coming back from settings still without the permissions leads to a new request.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Intent request = asked(main);
        answer(main, request, PackageManager.PERMISSION_DENIED);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings = shadowOf(main).getNextStartedActivityForResult();
        // This time the permissions are granted while away, so the return builds the screen and
        // the song loads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AppStart.runTasks();
        assertEquals("Alpha", text(main, R.id.songName));
    }
}
