/*
 * Extracts the audio track of one MediaStore video into the project directory with FFmpegKit, on
 * its own background thread. extractAudio looks up the video's file path from its id through
 * getRealPathFromUri. It builds the FFmpeg command from getCodecParam and getFormatSpecificParams,
 * runs it synchronously, and reports progress through AudioExtractionCallback. Each call starts a
 * new thread, and every callback runs on that thread, not the main thread.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AudioExtraction {
    private static final String TAG = "AudioExtraction";

    // Video item class for audio extraction
    public static class VideoItem {
        /**
         * The source file is looked up from this id rather than taken from path.
         */
        public long id;
        public String name;
        public String path;

        public VideoItem(long id, String name, String path) {
            this.id = id;
            this.name = name;
            this.path = path;
        }
    }

    // 回调接口
    public interface AudioExtractionCallback {
        void onExtractionStarted(String videoName);

        void onExtractionSuccess(String videoName, String outputPath);

        void onExtractionFailed(String videoName, String errorMessage);

        void onExtractionFinished();

        /**
         * Receives each step message and every FFmpeg log line, so it can be called many times per
         * extraction.
         */
        void onLog(String message);
    }

    public static void extractAudio(Context context, VideoItem videoItem, String format, AudioExtractionCallback callback) {
        new Thread(() -> {
            callback.onExtractionStarted(videoItem.name);
            callback.onLog("开始提取音频: " + videoItem.name);
            try {
                // 准备输出目录
                String outputDir = GetProjectCatalogue.getProjectDirectory();
                File outDir = new File(outputDir);
                // mkdirs is tried only when the directory is missing; if that fails, the run ends
                // with onExtractionFailed before any FFmpeg work.
                if (!outDir.exists() && !outDir.mkdirs()) { // 确保 mkdirs 成功
                    String errorMsg = "无法创建输出目录";
                    callback.onLog(errorMsg + " —— " + videoItem.name);
                    callback.onExtractionFailed(videoItem.name, errorMsg);
                    return;
                }

                // 输出文件名：提取_时间戳_原文件名.ext
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String nameNoExt = videoItem.name.lastIndexOf('.') > 0
                        ? videoItem.name.substring(0, videoItem.name.lastIndexOf('.'))
                        : videoItem.name;
                String outputName = "提取_" + timeStamp + "_" + nameNoExt + "." + format;
                File outputFile = new File(outDir, outputName);

                // 获取视频真实路径
                Uri videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoItem.id);
                // FFmpeg gets the file path from the DATA column, not the content URI; a null
                // lookup fails the run here.
                String realPath = getRealPathFromUri(context, videoUri); // 通过工具方法获取物理路径
                if (realPath == null) {
                    String errorMsg = "无法获取视频真实路径";
                    callback.onLog(errorMsg + " —— " + videoItem.name);
                    callback.onExtractionFailed(videoItem.name, errorMsg);
                    return;
                }

                // 构建 FFmpeg 命令
                String cmd = String.format(
                        "-y -i \"%s\" -vn %s %s \"%s\"",
                        realPath, // 输入文件（真实路径，而非 Content URI）
                        getCodecParam(format), // 编码器参数（直接使用后缀名）
                        getFormatSpecificParams(format), // 格式专属参数（如 AMR 采样率）
                        outputFile.getAbsolutePath() // 输出文件路径
                );

                // For amr the command reads -y -i "<input>" -vn -c:a amr_nb -ar 8000 -ab 12.2k -ac
                // 1 "<output>", where -y overwrites an existing output and -vn drops the video
                // stream.
                callback.onLog("FFmpeg命令: " + cmd);
                callback.onLog("输出目录: " + outputDir);

                // 执行 FFmpeg 命令
                FFmpegSession session = FFmpegKit.execute(cmd);

                // 日志处理
                List<Log> executionLogs = session.getLogs();
                // FFmpegKit.execute blocks until FFmpeg exits, so the log lines are forwarded only
                // after the whole run.
                for (Log log : executionLogs) callback.onLog(log.getMessage());

                // 结果验证
                boolean isEmpty = outputFile.exists() && outputFile.length() == 0;
                // Success needs a successful return code and an output that is not zero bytes;
                // isEmpty is false when the file does not exist at all.
                if (ReturnCode.isSuccess(session.getReturnCode()) && !isEmpty) {
                    Notice.notifyNewMedia(context, outputFile);
                    callback.onLog("音频提取成功 → " + outputFile.getAbsolutePath());
                    callback.onExtractionSuccess(videoItem.name, outputFile.getAbsolutePath());
                } else {
                    String errorMsg = "提取失败（返回码：" + session.getReturnCode() + "）";
                    callback.onLog(errorMsg + " → " + videoItem.name);
                    // Only a zero-byte output is deleted, and Notice.notifyNewMedia is then called
                    // with its path.
                    if (outputFile.exists() && isEmpty) {
                        boolean del = outputFile.delete();
                        errorMsg += "，删除0KB文件: " + (del ? "成功" : "失败");
                        callback.onLog("删除0KB文件: " + (del ? "成功" : "失败"));
                        Notice.notifyNewMedia(context, outputFile);
                    }
                    callback.onExtractionFailed(videoItem.name, errorMsg);
                }
            } catch (Exception e) {
                // Any exception in the steps above, FFmpegKit's included, becomes a failure
                // carrying the exception message.
                android.util.Log.e(TAG, "音频提取异常", e);
                String errorMsg = "异常: " + e.getMessage();
                callback.onLog(errorMsg + " → " + videoItem.name);
                callback.onExtractionFailed(videoItem.name, errorMsg);
            } finally {
                // Runs after success, failure, the early returns and exceptions, so callers can
                // use it to end a batch or hide progress.
                callback.onExtractionFinished();
            }
        }).start();
    }

    /**
     * 工具方法：通过 Content URI 获取视频真实路径
     */
    private static String getRealPathFromUri(Context context, Uri contentUri) {
        // Reads the DATA column of the first row; returns null when there is no cursor, no row, or
        // the query throws.
        String[] projection = {MediaStore.Video.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "获取真实路径错误", e);
        }
        return null;
    }

    /**
     * Maps the lower-cased format to an FFmpeg audio encoder; aac and m4a share the aac encoder,
     * and any other format falls back to libmp3lame while the output keeps the requested
     * extension.
     */
    private static String getCodecParam(String format) {
        switch (format.toLowerCase()) {
            case "mp3":
                return "-c:a libmp3lame";
            case "wav":
                return "-c:a pcm_s16le";
            case "aac":
            case "m4a":
                return "-c:a aac";
            case "ogg":
                return "-c:a libvorbis";
            case "flac":
                return "-c:a flac";
            case "wma":
                return "-c:a wmav2";
            case "amr":
                return "-c:a amr_nb";
            default:
                return "-c:a libmp3lame";
        }
    }

    private static String getFormatSpecificParams(String format) {
        // Only amr gets extra options: 8000 Hz sample rate, 12.2k bitrate and one channel; every
        // other format adds an empty string.
        return format.toLowerCase().equals("amr") ? "-ar 8000 -ab 12.2k -ac 1" : "";
    }
}
