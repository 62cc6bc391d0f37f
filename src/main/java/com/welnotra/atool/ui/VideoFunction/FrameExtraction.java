/*
 * Turns one MediaStore video into a numbered image sequence with FFmpeg, on a new background
 * thread, and reports through FrameExtractionCallback. extractFrames creates a timestamped
 * subdirectory of the project directory and resolves the source path from the video id. It then
 * builds an FFmpeg argument list from ExtractionParams (an fps filter plus a quality option per
 * format) and runs it synchronously. Success needs a zero return code and at least one matching
 * frame file. On failure an empty output directory is removed. onExtractionFinished closes every
 * call from the finally block.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FrameExtraction {

    // 提取参数配置类
    public static class ExtractionParams {
        /**
         * Images per second of video: 1.0 gives one frame per second, 0.5 one every two seconds.
         */
        public float fps = 1.0f; // 帧率
        /**
         * Used as the file extension and in the frame filename filter. A value other than jpg,
         * jpeg, png or webp gets no quality option at all.
         */
        public String imageFormat = "jpg"; // 输出格式: jpg, png, webp
        /**
         * Passed unchanged for WebP (-quality); JPEG maps 100..1 onto -q:v 2..31 (2 is best), and
         * PNG gets quality / 10 as its compression level.
         */
        public int quality = 95; // 输出质量
    }

    // 解帧任务数据类
    public static class FrameExtractionTask {
        public VideoItem video;
        public ExtractionParams params;

        public FrameExtractionTask(VideoItem video, ExtractionParams params) {
            this.video = video;
            this.params = params;
        }
    }

    // 回调接口
    public interface FrameExtractionCallback {
        /**
         * Called on the worker thread in this order: onExtractionStarted, any onLog lines, then
         * success or failure, then onExtractionFinished.
         */
        void onExtractionStarted(String videoName);
        void onExtractionSuccess(String videoName, String outputDir);
        void onExtractionFailed(String videoName, String error);
        void onExtractionFinished();
        void onLog(String message);
    }

    /**
     * Only id and name are read by extractFrames. The source file is found through the MediaStore
     * row for id.
     */
    public static class VideoItem {
        public long id;
        public String name;
        public String path;

        public VideoItem(long id, String name, String path) {
            this.id = id;
            this.name = name;
            this.path = path;
        }
    }

    // 解帧
    public static void extractFrames(Context context, VideoItem videoItem,
                                     ExtractionParams params,
                                     FrameExtractionCallback callback) {
        // Returns immediately. All steps, including the blocking FFmpeg run, happen on this new
        // thread.
        new Thread(() -> {
            callback.onExtractionStarted(videoItem.name);
            callback.onLog("开始解帧: " + videoItem.name);

            try {
                // 获取输出根目录
                String baseOutputDir = GetProjectCatalogue.getProjectDirectory();

                // 创建以视频名字命名的输出目录
                String videoNameWithoutExt = videoItem.name;
                // dotIndex > 0 removes only the last extension and keeps a leading-dot name whole.
                int dotIndex = videoNameWithoutExt.lastIndexOf('.');
                if (dotIndex > 0) {
                    videoNameWithoutExt = videoNameWithoutExt.substring(0, dotIndex);
                }

                // 生成时间戳，防止重名
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                        .format(new Date());
                // For "clip.mp4" this gives 解帧_clip_<yyyyMMdd_HHmmss>, so repeated runs more than
                // a second apart get separate folders.
                String outputDirName = "解帧_" + videoNameWithoutExt + "_" + timestamp;

                File outputDir = new File(baseOutputDir, outputDirName);
                // An existing directory is reused. Only a failed mkdirs aborts, and the finally
                // block still sends the finish.
                if (!outputDir.exists()) {
                    if (!outputDir.mkdirs()) {
                        String errorMsg = "无法创建输出目录: " + outputDir.getAbsolutePath();
                        callback.onLog(errorMsg);
                        callback.onExtractionFailed(videoItem.name, errorMsg);
                        return;
                    }
                }

                // 使用Uri获取视频的真实路径
                Uri uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoItem.id);
                String inPath = Utils.getRealPath(context, uri);

                // A row whose path no longer exists on disk is reported the same way as a failed
                // lookup, with the path, possibly "null", in the message.
                if (inPath == null || !new File(inPath).exists()) {
                    String errorMsg = "视频文件不存在或无法访问: " + inPath;
                    callback.onLog(errorMsg);
                    callback.onExtractionFailed(videoItem.name, errorMsg);
                    return;
                }

                // 构建FFmpeg命令
                List<String> args = new ArrayList<>();
                args.add("-y");
                args.add("-i");
                args.add(inPath);

                // 添加帧率过滤器
                args.add("-vf");
                // Float concatenation gives, e.g., "fps=1.0" or "fps=0.5", with a dot independent
                // of locale.
                args.add("fps=" + params.fps);

                // 根据格式设置不同的参数
                if ("jpg".equalsIgnoreCase(params.imageFormat) || "jpeg".equalsIgnoreCase(params.imageFormat)) {
                    // JPEG格式参数
                    args.add("-q:v");
                    // Integer arithmetic maps quality 100 to 2 and 1 to 31. The default 95 gives 2
                    // + 5*29/99 = 2 + 145/99 = 3.
                    args.add(String.valueOf(2 + (100 - params.quality) * 29 / 99));
                } else if ("png".equalsIgnoreCase(params.imageFormat)) {
                    // PNG格式参数
                    args.add("-compression_level");
                    // Integer division: 95 gives 9 and 50 gives 5.
                    args.add(String.valueOf(params.quality / 10)); // PNG压缩级别0-9
                } else if ("webp".equalsIgnoreCase(params.imageFormat)) {
                    // WebP格式参数
                    args.add("-quality");
                    args.add(String.valueOf(params.quality));
                }

                // 定义输出模式
                args.add(outputDir.getAbsolutePath() + "/frame_%06d." + params.imageFormat);

                String[] argArray = args.toArray(new String[0]);
                String cmd = TextUtils.join(" ", argArray);
                callback.onLog("FFmpeg 命令: " + cmd);
                callback.onLog("输出目录: " + outputDir.getAbsolutePath());
                callback.onLog("帧率: " + params.fps + " fps");
                callback.onLog("格式: " + params.imageFormat.toUpperCase());
                callback.onLog("质量: " + params.quality + "%");

                // 同步执行FFmpeg命令
                FFmpegSession session = FFmpegKit.executeWithArguments(argArray);
                // executeWithArguments has blocked until FFmpeg exited. Blank log lines are
                // dropped before they reach onLog.
                List<Log> logs = session.getLogs();
                for (Log logItem : logs) {
                    String message = logItem.getMessage();
                    if (message != null && !message.trim().isEmpty()) {
                        callback.onLog(message);
                    }
                }

                // 检查是否成功生成了输出文件
                boolean success = ReturnCode.isSuccess(session.getReturnCode());

                // 检查输出目录中是否有生成的图片文件
                File[] generatedFiles = outputDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Counts only this run's frame files. The suffix match is case-sensitive
                        // and uses the same imageFormat string as the output pattern.
                        return name.startsWith("frame_") && name.endsWith("." + params.imageFormat);
                    }
                });

                // listFiles returns null on an I/O error, which counts as failure just like zero
                // frames.
                if (success && generatedFiles != null && generatedFiles.length > 0) {
                    // The whole directory is announced as images, not each frame one by one.
                    Notice.notifyDirectory(context,outputDir, Notice.MediaType.IMAGE);
                    String successMsg = "解帧完成 → " + outputDir.getAbsolutePath();
                    callback.onLog(successMsg);
                    callback.onLog("生成 " + generatedFiles.length + " 张帧图片");
                    callback.onExtractionSuccess(videoItem.name, outputDir.getAbsolutePath());
                } else {
                    // 输出目录为空时删除
                    if (outputDir.exists()) {
                        File[] remainingFiles = outputDir.listFiles();
                        // The directory is removed only when it is completely empty, so frames
                        // written before a failure are kept. The result of delete is not checked.
                        if (remainingFiles == null || remainingFiles.length == 0) {
                            outputDir.delete(); // 删除空目录
                        }
                    }

                    String errorMsg = "解帧失败或未生成图片文件，返回码=" + session.getReturnCode();
                    callback.onLog(errorMsg);
                    callback.onExtractionFailed(videoItem.name, errorMsg);
                }

            } catch (Exception e) {
                android.util.Log.e("FrameExtraction", "解帧异常", e);
                String errorMsg = "异常: " + e.getMessage();
                callback.onLog(errorMsg);
                callback.onExtractionFailed(videoItem.name, errorMsg);
            } finally {
                // This runs after every path, including both early returns and the catch block.
                callback.onExtractionFinished();
            }
        }).start();
    }
}
