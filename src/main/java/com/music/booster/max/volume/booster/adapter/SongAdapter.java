/*
 * Lists every song in the shared Constants.songList, showing its title, artist and formatted
 * duration. A row is highlighted when its title matches the song name saved in preferences.
 * Tapping a row saves that song's fields, a zero resume position and its list index to
 * preferences. It then sets Constants.playing and finishes the host activity.
 */
package com.music.booster.max.volume.booster.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.music.booster.max.volume.booster.R;
import com.music.booster.max.volume.booster.util.Constants;
import com.music.booster.max.volume.booster.util.PrefUtils;

public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These fields are overwritten on every bind and only ever hold the last bound row's views, so
     * each bind must look them up again before setting text or colour.
     */
    private TextView songNameView, artistNameView, durationView;
    private Activity activity;
    private RelativeLayout itemLayout;

    public SongAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return Constants.songList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.item_song, null);
        return new SongViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        SongViewHolder songViewHolder = (SongViewHolder) viewHolder;
        songNameView = songViewHolder.itemView.findViewById(R.id.txt_name_song);
        artistNameView = songViewHolder.itemView.findViewById(R.id.txt_name_artist);
        durationView = songViewHolder.itemView.findViewById(R.id.text_time);
        itemLayout = songViewHolder.itemView.findViewById(R.id.content_item_view);
        songNameView.setText(Constants.songList.get(position).getTitle());
        artistNameView.setText(Constants.songList.get(position).getArtist());
        durationView.setText(Constants.formatTime(Constants.songList.get(position).getDuration()));
        // Highlight the song that is currently selected for playback
        int colorId;
        // The match is by title, not id, so every song that shares the selected title is
        // highlighted.
        if (PrefUtils.readString(activity, Constants.songNameKey).equals(Constants.songList.get(position).getTitle())) {
            colorId = R.color.colorMain;
            songNameView.setTextColor(activity.getResources().getColor(R.color.colorMain));
            // A marquee ellipsize only scrolls while the view is selected, so the selected state
            // is set together with MARQUEE.
            songNameView.setSelected(true);
            songNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        } else {
            songNameView.setTextColor(activity.getResources().getColor(R.color.grey_color_song));
            // colorId also colours the artist and duration views below, so all three texts change
            // together.
            colorId = R.color.grey_color;
        }
        artistNameView.setTextColor(activity.getResources().getColor(colorId));
        durationView.setTextColor(activity.getResources().getColor(colorId));
        // The listener captures the position from this bind, so it reads whatever song is at that
        // index of Constants.songList when the row is tapped.
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrefUtils.saveInt(activity, Constants.songIdKey, Constants.songList.get(position).getId());
                PrefUtils.saveString(activity, Constants.songNameKey, Constants.songList.get(position).getTitle());
                PrefUtils.saveString(activity, Constants.songPathKey, Constants.songList.get(position).getPath());
                PrefUtils.saveString(activity, Constants.songArtistKey, Constants.songList.get(position).getArtist());
                PrefUtils.saveLong(activity, Constants.songDurationKey, Constants.songList.get(position).getDuration());
                // Resetting the saved resume position to 0 makes the newly chosen song start from
                // the beginning, not from where the previous song stopped.
                PrefUtils.saveLong(activity, Constants.songLastDurationKey, 0L);
                PrefUtils.saveInt(activity, Constants.songPositionKey, position);
                Constants.playing = true;
                activity.finish();
            }
        });
    }

    public class SongViewHolder extends RecyclerView.ViewHolder {
        public SongViewHolder(View itemView) {
            super(itemView);
        }
    }
}
