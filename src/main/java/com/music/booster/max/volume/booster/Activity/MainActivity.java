/*
 * Drives the main screen of a music player with sound effects. It loads the device's songs from
 * the media store, plays the chosen one in a MediaPlayer, and links five band sliders, a line
 * chart, a preset spinner and two circular dials (bass boost and virtualizer) to Equalizer,
 * BassBoost and Virtualizer effects. The current song, its saved position and the on/off switch
 * are kept in PrefUtils keys, the song list and selected index are kept in static Constants
 * fields, and the band curve, preset and strengths are mirrored into static EqualizerSettings.
 * After the storage and microphone permissions are granted, initViews wires the views and starts
 * SongLoadTask, whose result goes through refreshPlayer to preparePlayer. preparePlayer reads
 * effects from the ForegroundService bound in onStart, so it must run after that connection is
 * made.
 */
package com.music.booster.max.volume.booster.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.db.chart.model.LineSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.ChartView;
import com.db.chart.view.LineChartView;
import com.google.android.gms.ads.AdSize;
import com.music.booster.max.volume.booster.R;
import com.music.booster.max.volume.booster.Widget.BarVisualizer;
import com.music.booster.max.volume.booster.Widget.BassboostCircleView;
import com.music.booster.max.volume.booster.Widget.VerticalSeekBar;
import com.music.booster.max.volume.booster.model.Song;
import com.music.booster.max.volume.booster.service.ForegroundService;
import com.music.booster.max.volume.booster.util.AdManager;
import com.music.booster.max.volume.booster.util.Constants;
import com.music.booster.max.volume.booster.util.EqualizerSettings;
import com.music.booster.max.volume.booster.util.EqualizerState;
import com.music.booster.max.volume.booster.util.PrefUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Also acts as the first change listener on the five band sliders, through onProgressChanged
 * below, until setupEqualizer installs per-band listeners in its place.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    LinearLayout rootView;
    RelativeLayout songLayout;
    LinearLayout songDetailsLayout;
    TextView songName, songArtist, songDuration, noSongText;
    ImageView preIcon, playIcon, nextIcon, settingsIcon, onOffIcon;
    SeekBar songSeekBar;
    /**
     * File path of the current song, loaded from songPathKey. An empty value makes SongLoadTask
     * pick the first song, and onResume compares this value with the saved path to tell when
     * another screen has picked a new song.
     */
    String songPath;
    BarVisualizer visualizer;
    Spinner presetSpinner;
    /**
     * Set to this in onCreate and used as the Context for PrefUtils, toasts and intents, including
     * inside anonymous listeners.
     */
    Activity activity;
    public MediaPlayer mediaPlayer;
    /**
     * Checked by hasPermissions and requested with request code 1. onRequestPermissionsResult
     * reads grantResults[0] and [1] in this same order: storage first, then audio.
     */
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    /**
     * Carries only the once-a-second updateProgress loop. The code cancels that loop with
     * removeCallbacksAndMessages(null), so anything else posted here would be dropped too.
     */
    Handler handler = new Handler();
    /**
     * Saved playback position in milliseconds. A nonzero value makes refreshPlayer show the saved
     * elapsed time and makes preparePlayer set a source on the existing player and seek to this
     * position, instead of building a new player.
     */
    long songPosition = 0;

    /**
     * The user's effects on/off switch, persisted under equalizerKey. updateEffectState applies it
     * to the effects and the panel.
     */
    boolean equalizerEnabled;
    /**
     * Set by serviceConnection once binding completes. It stays null before that and is cleared in
     * onStop, so code that reads expandedViews or notificationManager through it depends on the
     * binding.
     */
    ForegroundService service;
    /**
     * preparePlayer first copies the service's effects into these three fields. initAudioEffects
     * then replaces them with new instances attached to this activity's player session.
     */
    Equalizer equalizer;
    BassBoost bassBoost;
    Virtualizer virtualizer;
    private RelativeLayout enableLayout;
    private VerticalSeekBar band50Seek, band130Seek, band320Seek, band800Seek, band2kSeek;
    /**
     * Index 0 is the lowest-frequency slider and index 4 the highest. selectPreset and the spinner
     * listener use these indexes as equalizer band numbers.
     */
    private VerticalSeekBar[] bandSeekBars = new VerticalSeekBar[5];
    private TextView[] bandGainTexts = new TextView[5];
    private TextView[] bandTexts = new TextView[5];
    private TextView band50GainText, band130GainText, band320GainText, band800GainText, band2kGainText;
    private TextView band50Text, band130Text, band320Text, band800Text, band2kText;
    private BassboostCircleView bassBoostView;
    private BassboostCircleView virtualizerView;
    /**
     * Band level bounds in millibels, read from the equalizer in preparePlayer. They are used by
     * selectPreset and the activity's own slider listener.
     */
    private int maxLevel;
    private int minLevel;
    /**
     * Last bass strength set from the dial, progress * 1000 / 18. It stays 0 until the dial
     * changes and is reused by initAudioEffects.
     */
    private short bassStrength;
    /**
     * The "elapsed/" prefix of the time label. initViews sets it to "00:00/", and it is replaced
     * only when a nonzero saved position exists.
     */
    private String durationText;

    private Handler progressHandler = new Handler();
    /**
     * Number of rows that SongLoadTask has read from the cursor.
     */
    private int loadedCount = 0;

    private boolean serviceBound = false;
    /**
     * Hands back the ForegroundService instance through its LocalBinder. startEqualizerService
     * binds with this connection, and onStop unbinds it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Bound to the service: cast the binder and get the service instance
            ForegroundService.LocalBinder localBinder = (ForegroundService.LocalBinder) binder;
            service = localBinder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    /**
     * Each flag is only ever set to true, in the dial touch listeners. After the first touch,
     * every later progress change of that dial, including one from setBassLevel or
     * setVirtualizerLevel, also updates the notification and the saved level.
     */
    boolean virtualizerTouched = false;
    boolean bassTouched;
    /**
     * Cleared once setupEqualizer has run, so the chart and per-band listeners are built by only
     * one preparePlayer call per activity instance.
     */
    boolean firstLoad = true;

    /**
     * Re-posts itself every 100 ms while mediaPlayer is non-null. It builds the label from the
     * saved last-position and duration prefs, not from the player.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                if (songPosition != 0) {
                    durationText = Constants.formatTime(PrefUtils.readLong(activity, Constants.songLastDurationKey)) + "/";
                    Log.e("TAG", "=============\n" + durationText);
                }

                songDuration.setText(durationText + Constants.formatTime(PrefUtils.readLong(activity, Constants.songDurationKey)));
                Log.e("TAG", durationText + Constants.formatTime(PrefUtils.readLong(activity, Constants.songDurationKey)));
                progressHandler.postDelayed(this, 100);
            }
        }
    };

    LineSet chartData;
    LineChartView lineChart;
    Paint paint;
    /**
     * One value per band, on the same offset scale as the sliders (band level minus the lowest
     * level). The chart's y-axis spans -300 to 3300 on this scale.
     */
    float[] chartValues;
    short bandCount;

    SeekBar[] chartBars = new SeekBar[5];
    boolean dirty = false;

    int accentColor = Color.parseColor("#B24242");

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Builds the chart points and attaches a listener to each of the five band sliders. It does
     * nothing when equalizer is null. It needs lineChart and the band slider views to exist
     * already, so it runs from preparePlayer after initViews and onCreate have found them.
     */
    public void setupEqualizer() {
        paint = new Paint();
        chartData = new LineSet();
        // Fixed at five to match the five slider views. The loop reads centre frequency and level
        // for bands 0 to 4.
        bandCount = 5;

        if (equalizer != null) {
            chartValues = new float[bandCount];
            final short lowest = (equalizer.getBandLevelRange())[0];
            short highest = equalizer.getBandLevelRange()[1];
            for (short i = 0; i < bandCount; i++) {
                TextView textView = new TextView(this);
                textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextColor(Color.WHITE);
                // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz. For example,
                // 60000 becomes "60Hz". The label is used only as the chart point name.
                textView.setText((equalizer.getCenterFreq(i) / 1000) + "Hz");

                VerticalSeekBar verticalSeekBar = new VerticalSeekBar(MainActivity.this);

                // Selects the layout's slider for band i, with band 0 the lowest frequency.
                switch (i) {
                    case 0:
                        verticalSeekBar = band50Seek;
                        break;
                    case 1:
                        verticalSeekBar = band130Seek;
                        break;
                    case 2:
                        verticalSeekBar = band320Seek;
                        break;
                    case 3:
                        verticalSeekBar = band800Seek;
                        break;
                    case 4:
                        verticalSeekBar = band2kSeek;
                        break;
                }
                chartBars[i] = verticalSeekBar;
                // The listener below uses getId() as the band index into chartValues, bandLevels
                // and the state bands, so the id must equal i. This replaces the slider's layout
                // id.
                verticalSeekBar.setId(i);
                // The slider scale is 0..3300. setMin exists only from API 26, which is why that
                // call is version-guarded.
                verticalSeekBar.setMax(3300);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    verticalSeekBar.setMin(100);
                }
                if (EqualizerSettings.bandLevelsSaved) {
                    // Once band levels have been captured (bandLevelsSaved true), sliders and chart
                    // are restored from the static EqualizerSettings.bandLevels instead of the
                    // live equalizer, so a new activity instance keeps the saved curve.
                    chartValues[i] = EqualizerSettings.bandLevels[i] - lowest;
                    chartData.addPoint(textView.getText().toString(), chartValues[i]);
                    verticalSeekBar.setProgress(EqualizerSettings.bandLevels[i] - lowest);
                } else {
                    // First setup with nothing saved: the live levels are copied into
                    // EqualizerSettings and marked saved, so later activity instances take the
                    // branch above.
                    if (equalizer != null) {
                        chartValues[i] = equalizer.getBandLevel(i) - lowest;
                        chartData.addPoint(textView.getText().toString(), chartValues[i]);
                        verticalSeekBar.setProgress(equalizer.getBandLevel(i) - lowest);
                        EqualizerSettings.bandLevels[i] = equalizer.getBandLevel(i);
                        EqualizerSettings.bandLevelsSaved = true;
                    }
                }
                verticalSeekBar.setMax(3300);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    verticalSeekBar.setMin(100);
                }

                // A final copy of the loop index, so each listener captures its own band.
                final short bandIndex = i;
                // Setting this listener replaces the activity-wide listener that initViews put on
                // the same slider.
                verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (equalizer != null) {
                            if (progress >= 104 && progress <= 3300) {
                                // Slider progress is an offset above the lowest band level, so the
                                // level written back is lowest + progress, at most the highest
                                // level. With lowest -1500 and progress 1500 the band is set to 0
                                // millibels, and progress 3300 sets it to 1500. Progress below 104
                                // is ignored, so values under the API 26 minimum of 100 are never
                                // applied.
                                short level = (short) Math.min(lowest + progress, highest);
                                equalizer.setBandLevel(bandIndex, level);
                                // The chart takes the level read back from the equalizer, while
                                // bandLevels and the state store the level that was requested.
                                chartValues[seekBar.getId()] = equalizer.getBandLevel(bandIndex) - lowest;
                                EqualizerSettings.bandLevels[seekBar.getId()] = level;
                                EqualizerSettings.equalizerState.getBands()[seekBar.getId()] = level;
                                chartData.updateValues(chartValues);
                                lineChart.notifyDataUpdate();
                                lineChart.invalidate();
                                Log.v("", "ChartData: " + progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Touching any band switches the spinner to "Custom" and records preset 0.
                        // The spinner listener ignores position 0, and initAudioEffects then
                        // restores bandLevels instead of a preset.
                        presetSpinner.setSelection(0);
                        EqualizerSettings.selectedPreset = 0;
                        EqualizerSettings.equalizerState.setPreset(0);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }
            paint.setStrokeWidth((float) (EqualizerSettings.gain * 1.1));
            chartData.setColor(getResources().getColor(R.color.transparent_blue));
            chartData.setSmooth(false);
            chartData.setThickness(10.0F);
            lineChart.setXAxis(false);
            lineChart.setYAxis(false);
            lineChart.setXLabels(AxisController.LabelPosition.NONE);
            lineChart.setYLabels(AxisController.LabelPosition.NONE);
            lineChart.setGrid(ChartView.GridType.NONE, 5, 5, paint);
            // The y range -300..3300 covers the sliders' 0..3300 scale, so chart points line up
            // with slider positions.
            lineChart.setAxisBorderValues(-300, 3300);
            lineChart.addData(chartData);
            lineChart.show();
        }
    }

    /**
     * Shows the song panel, fills the name, artist and time from the saved prefs, and then
     * prepares the player. Callers set songPath and songPosition before calling it.
     */
    private void refreshPlayer(boolean autoPlay) {
        songDetailsLayout.setVisibility(View.VISIBLE);
        noSongText.setVisibility(View.GONE);

        // When songPosition is 0, the existing prefix is kept. After initViews that prefix is
        // "00:00/".
        if (songPosition != 0)
            durationText = Constants.formatTime(PrefUtils.readLong(activity, Constants.songLastDurationKey)) + "/";

        songName.setText(PrefUtils.readString(activity, Constants.songNameKey));
        songArtist.setText(PrefUtils.readString(activity, Constants.songArtistKey));
        songArtist.setSelected(true);
        songDuration.setText(durationText + Constants.formatTime(PrefUtils.readLong(activity, Constants.songDurationKey)));

        preparePlayer(autoPlay);
    }

    @SuppressLint("NewApi")
    private void preparePlayer(boolean autoPlay) {
        try {
            // Only the first preparation after initViews can see a nonzero position, because every
            // other caller sets it to 0 first. The player here is therefore the idle one created
            // in initViews.
            if (songPosition != 0) {
                try {
                    mediaPlayer.setDataSource(songPath);
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo((int) songPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The previous player is stopped and reset when it is playing, and released
                // either way.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                if (mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(songPath);
                mediaPlayer.prepare();
                mediaPlayer.seekTo((int) songPosition);
            }

            try {
                // The visualizer follows the player instance, so it is re-attached each time a new
                // player is built.
                visualizer.setPlayer(mediaPlayer);
                // The effects initAudioEffects made for the previous preparation are released;
                // the service's own are kept.
                if (equalizer != null && equalizer != service.getEqualizer()) equalizer.release();
                if (bassBoost != null && bassBoost != ForegroundService.getInstance().getBassBoost()) bassBoost.release();
                if (virtualizer != null && virtualizer != ForegroundService.getInstance().getVirtualizer()) virtualizer.release();
                // The service's effects are taken here for the band range below. initAudioEffects
                // then replaces all three fields with new effects on this player's session.
                equalizer = service.getEqualizer();
                bassBoost = ForegroundService.getInstance().getBassBoost();
                virtualizer = ForegroundService.getInstance().getVirtualizer();

                // For example, a range of -1500..1500 makes minLevel -1500 and maxLevel 1500.
                short bandlevelranges[] = equalizer.getBandLevelRange();
                minLevel = bandlevelranges[0];
                maxLevel = bandlevelranges[1];
                // The song bar runs on a 0..100 scale. updateProgress and the drag handler convert
                // to and from milliseconds through Constants.percentOf and percentToMillis.
                songSeekBar.setProgress(0);
                songSeekBar.setMax(100);
                // updateEffectState runs before initAudioEffects. It therefore acts on the
                // service's effects, which the fields still hold at this point.
                setupPresetSpinner();
                updateEffectState();
                initAudioEffects();
                // If an exception occurs above this point, firstLoad stays true and the chart
                // setup is tried again on the next preparation.
                if (firstLoad) {
                    setupEqualizer();
                    firstLoad = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // autoPlay is true from next, previous, end of track and onResume. It is false from
            // SongLoadTask, so a restored song waits for the play button.
            if (autoPlay) {
                togglePlayback();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the permissions are granted, from onCreate, onRequestPermissionsResult or
     * onActivityResult. It creates the player, restores the saved song state, finds the views,
     * starts both tasks and installs every listener.
     */
    private void initViews() {
        LinearLayout bannerLayout = findViewById(R.id.bannerLayout);
        // The AdManager instance is created before loadBanner is called through the class.
        new AdManager(this);
        AdManager.loadBanner(bannerLayout, AdSize.BANNER);
        // Shows a loading dialog for about two seconds and then passes control to AdManager for an
        // interstitial.
        new AdLoadTask().execute();
        // Created idle with no data source, so preparePlayer's nonzero-position path can set one
        // directly.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        equalizerEnabled = PrefUtils.readBoolean(activity, Constants.equalizerKey);
        songPath = PrefUtils.readString(activity, Constants.songPathKey);
        // songPositionKey holds the song's index in the list (see onDestroy), not a playback time.
        Constants.selectedIndex = PrefUtils.readInt(activity, Constants.songPositionKey);
        // songLastDurationKey holds the playback position in milliseconds, which updateProgress
        // saves once a second.
        songPosition = PrefUtils.readLong(activity, Constants.songLastDurationKey);

        songLayout = findViewById(R.id.songLayout);
        songName = findViewById(R.id.songName);
        songArtist = findViewById(R.id.songArtist);
        songDuration = findViewById(R.id.songDuration);

        nextIcon = findViewById(R.id.nextIcon);
        playIcon = findViewById(R.id.playIcon);
        preIcon = findViewById(R.id.preIcon);
        settingsIcon = findViewById(R.id.imv_settings);
        onOffIcon = findViewById(R.id.image_on_off);

        noSongText = findViewById(R.id.noSongAvailable);
        songDetailsLayout = findViewById(R.id.songDetailsLayout);
        enableLayout = findViewById(R.id.rlEnableDisable);
        songSeekBar = findViewById(R.id.seekSongProgress);
        songSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (songSeekBar != null) {
                    songSeekBar.setProgress(progress);
                }
            }

            // Stops the once-a-second loop during a drag, so the loop does not move the thumb
            // under the user's finger.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacksAndMessages(null);
            }

            // Converts the released percent into milliseconds of the current track, seeks there,
            // and restarts the loop through updateProgress.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacksAndMessages(null);
                int totalDuration = mediaPlayer.getDuration();

                int currentPosition = Constants.percentToMillis(seekBar.getProgress(),
                        totalDuration);

                mediaPlayer.seekTo(currentPosition);
                updateProgress();
            }
        });
        // Puts the bar at the saved position before any song is prepared.
        int progress = Constants.percentOf(PrefUtils.readLong(activity, Constants.songLastDurationKey),
                PrefUtils.readLong(activity, Constants.songDurationKey));
        songSeekBar.setProgress(progress);

        visualizer = findViewById(R.id.visualizer);
        visualizer.setColor(ContextCompat.getColor(this, R.color.lineBarColor));
        visualizer.setDensity(90);
        presetSpinner = findViewById(R.id.spinnerPreset);
        // This sets only the icon and spinner, because no effects exist yet. updateEffectState
        // repeats the same work on the effects once preparePlayer has them.
        if (equalizerEnabled) {
            onOffIcon.setImageResource(R.drawable.on);
            enableLayout.setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
            presetSpinner.setEnabled(true);
            presetSpinner.setClickable(true);
        } else {
            onOffIcon.setImageResource(R.drawable.off);
            enableLayout.setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.color_black_opacity_55)));
            presetSpinner.setEnabled(false);
            presetSpinner.setClickable(false);
        }
        bassBoostView = findViewById(R.id.bb_boosterview);
        virtualizerView = findViewById(R.id.bb_visualizerview);
        band50GainText = findViewById(R.id.eq_band50hz_gain_text);
        band50Text = findViewById(R.id.eq_band50hz_text);
        band50Seek = findViewById(R.id.eq_band50hz_seekbar);
        band130GainText = findViewById(R.id.eq_band130hz_gain_text);
        band130Text = findViewById(R.id.eq_band130hz_text);
        band130Seek = findViewById(R.id.eq_band130hz_seekbar);
        band320GainText = findViewById(R.id.eq_band320hz_gain_text);
        band320Text = findViewById(R.id.eq_band320hz_text);
        band320Seek = findViewById(R.id.eq_band320hz_seekbar);
        band800GainText = findViewById(R.id.eq_band800hz_gain_text);
        band800Text = findViewById(R.id.eq_band800hz_text);
        band800Seek = findViewById(R.id.eq_band800hz_seekbar);
        band2kGainText = findViewById(R.id.eq_band2khz_gain_text);
        band2kText = findViewById(R.id.eq_band2khz_text);
        band2kSeek = findViewById(R.id.eq_band2khz_seekbar);

        // These listeners are replaced per slider when setupEqualizer runs.
        band800Seek.setOnSeekBarChangeListener(this);
        band2kSeek.setOnSeekBarChangeListener(this);
        band320Seek.setOnSeekBarChangeListener(this);
        band130Seek.setOnSeekBarChangeListener(this);
        band50Seek.setOnSeekBarChangeListener(this);

        // Index order matches the equalizer band numbers, lowest frequency first.
        bandSeekBars[0] = band50Seek;
        bandSeekBars[1] = band130Seek;
        bandSeekBars[2] = band320Seek;
        bandSeekBars[3] = band800Seek;
        bandSeekBars[4] = band2kSeek;

        bandTexts[0] = band50Text;
        bandTexts[1] = band130Text;
        bandTexts[2] = band320Text;
        bandTexts[3] = band800Text;
        bandTexts[4] = band2kText;

        bandGainTexts[0] = band50GainText;
        bandGainTexts[1] = band130GainText;
        bandGainTexts[2] = band320GainText;
        bandGainTexts[3] = band800GainText;
        bandGainTexts[4] = band2kGainText;

        // The dials are restored before their change listeners are installed below, so this does
        // not touch the effects, prefs or notification.
        virtualizerView.setProgress(PrefUtils.readIntDefaultOne(this, Constants.virtualizerLevelKey));
        bassBoostView.setProgress(PrefUtils.readIntDefaultZero(this, Constants.bassLevelKey));

        // Reset before SongLoadTask, whose onPostExecute calls refreshPlayer and reads this
        // prefix.
        durationText = "00:00/";
        new SongLoadTask().execute();

        // Returns false so the dial still handles the touch itself. The flag only marks later
        // changes as user-driven.
        virtualizerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                virtualizerTouched = true;
                return false;
            }
        });

        // Sets the virtualizer strength on every change. It writes the notification text and pref
        // only after the dial has been touched.
        virtualizerView.setOnProgressChangedListener(new BassboostCircleView.OnProgressChangedListener() {

            @Override
            public void onProgressChanged(int progress) {
                if (MainActivity.this.virtualizer != null) {

                    if (virtualizerTouched) {
                        Log.d("", "onProgressChanged:111 " + progress);

                        // The notification shows progress * 10 as a percent, so a progress of 5
                        // reads " 50%". Id 111 is reused so the service's notification is updated
                        // in place rather than duplicated.
                        service.expandedViews.setTextViewText(R.id.tv_3d, " " + progress * 10 + "%");
                        service.smallViews.setTextViewText(R.id.tv_3d, " " + progress * 10 + "%");
                        service.notificationManager.notify(111, service.notification);

                        PrefUtils.setIntSetting(MainActivity.this, Constants.virtualizerLevelKey, progress);
                    }

                    try {
                        // Integer math maps the dial to the effect's 0..1000 strength scale, for
                        // example progress 9 gives 9 * 1000 / 18 = 500. Exceptions from the effect
                        // are ignored.
                        MainActivity.this.virtualizer.setStrength((short) (progress * 1000 / 18));
                        EqualizerSettings.equalizerState.setVirtualizerStrength((short) (progress * 1000 / 18));
                    } catch (Exception unused) {
                    }
                }
            }
        });

        bassBoostView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                bassTouched = true;
                return false;
            }
        });

        // Same flow as the virtualizer dial, for bass boost. It also keeps the strength in
        // bassStrength for initAudioEffects.
        bassBoostView.setOnProgressChangedListener(new BassboostCircleView.OnProgressChangedListener() {

            @Override
            public void onProgressChanged(int progress) {
                if (MainActivity.this.bassBoost != null) {
                    Log.d("", "onProgressChanged:123456 " + progress + ">>>" + (progress * 1000 / 18));

                    if (bassTouched) {
                        service.expandedViews.setTextViewText(R.id.tv_bass, " " + progress * 10 + "%");
                        service.smallViews.setTextViewText(R.id.tv_bass, " " + progress * 10 + "%");
                        service.notificationManager.notify(111, service.notification);
                        PrefUtils.setIntValue(MainActivity.this, Constants.bassLevelKey, progress);
                        Log.d("", "onProgressChanged: " + progress);
                    }

                    try {
                        MainActivity.this.bassBoost.setStrength((short) (progress * 1000 / 18));
                        bassStrength = (short) (progress * 1000 / 18);
                        EqualizerSettings.equalizerState.setBassStrength((short) (progress * 1000 / 18));
                    } catch (Exception unused) {
                    }
                }
            }
        });

        onOffIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // noSongText is hidden only after SongLoadTask found songs, so its visibility
                // serves as the has-songs check in every button handler.
                if (noSongText.getVisibility() == View.GONE) {
                    // The state is flipped, applied to the effects, and only then saved.
                    equalizerEnabled = equalizerEnabled ? false : true;
                    updateEffectState();
                    PrefUtils.saveBoolean(activity, Constants.equalizerKey, equalizerEnabled);
                } else {
                    Toast.makeText(activity, "No song", Toast.LENGTH_SHORT).show();
                }
            }
        });

        songLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noSongText.getVisibility() == View.GONE) {
                    startActivity(new Intent(activity, SongListActivity.class));
                } else {
                    Toast.makeText(activity, "No song", Toast.LENGTH_SHORT).show();
                }
            }
        });

        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, SettingActivity.class));
            }
        });

        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noSongText.getVisibility() == View.GONE) {
                    togglePlayback();
                } else {
                    Toast.makeText(activity, "No song", Toast.LENGTH_SHORT).show();
                }
            }
        });

        nextIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noSongText.getVisibility() == View.GONE) {
                    // Next song: moving past the last entry wraps to 0. For example, with 3 songs,
                    // index 2 becomes 3 and then 0.
                    Constants.selectedIndex = Constants.selectedIndex + 1;
                    if (Constants.songList.size() == Constants.selectedIndex)
                        Constants.selectedIndex = 0;

                    // An entry whose getIndex() is 1 is skipped by one more step forward.
                    if (Constants.songList.get(Constants.selectedIndex).getIndex() == 1)
                        Constants.selectedIndex = Constants.selectedIndex + 1;

                    // The chosen song is written to prefs with position 0, then songPath and
                    // songPosition are read back. A position of 0 makes preparePlayer build a new
                    // player.
                    PrefUtils.saveInt(activity, Constants.songIdKey, Constants.songList.get(Constants.selectedIndex).getId());
                    PrefUtils.saveString(activity, Constants.songNameKey, Constants.songList.get(Constants.selectedIndex).getTitle());
                    PrefUtils.saveString(activity, Constants.songPathKey, Constants.songList.get(Constants.selectedIndex).getPath());
                    PrefUtils.saveString(activity, Constants.songArtistKey, Constants.songList.get(Constants.selectedIndex).getArtist());
                    PrefUtils.saveLong(activity, Constants.songDurationKey, Constants.songList.get(Constants.selectedIndex).getDuration());
                    PrefUtils.saveLong(activity, Constants.songLastDurationKey, 0);
                    songPosition = PrefUtils.readLong(activity, Constants.songLastDurationKey);
                    songPath = PrefUtils.readString(activity, Constants.songPathKey);
                    refreshPlayer(true);
                } else {
                    Toast.makeText(activity, "No song", Toast.LENGTH_SHORT).show();
                }
            }
        });

        preIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noSongText.getVisibility() == View.GONE) {
                    // Previous song: stepping below 0 wraps to the last index, and the same
                    // getIndex() == 1 skip is applied backward.
                    Constants.selectedIndex = Constants.selectedIndex - 1;
                    if (Constants.selectedIndex == -1)
                        Constants.selectedIndex = Constants.songList.size() - 1;

                    if (Constants.songList.get(Constants.selectedIndex).getIndex() == 1)
                        Constants.selectedIndex = Constants.selectedIndex - 1;

                    PrefUtils.saveInt(activity, Constants.songIdKey, Constants.songList.get(Constants.selectedIndex).getId());
                    PrefUtils.saveString(activity, Constants.songNameKey, Constants.songList.get(Constants.selectedIndex).getTitle());
                    PrefUtils.saveString(activity, Constants.songPathKey, Constants.songList.get(Constants.selectedIndex).getPath());
                    PrefUtils.saveString(activity, Constants.songArtistKey, Constants.songList.get(Constants.selectedIndex).getArtist());
                    PrefUtils.saveLong(activity, Constants.songDurationKey, Constants.songList.get(Constants.selectedIndex).getDuration());
                    PrefUtils.saveLong(activity, Constants.songLastDurationKey, 0);
                    songPosition = PrefUtils.readLong(activity, Constants.songLastDurationKey);
                    songPath = PrefUtils.readString(activity, Constants.songPathKey);
                    refreshPlayer(true);
                } else {
                    Toast.makeText(activity, "No song", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Enables or disables whichever three effects the fields hold at call time, and dims the panel
     * and preset spinner when off. Exceptions, such as effects not yet created, are only logged.
     */
    private void updateEffectState() {
        try {
            if (equalizerEnabled) {
                onOffIcon.setImageResource(R.drawable.on);
                equalizer.setEnabled(true);
                bassBoost.setEnabled(true);
                virtualizer.setEnabled(true);
                virtualizerView.setEnableView(true);
                bassBoostView.setEnableView(true);
                enableLayout.setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.transparent)));
                presetSpinner.setEnabled(true);
                presetSpinner.setClickable(true);
            } else {
                equalizer.setEnabled(false);
                bassBoost.setEnabled(false);
                virtualizer.setEnabled(false);
                virtualizerView.setEnableView(false);
                bassBoostView.setEnableView(false);
                onOffIcon.setImageResource(R.drawable.off);
                enableLayout.setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.color_black_opacity_55)));
                presetSpinner.setEnabled(false);
                presetSpinner.setClickable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once a second while playing. Each pass saves the position, refreshes the label and the
     * percent bar, and posts the next pass. When the track reaches its end, the pass loads and
     * starts the next song instead.
     */
    private void updateProgress() {
        // Saved every tick so that a later launch, through initViews, resumes from here.
        PrefUtils.saveLong(this.activity, Constants.songLastDurationKey, mediaPlayer.getCurrentPosition());
        songDuration.setText(Constants.formatTime(mediaPlayer.getCurrentPosition()) + "/" + Constants.formatTime(PrefUtils.readLong(activity, Constants.songDurationKey)));
        int progress = Constants.percentOf(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
        songSeekBar.setProgress(progress);

        // The end is detected by comparing formatted strings, so any position that formats the
        // same as the saved duration counts as finished.
        if (Constants.formatTime(mediaPlayer.getCurrentPosition()).equals(Constants.formatTime(PrefUtils.readLong(activity, Constants.songDurationKey)))) {
            handler.removeCallbacksAndMessages(null);
            Constants.selectedIndex = Constants.selectedIndex + 1;
            if (Constants.songList.size() == Constants.selectedIndex)
                Constants.selectedIndex = 0;

            if (Constants.songList.get(Constants.selectedIndex).getIndex() == 1)
                Constants.selectedIndex = Constants.selectedIndex + 1;

            PrefUtils.saveInt(activity, Constants.songIdKey, Constants.songList.get(Constants.selectedIndex).getId());
            PrefUtils.saveString(activity, Constants.songNameKey, Constants.songList.get(Constants.selectedIndex).getTitle());
            PrefUtils.saveString(activity, Constants.songPathKey, Constants.songList.get(Constants.selectedIndex).getPath());
            PrefUtils.saveString(activity, Constants.songArtistKey, Constants.songList.get(Constants.selectedIndex).getArtist());
            PrefUtils.saveLong(activity, Constants.songDurationKey, Constants.songList.get(Constants.selectedIndex).getDuration());
            PrefUtils.saveLong(activity, Constants.songLastDurationKey, 0);
            songPosition = PrefUtils.readLong(activity, Constants.songLastDurationKey);
            songPath = PrefUtils.readString(activity, Constants.songPathKey);
            // refreshPlayer starts the next song's own update loop, so this one ends here.
            refreshPlayer(true);
            return;
        }

        // Posted on handler, so removeCallbacksAndMessages(null) from pause, drag or destroy
        // cancels it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        }, 1000);
    }

    /**
     * Routes broadcasts by their extras: if "nextval" is true, "presetvalue" selects a preset;
     * otherwise, if "bassvalue" is true, "value" becomes the bass level; otherwise "value" becomes
     * the virtualizer level. Missing extras default to 0 or false.
     */
    BroadcastReceiver eqReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int level = intent.getIntExtra("value", 0);
                    boolean bassvalue = intent.getBooleanExtra("bassvalue", false);
                    int presetvalue = intent.getIntExtra("presetvalue", 0);
                    boolean selectedpreset = intent.getBooleanExtra("nextval", false);
                    // Preset requests take priority, so a broadcast carrying both flags only
                    // changes the preset.
                    if (selectedpreset) {
                        selectPreset(presetvalue);
                    } else {
                        if (bassvalue) {
                            setBassLevel(level);
                        } else if (!bassvalue && !selectedpreset) {
                            setVirtualizerLevel(level);
                        }
                    }

                }
            });
        }
    };

    /**
     * Stops at the first permission that is not granted. All listed permissions must be granted
     * for it to return true.
     */
    private boolean hasPermissions() {
        int res = 0;
        for (String perms : permissions) {
            res = ContextCompat.checkSelfPermission(activity, perms);
            if (!(res == PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Request code 1 is matched in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    /**
     * Moves the bass dial, stores the progress under bassProgressKey, and sets the strength on the
     * same progress * 1000 / 18 scale. If no effect is held yet, it falls back to the service's
     * effect.
     */
    public void setBassLevel(int i) {
        if (bassBoost == null) {
            bassBoost = ForegroundService.getInstance().getBassBoost();
        }

        bassBoostView.setProgress(i);
        PrefUtils.putInt(activity, Constants.bassProgressKey, i);
        bassBoost.setStrength((short) (i * 1000 / 18));
    }

    /**
     * The virtualizer counterpart of setBassLevel, storing the progress under
     * virtualizerProgressKey.
     */
    public void setVirtualizerLevel(int i) {
        if (virtualizer == null) {
            virtualizer = ForegroundService.getInstance().getVirtualizer();
        }

        virtualizerView.setProgress(i);
        PrefUtils.storeInt(activity, Constants.virtualizerProgressKey, i);
        virtualizer.setStrength((short) (i * 1000 / 18));
    }

    /**
     * Spinner positions are offset by the "Custom" entry at 0, so index n selects the equalizer
     * preset n - 1. For example, 3 calls usePreset(2).
     */
    public void selectPreset(int presetIndex) {
        presetSpinner.setSelection(presetIndex);
        // Index 0 ("Custom") only moves the spinner and leaves the bands as they are.
        if (presetIndex > 0) {
            try {
                // Any failure here is ignored, so the sliders and the on state are then left
                // unchanged.
                equalizer.usePreset((short) (presetIndex - 1));
                for (short band = 0; band < 5; band++) {
                    // Band sliders take the offset above the lowest level, as in setupEqualizer;
                    // with -1500..1500 a level of 300 gives 1800.
                    bandSeekBars[band].setProgress(equalizer.getBandLevel(band) - minLevel);
                }
                // Choosing a preset also switches the effects on.
                equalizerEnabled = true;
                updateEffectState();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Pausing cancels the update loop; starting cancels any loop still pending and calls
     * updateProgress at once, which then repeats every second.
     */
    public void togglePlayback() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacksAndMessages(null);
            playIcon.setImageResource(R.drawable.ic_play_media);
        } else {
            mediaPlayer.start();
            handler.removeCallbacksAndMessages(null);
            updateProgress();
            playIcon.setImageResource(R.drawable.ic_pause);
        }
    }

    /**
     * Rebuilt on every preparation. The list is "Custom" followed by the equalizer's own preset
     * names, so position p maps to preset p - 1.
     */
    public void setupPresetSpinner() {
        presetNames = new ArrayList<String>();
        presetNames.add("Custom");
        for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
            presetNames.add(equalizer.getPresetName(i));
            Log.d("", "setupSpinner: " + presetNames.size() + ">>>" + presetNames.get(i));

        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_equalizer, presetNames);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_show);

        presetSpinner.setAdapter(spinnerAdapter);
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Selecting position 0 does nothing, so choosing "Custom" keeps the current bands.
                if (position > 0) {
                    try {
                        EqualizerSettings.selectedPreset = position;
                        short lowest = equalizer.getBandLevelRange()[0];
                        PrefUtils.writeInt(activity, Constants.presetKey, position);
                        // After the preset is applied, its band levels are read back into the
                        // sliders, the chart, the static bandLevels and the equalizer state, on
                        // the same offset scale as setupEqualizer.
                        equalizer.usePreset((short) (position - 1));

                        for (short band = 0; band < 5; band++) {
                            bandSeekBars[band].setProgress(equalizer.getBandLevel(band) - lowest);
                            chartValues[band] = equalizer.getBandLevel(band) - lowest;
                            EqualizerSettings.bandLevels[band] = equalizer.getBandLevel(band);
                            EqualizerSettings.equalizerState.getBands()[band] = equalizer.getBandLevel(band);
                        }
                        chartData.updateValues(chartValues);
                        lineChart.notifyDataUpdate();
                        // The notification shows the preset name, replacing notification id 111 in
                        // place.
                        service.expandedViews.setTextViewText(R.id.tv_preset, " " + presetNames.get(position));
                        service.smallViews.setTextViewText(R.id.tv_preset, " " + presetNames.get(position));
                        service.notificationManager.notify(111, service.notification);
                        // Picking a preset also turns the effects on.
                        equalizerEnabled = true;
                        updateEffectState();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * YES finishes the activity, and No only closes the dialog.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit App!");
        builder.setMessage("Are you sure you want to exit from app?");
        builder.setCancelable(true);

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Request code 1 returns from the app settings screen opened by the permission dialog.
     * Permissions are checked again, and the activity either asks once more or initializes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (!hasPermissions()) {
                requestPermissions();
            } else {
                initViews();
            }
        }
    }

    /**
     * While the "ACTION_CLOSE_NOTIFICATION" pref reads false, back shows the exit dialog. When it
     * reads true, back shows the rate dialog, whose Rate button sets it back to false.
     */
    @Override
    public void onBackPressed() {
        if (!PrefUtils.readBoolean(this, "ACTION_CLOSE_NOTIFICATION")) {
            showExitDialog();
            return;
        }
        showRateDialog();
    }

    /**
     * Resets the shared equalizer state, finds the chart before initViews, and initializes only
     * when both permissions are already held. Otherwise it asks for them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_FULLSCREEN hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        lineChart = findViewById(R.id.lineChart);
        // A new state object is made for each activity instance, while the static bandLevels and
        // bandLevelsSaved carry over between instances.
        EqualizerSettings.equalizerState = new EqualizerState();
        paint = new Paint();
        chartData = new LineSet();
        activity = this;
        rootView = findViewById(R.id.rootView);
        if (!hasPermissions()) {
            requestPermissions();
        } else {
            initViews();
        }
    }

    /**
     * Persists the current song only when both permissions are held and songs were loaded; any
     * failure is ignored. The update loop is stopped and the player released.
     */
    @Override
    protected void onDestroy() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (noSongText.getVisibility() == View.GONE && Constants.songList.size() != 0) {
                try {
                    PrefUtils.saveString(activity, Constants.songNameKey, Constants.songList.get(Constants.selectedIndex).getTitle());
                    PrefUtils.saveString(activity, Constants.songPathKey, Constants.songList.get(Constants.selectedIndex).getPath());
                    PrefUtils.saveString(activity, Constants.songArtistKey, Constants.songList.get(Constants.selectedIndex).getArtist());
                    PrefUtils.saveInt(activity, Constants.songPositionKey, Constants.selectedIndex);
                } catch (Exception e) {

                }
            }
        }
        // The update loop is cancelled before the player is released, because each pass calls
        // player methods.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) mediaPlayer.release();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The activity-wide band listener maps 0..100 linearly onto minLevel..maxLevel. For example,
     * with a range of -1500..1500, progress 50 gives -1500 + 50 * 3000 / 100 = 0. It applies only
     * until setupEqualizer replaces it.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (this.equalizer != null) {
            // The level is computed before the band is known and uses integer division, so
            // fractional steps are truncated.
            short level = (short) (this.minLevel + (((progress * (this.maxLevel - this.minLevel)) / 100)));
            for (short band = 0; band < 5; band++) {
                if (seekBar == this.bandSeekBars[band]) {
                    // Progress outside 0..100 on the matching slider returns without changing the
                    // band.
                    if (progress <= 100 && progress >= 0) {
                        this.equalizer.setBandLevel(band, level);
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * On a grant, the activity initializes. On a denial, it re-requests when a rationale may still
     * be shown. Otherwise it offers the app settings screen with request code 1, so
     * onActivityResult checks again. Cancel finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && grantResults.length > 0) {
            // Indexes 0 and 1 follow the order of the permissions array: storage, then audio.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(rootView, "Permission Granted, Now you can access data.", Snackbar.LENGTH_SHORT).show();
                initViews();
            } else {
                // shouldShowRequestPermissionRationale returns false after the user chose not to
                // be asked again, which leads to the settings-screen branch.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle("Need Permission");
                    alertDialog.setMessage("This app needs Storage and Microphone permissions.");
                    alertDialog.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions();
                        }
                    });

                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle("Need Permission");
                    alertDialog.setMessage("This app must allow all permissions asking on screen. Press 'Allow' to redirect in " + getString(R.string.app_name) + " settings.");
                    alertDialog.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            Intent i = new Intent();
                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.fromParts("package", getPackageName(), null));
                            // Started for a result so that returning from settings runs
                            // onActivityResult with code 1.
                            startActivityForResult(i, 1);
                        }
                    });

                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                }
            }
        }
    }

    /**
     * Picks up a song chosen on another screen: when Constants.playing is set and the saved path
     * differs from the loaded one, the new song is loaded and started, and the flag is cleared.
     */
    @Override
    protected void onResume() {
        super.onResume();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the saved path is the same, nothing changes and the flag stays set.
                if (Constants.playing) {
                    if (!songPath.equals(PrefUtils.readString(activity, Constants.songPathKey))) {
                        Constants.playing = false;
                        songPath = PrefUtils.readString(activity, Constants.songPathKey);
                        Constants.selectedIndex = PrefUtils.readInt(activity, Constants.songPositionKey);
                        // A picked song starts from its beginning; the update loop may have saved
                        // the previous song's position since the pick.
                        songPosition = 0;
                        refreshPlayer(true);
                    }
                }
            }
        });
    }

    /**
     * Registers the effect receiver for its two actions, then starts and binds the service.
     * Binding completes later, through serviceConnection. Any failure here is swallowed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        // Both actions share eqReceiver, which routes by extras rather than by action.
        filter.addAction("myyy");
        filter.addAction("preset");
        try {
            registerReceiver(eqReceiver, filter);
            // The service is started before it is bound, so it keeps running after onStop unbinds
            // it.
            startEqualizerService();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The receiver is unregistered whether or not the service was bound. service is cleared before
     * unbinding, so later callbacks see null.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            service = null;
            unbindService(serviceConnection);
            serviceBound = false;
        }
        try {
            unregisterReceiver(eqReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * A started service outlives the binding made by bindService, so it continues after the
     * activity unbinds.
     */
    public void startEqualizerService() {
        startService(new Intent(this, ForegroundService.class));
        bindService(new Intent(this, ForegroundService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Held in a field because the button listeners dismiss it, and it is assigned only after those
     * listeners are created.
     */
    private Dialog rateDialog;
    public void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.layout_rate_us, null);

        builder.setView(dialogView);
        builder.setCancelable(true);

        Button btnRateUs = dialogView.findViewById(R.id.btnRateUs);
        Button btnLater = dialogView.findViewById(R.id.btnLater);

        btnRateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateDialog.dismiss();

                PrefUtils.saveBoolean(MainActivity.this, "ACTION_CLOSE_NOTIFICATION", false);

                // Tries the Play Store app first. If no activity handles the market URI, it falls
                // back to the web store page.
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store out of this app's back stack. NEW_DOCUMENT is used
                // from Lollipop on, and NEW_TASK before it.
                intent.addFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        : Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The fallback intent has none of the extra flags.
                    startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" +
                                            getApplicationContext().getPackageName())));
                }
            }
        });
        // Later also finishes the activity, just as a confirmed exit does.
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateDialog.dismiss();
                finish();
            }
        });

        rateDialog = builder.create();
        // A transparent window background lets only the inflated layout show.
        rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        rateDialog.show();

    }

    /**
     * Creates new Virtualizer, Equalizer and BassBoost effects at priority 0 on the player's audio
     * session, replacing the fields. When EqualizerSettings marks the effects on, it then
     * reapplies the bass strength and either the saved preset or the saved band levels. Each stage
     * has its own catch, so a failure in one stage does not stop the next.
     */
    public void initAudioEffects() {
        try {
            // These new effects replace the ones taken from the service. preparePlayer releases
            // them before the next song, because they differ from the service's effects.
            this.virtualizer = new Virtualizer(0, this.mediaPlayer.getAudioSessionId());
            this.equalizer = new Equalizer(0, this.mediaPlayer.getAudioSessionId());
            this.equalizer.setEnabled(true);
            try {
                this.bassBoost = new BassBoost(0, this.mediaPlayer.getAudioSessionId());
                // Bass starts disabled with strength 52, and is turned on below only when
                // EqualizerSettings.equalizerEnabled is set.
                this.bassBoost.setEnabled(false);
                BassBoost.Settings bassboostSettings = this.bassBoost.getProperties();
                // A copy is built from the settings string of the current properties, changed, and
                // written back with setProperties.
                BassBoost.Settings bassboostTempSettings = new BassBoost.Settings(bassboostSettings.toString());
                bassboostTempSettings.strength = 52;
                this.bassBoost.setProperties(bassboostTempSettings);
                this.mediaPlayer.setAuxEffectSendLevel(1.0f);
                this.mediaPlayer.setAuxEffectSendLevel(1.0f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Depends on the static EqualizerSettings.equalizerEnabled, not on this activity's
            // equalizerEnabled field.
            if (EqualizerSettings.equalizerEnabled) {
                this.bassBoost.setEnabled(true);
                BassBoost.Settings bassboostSettings = this.bassBoost.getProperties();
                BassBoost.Settings bassboostTempSettings = new BassBoost.Settings(bassboostSettings.toString());
                // bassStrength is 0 until the bass dial changes, so 0 is used then. 52 is used
                // only when the field holds -1.
                bassboostTempSettings.strength = this.bassStrength != -1 ? this.bassStrength : 52;
                this.bassBoost.setProperties(bassboostTempSettings);
                this.mediaPlayer.setAuxEffectSendLevel(1.0f);
                this.mediaPlayer.setAuxEffectSendLevel(1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Saved state is reapplied only after setupEqualizer or a slider has captured band
            // levels.
            if (EqualizerSettings.equalizerEnabled && EqualizerSettings.bandLevelsSaved) {
                EqualizerSettings.equalizerEnabled = true;
                int presetPos = EqualizerSettings.selectedPreset;
                // A preset position p greater than 0 selects equalizer preset p - 1. Position 0
                // restores the five custom levels from bandLevels.
                if (presetPos != 0) {
                    this.equalizer.usePreset((short) (presetPos - 1));
                } else {
                    for (short i = 0; i < 5; i++) {
                        this.equalizer.setBandLevel(i, (short) EqualizerSettings.bandLevels[i]);
                    }
                }
                this.mediaPlayer.setAuxEffectSendLevel(1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ArrayList<String> presetNames = new ArrayList<>();

    /**
     * Reads every external audio entry, sorted by title, into Constants.songList. Then it either
     * prepares the saved or first song without playing, or shows the no-song state.
     */
    @SuppressLint("StaticFieldLeak")
    private class SongLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on the UI thread before the background query refills it.
            Constants.songList.clear();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // No projection or selection is given, so every column and row of external audio is
            // returned, sorted by title ascending.
            Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, MediaStore.Audio.Media.TITLE + " ASC");

            assert cursor != null;
            // moveToNext first checks that the cursor has at least one row. moveToFirst then
            // rewinds, so the first row is not skipped.
            if (cursor.moveToNext()) {
                if (cursor.moveToFirst()) {
                    do {
                        Song song = new Song();

                        song.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                        song.setTitle(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                        song.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                        song.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                        song.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));

                        // Counts each row read.
                        loadedCount++;

                        Constants.songList.add(song);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (Constants.songList.size() > 0) {
                songDetailsLayout.setVisibility(View.VISIBLE);
                noSongText.setVisibility(View.GONE);

                // An empty saved path means no song was chosen before. The first song in title
                // order is saved with list index 0 and position 0.
                if (songPath.equals("")) {
                    PrefUtils.saveInt(activity, Constants.songIdKey, Constants.songList.get(0).getId());
                    PrefUtils.saveString(activity, Constants.songNameKey, Constants.songList.get(0).getTitle());
                    PrefUtils.saveString(activity, Constants.songPathKey, Constants.songList.get(0).getPath());
                    PrefUtils.saveString(activity, Constants.songArtistKey, Constants.songList.get(0).getArtist());
                    PrefUtils.saveLong(activity, Constants.songDurationKey, Constants.songList.get(0).getDuration());
                    PrefUtils.saveInt(activity, Constants.songPositionKey, 0);
                    PrefUtils.saveLong(activity, Constants.songLastDurationKey, 0);
                    songPosition = PrefUtils.readLong(activity, Constants.songLastDurationKey);
                    songPath = PrefUtils.readString(activity, Constants.songPathKey);
                }
                refreshPlayer(false);
            } else {
                // With no songs, the effects are flagged off, the song panel is hidden, and the
                // buttons show the "No song" toast.
                equalizerEnabled = false;
                onOffIcon.setImageResource(R.drawable.off);
                songDetailsLayout.setVisibility(View.GONE);
                noSongText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows a "Loading" dialog, waits a fixed time on a background thread, then dismisses the
     * dialog and asks AdManager to maybe show an interstitial.
     */
    @SuppressLint("StaticFieldLeak")
    public class AdLoadTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Showing Ad...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The fixed wait is 2000 ms. An interruption only cuts it short.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Runs on the UI thread after the wait, so the dialog is gone before any ad is shown.
            AdManager.showInterstitialRandomly(MainActivity.this, 1);
        }
    }
}
