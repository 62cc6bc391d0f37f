/*
 * Converts one audio file to a chosen channel layout with FFmpeg on a background thread and writes
 * it as an AAC .m4a file in the project directory. The layout index picks one of four filter
 * paths: plain -ac downmix for mono or stereo, an apulsator left/right sweep, or an
 * aformat-to-stereo step followed by a surround upmix. Optional bitrate and sample-rate flags are
 * added before the output path. Results go to the listener from the worker thread, and
 * onAllComplete always comes last.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 立体环绕处理工具类
 *
 * 功能：把音频转成指定声道布局（单声道 / 立体声 / 2.1 / 3.0 / 3.1 / 5.1 / 7.1 / 左右交替）
 * 输出：项目目录/立体环绕_时间_原始名称.m4a（AAC 最多支持 7.1）
 */
public class SurroundSound {

    /**
     * 布局代码与 SurroundSoundDialog.getLayoutRadioButtonId 一致，下标即代码
     */
    private static final String[] LAYOUTS = {"mono", "stereo", "2.1", "3.0", "3.1", "5.1", "7.1", "stereo"};
    /**
     * Index 7 in LAYOUTS also holds "stereo", but this code is checked before the generic branch,
     * so that entry is only used as the stereo base layout and never reaches surround.
     */
    private static final int LAYOUT_ALTERNATING = 7;

    /**
     * Every call made by executeSurroundSound arrives on its worker thread, not the main thread,
     * so UI work in an implementation must be posted to the main thread.
     */
    public interface OnSurroundSoundListener {
        void onProgress(String filePath, int progress, int outTimeMs);
        void onSuccess(String outputPath);
        void onError(String filePath, String error);
        void onAllComplete();
        void onLog(String info);
    }

    /**
     * 各声道布局的推荐码率
     */
    public static String[] getRecommendedBitrates(int channelLayout) {
        // Uses the same index codes as LAYOUTS. Mono gets the lowest set, 5.1 and 7.1 get the
        // highest, and 2.1/3.0/3.1 get a middle set. Stereo, alternating and any unknown code fall
        // through to the four-entry default.
        switch (channelLayout) {
            case 0: return new String[]{"64k", "96k", "128k"};
            case 5: return new String[]{"384k", "512k", "640k"};
            case 6: return new String[]{"512k", "640k", "768k"};
            case 2:
            case 3:
            case 4: return new String[]{"192k", "256k", "320k"};
            default: return new String[]{"128k", "192k", "256k", "320k"};
        }
    }

    /**
     * 在新线程中处理单个文件。bitrate / sampleRate 为空表示使用 FFmpeg 默认码率 / 保持原采样率，
     * "original" 表示保持原始码率和采样率。
     */
    public static void executeSurroundSound(Context context, String filePath, int channelLayout,
                                            String bitrate, String sampleRate,
                                            OnSurroundSoundListener listener) {
        new Thread(() -> {
            File input = new File(filePath);
            // 未知代码按立体声处理，与对话框的默认按钮一致
            int layout = channelLayout >= 0 && channelLayout < LAYOUTS.length ? channelLayout : 1;
            try {
                File outDir = new File(GetProjectCatalogue.getProjectDirectory());
                // mkdirs is attempted only when the directory is missing. A false return then
                // means the output cannot be written, so the method stops before FFmpeg runs, and
                // the finally block still sends onAllComplete.
                if (!outDir.exists() && !outDir.mkdirs()) {
                    listener.onError(filePath, "无法创建输出目录");
                    return;
                }
                String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String name = input.getName();
                // The text after the last dot is removed only when that dot is not the first
                // character. "song.mp3" becomes "song", while ".hidden" and "noext" stay as they
                // are.
                String baseName = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
                // The second-level timestamp keeps repeated runs on the same input from
                // overwriting each other. Two runs within the same second would still share a
                // name, and -y would overwrite the first.
                File outFile = new File(outDir, "立体环绕_" + time + "_" + baseName + ".m4a");

                List<String> args = new ArrayList<>();
                args.add("-y");
                args.add("-i");
                args.add(filePath);
                // Drops any video or cover-art stream, so only audio goes into the .m4a container.
                args.add("-vn");
                if (layout == 0) {
                    args.add("-ac");
                    args.add("1");
                } else if (layout == 1) {
                    args.add("-ac");
                    args.add("2");
                } else if (layout == LAYOUT_ALTERNATING) {
                    // 声音在左右声道之间来回移动（8 秒一个来回）
                    args.add("-af");
                    args.add("aformat=channel_layouts=stereo,apulsator=hz=0.125");
                } else {
                    // 先合成立体声，再用 surround 滤镜上混到多声道
                    args.add("-af");
                    // For example, layout 5 yields "surround=chl_out=5.1". Forcing stereo first
                    // gives the surround filter a known input layout whatever the source had.
                    args.add("aformat=channel_layouts=stereo,surround=chl_out=" + LAYOUTS[layout]);
                }
                args.add("-c:a");
                args.add("aac");
                String br = bitrate;
                // "original" is turned into a concrete rate such as "320k" read from the source.
                // If that fails, br becomes null and -b:a is left out, so the encoder uses its
                // default.
                if ("original".equals(br)) {
                    br = originalBitrate(filePath);
                }
                if (br != null && !br.isEmpty()) {
                    args.add("-b:a");
                    args.add(br);
                }
                // An empty, null or "original" sample rate all leave out -ar, so the output keeps
                // the source rate.
                if (sampleRate != null && !sampleRate.isEmpty() && !"original".equals(sampleRate)) {
                    args.add("-ar");
                    args.add(sampleRate);
                }
                args.add(outFile.getAbsolutePath());

                listener.onLog("声道布局: " + (layout == LAYOUT_ALTERNATING ? "左右交替" : LAYOUTS[layout]));
                listener.onLog("FFmpeg 命令: " + String.join(" ", args));
                // Runs synchronously on this worker thread and blocks it until FFmpeg finishes.
                FFmpegSession session = FFmpegKit.executeWithArguments(args.toArray(new String[0]));

                // A success return code alone is not trusted; the output must also exist and be
                // non-empty before the media library is notified.
                if (ReturnCode.isSuccess(session.getReturnCode()) && outFile.exists() && outFile.length() > 0) {
                    Notice.notifyNewAudio(context, outFile);
                    listener.onLog("输出: " + outFile.getAbsolutePath());
                    listener.onSuccess(outFile.getAbsolutePath());
                } else {
                    // A failed run can leave an empty output file behind, so it is passed to
                    // ZeroKBFileHandler before the error is reported.
                    ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outFile, null);
                    String err = "处理失败 返回码=" + session.getReturnCode();
                    listener.onLog(err);
                    listener.onError(filePath, err);
                }
            } catch (Exception e) {
                listener.onLog("异常: " + e.getMessage());
                listener.onError(filePath, e.getMessage());
            } finally {
                // Runs after onSuccess, onError or an exception alike, so callers can rely on it
                // to end a batch step.
                listener.onAllComplete();
            }
        }).start();
    }

    /**
     * 原文件码率（如 "320k"），读不到时为 null，由 FFmpeg 取默认值
     */
    private static String originalBitrate(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String bps = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The metadata value is in bits per second and is cut down by integer division. For
            // example, 320000 becomes "320k" and 128500 becomes "128k". A non-numeric value throws
            // and falls into the null path.
            return bps == null ? null : (Long.parseLong(bps) / 1000) + "k";
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // Release is wrapped separately so that a failure while releasing cannot replace
                // the bitrate already returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
