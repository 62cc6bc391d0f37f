/*
 * Runs one FFmpeg command on a new thread and judges success by both the return code and what was
 * written, then registers the result with the media store and reports through Callback. output
 * builds the timestamped target path in the project directory. run treats that path as a file or a
 * folder depending on what exists after FFmpeg finishes.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.Context;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 单张图片的 FFmpeg 任务（几何变换、GIF解帧、AI消除、AI抠图共用）：在工作线程执行，结果写入项目目录
 */
public class ImageFFmpeg {

    /** 回调在工作线程中执行 */
    public interface Callback {
        void onLog(String message);

        void onSuccess(String outputPath);

        void onFailed(String error);
    }

    /** 项目目录中的输出文件：<动作>_<时间>_<原名>.<扩展名>（扩展名为空时是文件夹） */
    public static File output(String action, String name, String ext) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The dot index must be above 0, so a name whose only dot is its first character keeps it.
        String baseName = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        return new File(GetProjectCatalogue.getProjectDirectory(),
                action + "_" + timeStamp + "_" + baseName + (ext.isEmpty() ? "" : "." + ext));
    }

    /** 执行 FFmpeg；output 为文件夹时成功条件是其中有文件 */
    public static void run(Context context, String[] args, File output, Callback callback) {
        new Thread(() -> {
            try {
                callback.onLog("FFmpeg命令: " + String.join(" ", args));
                FFmpegSession session = FFmpegKit.executeWithArguments(args);
                // Checked after the command, so a folder created beforehand by the caller is
                // handled as a folder.
                File[] files = output.isDirectory() ? output.listFiles() : null;
                boolean ok = ReturnCode.isSuccess(session.getReturnCode())
                        && (files != null ? files.length > 0 : output.length() > 0);
                if (ok) {
                    if (files != null) {
                        Notice.notifyDirectory(context, output, Notice.MediaType.IMAGE);
                    } else {
                        Notice.notifyNewImage(context, output);
                    }
                    callback.onSuccess(output.getAbsolutePath());
                } else {
                    callback.onLog(session.getOutput());
                    // Only a single output file is checked for zero size; folders are left as they
                    // are.
                    if (files == null) ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, output, null);
                    callback.onFailed("处理失败（返回码：" + session.getReturnCode() + "）");
                }
            } catch (Exception e) {
                // Exceptions from FFmpeg or the media notices also reach the caller as a failure.
                callback.onFailed("处理异常: " + e.getMessage());
            }
        }).start();
    }
}
