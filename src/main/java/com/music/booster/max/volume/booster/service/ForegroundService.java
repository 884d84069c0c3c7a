/*
 * Runs an ongoing equalizer notification. onCreate attaches Equalizer, BassBoost and Virtualizer
 * effects to a MediaPlayer's audio session, fills the preset names and registers ActionReceiver.
 * onStartCommand then builds a notification whose small and expanded RemoteViews carry buttons
 * that fire seven broadcast actions. ActionReceiver reads the bass, 3D and preset levels back from
 * PrefUtils on each broadcast, steps one of them, saves it, rewrites the notification text and
 * re-posts notification 111. Changes are also announced through the static broadcast helpers,
 * which reach the service through the static instance set in onCreate.
 */
package com.music.booster.max.volume.booster.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.music.booster.max.volume.booster.Activity.MainActivity;
import com.music.booster.max.volume.booster.R;
import com.music.booster.max.volume.booster.util.Constants;
import com.music.booster.max.volume.booster.util.PrefUtils;

import java.util.ArrayList;

public class ForegroundService extends Service {
    /**
     * Both flags are set in onCreate from isJellyBean and isIceCreamSandwich and stay false until
     * a service instance has been created.
     */
    public static boolean jellyBeanSupported;
    public static boolean iceCreamSandwichSupported;
    /**
     * Each instance of the service fills its own list in onCreate.
     */
    private ArrayList<String> presetNames = new ArrayList();
    /**
     * Stays false unless set from outside; when true, buildNotification also sets the legacy
     * contentView to smallViews.
     */
    public boolean useCustomContentView;
    public NotificationManager notificationManager;
    public Notification notification;
    public RemoteViews expandedViews;
    public RemoteViews smallViews;
    /**
     * Decides whether buildNotification creates expandedViews; applyVirtualizerStrength and
     * ActionReceiver write to expandedViews without checking it, so they rely on it being true.
     */
    public boolean showExpandedView = true;
    public ActionReceiver receiver = null;
    public Virtualizer virtualizer = null;
    Equalizer equalizer = null;
    private ArrayList<Integer> baseLevels = new ArrayList<>();
    private ArrayList<Integer> levelList = new ArrayList<>();
    public int delay = 1000;
    BassBoost bassBoost;
    MediaPlayer mediaPlayer;
    /**
     * Working copies of the saved bass, 3D and preset levels, reloaded from PrefUtils at the start
     * of every ActionReceiver broadcast, so values written elsewhere are picked up.
     */
    int bassLevel;
    int virtualizerLevel = 0;
    int presetIndex = 0;
    private IBinder binder;
    /**
     * Set in onCreate; the static broadcast helpers, applyVirtualizerStrength and updateBass use
     * it as their Context, so they need a created service.
     */
    public static ForegroundService instance;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Sends a global broadcast with action "myyy" carrying the level rather than the percent;
     * ActionReceiver passes true for bass and false for the virtualizer.
     */
    public static void broadcastBassValue(int progressValue, boolean isBass) {
        Intent intent = new Intent();
        intent.setAction("myyy");
        intent.putExtra("value", progressValue);
        intent.putExtra("bassvalue", isBass);
        getInstance().sendBroadcast(intent);
    }

    /**
     * True on API 16 or newer.
     */
    public static boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Sends the new preset index as a global "preset" broadcast; the index counts "Custom" as 0,
     * matching presetNames.
     */
    public static void broadcastPreset(int progressValue,boolean isNext) {
        Intent intent = new Intent();
        intent.setAction("preset");
        intent.putExtra("presetvalue",progressValue);
        intent.putExtra("nextval",isNext);
        getInstance().sendBroadcast(intent);
    }

    /**
     * True on API 14 or newer.
     */
    public static boolean isIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static ForegroundService getInstance() {
        return instance;
    }

    /**
     * Shows the percent on both views and re-posts notification 111 so the edited RemoteViews take
     * effect, then saves the percent under virtualizerProgressKey before scaling it for the
     * effect.
     */
    public void applyVirtualizerStrength(int strength) {
        expandedViews.setTextViewText(R.id.tv_3d, " " + strength + "%");
        smallViews.setTextViewText(R.id.tv_3d, " " + strength + "%");
        notificationManager.notify(111, notification);
        PrefUtils.storeInt(ForegroundService.getInstance(), Constants.virtualizerProgressKey, strength);
        // The stored percent is read back and scaled by 100/18 in integer arithmetic before
        // reaching the virtualizer, the level * 1000 / 18 of the main screen's dial. For example,
        // 180 gives 18000/18 = 1000, and 20 gives 111.
        virtualizer.setStrength((short) (PrefUtils.readIntValue(ForegroundService.getInstance(), Constants.virtualizerProgressKey) * 100 / 18));
    }

    /**
     * Wires one view set: each button gets a broadcast PendingIntent whose action matches an entry
     * in registerActionReceiver's filter, with request codes 1 to 7. Bass and 3D text are also
     * written to smallViews whatever is passed, so a call for expandedViews refreshes both.
     */
    public void updateViews(RemoteViews views) {
        Intent closeService = new Intent("ACTION_CLOSE_NOTIFICATION");
        Intent bassAdd = new Intent("bassAdd");
        Intent bassRemove = new Intent("bassremove");
        Intent virtualAdd = new Intent("Virtualize");
        Intent virtualRemove = new Intent("Virtualizeremove");
        Intent presetAdd = new Intent("PRESETNEXT");
        Intent presetRemove = new Intent("PRESETPREVIOUS");
        PendingIntent stopIntent = PendingIntent.getBroadcast(this, 1, closeService, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent AddbassIntent = PendingIntent.getBroadcast(this, 2, bassAdd, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent RemoveBassIntent = PendingIntent.getBroadcast(this, 3, bassRemove, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent AddVirtualIntent = PendingIntent.getBroadcast(this, 4, virtualAdd, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent RemoveVirtualIntent = PendingIntent.getBroadcast(this, 5, virtualRemove, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent AddpresetIntent = PendingIntent.getBroadcast(this, 6, presetAdd, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent RemovepresetIntent = PendingIntent.getBroadcast(this, 7, presetRemove, PendingIntent.FLAG_UPDATE_CURRENT);
        // The saved preset index points into presetNames, where 0 is "Custom".
        views.setTextViewText(R.id.tv_preset, " " + presetNames.get(PrefUtils.readIntSetting(this, Constants.presetKey)));
        // A saved level of 0 is shown as 10%, the same as level 1; otherwise the level times ten
        // is shown, so level 7 reads 70%.
        if (PrefUtils.readIntDefaultZero(this, Constants.bassLevelKey) == 0) {
            views.setTextViewText(R.id.tv_bass, " " + 10 + "%");
            smallViews.setTextViewText(R.id.tv_bass, " " + 10 + "%");
        } else {
            views.setTextViewText(R.id.tv_bass, " " + PrefUtils.readIntDefaultZero(this, Constants.bassLevelKey) * 10 + "%");
            smallViews.setTextViewText(R.id.tv_bass, " " + PrefUtils.readIntDefaultZero(this, Constants.bassLevelKey) * 10 + "%");
        }

        // Same display rule for the virtualizer level: 0 and 1 both show 10%, and 12 shows 120%.
        if (PrefUtils.readIntDefaultOne(this, Constants.virtualizerLevelKey) == 0) {
            views.setTextViewText(R.id.tv_3d, " " + 10 + "%");
            smallViews.setTextViewText(R.id.tv_3d, " " + 10 + "%");
        } else {
            views.setTextViewText(R.id.tv_3d, " " + PrefUtils.readIntDefaultOne(this, Constants.virtualizerLevelKey) * 10 + "%");
            smallViews.setTextViewText(R.id.tv_3d, " " + PrefUtils.readIntDefaultOne(this, Constants.virtualizerLevelKey) * 10 + "%");
        }
        views.setOnClickPendingIntent(R.id.btn_close, stopIntent);
        views.setOnClickPendingIntent(R.id.bass_add, AddbassIntent);
        views.setOnClickPendingIntent(R.id.bass_remove, RemoveBassIntent);
        views.setOnClickPendingIntent(R.id.remove_3d, RemoveVirtualIntent);
        views.setOnClickPendingIntent(R.id.add_3d, AddVirtualIntent);
        views.setOnClickPendingIntent(R.id.btnRight, AddpresetIntent);
        views.setOnClickPendingIntent(R.id.btnLeft, RemovepresetIntent);


    }

    /**
     * Only updates the text and the saved percent under bassProgressKey; the BassBoost strength is
     * not set in this method.
     */
    public void updateBass(int strength) {
        expandedViews.setTextViewText(R.id.tv_bass, " " + strength + "%");
        smallViews.setTextViewText(R.id.tv_bass, " " + strength + "%");
        notificationManager.notify(111, notification);
        Log.d("ContentValues", "UpdateBass:  "+strength);
        PrefUtils.putInt(ForegroundService.getInstance(), Constants.bassProgressKey, strength);
    }


    /**
     * Creates fresh RemoteViews, so earlier text edits are dropped and updateViews refills them
     * from saved preferences.
     */
    public void buildNotification() {
        smallViews = new RemoteViews(getPackageName(), R.layout.small_notification);
        if (showExpandedView) {
            expandedViews = new RemoteViews(getPackageName(), R.layout.expanded_notification);
        }
        // The millisecond clock truncated to int serves as the content intent's request code, so
        // each rebuild gets its own PendingIntent to MainActivity.
        int requestID = (int) System.currentTimeMillis();
        Intent toLaunch = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity at the top of the stack instead
        // of stacking a new one.
        toLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The channel id "EQ_CHANEL" must match the channel onCreate creates on API 26+, and the
        // deletes in onTaskRemoved and the close action.
        notification =
                new NotificationCompat.Builder(this, "EQ_CHANEL")
                        .setSmallIcon(R.drawable.appicon)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.app_name))
                        .setCustomContentView(smallViews)
                        .setContentIntent(PendingIntent.getActivity(this, requestID, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setOngoing(true)
                        .build();
        // useCustomContentView only adds the legacy contentView; bigContentView is set in both
        // branches whenever expandedViews exists.
        if (useCustomContentView) {
            notification.contentView = smallViews;
            if (showExpandedView) {
                notification.bigContentView = expandedViews;
            }
        } else {
            if (showExpandedView) {
                notification.bigContentView = expandedViews;
            }
        }
        updateViews(smallViews);
        if (showExpandedView)
            updateViews(expandedViews);
        // FLAG_NO_CLEAR keeps clear-all from removing the notification.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Fetched after updateViews, which does not need it; the receiver and the update methods
        // use it later.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 the service is promoted to the foreground with the notification; below that
        // it is only posted. Both use id 111, which every later notify and cancel uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(111, notification);
        else notificationManager.notify(111, notification);
    }

    /**
     * Listens for the seven actions the notification buttons send; registered once in onCreate and
     * unregistered in onDestroy.
     */
    public void registerActionReceiver() {
        receiver = new ActionReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bassAdd");
        intentFilter.addAction("Virtualize");
        intentFilter.addAction("bassremove");
        intentFilter.addAction("Virtualizeremove");
        intentFilter.addAction("PRESETNEXT");
        intentFilter.addAction("PRESETPREVIOUS");
        intentFilter.addAction("ACTION_CLOSE_NOTIFICATION");
        registerReceiver(receiver, intentFilter);
        Log.d("ContentValues", "Broadcast");
    }

    public Virtualizer getVirtualizer() {
        return virtualizer;
    }

    public BassBoost getBassBoost() {
        return bassBoost;
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }

    /**
     * Bound clients get the LocalBinder made in onCreate and reach the service through getService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        baseLevels.add(10);
        baseLevels.add(20);
        baseLevels.add(30);
        baseLevels.add(40);
        baseLevels.add(50);
        baseLevels.add(60);
        baseLevels.add(70);
        baseLevels.add(80);
        baseLevels.add(90);
        for (int i = 0; i < baseLevels.size(); i++) {
            levelList.add(baseLevels.get(i));
        }
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Broadcasts the standard close-session notice for session 0 with this package's name,
        // before the effects are created.
        Intent i = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
        i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getApplicationContext().getPackageName());
        getApplicationContext().sendBroadcast(i);
        // Published before the effects are built so the static helpers can reach this service.
        instance = this;
        binder = new LocalBinder();

        jellyBeanSupported = isJellyBean();
        iceCreamSandwichSupported = isIceCreamSandwich();
        mediaPlayer = new MainActivity().getMediaPlayer();
        // If no player comes back, a new MediaPlayer on STREAM_MUSIC supplies the session; in both
        // branches all three effects use priority 0 on that player's session id.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
            virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
        } else {
            equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
            bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
            Log.d("", "playSong: " + mediaPlayer.getAudioSessionId());
            virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
        }
        // Index 0 is "Custom", so equalizer preset j sits at index j + 1; the receiver's preset
        // indexes and broadcasts follow this numbering.
        presetNames.add("Custom");
        for (short j = 0; j < equalizer.getNumberOfPresets(); j++) {
            presetNames.add(equalizer.getPresetName(j));
        }
        // Sends the player's output to the BassBoost as an auxiliary effect at the full send level
        // of 1.0.
        mediaPlayer.attachAuxEffect(bassBoost.getId());
        mediaPlayer.setAuxEffectSendLevel(1.0f);
        registerActionReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String name = getString(R.string.app_name);
            String description = "EQ Enable";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("EQ_CHANEL", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }


    /**
     * Unregisters the receiver and releases the three effects and the player; stopForeground(true)
     * also removes notification 111.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        equalizer.release();
        bassBoost.release();
        virtualizer.release();
        mediaPlayer.release();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Rebuilds and re-posts the notification on every start. START_STICKY lets the system restart
     * the service with a null intent, which the null check allows. The bassAdd and bassremove
     * cases do nothing here, because the buttons reach ActionReceiver instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        buildNotification();


        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            switch (action) {
                case "bassAdd":

                    break;
                case "bassremove":
                    break;
            }
        }
        return START_STICKY;
    }

    /**
     * Swiping the app away deletes the channel on API 26+, cancels notification 111 and stops the
     * service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationManager n = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           n.deleteNotificationChannel("EQ_CHANEL");
        }
        n.cancel(111);
        stopService(new Intent(this, ForegroundService.class));
        stopSelf();
    }

    public class LocalBinder extends Binder {

        public ForegroundService getService() {
            return ForegroundService.this;
        }
    }


    public class ActionReceiver extends BroadcastReceiver {
        /**
         * Reads all three levels from preferences first, so each broadcast starts from the saved
         * values. The steps below expect buildNotification to have created both views and
         * notificationManager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            bassLevel = PrefUtils.readIntDefaultZero(context, Constants.bassLevelKey);
            virtualizerLevel = PrefUtils.readIntDefaultOne(context, Constants.virtualizerLevelKey);
            presetIndex = PrefUtils.readIntSetting(context, Constants.presetKey);
            // Next stops at index 10: at 10 nothing changes; otherwise the index rises by one, so
            // 3 becomes 4, which is shown on both views, broadcast and saved.
            if (intent.getAction().equals("PRESETNEXT") && presetIndex != -1 && presetIndex < 11) {
                // Any exception, such as an index past the end of presetNames, is caught and
                // ignored; because the save comes last, the stored index is then left as it was.
                try {

                    if (presetIndex == 10) {
                    } else {
                        presetIndex = presetIndex + 1;
                        Log.d("ContentValues", "nextclick: " + presetIndex + "???" + presetNames.get(presetIndex));
                        expandedViews.setTextViewText(R.id.tv_preset, "" + presetNames.get(presetIndex));
                        smallViews.setTextViewText(R.id.tv_preset, "" + presetNames.get(presetIndex));
                        notificationManager.notify(111, notification);
                        broadcastPreset(presetIndex, true);
                        PrefUtils.writeInt(context, Constants.presetKey, presetIndex);
                    }
                } catch (Exception e) {

                }
            }
            // Previous works for indexes 1 to 11 and lowers the index by one, so 1 returns to 0,
            // "Custom"; at 0 nothing happens.
            if (intent.getAction().equals("PRESETPREVIOUS") && presetIndex != 0) {
                if (presetIndex != -1) {
                    if (presetIndex <= 11) {
                        presetIndex = presetIndex - 1;
                        expandedViews.setTextViewText(R.id.tv_preset, "" + presetNames.get(presetIndex));
                        smallViews.setTextViewText(R.id.tv_preset, "" + presetNames.get(presetIndex));
                        notificationManager.notify(111, notification);
                        broadcastPreset(presetIndex, true);
                        PrefUtils.writeInt(context, Constants.presetKey, presetIndex);
                    }
                }
            }
            // Bass steps up to 18: a level of 18 becomes 19 and is dropped, so the saved level and
            // the 180% shown stay put.
            if (intent.getAction().equals("bassAdd") && bassLevel <= 18) {
                bassLevel = bassLevel + 1;
                if (bassLevel == 19) {
                } else {
                    PrefUtils.setIntValue(context, Constants.bassLevelKey, bassLevel);
                    // The level is saved under bassLevelKey, and updateBass saves the percent under
                    // bassProgressKey. For example, level 5 is saved as 5 and shown and saved as
                    // 50.
                    updateBass(bassLevel * 10);
                    broadcastBassValue(bassLevel, true);
                }
            }
            // Removing bass stops at 1: level 1 becomes 0, which is neither saved nor shown, so
            // the display stays at 10%.
            if (intent.getAction().equals("bassremove") && bassLevel != 0 && bassLevel <= 19 && bassLevel != -1) {
                bassLevel = bassLevel - 1;
                if (bassLevel == 0) {

                } else {
                    PrefUtils.setIntValue(context, Constants.bassLevelKey, bassLevel);
                    updateBass(bassLevel * 10);
                    broadcastBassValue(bassLevel, true);
                }
            }
            // The virtualizer has the same cap of 18; level 12 saves 12, shows 120% and reaches
            // the virtualizer as 120 * 100 / 18 = 666.
            if (intent.getAction().equals("Virtualize") && virtualizerLevel <= 18) {
                virtualizerLevel = virtualizerLevel + 1;
                if (virtualizerLevel == 19) {
                } else {
                    PrefUtils.setIntSetting(context, Constants.virtualizerLevelKey, virtualizerLevel);
                    applyVirtualizerStrength(virtualizerLevel * 10);
                    broadcastBassValue(virtualizerLevel, false);
                }
            }
            // Decreasing stops at 1, as with bass; the level before the step is logged.
            if (intent.getAction().equals("Virtualizeremove")) {

                Log.d("ContentValues", "onReceive: " + virtualizerLevel);
                if (virtualizerLevel != 0 && virtualizerLevel <= 19 && virtualizerLevel != -1) {
                    virtualizerLevel = virtualizerLevel - 1;
                    if (virtualizerLevel == 0) {
                    } else {
                        PrefUtils.setIntSetting(context, Constants.virtualizerLevelKey, virtualizerLevel);
                        applyVirtualizerStrength(virtualizerLevel * 10);
                        broadcastBassValue(virtualizerLevel, false);
                    }
                }
            }
            // Close button: deletes the channel on API 26+, cancels notification 111, then stops
            // the service, whose onDestroy releases the effects and the player.
            if (intent.getAction().equals("ACTION_CLOSE_NOTIFICATION")) {
                NotificationManager n = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  n.deleteNotificationChannel("EQ_CHANEL");
                }
                n.cancel(111);

                context.stopService(new Intent(context, ForegroundService.class));
                stopSelf();
            }


        }
    }
}
