/*
 * Finds which of the app's own data folders can be cleared, measures them and deletes their
 * contents on a background thread. getClearDataOptions picks the options and
 * calculateDirectorySize sizes them. clearSelectedData deletes them and reports counts on the main
 * thread. All three go through targets(), so the files that are measured are the same set that
 * gets deleted. Each option's folder itself is kept; only its entries are removed.
 */
package com.welnotra.atool.Utils;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 清除数据：应用自己的数据目录（崩溃日志、更新安装包、AI 模型、临时文件），不含用户的输出
 */
public class SettingsUtils {

    /** 清除目录中的全部内容（目录本身保留） */
    public static final int TYPE_FOLDER = 0;
    /** 只清除目录中的临时文件夹（video_temp_*） */
    public static final int TYPE_TEMP = 1;

    private static final String APP_DIR = "/storage/emulated/0/welnotra/ATool";
    private static final String UPDATE_DIR = "/storage/emulated/0/weixiao/ATool/updates";
    private static final String MODEL_DIR = "/storage/emulated/0/appdata/ATool/Userfile/LocalAI";
    private static final String TEMP_PREFIX = "video_temp_";

    public static class ClearDataOption {
        public final String title;
        public final String path;
        public final int type;

        public ClearDataOption(String title, String path, int type) {
            this.title = title;
            this.path = path;
            this.type = type;
        }
    }

    public interface OnClearDataListener {
        void onClearComplete(int successCount, int failCount);
    }

    /** 存在的数据目录 */
    public static List<ClearDataOption> getClearDataOptions() {
        List<ClearDataOption> options = new ArrayList<>();
        addIfExists(options, "崩溃日志（内部）", CrashLogger.getInternalBugDir(), TYPE_FOLDER);
        addIfExists(options, "崩溃日志（外部）", CrashLogger.getExternalBugDir(), TYPE_FOLDER);
        addIfExists(options, "更新安装包", UPDATE_DIR, TYPE_FOLDER);
        addIfExists(options, "AI 模型", MODEL_DIR, TYPE_FOLDER);
        // The temp option is offered only when at least one video_temp_* folder exists, not merely
        // when the app folder exists.
        if (!targets(APP_DIR, TYPE_TEMP).isEmpty()) {
            options.add(new ClearDataOption("临时文件", APP_DIR, TYPE_TEMP));
        }
        return options;
    }

    private static void addIfExists(List<ClearDataOption> options, String title, String path, int type) {
        // A null path, such as a crash-log folder getter returning null, or a path that is not a
        // directory, is skipped without adding an option.
        if (path != null && new File(path).isDirectory()) {
            options.add(new ClearDataOption(title, path, type));
        }
    }

    /** 一个选项要清除的文件和文件夹 */
    private static List<File> targets(String path, int type) {
        List<File> list = new ArrayList<>();
        // listFiles returns null when the path is missing or is not a readable directory, which
        // yields an empty list rather than an error.
        File[] files = new File(path).listFiles();
        if (files == null) return list;
        for (File f : files) {
            // TYPE_FOLDER takes every direct child. TYPE_TEMP takes only directories whose name
            // starts with video_temp_, so loose files in the app folder stay.
            if (type != TYPE_TEMP || (f.isDirectory() && f.getName().startsWith(TEMP_PREFIX))) list.add(f);
        }
        return list;
    }

    /**
     * Sums sizeOf over the same targets that clearSelectedData would delete, so the shown size
     * matches what clearing frees.
     */
    public static long calculateDirectorySize(String path, int type) {
        long size = 0;
        for (File f : targets(path, type)) size += sizeOf(f);
        return size;
    }

    private static long sizeOf(File f) {
        // Files return their length. Directories recurse and sum their children, so an empty or
        // unreadable directory counts as 0.
        if (f.isFile()) return f.length();
        long size = 0;
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) size += sizeOf(c);
        }
        return size;
    }

    public static String formatFileSize(long size) {
        // Values below 1024 stay in bytes, which also keeps unit at 0 or more before units[unit]
        // is read.
        if (size < 1024) return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides by 1024 until the value is under 1024 or TB is reached: 1536 gives "1.50 KB" and
        // 5242880 gives "5.00 MB". Locale.ROOT keeps the decimal point fixed.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.2f %s", value, units[unit]);
    }

    /** 后台清除选中的选项，在主线程回调成功 / 失败的项数 */
    public static void clearSelectedData(Context context, List<ClearDataOption> options, OnClearDataListener listener) {
        new Thread(() -> {
            int success = 0, fail = 0;
            for (ClearDataOption option : options) {
                boolean ok = true;
                // Targets are listed again at clear time, and an option counts as a success only
                // if every one of its targets was deleted; an empty folder counts as a success.
                for (File f : targets(option.path, option.type)) ok &= delete(f);
                if (ok) success++;
                else fail++;
            }
            int s = success, f = fail;
            // The listener always runs on the main looper, also with 0, 0 when the list is empty.
            new Handler(context.getMainLooper()).post(() -> listener.onClearComplete(s, f));
        }).start();
    }

    private static boolean delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            // Children are deleted first because File.delete fails on a non-empty directory; a
            // child that stays makes the parent's delete fail, so the failure still reaches the
            // caller.
            for (File c : files) delete(c);
        }
        return f.delete();
    }
}
