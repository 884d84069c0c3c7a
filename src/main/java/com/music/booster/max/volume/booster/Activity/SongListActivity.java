/*
 * Shows every song in a vertical scrolling list whose rows come from SongAdapter. Binding the rows
 * and handling taps on them belong to the adapter, which gets this activity as its context.
 */
package com.music.booster.max.volume.booster.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.music.booster.max.volume.booster.R;
import com.music.booster.max.volume.booster.adapter.SongAdapter;

/**
 * Lists Constants.songList through SongAdapter; tapping a row saves that song and closes this
 * screen.
 */
public class SongListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_list);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // A RecyclerView lays out no rows at all without a layout manager, so without this line
        // the list would stay empty.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new SongAdapter(this));
    }
}
