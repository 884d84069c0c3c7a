/*
 * Inflates the settings layout and does nothing else: it keeps no state, sets no listeners and
 * reads nothing from the Intent that starts it.
 */
package com.music.booster.max.volume.booster.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.music.booster.max.volume.booster.R;

/**
 * The screen behind the settings icon.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
    }
}
