/*
 * Upscales a video with an AI model on a background thread. It pulls the audio track out with
 * FFmpeg, splits the picture into numbered JPEG frames, and runs each frame through RealESRGAN. It
 * then encodes the frames into a silent H.264 MP4 and either muxes the saved audio back in or
 * copies the silent file as the result. Each stage returns a boolean, and enhanceVideo turns a
 * false into an exception, so the first failing stage ends the run. Working files sit in one
 * timestamped temp directory, which is deleted, and the model released, whether the run succeeds
 * or fails.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.AI.SuperResolution.AiModelManager;
import com.welnotra.atool.AI.SuperResolution.RealESRGAN;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.ImageFunction.AiImageEnhance;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 视频AI超分工具
 * 保存到 GetProjectCatalogue.getProjectDirectory()
 */
public class VideoAiEnhance {

    /**
     * Every method is called off the main thread. Order is onEnhancementStarted, onModelLoaded,
     * then progress, then either onTimeStatistics followed by onEnhancementSuccess, or
     * onEnhancementFailed. onTaskComplete and onMemoryCleanup always come last.
     */
    public interface VideoEnhancementCallback {
        void onEnhancementStarted();
        void onModelLoaded(String modelName);
        /**
         * Called from the frame executor thread with stage "AI修复帧" and a whole percent from 0 to
         * 100.
         */
        void onEnhancementProgress(String stage, int progress);
        void onEnhancementSuccess(String outputPath);
        void onEnhancementFailed(String error);
        void onTaskComplete();
        void onMemoryCleanup();
        void onLog(String message);
        void onTimeStatistics(long processingTimeMs);
    }

    /**
     * Delegates to the image tool, so a model name gives videos the same factor it gives images.
     */
    public static int getScaleFactor(String modelName) {
        return AiImageEnhance.getScaleFactor(modelName);
    }

    /**
     * Returns at once; all work and every callback run on a new thread, so a caller touching UI
     * must switch threads itself.
     */
    public static void enhanceVideo(
            Context context,
            File inputVideo,
            AiModelManager.ModelInfo model,
            int tilesize,
            int prepadding,
            int threadCount,
            VideoEnhancementCallback callback
    ) {
        new Thread(() -> {
            long startTime = System.currentTimeMillis();
            File tempDir = null;
            File outputVideo;
            boolean hasAudio = false;

            try {
                callback.onEnhancementStarted();
                // Drops only the last extension, so "clip.final.mp4" becomes "clip.final" and a
                // name without a dot is kept whole.
                String baseName = inputVideo.getName().replaceAll("\\.\\w+$", "");
                // One second-resolution timestamp names both the output file and the temp
                // directory, pairing them.
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

                File outputDir = new File(GetProjectCatalogue.getProjectDirectory());
                outputVideo = new File(outputDir, "AI修复_" + timestamp + "_" + baseName + ".mp4");
                tempDir = new File("/storage/emulated/0/welnotra/ATool/video_temp_" + timestamp);
                File framesDir = new File(tempDir, "frames");
                File enhancedDir = new File(tempDir, "enhanced");
                framesDir.mkdirs();
                enhancedDir.mkdirs();

                // Null means every encoder fallback failed, including when the source has no audio
                // track; the run then goes on and produces a silent video instead of failing.
                File extractedAudio = extractAudioRobust(inputVideo, tempDir, callback);
                hasAudio = (extractedAudio != null);

                if (!extractFrames(inputVideo, framesDir, callback))
                    throw new RuntimeException("解帧失败");

                callback.onModelLoaded(model.name);
                // Passed to the native process call for every frame.
                int scaleFactor = getScaleFactor(model.name);

                if (!enhanceFrames(framesDir, enhancedDir, model, tilesize, prepadding, threadCount, scaleFactor, callback))
                    throw new RuntimeException("超分失败");

                // Kept inside tempDir so the final cleanup removes it.
                File silentVideo = new File(tempDir, "no_audio.mp4");
                if (!createSilentVideo(enhancedDir, silentVideo, callback))
                    throw new RuntimeException("视频合成失败");

                // extractedAudio may be the AAC file or the mp3, flac or wav fallback. muxAAC
                // re-encodes whatever it gets to AAC.
                if (hasAudio && extractedAudio.exists()) {
                    if (!muxAAC(silentVideo, extractedAudio, outputVideo, callback))
                        throw new RuntimeException("音频合并失败");
                } else if (!copyFile(silentVideo, outputVideo)) {
                    throw new RuntimeException("视频复制失败");
                }

                // Checked with ffprobe only when audio was extracted; the plain copy path has
                // nothing to verify.
                if (hasAudio && !hasAudioStream(outputVideo, callback))
                    throw new RuntimeException("输出文件无音频流");

                // Reached only after the output file passed every check above.
                Notice.notifyNewMedia(context,outputVideo);

                long endTime = System.currentTimeMillis();
                // Measures from thread start to here, so temp cleanup and model release are not
                // counted.
                callback.onTimeStatistics(endTime - startTime);
                callback.onEnhancementSuccess(outputVideo.getAbsolutePath());

            } catch (Exception e) {
                Log.e("VideoAiEnhance", "异常", e);
                // The message can be null for exceptions created without one.
                callback.onEnhancementFailed(e.getMessage());
            } finally {
                // tempDir is still null only if something threw before it was assigned. The model
                // release runs even when the failure came before any frame was processed.
                if (tempDir != null) cleanupTempFiles(tempDir, callback);
                releaseAiModel(model, callback);
                callback.onTaskComplete();
                callback.onMemoryCleanup();
            }
        }).start();
    }

    /**
     * 分层音频提取：AAC → mp3 → flac → pcm
     */
    private static File extractAudioRobust(File video, File tmp, VideoEnhancementCallback cb) {
        // Tries encoders in order and returns the first file FFmpeg reports success for and that
        // is non-empty. Files from failed attempts stay in tmp until the directory is cleaned up.
        File aac = new File(tmp, "audio.aac");
        if (extractAndEncode(video, aac, "aac", cb)) return aac;

        File mp3 = new File(tmp, "audio.mp3");
        if (extractAndEncode(video, mp3, "libmp3lame", cb)) return mp3;

        File flac = new File(tmp, "audio.flac");
        if (extractAndEncode(video, flac, "flac", cb)) return flac;

        File wav = new File(tmp, "audio.wav");
        if (extractAndEncode(video, wav, "pcm_s16le", cb)) return wav;

        cb.onLog("所有音频提取方案均失败");
        return null;
    }

    private static boolean extractAndEncode(File video, File out, String encoder, VideoEnhancementCallback cb) {
        try {
            // -vn drops the picture, the audio is re-encoded with the given encoder at 48 kHz in
            // two channels, and -y overwrites an existing file.
            String cmd;
            if (encoder.equals("pcm_s16le")) {
                cmd = String.format(
                        "-i \"%s\" -vn -c:a %s -ar 48000 -ac 2 -y \"%s\"",
                        video.getAbsolutePath(), encoder, out.getAbsolutePath());
            } else {
                cmd = String.format(
                        "-i \"%s\" -vn -c:a %s -ar 48000 -ac 2 -y \"%s\"",
                        video.getAbsolutePath(), encoder, out.getAbsolutePath());
            }

            FFmpegSession s = FFmpegKit.execute(cmd);
            // A zero return code alone is not trusted; the file must also exist with at least one
            // byte.
            boolean ok = ReturnCode.isSuccess(s.getReturnCode()) && out.exists() && out.length() > 0;
            cb.onLog(ok ? "音频编码成功: " + encoder : encoder + " 编码失败");
            return ok;
        } catch (Exception e) {
            cb.onLog(encoder + " 编码异常: " + e.getMessage());
            return false;
        }
    }

    private static boolean extractFrames(File video, File dir, VideoEnhancementCallback cb) {
        try {
            // The doubled %% survives String.format as %06d, so ffmpeg numbers the frames
            // frame_000001.jpg, frame_000002.jpg, and so on. Frames are taken at 30 fps, the rate
            // createSilentVideo rebuilds at, so the length stays whatever the source's rate.
            String cmd = String.format(
                    "-i \"%s\" -r 30 -qscale:v 2 \"%s/frame_%%06d.jpg\"",
                    video.getAbsolutePath(), dir.getAbsolutePath());
            FFmpegSession s = FFmpegKit.execute(cmd);
            boolean ok = ReturnCode.isSuccess(s.getReturnCode());
            // Only files matching the frame naming pattern are counted, so other files in the
            // folder do not affect the result.
            File[] fs = dir.listFiles((d, n) -> n.startsWith("frame_") && n.endsWith(".jpg"));
            if (ok && fs != null && fs.length > 0) {
                cb.onLog("解帧完成: " + fs.length);
                return true;
            }
            cb.onLog("解帧失败");
            return false;
        } catch (Exception e) {
            cb.onLog("解帧异常: " + e.getMessage());
            return false;
        }
    }

    private static boolean enhanceFrames(File framesDir, File enhancedDir,
                                         AiModelManager.ModelInfo model,
                                         int tilesize, int prepadding,
                                         int threadCount, int scaleFactor,
                                         VideoEnhancementCallback cb) {
        // listFiles returns null when the folder cannot be read. An empty array gives total 0 and
        // a false result at the end.
        File[] frames = framesDir.listFiles((d, n) -> n.startsWith("frame_") && n.endsWith(".jpg"));
        if (frames == null) return false;
        int total = frames.length;
        AtomicInteger done = new AtomicInteger(0);
        // A single-thread executor runs frames one after another; the only parallelism is the
        // threadCount handed to the native call.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        for (File f : frames) {
            executor.submit(() -> {
                File out = new File(enhancedDir, f.getName());
                int ret = RealESRGAN.process(f.getAbsolutePath(), out.getAbsolutePath(),
                        model.getModelPath(), scaleFactor, tilesize, prepadding, threadCount);
                // A return of 0 counts as success. Failed frames are not counted, so progress
                // reports successes, not attempts.
                if (ret == 0) done.incrementAndGet();
                // The float cast avoids integer division, which would stay 0 until the last frame.
                // Example: 125 of 250 done gives 125 / 250.0 * 100 = 50.
                int p = (int)(done.get() / (float) total * 100);
                cb.onEnhancementProgress("AI修复帧", p);
            });
        }
        executor.shutdown();
        try { //noinspection ResultOfMethodCallIgnored
            // Waits with no practical limit. An interrupt ends the wait early, usually leaving
            // done below total and returning false.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException ignored) {}
        cb.onLog("超分完成: " + done.get() + "/" + total);
        // Every frame must be enhanced: a missing number in the frame_%06d sequence would end the
        // encoded video there.
        return total > 0 && done.get() == total;
    }

    private static boolean createSilentVideo(File enhancedDir, File out, VideoEnhancementCallback cb) {
        try {
            // Reads frames at 30 fps to match extraction, encodes libx264 at CRF 23 with yuv420p
            // pixels, puts the index at the file start with faststart, and writes no audio.
            String cmd =String.format(
                    "-framerate 30 -i \"%s/frame_%%06d.jpg\" " +
                            "-c:v libx264 -preset medium -crf 23 -pix_fmt yuv420p " +
                            "-movflags +faststart -an -y " +
                            "\"%s\"",
                    enhancedDir.getAbsolutePath(), out.getAbsolutePath());
            FFmpegSession s = FFmpegKit.execute(cmd);
            boolean ok = ReturnCode.isSuccess(s.getReturnCode()) && out.exists() && out.length() > 0;
            cb.onLog(ok ? "无音视频合成成功" : "无音视频合成失败");
            return ok;
        } catch (Exception e) {
            cb.onLog("无音视频合成异常: " + e.getMessage());
            return false;
        }
    }

    private static boolean muxAAC(File video, File audio, File output, VideoEnhancementCallback cb) {
        try {
            // Takes the first video stream of the silent file and the first audio stream of the
            // extracted file. The video is copied without re-encoding, and -shortest ends the
            // output at the shorter of the two.
            String cmd = String.format(
                    "-i \"%s\" -i \"%s\" -map 0:v:0 -map 1:a:0 -c:v copy -c:a aac -ar 48000 -ac 2 " +
                            "-movflags +faststart -shortest -y \"%s\"",
                    video.getAbsolutePath(), audio.getAbsolutePath(),
                    output.getAbsolutePath());
            FFmpegSession s = FFmpegKit.execute(cmd);
            boolean ok = ReturnCode.isSuccess(s.getReturnCode()) && output.exists() && output.length() > 0;
            cb.onLog(ok ? "AAC音频合并成功" : "AAC音频合并失败");
            return ok;
        } catch (Exception e) {
            cb.onLog("AAC音频合并异常: " + e.getMessage());
            return false;
        }
    }

    private static boolean hasAudioStream(File video, VideoEnhancementCallback cb) {
        try {
            // Lists only audio streams, one CSV line per stream with no section prefix, and -v
            // error keeps log noise out of the output.
            String cmd = String.format(
                    "-i \"%s\" -show_streams -select_streams a -v error -of csv=p=0", video.getAbsolutePath());
            // ffprobe options; an audio stream shows up as non-empty output
            FFprobeSession s = FFprobeKit.execute(cmd);
            // Non-empty output means at least one audio stream was listed.
            String output = s.getOutput();
            return ReturnCode.isSuccess(s.getReturnCode()) && output != null && !output.trim().isEmpty();
        } catch (Exception e) {
            cb.onLog("音频验证异常: " + e.getMessage());
            return false;
        }
    }

    private static boolean copyFile(File src, File dst) {
        try {
            // REPLACE_EXISTING lets a file of the same name be overwritten instead of throwing.
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            Log.e("VideoAiEnhance", "复制失败", e);
            return false;
        }
    }

    /**
     * Errors are swallowed so the rest of the finally block still runs; System.gc is only a
     * request to the runtime.
     */
    private static void releaseAiModel(AiModelManager.ModelInfo m, VideoEnhancementCallback cb) {
        try {
            RealESRGAN.releaseModel(m.getModelPath());
            cb.onLog("模型已释放");
        } catch (Exception ignored) {}
        System.gc();
    }

    /**
     * The log line is sent only when deletion finished without throwing; errors are ignored.
     */
    private static void cleanupTempFiles(File dir, VideoEnhancementCallback cb) {
        try {
            deleteRecursive(dir);
            cb.onLog("临时文件已清理");
        } catch (Exception ignored) {}
    }

    /**
     * Children are deleted before their parent because File.delete removes a directory only when
     * it is empty; the delete result is not checked.
     */
    private static void deleteRecursive(File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) deleteRecursive(c);
        }
        f.delete();
    }
}
