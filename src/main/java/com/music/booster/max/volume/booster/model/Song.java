/*
 * Plain data holder for one track: its id, duration, title, artist and file path. The index field
 * has no setter and stays 0 for every instance.
 */
package com.music.booster.max.volume.booster.model;

public class Song {

    private int id;
    private long duration;
    private String title;
    private String artist;
    private String path;
    private int index = 0;

    public String getTitle() {
        return title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }


    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }
}
