/*
 * Records crashes as text files in internal storage and later moves them to a fixed folder on
 * shared external storage. init must run first: it sets both directory paths, puts a Java default
 * uncaught-exception handler in front of the previous one, and passes the internal directory to a
 * native signal handler. That handler comes from the library loaded in the static block.
 * migrateCrashLogs, the getters and the clear methods read the static paths, which stay null until
 * init has run.
 */
package com.welnotra.atool.Utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志工具：崩溃日志先写入内部存储，再迁移到外部目录
 */
public class CrashLogger {

    private static final String TAG = "CrashLogger";
    /**
     * Both paths are null until init assigns them, and every other method builds its File objects
     * from them.
     */
    private static String BUG_DIR_INTERNAL;      // 内部存储
    private static String BUG_DIR_EXTERNAL;      // 外部存储（可能不可用）

    /**
     * A compile-time true, so the info logs guarded by it always run.
     */
    private static final boolean DEBUG = true;

    /**
     * Holds the handler that was installed before the most recent init call.
     */
    private static Thread.UncaughtExceptionHandler defaultCrashHandler;

    static {
        try {
            // Loaded once when the class initializes, which is before init can call the native
            // installSignalHandler. A load failure is only logged.
            System.loadLibrary("welnotra_crashhandler");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load welnotra_crashhandler library", e);
        }
    }

    /* ---------- 初始化 ---------- */
    public static void init(Context context) {
        if (DEBUG) Log.i(TAG, "初始化日志系统");

        // 固定外部路径（不校验权限）
        BUG_DIR_EXTERNAL = Environment.getExternalStorageDirectory()
                + "/welnotra/ATool/Buglog";

        // Created at init so that saveCrashLog can open its file in this directory without
        // checking for it while handling a crash.
        BUG_DIR_INTERNAL = context.getFilesDir() + "/crash";
        new File(BUG_DIR_INTERNAL).mkdirs();

        // 注册 JVM 崩溃处理器
        installCrashHandler();
        // 注册 native 信号处理器
        installSignalHandler(BUG_DIR_INTERNAL);
    }

    /* ---------- 权限判断 ---------- */
    public static boolean hasAllFilesAccess(Context ctx) {
        // Android versions below 11 (API 30) have no all-files-access permission, so on them the
        // method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return true; // Android 10 及以下按“有权限”处理
    }

    /* ---------- JVM 崩溃处理 ---------- */
    private static void installCrashHandler() {
        if (DEBUG) Log.i(TAG, "安装崩溃处理器");
        defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 每次 init 交给自己安装前的处理器（再次 init 时静态字段已是自己，会无限递归）
        final Thread.UncaughtExceptionHandler previous = defaultCrashHandler;
        // The new handler writes the log first and then passes the same thread and throwable to
        // the earlier handler, so the platform's normal crash handling still follows.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                saveCrashLog(e, "Java");
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }

    private static void saveCrashLog(Throwable e, String crashType) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        // A Java crash at 09:15:02 produces <yyyyMMdd>_091502_java.log. Two crashes of the same
        // type within one second share a name, and PrintWriter truncates the earlier file.
        File logFile = new File(BUG_DIR_INTERNAL, time + "_" + crashType.toLowerCase() + ".log");
        try (PrintWriter pw = new PrintWriter(logFile)) {
            pw.println("CrashType: " + crashType);
            pw.println("CrashTime: " + time);
            pw.println("Thread: " + Thread.currentThread().getName());
            pw.println("Process: " + android.os.Process.myPid());
            pw.println("Android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
            pw.println("Model: " + Build.MANUFACTURER + " " + Build.MODEL);
            pw.println("========================================================");
            // Any failure while writing is caught and logged, so the caller continues to the
            // previous handler.
            e.printStackTrace(pw);
            if (DEBUG) Log.i(TAG, "崩溃日志已保存: " + logFile.getAbsolutePath());
        } catch (Exception ex) {
            Log.e(TAG, "保存崩溃日志失败", ex);
        }
    }

    // 直接迁移所有日志
    public static void migrateCrashLogs() {
        if (DEBUG) Log.i(TAG, "开始迁移崩溃日志");
        File srcDir = new File(BUG_DIR_INTERNAL);
        if (!srcDir.exists()) {
            Log.w(TAG, "源目录不存在: " + BUG_DIR_INTERNAL);
            return;
        }

        File dstDir = new File(BUG_DIR_EXTERNAL);
        if (!dstDir.exists() && !dstDir.mkdirs()) {
            Log.e(TAG, "创建目标目录失败: " + BUG_DIR_EXTERNAL);
            return;
        }

        File[] files = srcDir.listFiles();
        if (files == null || files.length == 0) {
            if (DEBUG) Log.i(TAG, "没有日志需要迁移");
            return;
        }

        int migratedCount = 0;
        for (File log : files) {
            if (!log.isFile()) continue;
            File dstFile = new File(dstDir, log.getName());
            // renameTo is tried first as a plain move. It can fail when source and destination are
            // on different mounts, and the copy below then takes over.
            if (log.renameTo(dstFile)) {
                migratedCount++;
            } else {
                // 重命名失败时改为复制后删除
                try (FileInputStream fis = new FileInputStream(log);
                     FileOutputStream fos = new FileOutputStream(dstFile)) {
                    byte[] buf = new byte[8192];
                    int len;
                    // Stops when read returns -1 at the end of the stream.
                    while ((len = fis.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                    }
                    // The source is deleted only after the whole copy has finished. The delete
                    // result is not checked, so the count also includes files whose original
                    // remains.
                    log.delete();
                    migratedCount++;
                } catch (Exception e) {
                    Log.e(TAG, "迁移文件失败: " + log.getName(), e);
                }
            }
        }
        if (DEBUG) Log.i(TAG, "日志迁移完成，共迁移 " + migratedCount + " 个文件");
    }

    /* ---------- Native 信号 ---------- */
    private static native void installSignalHandler(String bugDir);

    /* ---------- 对外路径 ---------- */
    public static String getInternalBugDir() { return BUG_DIR_INTERNAL; }
    public static String getExternalBugDir() { return BUG_DIR_EXTERNAL; }

    public static boolean clearInternalLogs() {
        return deleteDirectory(new File(BUG_DIR_INTERNAL));
    }
    public static boolean clearExternalLogs() {
        return deleteDirectory(new File(BUG_DIR_EXTERNAL));
    }

    private static boolean deleteDirectory(File dir) {
        // A missing directory counts as already cleared, so clearing twice still returns true.
        if (dir == null || !dir.exists()) return true;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Recurses depth first and stops at the first entry it cannot delete, which
                    // leaves the remaining entries in place and returns false.
                    if (!deleteDirectory(f)) return false;
                }
            }
        }
        return dir.delete();
    }

}
