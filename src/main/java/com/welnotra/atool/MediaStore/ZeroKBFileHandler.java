/*
 * Cleans up one output file that came out empty: it checks the file, deletes it if it has zero
 * bytes, removes its media store row and reports through the optional listener. Exactly one of the
 * three per-file callbacks fires, and onBatchComplete always follows with a total of 1.
 */
package com.welnotra.atool.MediaStore;

import android.content.Context;
import android.provider.MediaStore;

import java.io.File;

/**
 * 处理 0KB 输出文件：删除它并从媒体库移除
 */
public class ZeroKBFileHandler {

    public interface ZeroKBFileListener {
        void onZeroKBFileDeleted(File file, boolean success, String message);

        void onValidFile(File file);

        void onFileNotExists(File file);

        void onBatchComplete(int totalFiles, int deletedCount, int validFiles);
    }

    public static void checkAndDeleteZeroKBFile(Context context, File file, ZeroKBFileListener listener) {
        int deleted = 0, valid = 0;
        if (file == null || !file.exists()) {
            if (listener != null) listener.onFileNotExists(file);
        } else if (file.length() == 0) {
            boolean ok = file.delete();
            if (ok) {
                deleted = 1;
                try {
                    // The row is matched by absolute path in the DATA column of the external files
                    // collection, and this runs only after the disk delete succeeded.
                    context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                            MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                } catch (Exception ignored) {
                    // 媒体库中没有该文件
                }
            }
            if (listener != null) {
                listener.onZeroKBFileDeleted(file, ok,
                        ok ? "已删除0KB文件: " + file.getName() : "删除0KB文件失败: " + file.getName());
            }
        } else {
            valid = 1;
            if (listener != null) listener.onValidFile(file);
        }
        // Each count is 0 or 1: a deleted empty file reports (1, 1, 0), a valid one (1, 0, 1), and
        // a missing file or failed delete (1, 0, 0).
        if (listener != null) listener.onBatchComplete(1, deleted, valid);
    }
}
