/*
 * Hands newly written or changed files to Android's media scanner so they show up in media apps.
 * Every public entry point funnels into scan, which drops null input and does nothing when the
 * AutoNotify setting in the project config is anything other than 1. The per-type helpers all scan
 * a single file path, while notifyDirectory first filters one folder's files by extension.
 */
package com.welnotra.atool.MediaStore;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 通知媒体库有新增、改名或删除的文件（自动通知关闭时不通知）
 */
public class Notice {

    /** 配置文件中的自动通知开关键，默认开启 */
    public static final String KEY_AUTO_NOTIFY = "AutoNotify";

    public enum MediaType { AUDIO, VIDEO, IMAGE, ALL }

    public static void notifyNewMedia(Context context, File file) {
        // A null file becomes a null path array, which scan ignores.
        scan(context, file == null ? null : new String[]{file.getAbsolutePath()});
    }

    public static void notifyNewAudio(Context context, File file) {
        notifyNewMedia(context, file);
    }

    public static void notifyNewVideo(Context context, File file) {
        notifyNewMedia(context, file);
    }

    public static void notifyNewImage(Context context, File file) {
        notifyNewMedia(context, file);
    }

    /** 通知目录中某类媒体文件 */
    public static void notifyDirectory(Context context, File dir, MediaType type) {
        // Only direct children are listed, not subfolders; a null or unreadable directory yields
        // null and ends the call.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        List<String> paths = new ArrayList<>();
        for (File f : files) {
            if (f.isFile() && matches(f.getName(), type)) paths.add(f.getAbsolutePath());
        }
        // An empty match list triggers no scan at all.
        if (!paths.isEmpty()) scan(context, paths.toArray(new String[0]));
    }

    private static boolean matches(String name, MediaType type) {
        // The extension is taken after the last dot and lowercased, e.g. "Track.MP3" gives "mp3",
        // which is found in the audio list.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (type) {
            case AUDIO:
                return "mp3 wav flac ogg aac m4a amr wma opus".contains(ext);
            case VIDEO:
                return "mp4 mkv avi mov webm 3gp flv ts wmv".contains(ext);
            case IMAGE:
                return "jpg jpeg png webp gif bmp".contains(ext);
            // ALL accepts every file.
            default:
                return true;
        }
    }

    private static void scan(Context context, String[] paths) {
        if (context == null || paths == null) return;
        // A missing key counts as 1, so scanning is on by default.
        if (GetProjectCatalogue.readConfig().optInt(KEY_AUTO_NOTIFY, 1) != 1) return;
        // Both callbacks are null, so the scan runs without reporting back; the application
        // context is passed rather than the caller's.
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths, null, null);
    }
}
