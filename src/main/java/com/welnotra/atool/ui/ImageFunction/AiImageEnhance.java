/*
 * Upscales one image with RealESRGAN on a background thread and saves it as a PNG in the project
 * directory. Images wider or taller than 512 px are first shrunk with FFmpeg into a temporary
 * file, which then becomes the model input. The scale factor comes from the model name, and the
 * output is checked for a zero return code and a non-empty file before the media library is
 * notified. The finally block always deletes the temporary file, releases the model and sends
 * onTaskComplete and then onMemoryCleanup, after either success or failure. All callbacks arrive
 * on the worker thread.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.Context;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.AI.SuperResolution.AiModelManager;
import com.welnotra.atool.AI.SuperResolution.RealESRGAN;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.ImageListAdapter.ImageItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 图片AI超分：RealESRGAN 放大一张图片
 * 保存到 GetProjectCatalogue.getProjectDirectory()
 */
public class AiImageEnhance {

    // 分块大小（像素），对话框进度条的下标，默认 2
    public static final int[] TILE_SIZES = {32, 64, 128, 256, 512};

    /**
     * Parallel to TILE_SIZES: entry i describes TILE_SIZES[i], so both arrays must keep the same
     * length and order.
     */
    public static final String[] TILE_SIZE_LABELS = {"32像素 (省内存)", "64像素", "128像素 (推荐)", "256像素", "512像素 (快速)"};

    // 线程数，默认下标 1
    public static final int[] THREAD_COUNTS = {1, 2, 4, 8};

    /**
     * Parallel to THREAD_COUNTS by index, like the tile-size labels.
     */
    public static final String[] THREAD_COUNT_LABELS = {"1线程", "2线程 (推荐)", "4线程", "8线程"};

    // 超过这个尺寸的图片先降级再修复
    private static final int SAFE_MAX_SIZE = 512;

    public interface AiEnhancementCallback {
        void onEnhancementStarted();
        void onModelLoaded(String modelName);
        void onEnhancementProgress(String stage, int progress);
        void onEnhancementSuccess(String outputPath);
        void onEnhancementFailed(String error);
        void onLog(String message);
        void onTaskComplete();
        void onTimeStatistics(long totalTimeMillis);
        void onMemoryCleanup();
    }

    /**
     * 模型名里的倍数，如 realesr-animevideov3-x2 → 2，realesrgan-x4plus → 4；没有时按 4 倍
     */
    public static int getScaleFactor(String modelName) {
        // The x must start the name or follow '-' or '_', so the "v3" in "animevideov3" is never
        // taken as a factor. For example, "realesrgan-x4plus-anime" matches "-x4" and gives 4, and
        // null is searched as an empty string and gives 4.
        Matcher m = Pattern.compile("(?:^|[-_])x(\\d+)").matcher(modelName == null ? "" : modelName);
        return m.find() ? Integer.parseInt(m.group(1)) : 4;
    }

    public static String getModelDisplayName(String modelName) {
        if (modelName == null) return "未知模型";
        switch (modelName) {
            case "realesr-animevideov3-x2": return "动漫视频 2倍";
            case "realesr-animevideov3-x3": return "动漫视频 3倍";
            case "realesr-animevideov3-x4": return "动漫视频 4倍";
            case "realesrgan-x4plus-anime": return "动漫插画 4倍";
            case "realesrgan-x4plus": return "通用 4倍";
            default: return modelName;
        }
    }

    public static void enhanceImage(
            Context context,
            ImageItem image,
            AiModelManager.ModelInfo model,
            int tileSize,
            int prepadding,
            int numThreads,
            AiEnhancementCallback callback
    ) {
        new Thread(() -> {
            long startTime = System.currentTimeMillis();
            File safeInput = null;
            File output = null;

            try {
                callback.onEnhancementStarted();
                // Only the last dot-and-word suffix is removed: "a.b.png" becomes "a.b" and
                // "photo.jpg" becomes "photo".
                String baseName = image.name.replaceAll("\\.\\w+$", "");
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                File outputDir = new File(GetProjectCatalogue.getProjectDirectory());
                outputDir.mkdirs();
                output = new File(outputDir, "AI修复_" + timestamp + "_" + baseName + ".png");

                String input = image.path;
                // 大图先等比缩到 512x512 以内
                if (image.width > SAFE_MAX_SIZE || image.height > SAFE_MAX_SIZE) {
                    safeInput = File.createTempFile("ai_safe_", ".png", context.getCacheDir());
                    FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{
                            "-i", image.path,
                            "-vf", "scale=" + SAFE_MAX_SIZE + ":" + SAFE_MAX_SIZE + ":force_original_aspect_ratio=decrease",
                            "-frames:v", "1", "-y", safeInput.getAbsolutePath()});
                    // The FFmpeg return code and the file's existence are both required. Otherwise
                    // the thrown exception leads to onEnhancementFailed, and the temporary file is
                    // still deleted in finally.
                    if (!ReturnCode.isSuccess(session.getReturnCode()) || !safeInput.exists())
                        throw new RuntimeException("降级到安全尺寸失败");
                    callback.onLog("已降级到安全尺寸");
                    input = safeInput.getAbsolutePath();
                }

                callback.onModelLoaded(model.name);
                int scaleFactor = getScaleFactor(model.name);
                callback.onEnhancementProgress("AI修复", 0);

                // Blocks this thread until the native call returns. tileSize, prepadding and
                // numThreads are passed through unchanged.
                int ret = RealESRGAN.process(input, output.getAbsolutePath(), model.getModelPath(),
                        scaleFactor, tileSize, prepadding, numThreads);
                // A zero return alone is not enough: a missing or empty output also fails, and the
                // output goes to ZeroKBFileHandler before the exception is thrown.
                if (ret != 0 || !output.exists() || output.length() == 0) {
                    ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, output, null);
                    throw new RuntimeException("超分失败（返回码：" + ret + "）");
                }
                callback.onEnhancementProgress("AI修复", 100);

                Notice.notifyNewImage(context, output);

                callback.onEnhancementSuccess(output.getAbsolutePath());
                // Sent only on success; the failure path reports no timing.
                callback.onTimeStatistics(System.currentTimeMillis() - startTime);

            } catch (Exception e) {
                Log.e("AiImageEnhance", "异常", e);
                callback.onEnhancementFailed(e.getMessage());
            } finally {
                // 与视频超分相同：清理临时文件、释放模型、完成、内存清理
                if (safeInput != null) safeInput.delete();
                try {
                    // Runs even when the failure happened before the model was used. Any exception
                    // here is ignored so that the completion callbacks below still run.
                    RealESRGAN.releaseModel(model.getModelPath());
                    callback.onLog("模型已释放");
                } catch (Exception ignored) {}
                System.gc();
                callback.onTaskComplete();
                callback.onMemoryCleanup();
            }
        }).start();
    }
}
