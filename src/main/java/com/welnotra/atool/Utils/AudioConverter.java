/*
 * Converts one MediaStore audio entry to another format with FFmpegKit on a background thread, and
 * writes the result into the project directory. convertAudio finds the entry's file path through
 * getRealPathFromUri and builds the argument list from getCodecParam and getFormatSpecificParams.
 * It then runs FFmpeg synchronously on that thread and reports through the callback. An empty
 * output file counts as a failure and is removed by handleZeroByteFile. onComplete comes from the
 * finally block, after any onLog or onSuccess calls, whatever the outcome.
 */
package com.welnotra.atool.Utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 音频转换工具类
 * 封装FFmpeg的音频转换功能，支持多种格式转换
 */
public class AudioConverter {
    private static final String TAG = "AudioConverter";
    /**
     * Used for the ContentResolver query and for media-library notifications, and kept for the
     * lifetime of this converter.
     */
    private final Context context;
    /**
     * Every method of this callback is invoked from the worker thread, not from the caller's
     * thread, so any UI work inside it needs its own hand-off to the main thread.
     */
    private final ConversionCallback callback;

    /** FFmpeg 转换过程中的回调接口 */
    public interface ConversionCallback {
        /** 一条转换日志（含开始、成功、失败等） */
        void onLog(String message);
        /** 转换成功，返回输出文件绝对路径 */
        void onSuccess(String outputPath);
        /** 转换结束时的收尾 */
        void onComplete();
    }

    public AudioConverter(Context context, ConversionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 异步转换一个音频文件
     * @param audioId     系统 MediaStore 中音频行的 ID
     * @param originalName 原文件名（含扩展名，用于日志和输出文件名）
     * @param targetFormat 目标格式：mp3/wav/ogg/aac/amr 等
     */
    public void convertAudio(long audioId, String originalName, String targetFormat) {
        // Each call starts its own thread, so several calls convert in parallel with no queueing,
        // and their log messages may arrive interleaved on the same callback.
        new Thread(() -> {
            try {
                // 获取项目目录
                String projectDir = GetProjectCatalogue.getProjectDirectory();
                Log.d(TAG, "使用项目目录: " + projectDir);
                File outputDir = new File(projectDir);
                // mkdirs runs only when the directory is missing. If it fails, the task ends here
                // and onComplete still fires from finally.
                if (!outputDir.exists() && !outputDir.mkdirs()) {
                    callback.onLog("无法创建输出目录 —— " + originalName);
                    return;
                }

                // 生成时间戳（年月日_时分秒格式）
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

                // 构建输出文件名（格式转换_时间戳_原文件名）
                String baseName = originalName;
                // Using > 0 rather than >= 0 keeps names that start with a dot whole: ".hidden"
                // stays ".hidden", while "song.wav" becomes "song". "a.b.mp3" becomes "a.b", since
                // only the last dot counts.
                if (originalName.lastIndexOf('.') > 0) {
                    baseName = originalName.substring(0, originalName.lastIndexOf('.'));
                }

                // 中文命名方案：格式转换_日期_时间_原文件名.扩展名
                String outputFileName = "格式转换_" + timestamp + "_" + baseName + "." + targetFormat;
                // For input "song.wav", target "mp3" and a time of 14:30:05, the name is
                // 格式转换_<yyyyMMdd>_143005_song.mp3. Two conversions of the same name to the same
                // format within one second map to the same file, and -y lets the later run
                // overwrite it.
                File outputFile = new File(outputDir, outputFileName);

                // 获取实际文件路径
                String realPath = getRealPathFromUri(audioId);

                // The path is null when the row is missing, the column is empty or the query
                // fails. In that case FFmpeg is skipped and only a log line is sent.
                if (realPath != null) {
                    // 构建FFmpeg转换命令
                    // 格式：ffmpeg -y -i 输入文件 -c:a 编码器 [格式参数] 输出文件
                    String command = String.format(
                            "-y -i \"%s\" %s %s \"%s\"",
                            realPath,
                            getCodecParam(targetFormat),
                            getFormatSpecificParams(targetFormat),
                            outputFile.getAbsolutePath()
                    );

                    // 按参数逐项传递，文件路径作为独立参数
                    List<String> arguments = new ArrayList<>();
                    // The quoted command string above only feeds the debug log. The real
                    // invocation is this list, where each path is a single element, so spaces or
                    // quotes in file names need no escaping.
                    arguments.add("-y");
                    arguments.add("-i");
                    arguments.add(realPath);
                    // For "amr" the list becomes -y -i <path> -c:a amr_nb -ar 8000 -ab 12.2k -ac 1
                    // <output>. For other formats the empty extra-parameter string adds nothing.
                    addParams(arguments, getCodecParam(targetFormat));
                    addParams(arguments, getFormatSpecificParams(targetFormat));
                    arguments.add(outputFile.getAbsolutePath());

                    // 记录FFmpeg命令
                    Log.d(TAG, "执行FFmpeg命令: " + command);
                    callback.onLog("开始处理 → " + originalName);

                    // 执行转换
                    FFmpegSession session = FFmpegKit.executeWithArguments(arguments.toArray(new String[0]));

                    // 检查文件大小
                    boolean zeroBytes = outputFile.exists() && outputFile.length() == 0;

                    // 根据执行结果输出日志
                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        // zeroBytes is true only when the output file exists and has length 0,
                        // measured after the session has returned.
                        if (!zeroBytes) {
                            callback.onLog("成功 → " + outputFile.getAbsolutePath());

                            // 用项目封装的媒体库通知
                            com.welnotra.atool.MediaStore.Notice.notifyNewMedia(context, outputFile);

                            // Reached only when FFmpeg reports success and the output is not an
                            // empty file, and only after the media library has been notified.
                            callback.onSuccess(outputFile.getAbsolutePath());
                        } else {
                            // 返回成功但输出为空文件
                            handleZeroByteFile(outputFile, originalName, targetFormat);
                        }
                    } else {
                        // 失败时同时删除0kb文件
                        callback.onLog("失败 → " + originalName + "（返回码：" + session.getReturnCode() + "）");
                        // Replays every log line of the failed session through onLog, so the
                        // caller sees FFmpeg's own error text after the return code.
                        for (com.arthenica.ffmpegkit.Log log : session.getLogs()) {
                            callback.onLog(log.getMessage());
                        }

                        // 删除失败导致的空文件
                        if (outputFile.exists() && zeroBytes) {
                            // Only an empty leftover is removed here. A non-empty file written by
                            // a failed run stays on disk.
                            handleZeroByteFile(outputFile, originalName, targetFormat);
                        }
                    }
                } else {
                    callback.onLog("无法获取音频真实路径 —— " + originalName);
                }
            } catch (Exception e) {
                // 异常捕获
                callback.onLog("异常 → " + originalName + "\n" + Log.getStackTraceString(e));
            } finally {
                // 转换完成回调
                callback.onComplete();
            }
        }).start();
    }

    // 将以空格分隔的参数逐项加入参数列表
    private static void addParams(List<String> arguments, String params) {
        // Trimming first avoids a leading empty token from split. The isEmpty check covers the ""
        // passed for formats with no extra parameters, where split yields a single empty string.
        for (String param : params.trim().split("\\s+")) {
            if (!param.isEmpty()) {
                arguments.add(param);
            }
        }
    }

    // 处理0字节文件的方法
    private void handleZeroByteFile(File outputFile, String originalName, String targetFormat) {
        // After this line, AMR and M4A each get their own hint and every other format gets a
        // generic one.
        callback.onLog("失败（文件大小为0）→ " + originalName);

        if ("amr".equalsIgnoreCase(targetFormat)) {
            callback.onLog("可能原因：采样率不兼容（AMR需要8000Hz）");
        } else if ("m4a".equalsIgnoreCase(targetFormat)) {
            callback.onLog("可能原因：音频编解码器不兼容");
        } else {
            callback.onLog("可能原因：转换过程中发生错误");
        }

        if (outputFile.exists()) {
            boolean deleted = outputFile.delete();
            callback.onLog("删除0KB文件: " + (deleted ? "成功" : "失败"));
            // Runs whether or not the delete succeeded, after the result has been logged.
            com.welnotra.atool.MediaStore.Notice.notifyNewMedia(context, outputFile); // 删除后也通知媒体库更新一次
        }
    }

    /**
     * 通过 MediaStore 把 content://Uri 换成真实磁盘路径
     * @param audioId 音频行 ID
     * @return 真实文件路径，失败返回 null
     */
    private String getRealPathFromUri(long audioId) {
        // 构建媒体内容URI
        Uri uri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                audioId
        );

        // 查询真实文件路径
        String[] projection = { MediaStore.Audio.Media.DATA };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);

            // moveToFirst returns false when there is no row for this ID, and the method then
            // falls through to return null. Only the first row is read.
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if DATA is missing from the cursor. The catch below
                // turns that into a logged error and a null result.
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取真实路径错误", e);
        } finally {
            if (cursor != null) {
                // Closing in finally releases the cursor on the return path and on the exception
                // path alike.
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 根据扩展名返回 FFmpeg 的 -c:a 参数
     * @param format 目标格式后缀
     * @return 编解码器 FFmpeg 命令
     */
    private String getCodecParam(String format) {
        // Lower-casing makes "MP3" and "mp3" select the same codec. "aac" and "m4a" share one
        // encoder and differ only in the output extension, from which FFmpeg picks the container.
        String formatLower = format.toLowerCase();

        switch (formatLower) {
            case "mp3":  return "-c:a libmp3lame";
            case "wav":  return "-c:a pcm_s16le";
            case "ogg":  return "-c:a libvorbis";
            case "aac":  return "-c:a aac";
            case "flac": return "-c:a flac";
            case "wma":  return "-c:a wmav2";
            case "amr":  return "-c:a amr_nb";       // AMR窄带编码器
            case "m4a":  return "-c:a aac";          // M4A使用AAC编码器
            // Any unlisted extension, for example "opus", copies the source stream unchanged into
            // the new container. This works only when that container accepts the original codec.
            default:     return "-c:a copy";         // 默认直接复制，不转码
        }
    }

    // 特定格式的额外参数
    private String getFormatSpecificParams(String format) {
        String formatLower = format.toLowerCase();

        switch (formatLower) {
            // Only AMR gets extra options. They force 8000 Hz mono at a 12.2k bitrate, within the
            // narrowband limits of the amr_nb encoder.
            case "amr":
                // AMR格式需要特定的采样率和声道数
                return "-ar 8000 -ab 12.2k -ac 1";  // 8000Hz采样率，单声道
            default:
                return "";
        }
    }
}
