/*
 * Trims one MediaStore video with FFmpeg on a new background thread and reports progress, log
 * lines and the result through CropVideoCallback. cropVideo builds an output name in the project
 * directory, finds the source file from the item's MediaStore id via getRealPathFromUri, and turns
 * endTimeSec (seconds removed from the end) into an absolute stop time. A "webm" format re-encodes
 * to VP8/Vorbis and runs FFmpeg asynchronously; any other format re-encodes to H.264/AAC and runs
 * it synchronously on the worker thread. Both paths treat a non-zero return code or a zero-byte
 * output as failure and hand that file to ZeroKBFileHandler. The local async flag decides whether
 * onCropFinished comes from the finally block or from the WebM completion callback.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CropVideo {
    private static final String TAG = "CropVideo";

    /**
     * Called from the worker thread, or from FFmpegKit's completion callback for WebM, never from
     * the caller's own thread. For each crop onCropStarted comes first and onCropFinished last,
     * after the success or failure report.
     */
    public interface CropVideoCallback {
        void onCropStarted(String videoName);
        void onCropSuccess(String videoName, String outputPath);
        void onCropFailed(String videoName, String error);
        void onCropFinished();
        void onLog(String message);
    }

    /**
     * id is the MediaStore video row id used to find the source file. duration is in milliseconds,
     * because cropVideo divides it by 1000 to get seconds.
     */
    public static class VideoItem {
        public long id;
        public String name;
        public long duration;
        public String path;

        public VideoItem(long id, String name, long duration, String path) {
            this.id = id;
            this.name = name;
            this.duration = duration;
            this.path = path;
        }
    }

    /**
     * Returns at once and does the work on a new thread. startTimeSec is an offset from the start,
     * but endTimeSec is the length to cut off the end, not a position. Zero or a negative value
     * keeps the tail. format becomes the file extension and selects the codec branch.
     */
    public static void cropVideo(Context context, VideoItem item,
                                 float startTimeSec, float endTimeSec, String format,
                                 CropVideoCallback callback) {

        new Thread(() -> {
            callback.onCropStarted(item.name);
            callback.onLog("开始裁剪视频: " + item.name);
            // Set once a WebM crop is handed to FFmpeg; its completion callback then reports the
            // finish.
            boolean async = false;

            try {
                // 获取输出目录
                String outputDir = GetProjectCatalogue.getProjectDirectory();

                File outputDirFile = new File(outputDir);
                // mkdirs is only tried when the directory is missing. On failure the method
                // returns, and the finally block still sends onCropFinished.
                if (!outputDirFile.exists() && !outputDirFile.mkdirs()) {
                    String error = "无法创建输出目录";
                    callback.onLog(error + " —— " + item.name);
                    callback.onCropFailed(item.name, error);
                    return;
                }

                // 生成文件名 - 格式：裁剪_年月日_时分秒_原文件名.格式
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                        .format(new Date());
                String baseName;
                // Only the last extension is removed, and a name whose only dot is its first
                // character is kept whole: "clip.v2.mp4" gives "clip.v2", ".mp4" stays ".mp4".
                int dotIndex = item.name.lastIndexOf('.');
                if (dotIndex > 0) {
                    baseName = item.name.substring(0, dotIndex);
                } else {
                    baseName = item.name;
                }

                // For "clip.mp4" and format "mp4" this gives 裁剪_<yyyyMMdd_HHmmss>_clip.mp4. The
                // name has one-second resolution, and -y lets FFmpeg overwrite an existing file
                // with that name.
                String outFileName = "裁剪_" + timestamp + "_" + baseName + "." + format;
                File outFile = new File(outputDirFile, outFileName);

                // 获取真实路径
                Uri uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.id);
                // The path comes from the MediaStore row for item.id rather than item.path. Null
                // means there is no such row or the query failed.
                String realPath = getRealPathFromUri(context, uri);

                if (realPath == null) {
                    String error = "无法获取视频真实路径";
                    callback.onLog(error + " —— " + item.name);
                    callback.onCropFailed(item.name, error);
                    return;
                }

                // 计算实际的结束时间（总时长 - 结束时间）
                float totalDurationSec = item.duration / 1000f;
                // Example: duration 60000 ms gives 60 s. With endTimeSec 5 the stop time is 55 s.
                float actualEndTimeSec = totalDurationSec - endTimeSec;

                // 验证参数
                if (startTimeSec >= actualEndTimeSec) {
                    String error = "裁剪参数无效 (开始时间大于等于结束时间)";
                    callback.onLog(error + " → " + item.name);
                    callback.onCropFailed(item.name, error);
                    return;
                }

                String cmd;
                String[] args;

                if (format.equalsIgnoreCase("webm")) {
                    // WEBM格式特殊处理
                    if (endTimeSec > 0) {
                        // 裁剪开始和结束部分
                        args = new String[]{
                                "-y", "-i", realPath,
                                "-ss", String.format(Locale.ROOT, "%.2f", startTimeSec),
                                "-to", String.format(Locale.ROOT, "%.2f", actualEndTimeSec),
                                "-c:v", "libvpx", "-cpu-used", "5", "-deadline", "realtime",
                                "-c:a", "libvorbis", outFile.getAbsolutePath()};
                        // -ss and -to come after -i, so they act as output options on the source
                        // timeline. Locale.ROOT keeps a dot decimal separator on every device,
                        // e.g. "10.00" and "55.00". cmd is only for logging; FFmpeg gets the args
                        // array, so paths containing spaces stay single arguments.
                        cmd = TextUtils.join(" ", args);
                    } else {
                        // 只裁剪开始部分
                        args = new String[]{
                                "-y", "-i", realPath,
                                "-ss", String.format(Locale.ROOT, "%.2f", startTimeSec),
                                "-c:v", "libvpx", "-cpu-used", "5", "-deadline", "realtime",
                                "-c:a", "libvorbis", outFile.getAbsolutePath()};
                        // Without -to, the output runs from the start offset to the end of the
                        // source.
                        cmd = TextUtils.join(" ", args);
                    }

                    callback.onLog("FFmpeg命令: " + cmd);
                    callback.onLog("输出目录: " + outputDir);

                    // 使用异步执行
                    FFmpegKit.executeWithArgumentsAsync(args, session -> {
                        // This completion callback runs on an FFmpegKit thread after FFmpeg exits,
                        // separate from the worker. It repeats the synchronous branch's result
                        // handling and sends onCropFinished itself.
                        List<Log> logs = session.getLogs();
                        for (Log l : logs) {
                            callback.onLog(l.getMessage());
                        }

                        boolean success = ReturnCode.isSuccess(session.getReturnCode());
                        // fileEmpty is true only for an existing file of zero bytes. So return
                        // code 0 with a 0-byte output still takes the failure path.
                        boolean fileEmpty = outFile.exists() && outFile.length() == 0;

                        if (success && !fileEmpty) {
                            // 触发媒体扫描
                            Notice.notifyNewMedia(context, outFile);
                            String successMsg = "视频裁剪成功 → " + outFile.getAbsolutePath();
                            callback.onLog(successMsg);
                            callback.onCropSuccess(item.name, outFile.getAbsolutePath());
                        } else {
                            String errorMsg = "裁剪失败（返回码：" + session.getReturnCode() + "）";
                            callback.onLog(errorMsg + " → " + item.name);
                            // 使用ZeroKBFileHandler处理0KB文件
                            ZeroKBFileHandler.checkAndDeleteZeroKBFile(
                                    context,
                                    outFile,
                                    new ZeroKBFileHandler.ZeroKBFileListener() {
                                        // Only the deletion message and a missing file are passed
                                        // on to the log. The other two listener methods are left
                                        // empty because a single file is checked here.
                                        @Override
                                        public void onZeroKBFileDeleted(File file,
                                                                        boolean success,
                                                                        String message) {
                                            callback.onLog(message);
                                        }

                                        @Override
                                        public void onValidFile(File file) {
                                            // 文件有效，不需要记录日志
                                        }

                                        @Override
                                        public void onFileNotExists(File file) {
                                            callback.onLog("文件不存在: " + file.getName());
                                        }

                                        @Override
                                        public void onBatchComplete(int totalFiles,
                                                                    int deletedCount,
                                                                    int validFiles) {
                                            // 批量处理完成回调，不需要处理
                                        }
                                    }
                            );
                            callback.onCropFailed(item.name, errorMsg);
                        }
                        // The finally block skips its own call once async is true, so the finish
                        // for a WebM crop is reported only here.
                        callback.onCropFinished();
                    }, l -> callback.onLog(l.getMessage()), s -> {});
                    // This is set only after executeWithArgumentsAsync has returned. If that call
                    // throws, async stays false and the finally block still reports the finish.
                    async = true;
                } else {
                    // 其他格式
                    if (endTimeSec > 0) {
                        // 裁剪开始和结束部分
                        args = new String[]{
                                "-y", "-i", realPath,
                                "-ss", String.format(Locale.ROOT, "%.2f", startTimeSec),
                                "-to", String.format(Locale.ROOT, "%.2f", actualEndTimeSec),
                                "-c:v", "libx264", "-c:a", "aac",
                                "-preset", "fast", "-crf", "23", outFile.getAbsolutePath()};
                        // H.264 is encoded with CRF 23 and the fast preset, and audio is
                        // re-encoded to AAC, whatever container the format names.
                        cmd = TextUtils.join(" ", args);
                    } else {
                        // 只裁剪开始部分
                        args = new String[]{
                                "-y", "-i", realPath,
                                "-ss", String.format(Locale.ROOT, "%.2f", startTimeSec),
                                "-c:v", "libx264", "-c:a", "aac",
                                "-preset", "fast", "-crf", "23", outFile.getAbsolutePath()};
                        cmd = TextUtils.join(" ", args);
                    }

                    callback.onLog("FFmpeg命令: " + cmd);
                    callback.onLog("输出目录: " + outputDir);

                    // 同步执行
                    FFmpegSession session = FFmpegKit.executeWithArguments(args);
                    // executeWithArguments blocks this worker until FFmpeg exits, so the file
                    // checks below see the finished output.
                    List<Log> logs = session.getLogs();
                    for (Log l : logs) {
                        callback.onLog(l.getMessage());
                    }

                    boolean success = ReturnCode.isSuccess(session.getReturnCode());
                    boolean fileEmpty = outFile.exists() && outFile.length() == 0;

                    // Uses the same rule as the WebM branch: return code 0 and an output that is
                    // not a zero-byte file.
                    if (success && !fileEmpty) {
                        // 触发媒体扫描
                        Notice.notifyNewMedia(context, outFile);
                        String successMsg = "视频裁剪成功 → " + outFile.getAbsolutePath();
                        callback.onLog(successMsg);
                        callback.onCropSuccess(item.name, outFile.getAbsolutePath());
                    } else {
                        String errorMsg = "裁剪失败（返回码：" + session.getReturnCode() + "）";
                        callback.onLog(errorMsg + " → " + item.name);
                        // 使用ZeroKBFileHandler处理0KB文件
                        ZeroKBFileHandler.checkAndDeleteZeroKBFile(
                                context,
                                outFile,
                                new ZeroKBFileHandler.ZeroKBFileListener() {
                                    @Override
                                    public void onZeroKBFileDeleted(File file,
                                                                    boolean success,
                                                                    String message) {
                                        callback.onLog(message);
                                    }

                                    @Override
                                    public void onValidFile(File file) {
                                        // 文件有效，不需要记录日志
                                    }

                                    @Override
                                    public void onFileNotExists(File file) {
                                        callback.onLog("文件不存在: " + file.getName());
                                    }

                                    @Override
                                    public void onBatchComplete(int totalFiles,
                                                                int deletedCount,
                                                                int validFiles) {
                                        // 批量处理完成回调，不需要处理
                                    }
                                }
                        );
                        callback.onCropFailed(item.name, errorMsg);
                    }
                }

            } catch (Exception e) {
                // Any exception becomes a failure report. If the exception has no message, the
                // text reads "异常: null".
                android.util.Log.e(TAG, "视频裁剪异常", e);
                String error = "异常: " + e.getMessage();
                callback.onLog(error + " → " + item.name);
                callback.onCropFailed(item.name, error);
            } finally {
                // This runs on every exit, including the early returns above, unless the
                // asynchronous WebM callback owns the finish report.
                if (!async) callback.onCropFinished();
            }
        }).start();
    }

    // 从Uri获取真实路径
    private static String getRealPathFromUri(Context context, Uri contentUri) {
        String result = null;
        String[] proj = {MediaStore.Video.Media.DATA};

        // try-with-resources closes the cursor even when reading the column throws.
        try (Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null)) {
            // A null cursor or an empty result leaves result null. A missing column throws from
            // getColumnIndexOrThrow, which is caught and logged, and null is returned.
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                result = cursor.getString(column_index);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "获取真实路径错误", e);
        }
        return result;
    }
}
