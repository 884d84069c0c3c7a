package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the phone's media library and player: the "media" provider answers
 * MediaStore.Audio.Media.EXTERNAL_CONTENT_URI with one row per WAV, AIFF or AU file in the folder
 * named by the system property music.dir (title: the file name without its extension, artist
 * "&lt;unknown&gt;", duration read from the file), and Robolectric's MediaPlayer is told each
 * file's duration so that it plays them.
 */
public class MediaLibrary extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION};

    /** Registers the provider and the files' durations; call it before the app starts. */
    public static void install() {
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        for (Object[] row : rows()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource((String) row[2]),
                    new ShadowMediaPlayer.MediaInfo(((Long) row[4]).intValue(), 0));
        }
    }

    private static List<Object[]> rows() {
        List<Object[]> rows = new ArrayList<>();
        File[] files = new File(System.getProperty("music.dir", "")).listFiles();
        if (files == null) {
            return rows;
        }
        Arrays.sort(files);
        for (File file : files) {
            try {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
                long millis = (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
                String title = file.getName().replaceFirst("\\.[^.]*$", "");
                rows.add(new Object[]{rows.size() + 1, title, file.getAbsolutePath(), "<unknown>", millis});
            } catch (Exception notAudio) {
                // Files javax.sound cannot read are left out.
            }
        }
        return rows;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // Projection and selection are ignored, so every row comes back with all five columns,
        // whereas the platform's media provider applies both.
        if (!MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
            return cursor;
        }
        List<Object[]> rows = rows();
        if (sortOrder != null) {
            // Only the first column and an optional DESC are read from sortOrder, not a full SQL
            // ORDER BY as the platform accepts.
            String[] order = sortOrder.trim().split("\\s+");
            int column = Arrays.asList(COLUMNS).indexOf(order[0]);
            boolean descending = order.length > 1 && order[1].equalsIgnoreCase("DESC");
            rows.sort((a, b) -> (descending ? -1 : 1) * ((Comparable) a[column]).compareTo(b[column]));
        }
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // This returns null, whereas the platform's media provider names a MIME type for its audio
        // URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
