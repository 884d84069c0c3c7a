/*
 * Shared mutable state for the app. It holds the song list, the playing flag and the preference
 * key names that PrefUtils reads and writes. It also has helpers that convert between percentages
 * and milliseconds at whole-second precision and format durations for display.
 */
package com.music.booster.max.volume.booster.util;

import com.music.booster.max.volume.booster.model.Song;

import java.util.ArrayList;

public class Constants {

    public static ArrayList<Song> songList = new ArrayList<>();
    public static String songIdKey = "playSongId";
    public static String songNameKey = "playSongName";
    public static String songArtistKey = "playSongArtist";
    public static String songDurationKey = "playSongDuration";
    public static String songLastDurationKey = "playSongLastDuration";
    public static String songPathKey = "playSongPath";
    public static String songPositionKey = "playSongPosition";
    public static String notificationKey = "notification";
    public static String equalizerKey = "equalizer";
    public static boolean playing = false;
    public static String presetKey = "preset";
    public static int selectedIndex=0;
    public static String virtualizerProgressKey="volprogress";
    public static String bassProgressKey="bassprogress";
    public static String virtualizerLevelKey= "flag";
    public static String bassLevelKey="flag1";
    /**
     * The total is cut to whole seconds before scaling, and the result is cut again. For example,
     * 50 percent of 125500 ms gives 125 s, then 62.5, then 62, then 62000 ms.
     */
    public static int percentToMillis(int percent, int totalMillis) {
        int totalSeconds = totalMillis / 1000;
        return  (int) (((double) percent / 100) * totalSeconds) * 1000;
    }


    /**
     * Both values are cut to whole seconds. For example, 30500 of 120000 gives 30 / 120 * 100 =
     * 25. A total under 1000 ms gives 0 seconds, and the double division then yields NaN (intValue
     * 0) or Infinity (intValue Integer.MAX_VALUE).
     */
    public static int percentOf(long part, long total) {
        Double percent = 0.0;
        int partSeconds = (int) (part / 1000);
        int totalSeconds = (int) (total / 1000);
        percent = (double) partSeconds / totalSeconds * 100;
        return percent.intValue();
    }

    public static String formatTime(long millis) {
        String output = "";
        int hours = (int) ((millis / 1000) / 3600);
        int minutes = (int) (((millis / 1000) / 60) % 60);
        int seconds = (int) ((millis / 1000) % 60);

        // Hours appear only when nonzero, and are padded to two digits. So 3725000 ms formats as
        // 01:02:05 and 65000 ms as 01:05.
        String hoursString = hours < 10 && hours != 0 ? "0" + hours + ":" : hours >= 10 ? hours + ":" : "";

        String minutesString = (minutes < 10 ? "0" + minutes : minutes + "") + "";

        String secondsString = (seconds < 10 ? "0" + seconds : seconds + "") + "";

        output = hoursString + minutesString + ":" + secondsString;

        return output;
    }

}
