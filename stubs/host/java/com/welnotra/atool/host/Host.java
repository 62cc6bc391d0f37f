package com.welnotra.atool.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Host set-up (stand-in for the phone, not app code): installs the phone's parts that the
 * Robolectric host lacks before the app runs. Used by the start (AppHost) and by the tests:
 * the device storage root as a real folder, the media library (MediaProvider), the media
 * player's answers measured with ffprobe, and the runtime permissions granted as a user would.
 */
public final class Host {
    /** The device storage root that the code names; a real folder on this machine. */
    public static final File STORAGE = new File("/storage/emulated/0");

    private Host() {}

    public static void install() {
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            String path = pathOf(ds);
            return new ShadowMediaPlayer.MediaInfo(path == null ? 0 : (int) Probe.of(path).durationMs, 0);
        });
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // all-files access (MANAGE_EXTERNAL_STORAGE), as a user switches it on in the settings
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        WebServer.start();
    }

    /** The file behind a media data source: a path, a file:// URI or a media library row. */
    static String pathOf(DataSource ds) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String s = (String) f.get(ds);
            if (s == null) return null;
            if (s.startsWith("file://")) return Uri.parse(s).getPath();
            if (s.startsWith("content://media/")) {
                try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                        .query(Uri.parse(s), new String[]{"_data"}, null, null, null)) {
                    return c != null && c.moveToFirst() ? c.getString(0) : null;
                }
            }
            return s;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Runs the main looper until the condition holds (workers run on their own threads). */
    public static void waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
