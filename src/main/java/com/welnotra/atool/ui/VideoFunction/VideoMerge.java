/*
 * Merges several video files into one with FFmpeg on a background thread and reports progress
 * through a callback. Each input is first probed for its displayed size, rotation, duration, frame
 * rate, audio presence and codec. The probed list decides the path: either the concat demuxer
 * copies the streams, or every input is rotated, letterboxed onto a shared canvas, brought to one
 * frame rate and one audio format, and re-encoded with libx264 and AAC. A requested fast merge
 * switches to re-encoding when the inputs differ. On success the result in the project directory
 * is passed to Notice.notifyNewVideo.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * 视频合并工具类
 *
 * 功能：合并多个视频文件（支持兼容合并和快速合并）
 * 输入源：用户选择的视频（可多个）
 * 处理：兼容合并时统一方向、帧率、分辨率 → 合并为单个视频
 * 输出：项目目录/兼容合并_时间.格式 或 快速合并_时间.格式
 *
 * 依赖：FFmpegKit
 */
public class VideoMerge {

    /**
     * 视频项目
     */
    public static class VideoItem {
        public long id;
        public String name;
        public String path;
        /**
         * Once getVideoInfo has run, width and height hold the displayed size, swapped for a 90 or
         * 270 rotation, while rotation keeps the raw degrees.
         */
        public int width;
        public int height;
        public int rotation;
        /**
         * In microseconds: getVideoInfo multiplies the millisecond metadata by 1000.
         */
        public long durationUs;
        public double frameRate;
        public String codec;
        /**
         * getVideoInfo sets this to false unless the has-audio metadata reads "yes"; an item whose
         * probing throws keeps its value.
         */
        public boolean hasAudio = true;

        public VideoItem(long id, String name, String path) {
            this(id, name, path, 0, 0, 0, 0);
        }

        public VideoItem(long id, String name, String path, int w, int h, int rot, long dur) {
            this.id = id;
            this.name = name;
            this.path = path;
            this.width = w;
            this.height = h;
            this.rotation = rot;
            this.durationUs = dur;
            // This is the same 30 fps fallback getVideoInfo uses, so an item that was never probed
            // does not report zero.
            this.frameRate = 30.0;
        }

        /**
         * 判断视频是否为横屏
         */
        boolean isLandscape() {
            return width > height;
        }
    }

    /**
     * 合并回调接口
     */
    public interface VideoMergeCallback {
        /**
         * Every method is called from the worker thread started by mergeVideos; onMergeStarted
         * comes first and onMergeFinished comes last.
         */
        void onMergeStarted(String mode);
        void onLog(String msg);
        void onMergeSuccess(String path);
        void onMergeFailed(String error);
        void onMergeFinished();
    }

    /**
     * 合并多个视频
     *
     * @param ctx        上下文
     * @param videos     视频列表
     * @param fmt        输出格式扩展名
     * @param reencode   是否强制重新编码
     * @param cb         回调
     */
    public static void mergeVideos(Context ctx,
                                   List<VideoItem> videos,
                                   String fmt,
                                   boolean reencode,
                                   VideoMergeCallback cb) {
        // The caller returns at once; callbacks that update views have to post to the main thread
        // themselves.
        new Thread(() -> {
            // This is a mutable copy, because the lambda can only read the effectively final
            // parameter, and the fast mode may be upgraded below.
            boolean reenc = reencode;
            // The label names the requested mode; a later switch to re-encoding shows only through
            // onLog.
            cb.onMergeStarted(reenc ? "兼容合并（重新编码）" : "快速合并（复制流）");

            File out = null;
            // Declared outside the try so the finally block can delete the temporary concat list
            // on every path.
            File createdList = null;

            try {
                // 输出目录
                File outDir = new File(GetProjectCatalogue.getProjectDirectory());
                if (!outDir.exists() && !outDir.mkdirs())
                    throw new IOException("创建输出目录失败");

                // 输出文件名
                String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                        .format(new Date());
                String prefix = reenc ? "兼容合并_" : "快速合并_";
                // fmt is used verbatim as the extension, and FFmpeg picks the container from it.
                // Two runs in the same mode within one second get the same name, and -y overwrites
                // the earlier file.
                String outName = prefix + stamp + "." + fmt;
                out = new File(outDir, outName);

                // 预扫描获取 maxFrameRate
                List<VideoItem> scanned = new ArrayList<>();
                double maxFps = 0.0;
                for (VideoItem v : videos) {
                    // The scanned list keeps the input order, which later fixes the stream
                    // indexes.
                    VideoItem s = getVideoInfo(ctx, v);
                    scanned.add(s);
                    if (s.frameRate > maxFps) maxFps = s.frameRate;
                    cb.onLog("  " + s.name + ": " + s.width + "x" + s.height +
                            "  " + s.durationUs / 1000 + " ms  帧率: " + String.format("%.2f", s.frameRate));
                }
                // getVideoInfo falls back to 30, so maxFps stays 0 only for an empty list or when
                // every parsed rate is zero, negative or NaN.
                if (maxFps <= 0.0) {
                    maxFps = 30.0;
                    cb.onLog("未检测到有效帧率，使用默认帧率: " + maxFps);
                } else {
                    cb.onLog("检测到最高帧率: " + String.format("%.2f", maxFps));
                }

                // 如果是快速模式但参数不一致，自动切换为重新编码
                if (!reenc && !checkVideoParametersConsistent(scanned)) {
                    cb.onLog("视频参数不一致，自动切换到重新编码模式");
                    reenc = true;
                }

                String cmd;
                if (!reenc) {
                    createdList = createFileList(scanned);
                    if (createdList == null) throw new IOException("创建文件列表失败");
                    cmd = buildFast(createdList.getAbsolutePath(), out.getAbsolutePath());
                    cb.onLog("使用快速合并（复制流）");
                } else {
                    cmd = buildUnifyOrientation(scanned, out.getAbsolutePath(), maxFps);
                    cb.onLog("使用兼容合并（重新编码），目标帧率: " + String.format("%.2f", maxFps));
                }
                cb.onLog("FFmpeg 命令: " + cmd);

                // This call blocks the worker thread until FFmpeg exits.
                FFmpegSession sess = FFmpegKit.execute(cmd);
                if (sess.getLogs() != null)
                    for (Log l : sess.getLogs()) {
                        String msg = l.getMessage();
                        if (msg != null && !msg.trim().isEmpty()) cb.onLog(msg);
                    }

                // A success return code alone is not enough; a missing or empty output file also
                // counts as a failure.
                boolean ok = ReturnCode.isSuccess(sess.getReturnCode()) && out.exists() && out.length() > 0;
                if (ok) {
                    Notice.notifyNewVideo(ctx, out);
                    cb.onLog("合并成功 → " + out.getAbsolutePath());
                    cb.onMergeSuccess(out.getAbsolutePath());
                } else {
                    // Only a zero-length output is removed; a non-empty file from a failed run
                    // stays on disk.
                    if (out.exists() && out.length() == 0) out.delete();
                    String err = "合并失败（返回码：" + sess.getReturnCode() + "）";
                    cb.onLog(err);
                    cb.onMergeFailed(err);
                }
            } catch (Exception e) {
                String err = "合并异常：" + e.getMessage();
                cb.onLog(err);
                cb.onMergeFailed(err);
            } finally {
                // The list exists only in fast mode.
                if (createdList != null && createdList.exists()) createdList.delete();
                cb.onMergeFinished();
            }
        }).start();
    }

    /**
     * With -safe 0 the list file may hold absolute paths. -c copy writes packets without decoding
     * them, and +faststart moves the index to the front of the file.
     */
    private static String buildFast(String list, String out) {
        return String.format(
                "-y -f concat -safe 0 -i \"%s\" -c copy -movflags +faststart \"%s\"",
                list, out);
    }

    /**
     * 生成兼容合并命令（带旋转统一与输出帧率控制）
     *
     * @param list 视频项目列表（已填充 width/height/rotation/frameRate）
     * @param out  输出文件路径
     * @param targetFrameRate 目标帧率（如：30.00）
     * @return FFmpeg 命令字符串
     */
    private static String buildUnifyOrientation(List<VideoItem> list, String out, double targetFrameRate) {
        // An empty list yields an empty command string instead of an exception.
        if (list == null || list.isEmpty()) return "";

        // 统计最大逻辑宽高
        int maxW = 0, maxH = 0;
        for (VideoItem v : list) {
            // getVideoInfo 已按旋转交换宽高，即显示宽高
            maxW = Math.max(maxW, v.width);
            maxH = Math.max(maxH, v.height);
        }

        // 保证偶数分辨率（H.264 要求）
        if (maxW % 2 != 0) maxW++;
        if (maxH % 2 != 0) maxH++;

        // 限制最大分辨率
        maxW = Math.min(maxW, 1920);
        // Each axis is capped on its own. A 1920x1080 clip plus a 1080x1920 clip give 1920x1920,
        // which is capped to 1920x1080, so the portrait clip is pillarboxed.
        maxH = Math.min(maxH, 1080);

        // 确保帧率合法（保留两位小数）
        final double fps = (targetFrameRate > 0) ? targetFrameRate : 30.0;

        StringBuilder cmd = new StringBuilder("-y");

        // 添加输入文件
        for (VideoItem v : list) {
            // Input order fixes the stream indexes used below: input i is referenced as [i:v] and
            // [i:a]. -noautorotate: the transpose below turns the frames, so FFmpeg must not.
            cmd.append(" -noautorotate -i \"").append(v.path).append("\"");
        }

        // 构建 filter_complex
        StringBuilder fc = new StringBuilder();
        // [i:a] is referenced for every input with an audio stream; one without gets silence of
        // its own length.
        for (int i = 0; i < list.size(); i++) {
            VideoItem v = list.get(i);
            fc.append("[").append(i).append(":v]");

            // 1. 处理旋转（仅当 rotation != 0 时）
            if (v.rotation != 0) {
                // Rotation runs before scaling, so the scale sees the displayed orientation that
                // the canvas size was computed from.
                fc.append(rotationFilter(v.rotation)).append(",");
            }

            // 2. 缩放 + 填充（Letterbox）
            fc.append("scale=").append(maxW).append(":").append(maxH)
                    .append(":force_original_aspect_ratio=decrease,")      // 按比例缩放至适应目标分辨率
                    .append("pad=").append(maxW).append(":").append(maxH)
                    .append(":(ow-iw)/2:(oh-ih)/2:black");                 // 居中填充黑边

            // 3. 统一帧率（控制输出速度）
            fc.append(",fps=fps=").append(String.format(Locale.ROOT, "%.2f", fps));   // 设置目标帧率

            fc.append("[v").append(i).append("];");

            // 音频重采样（确保采样率一致，避免音画不同步）
            fc.append(v.hasAudio ? "[" + i + ":a]" : "anullsrc=r=44100:cl=stereo,atrim=duration=" + v.durationUs / 1e6 + ",")
                    .append("aresample=44100,asetrate=44100,aformat=")
                    .append("sample_fmts=fltp:channel_layouts=stereo")
                    .append("[a").append(i).append("];");
        }

        // 拼接视频流
        for (int i = 0; i < list.size(); i++) {
            fc.append("[v").append(i).append("]");
        }
        // Video and audio go through separate concat filters, and segment i of each comes from
        // input i.
        fc.append("concat=n=").append(list.size()).append(":v=1:a=0[vout];");

        // 拼接音频流
        for (int i = 0; i < list.size(); i++) {
            fc.append("[a").append(i).append("]");
        }
        // No trailing semicolon, because this is the last chain of the graph.
        fc.append("concat=n=").append(list.size()).append(":v=0:a=1[aout]");

        // 组装最终命令（统一使用 libx264）
        cmd.append(" -filter_complex \"").append(fc).append("\"")
                .append(" -map \"[vout]\" -map \"[aout]\"")
                .append(" -c:v libx264 -preset medium -crf 23")
                .append(" -c:a aac -b:a 128k")
                .append(" -movflags +faststart")
                .append(" \"").append(out).append("\"");

        return cmd.toString();
    }

    /**
     * 获取视频信息（宽、高、旋转角度、时长、帧率）
     *
     * @param ctx     上下文
     * @param src     原始视频项
     * @return 填充了完整信息的新 VideoItem，失败返回原对象
     */
    public static VideoItem getVideoInfo(Context ctx, VideoItem src) {
        // Any exception, such as an unreadable file or non-numeric metadata, is logged, and the
        // caller gets src back unchanged.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        VideoItem out = src; // 默认返回原对象

        try {
            mmr.setDataSource(src.path);

            String wStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String hStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String dStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // If the capture frame rate is missing or cannot be parsed, the value stays 30.
            String frStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);

            int w = wStr == null ? 0 : Integer.parseInt(wStr);
            int h = hStr == null ? 0 : Integer.parseInt(hStr);
            int r = rStr == null ? 0 : Integer.parseInt(rStr);
            // For example, "12345" ms becomes 12,345,000 µs.
            long d = dStr == null ? 0 : Long.parseLong(dStr) * 1000; // ms → μs
            double fr = 30.0; // 默认帧率
            if (frStr != null) {
                try { fr = Double.parseDouble(frStr); } catch (NumberFormatException ignored) {}
            }

            // 旋转 90°/270° 时交换宽高
            if (r == 90 || r == 270) {
                int t = w;
                w = h;
                h = t;
            }

            out = new VideoItem(src.id, src.name, src.path, w, h, r, d);
            out.frameRate = fr; // 记录帧率
            out.hasAudio = "yes".equals(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            // FFprobe runs synchronously on the first video stream, and its raw output text is
            // stored as it is.
            out.codec = FFprobeKit.execute("-v error -select_streams v:0 -show_entries stream=codec_name -of csv=p=0 \""
                    + src.path + "\"").getOutput(); // 视频编码，如 h264

        } catch (Exception e) {
            android.util.Log.e("VideoMerge", "getVideoInfo fail: " + src.path, e);
        } finally {
            try { mmr.release(); } catch (IOException ignored) {}
        }

        return out;
    }

    /**
     * 检查视频参数是否一致
     *
     * @param videos 视频列表
     * @return true 如果所有视频的分辨率、旋转与编码都相同，帧率（差 ≤ 5）相近
     */
    public static boolean checkVideoParametersConsistent(List<VideoItem> videos) {
        // Zero or one item counts as consistent, so an empty list also takes the fast path.
        if (videos.size() <= 1) return true;
        VideoItem first = videos.get(0);

        for (int i = 1; i < videos.size(); i++) {
            VideoItem other = videos.get(i);

            // 编码宽高：getVideoInfo 已按旋转交换，这里换回；复制流要求编码宽高、旋转与编码都相同
            int w1 = first.width, h1 = first.height;
            int w2 = other.width, h2 = other.height;

            if (first.rotation == 90 || first.rotation == 270) {
                int t = w1;
                w1 = h1;
                h1 = t;
            }
            if (other.rotation == 90 || other.rotation == 270) {
                int t = w2;
                w2 = h2;
                h2 = t;
            }

            // Objects.equals lets two items with null codecs match each other.
            boolean sizeSimilar = w1 == w2 && h1 == h2 && first.rotation == other.rotation
                    && Objects.equals(first.codec, other.codec);
            boolean frameRateSimilar = Math.abs(first.frameRate - other.frameRate) <= 5.0;

            // Both must hold. For example, 1920x1080 at 30 fps and 1920x1080 at 29.97 fps still
            // count as consistent, while 1904x1080 does not.
            if (!sizeSimilar || !frameRateSimilar) {
                return false;
            }
        }
        return true;
    }

    /**
     * 将顺时针角度转换为 FFmpeg 旋转滤镜
     *
     * @param cwAngle 顺时针旋转角度（单位：度）
     * @return FFmpeg 滤镜（transpose=1 顺时针90°，transpose=2 逆时针90°）
     */
    private static String rotationFilter(int cwAngle) {
        // Only 90, 180 and 270 rotate the frame; any other angle yields the pass-through "null"
        // filter.
        switch (cwAngle) {
            case 90:  return "transpose=1"; // 顺时针90°
            case 180: return "hflip,vflip"; // 顺时针180°
            case 270: return "transpose=2"; // 顺时针270°
            case 0:
            default: return "null"; // 不旋转
        }
    }

    /**
     * 创建 FFmpeg 输入文件列表（用于快速模式）
     *
     * @param list 视频项列表
     * @return 生成的临时文本文件
     * @throws IOException 创建或写入异常
     */
    private static File createFileList(List<VideoItem> list) throws IOException {
        // The file goes in the default temp directory; mergeVideos deletes it.
        File tmp = File.createTempFile("vlist", ".txt");
        try (FileWriter w = new FileWriter(tmp)) {
            for (VideoItem v : list) {
                // 转义单引号，符合 FFmpeg concat 文件格式要求
                w.write("file '" + v.path.replace("'", "'\\''") + "'\n");
            }
        }
        return tmp;
    }

    public static String[] getSupportedOutputFormats() {
        return new String[]{"mp4", "mkv", "avi", "mov", "flv"};
    }

    public static String getFormatExtension(String fmt) {
        // Matching ignores case, and any unknown name falls back to mp4. For example, "MKV" gives
        // "mkv" and "webm" gives "mp4".
        switch (fmt.toLowerCase()) {
            case "mp4":  return "mp4";
            case "mkv":  return "mkv";
            case "avi":  return "avi";
            case "mov":  return "mov";
            case "flv":  return "flv";
            default:     return "mp4";
        }
    }
}
