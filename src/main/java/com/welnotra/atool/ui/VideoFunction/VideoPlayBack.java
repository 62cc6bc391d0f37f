/*
 * Reverses a single video with FFmpeg on a background thread. It can trim the video to a time
 * range and reverse or drop its audio, then re-encodes it to an H.264/AAC MP4 in the project
 * directory. PlayBackTask only pairs a VideoItem with its PlayBackParams. reverseVideo takes the
 * item and params separately, finds the input through the item's MediaStore id, builds the command
 * from the params, and reports through PlayBackCallback.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ContentUris;
import android.content.Context;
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
import java.util.Locale;

/**
 * 视频倒放工具类
 *
 * 功能：选择视频，按设定参数进行倒放（支持视频倒放、音频倒放，可静音）
 * 输出：项目目录/倒放_时间_原始名称.mp4
 *
 * 依赖：FFmpegKit
 */
public class VideoPlayBack {

    /**
     * 视频项目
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

    /**
     * 任务参数：倒放相关配置
     */
    public static class PlayBackParams {
        public float startSec = 0f;
        /**
         * endSec takes effect only when it is greater than startSec.
         */
        public float endSec = 0f;            // 0 表示直到结尾
        public boolean reverseVideo = true;  // 是否倒放视频
        /**
         * This is ignored when mute is set.
         */
        public boolean reverseAudio = false; // 是否倒放音频
        public boolean mute = false;         // 是否完全静音
    }

    /**
     * 完整的任务描述：视频 + 参数
     */
    public static class PlayBackTask {
        public VideoItem video;
        public PlayBackParams params;

        public PlayBackTask(VideoItem v, PlayBackParams p) {
            video = v;
            params = p;
        }
    }

    /**
     * 倒放回调接口
     */
    public interface PlayBackCallback {
        /**
         * Calls arrive on the worker thread. onPlayBackFinished comes from a finally block, so it
         * also follows the early return when the output directory is missing.
         */
        void onPlayBackStarted(String originalName);
        void onLog(String msg);
        void onPlayBackSuccess(String originalName, String newPath);
        void onPlayBackFailed(String originalName, String error);
        void onPlayBackFinished();
    }

    /**
     * 对单个视频执行倒放
     *
     * @param ctx     上下文
     * @param item    视频项目
     * @param params  倒放参数
     * @param cb      回调
     */
    public static void reverseVideo(Context ctx,
                                    VideoItem item,
                                    PlayBackParams params,
                                    PlayBackCallback cb) {
        new Thread(() -> {
            cb.onPlayBackStarted(item.name);
            cb.onLog("开始倒放: " + item.name);

            try {
                String outDir = GetProjectCatalogue.getProjectDirectory();
                File outDirFile = new File(outDir);
                if (!outDirFile.exists() && !outDirFile.mkdirs()) {
                    String err = "无法创建输出目录";
                    cb.onLog(err);
                    cb.onPlayBackFailed(item.name, err);
                    // The return still passes through finally, so onPlayBackFinished fires.
                    return;
                }

                String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                        .format(new Date());
                // Only the last extension is dropped, and a leading dot is kept. For example,
                // "clip.v1.mp4" gives "clip.v1" and ".mov" stays ".mov".
                String baseName = item.name.lastIndexOf('.') > 0 ?
                        item.name.substring(0, item.name.lastIndexOf('.')) : item.name;
                File outFile = new File(outDirFile, "倒放_" + time + "_" + baseName + ".mp4");

                Uri uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.id);
                // The item's MediaStore id becomes a content URI, and the string Utils.getRealPath
                // returns for it is quoted into the command.
                String inputPath = Utils.getRealPath(ctx, uri);

                StringBuilder cmd = new StringBuilder();
                // With -ss before -i, the seek happens on the input; frames before the requested
                // time are decoded and dropped, so the output holds exactly the chosen range.
                cmd.append("-y");
                // A float prints with a dot in any locale; for example, 1.5f appends "1.5".
                cmd.append(" -ss ").append(params.startSec);
                // For example, start 2 with end 0 reads from 2 s to the end, while start 2 with
                // end 6 keeps 4 seconds.
                if (params.endSec > params.startSec) {
                    cmd.append(" -to ").append(params.endSec);
                }
                cmd.append(" -i \"").append(inputPath).append("\"");

                // 构建滤镜
                if (params.reverseVideo) {
                    // The reverse filter holds every frame of the selected range before it outputs
                    // any, so the trim also limits how much is buffered.
                    cmd.append(" -vf \"reverse\"");
                }

                if (params.mute) {
                    cmd.append(" -an"); // 静音
                } else {
                    // Without mute or reverseAudio, the audio is re-encoded in its original
                    // direction.
                    if (params.reverseAudio) {
                        cmd.append(" -af \"areverse\"");
                    }
                }

                // 编码设置
                cmd.append(" -c:v libx264 -preset fast -crf 23");
                cmd.append(" -c:a aac -b:a 128k");
                cmd.append(" -movflags +faststart");
                cmd.append(" \"").append(outFile.getAbsolutePath()).append("\"");

                cb.onLog("FFmpeg 命令: " + cmd.toString());
                cb.onLog("输出目录: " + outDir);
                FFmpegSession sess = FFmpegKit.execute(cmd.toString());
                for (Log message : sess.getLogs()) {
                    cb.onLog(message.getMessage());
                }
                boolean ok = ReturnCode.isSuccess(sess.getReturnCode())
                        && outFile.exists()
                        && outFile.length() > 0;

                if (ok) {
                    Notice.notifyNewVideo(ctx, outFile);
                    cb.onLog(outFile.getAbsolutePath());
                    cb.onPlayBackSuccess(item.name, outFile.getAbsolutePath());
                } else {
                    // Any output from a failed run is removed, whatever its size.
                    if (outFile.exists()) outFile.delete();
                    String err = "倒放失败 返回码=" + sess.getReturnCode();
                    cb.onLog(err);
                    cb.onPlayBackFailed(item.name, err);
                }
            } catch (Exception e) {
                android.util.Log.e("VideoPlayBack", "倒放异常", e);
                String err = "异常: " + e.getMessage();
                cb.onLog(err);
                cb.onPlayBackFailed(item.name, err);
            } finally {
                cb.onPlayBackFinished();
            }
        }).start();
    }
}
