/*
 * Strips, replaces or mixes a video's audio, running one FFmpeg job per call on a new background
 * thread. processVideoAudio finds the source file from its MediaStore id and probes it for an
 * audio track with MediaMetadataRetriever. It then picks a trimmed audio window, builds the FFmpeg
 * arguments and hands them to execFFmpeg, which passes the finished session to handleSession for
 * the success check. The nested classes carry the request data, and every outcome is reported
 * through BackgroundSoundCallback on that worker thread.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaMetadataRetriever;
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
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoBackgroundSound {

    // ========= 参数 =========
    public static class BackgroundSoundParams {
        public int action;               // 0: 移除对应音频, 1: 替换音轨, 2: 添加音轨
        public String audioFilePath;     // 音频文件路径（替换/添加时必需）
        public float audioVolume;        // 音频音量
        public float audioStart;         // 音频开始时间（秒，裁剪用）
        public float audioEnd;           // 音频结束时间（秒，裁剪用）

        /**
         * Any value other than ACTION_MUTE takes the replace/add path in processVideoAudio;
         * ACTION_REPLACE only changes the filter when the video already has audio.
         */
        public static final int ACTION_MUTE   = 0;
        public static final int ACTION_REPLACE = 1;
        public static final int ACTION_ADD     = 2;

        /**
         * With these defaults the video is muted at full volume, and an audioEnd of 0 is not
         * greater than audioStart, so the window end is derived from the video and audio lengths.
         */
        public BackgroundSoundParams() {
            action = ACTION_MUTE;
            audioFilePath = null;
            audioVolume = 1.0f;
            audioStart = 0f;
            audioEnd = 0f;
        }
    }

    // ========= 任务 =========
    public static class BackgroundSoundTask {
        public VideoItem video;
        public BackgroundSoundParams params;
        public BackgroundSoundTask(VideoItem v, BackgroundSoundParams p) { video = v; params = p; }
    }

    // ========= 视频项 =========
    public static class VideoItem {
        /**
         * id is appended to the external video content URI to locate the source, and name feeds
         * the output file name and the task name passed to callbacks.
         */
        public long id;
        public String name;
        public String path;
        /**
         * Milliseconds: processVideoAudio divides it by 1000 to get seconds.
         */
        public long duration;
        public VideoItem(long id, String name, String path, long duration) {
            this.id = id; this.name = name; this.path = path; this.duration = duration;
        }
    }

    // ========= 回调 =========
    public interface BackgroundSoundCallback {
        /**
         * Every method here is called from the worker thread started by processVideoAudio, not the
         * caller's thread.
         */
        void onProcessStarted(String taskName);
        void onProcessSuccess(String taskName, String outputPath);
        void onProcessFailed(String taskName, String error);
        void onProcessFinished();
        void onLog(String message);
    }

    /**
     * 处理本地视频的音频操作：
     * - action=0：视频为空(no audio)则跳过；有音频则移静音。
     * - action=1：无论视频是否原本有音频，都替换为外部音频片段。
     * - action=2：保留视频原音频并与外部音频混音。
     */
    public static void processVideoAudio(Context context,
                                         VideoItem video,
                                         BackgroundSoundParams params,
                                         BackgroundSoundCallback callback) {
        // The whole job, including the blocking FFmpeg run and the metadata reads, runs on this
        // thread, so the method returns at once.
        new Thread(() -> {
            callback.onProcessStarted(video.name);
            callback.onLog("开始处理视频音频: " + video.name);

            try {
                String outputDirectory = GetProjectCatalogue.getProjectDirectory();
                File outDirFile = new File(outputDirectory);
                // Creation is tried only when the directory is missing, and a failed mkdirs ends
                // the job before any FFmpeg call.
                if (!outDirFile.exists() && !outDirFile.mkdirs()) {
                    String err = "无法创建输出目录";
                    callback.onLog(err);
                    callback.onProcessFailed(video.name, err);
                    return;
                }

                // The timestamp has one-second resolution, so with -y a second run on the same
                // video and action within the same second overwrites the earlier output.
                String timeString = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // Example: "clip.mov" gives base "clip"; a name with no dot, or whose only dot is
                // the first character, is used whole.
                String base = video.name.lastIndexOf('.') > 0
                        ? video.name.substring(0, video.name.lastIndexOf('.'))
                        : video.name;

                // An action outside the three constants leaves the tag empty, so the file name
                // starts with an underscore.
                String actionTag = "";
                switch (params.action) {
                    case BackgroundSoundParams.ACTION_MUTE:    actionTag = "静音"; break;
                    case BackgroundSoundParams.ACTION_REPLACE: actionTag = "替换音轨"; break;
                    case BackgroundSoundParams.ACTION_ADD:     actionTag = "添加音轨"; break;
                }
                File outFile = new File(outDirFile, actionTag + "_" + timeString + "_" + base + ".mp4");

                // 源视频路径
                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.id);
                String videoPath = Utils.getRealPath(context, uri);

                // 探测视频是否有音轨
                boolean hasAudio = probeHasAudio(videoPath);
                callback.onLog("检测到视频音轨: " + hasAudio);

                if (params.action == BackgroundSoundParams.ACTION_MUTE) {
                    // 静音：如果本来就无音轨，直接“完成”（跳过）
                    if (!hasAudio) {
                        callback.onLog("视频本身无音轨，跳过静音处理");
                        // No new file is written here, so the callback receives the source path
                        // and the media notification in handleSession is never reached.
                        callback.onProcessSuccess(video.name, videoPath); // 直接返回原文件路径
                        return;
                    }
                    // 有音轨则执行静音
                    String[] cmd = new String[]{"-y", "-i", videoPath, "-an", "-c:v", "copy", outFile.getAbsolutePath()};
                    execFFmpeg(context, video, cmd, outFile, callback);
                    return;
                }

                // 以下为替换/添加流程
                if (params.audioFilePath == null || !new File(params.audioFilePath).exists()) {
                    String err = "音频文件不存在";
                    callback.onLog(err);
                    callback.onProcessFailed(video.name, err);
                    return;
                }

                // 时间信息
                float videoSec = video.duration / 1000f;
                float audioSec = getAudioDuration(params.audioFilePath);
                callback.onLog(String.format("视频时长 %.1f s，音频时长 %.1f s", videoSec, audioSec));

                float aStart = params.audioStart;
                // With audioEnd unset, the window spans the video length from audioStart, capped
                // by the audio: start 0, video 30000 ms, audio 20 s gives end min(30, 20) = 20.
                float aEnd   = (params.audioEnd > aStart) ? params.audioEnd : Math.min(aStart + videoSec, audioSec);
                aEnd   = Math.min(aEnd, audioSec);
                // Keeps the start at least 0.1 s before the end; example: start 5, end 12, audio
                // 10 s gives end 10, start 5, length 5.
                aStart = Math.min(aStart, aEnd - 0.1f);
                float aLen   = aEnd - aStart;
                callback.onLog(String.format("选用音频段 %.1f-%.1f s (长度 %.1f s)", aStart, aEnd, aLen));

                // 构造 FFmpeg 命令
                List<String> cmd = new ArrayList<>();
                cmd.add("-y");
                cmd.add("-i");
                cmd.add(videoPath);
                cmd.add("-i");
                cmd.add(params.audioFilePath);

                String filter;
                if (hasAudio) {
                    // 视频有音轨：替换或混音
                    if (params.action == BackgroundSoundParams.ACTION_REPLACE) {
                        // Input 1's audio is trimmed to the window, its timestamps are reset to
                        // zero so it starts with the video, it is scaled by audioVolume and
                        // labelled [aout]; the original audio is simply not mapped.
                        filter = "[1:a]atrim=start=" + aStart + ":end=" + aEnd
                                + ",asetpts=PTS-STARTPTS,volume=" + params.audioVolume + "[aout]";
                    } else {
                        // The trimmed clip becomes [a1] and is mixed with input 0's audio, and
                        // duration=longest keeps the mix going until the longer of the two ends.
                        filter = "[1:a]atrim=start=" + aStart + ":end=" + aEnd
                                + ",asetpts=PTS-STARTPTS,volume=" + params.audioVolume + "[a1];"
                                + "[0:a][a1]amix=inputs=2:duration=longest[aout]";
                    }
                } else {
                    // 视频无音轨：无论哪种音频操作，都直接添加音轨
                    callback.onLog("视频无音轨，直接添加新音频");
                    filter = "[1:a]atrim=start=" + aStart + ":end=" + aEnd
                            + ",asetpts=PTS-STARTPTS,volume=" + params.audioVolume + "[aout]";
                }
                cmd.add("-filter_complex");
                cmd.add(filter);
                // Only the first input's video and the filter output are mapped, so no other
                // streams from either file reach the output.
                cmd.add("-map");
                cmd.add("0:v");
                cmd.add("-map");
                cmd.add("[aout]");
                cmd.add("-c:v");
                cmd.add("copy");
                // Video is stream-copied but audio is encoded, since filtered audio cannot be
                // copied.
                cmd.add("-c:a");
                cmd.add("aac");
                cmd.add("-b:a");
                cmd.add("128k");

                // +faststart moves the MP4 index to the front of the file once writing is done.
                cmd.add("-movflags");
                cmd.add("+faststart");
                cmd.add(outFile.getAbsolutePath());

                execFFmpeg(context, video, cmd.toArray(new String[0]), outFile, callback);

            } catch (Exception e) {
                String err = "异常: " + e.getMessage();
                callback.onLog(err);
                callback.onProcessFailed(video.name, err);
            } finally {
                // This also runs after the early returns inside the try block, so skipped and
                // failed jobs still report finished.
                callback.onProcessFinished();
            }
        }).start();
    }

    private static void execFFmpeg(Context context,
                                   VideoItem video,
                                   String cmd,
                                   File outFile,
                                   BackgroundSoundCallback callback) {
        callback.onLog("FFmpeg 命令: " + cmd);
        // FFmpegKit.execute blocks until the session ends, so the result check runs straight
        // after.
        handleSession(context, video, FFmpegKit.execute(cmd), outFile, callback);
    }

    private static void execFFmpeg(Context context,
                                   VideoItem video,
                                   String[] args,
                                   File outFile,
                                   BackgroundSoundCallback callback) {
        callback.onLog("FFmpeg 命令: " + TextUtils.join(" ", args));
        // executeWithArguments takes each argument as is, so paths with spaces need no quoting;
        // the joined string is only for the log.
        handleSession(context, video, FFmpegKit.executeWithArguments(args), outFile, callback);
    }

    private static void handleSession(Context context,
                                      VideoItem video,
                                      FFmpegSession session,
                                      File outFile,
                                      BackgroundSoundCallback callback) {
        // Replays FFmpeg's captured log lines to the callback once the session has ended.
        for (Log ffLog : session.getLogs()) callback.onLog(ffLog.getMessage());

        // A successful return code alone is not enough: the output must also exist and exceed 1024
        // bytes.
        boolean success = ReturnCode.isSuccess(session.getReturnCode())
                && outFile.exists() && outFile.length() > 1024;

        if (success) {
            Notice.notifyNewVideo(context, outFile);
            callback.onLog("生成文件: " + outFile.getAbsolutePath());
            callback.onProcessSuccess(video.name, outFile.getAbsolutePath());
        } else {
            // Partial output is removed, so failed runs leave no file in the output directory.
            if (outFile.exists()) outFile.delete();
            String err = "FFmpeg 处理失败 返回码=" + session.getReturnCode();
            callback.onLog(err);
            callback.onProcessFailed(video.name, err);
        }
    }

    // ====== 使用 MediaMetadataRetriever 探测是否有音轨（无第三方依赖） ======
    private static boolean probeHasAudio(String videoPath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoPath);
            // The key reports "yes" when the file has an audio track; any other value, or null,
            // yields false.
            String hasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            return "yes".equalsIgnoreCase(hasAudio);
        } catch (Exception e) {
            android.util.Log.e("VideoBackgroundSound", "probeHasAudio error", e);
            return false;
        } finally {
            // release runs whether or not setDataSource succeeded.
            try { mmr.release(); } catch (IOException ignore) {}
        }
    }

    private static float getAudioDuration(String filePath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(filePath);
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Duration metadata is in milliseconds, so "20500" gives 20.5 s; missing metadata or
            // any error gives 0.
            return d != null ? Integer.parseInt(d) / 1000f : 0;
        } catch (Exception e) {
            android.util.Log.e("VideoBackgroundSound", "getAudioDuration error", e);
            return 0;
        } finally {
            try { mmr.release(); } catch (IOException ignore) {}
        }
    }
}
