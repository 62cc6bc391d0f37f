/*
 * Builds a GIF in two FFmpeg passes on a new thread. First, each input is scaled and padded to one
 * frame size as a PNG in a temporary cache folder, and a concat list records its display time.
 * Second, that list is encoded into a GIF in the project directory. The callback receives started,
 * one progress call per image, then success or failure. The finally block empties and removes the
 * temporary folder and always calls onTaskComplete last.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.Context;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 图片合成GIF：每张图片先缩放到目标分辨率，再按各自的显示时间拼成一帧一帧的GIF
 */
public class ImageToGif {

    /** 生成回调接口（在工作线程中回调） */
    public interface GifGenerationCallback {
        void onGifGenerationStarted();

        void onImageProcessed(String imageName, int current, int total);

        void onGifGenerationSuccess(String outputPath);

        void onGifGenerationFailed(String error);

        void onLog(String message);

        void onTaskComplete();
    }

    /**
     * @param fps        显示时间为0的图片按 1/fps 秒显示
     * @param loopCount  0 无限循环，负数不循环
     * @param resolution 宽x高
     * @param usePalette true 调色板优化（palettegen/paletteuse），false 直接量化颜色
     */
    public static void generateGifFromImages(Context context, List<ImageToGifUtils.ImageDurationItem> durationItems,
                                             float fps, int loopCount, String resolution, boolean usePalette,
                                             GifGenerationCallback callback) {
        new Thread(() -> {
            callback.onGifGenerationStarted();
            // A millisecond suffix keeps runs started at different moments in separate folders.
            File tempDir = new File(context.getCacheDir(), "gif_" + System.currentTimeMillis());
            try {
                tempDir.mkdirs();
                // Expects "WxH", such as "640x480"; a value without an x fails on size[1] and is
                // reported through the exception path.
                String[] size = resolution.split("x");
                // Fits the image inside the box with its aspect ratio kept, then pads it evenly to
                // the exact size: 1000x500 in 640x480 becomes 640x320 with 80 pixels above and
                // below. setsar=1 gives every frame square pixels.
                String scale = "scale=" + size[0] + ":" + size[1] + ":force_original_aspect_ratio=decrease,"
                        + "pad=" + size[0] + ":" + size[1] + ":(ow-iw)/2:(oh-ih)/2,setsar=1";

                // 1. 每张图片缩放为同尺寸PNG，并写入concat列表（每帧带自己的时长）
                StringBuilder list = new StringBuilder("ffconcat version 1.0\n");
                int total = durationItems.size();
                int lastDelay = 0;
                for (int i = 0; i < total; i++) {
                    ImageToGifUtils.ImageDurationItem item = durationItems.get(i);
                    File frame = new File(tempDir, String.format(Locale.ROOT, "frame_%03d.png", i));
                    FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{
                            "-y", "-i", item.imageItem.path, "-vf", scale, "-frames:v", "1", frame.getAbsolutePath()});
                    if (!ReturnCode.isSuccess(session.getReturnCode())) {
                        callback.onLog(session.getOutput());
                        callback.onGifGenerationFailed("图片处理失败: " + item.imageItem.name);
                        // Stops at the first image that fails; finally still cleans up and calls
                        // onTaskComplete.
                        return;
                    }
                    // A zero or negative duration falls back to the frame rate: fps 10 gives
                    // round(1000 / 10) = 100 ms.
                    int durationMs = item.duration > 0 ? item.duration : Math.round(1000 / fps);
                    // GIF delays are in hundredths of a second, so 100 ms becomes 10; after the
                    // loop this holds the last image's delay.
                    lastDelay = durationMs / 10;
                    list.append("file '").append(frame.getAbsolutePath()).append("'\n")
                            .append("option framerate 100\n")
                            .append(String.format(Locale.ROOT, "duration %.3f\n", durationMs / 1000.0));
                    callback.onImageProcessed(item.imageItem.name, i + 1, total);
                }
                File listFile = new File(tempDir, "list.txt");
                Files.write(listFile.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));

                // 2. 合成GIF
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // The output is named after the first image; an empty list throws here and is
                // reported through the exception path.
                String first = durationItems.get(0).imageItem.name;
                String baseName = first.lastIndexOf('.') > 0 ? first.substring(0, first.lastIndexOf('.')) : first;
                File outputFile = new File(GetProjectCatalogue.getProjectDirectory(),
                        "图片转GIF_" + timeStamp + "_" + baseName + ".gif");
                // Palette mode builds one palette from all frames and applies it with ordered
                // dithering; the other mode converts straight to 8-bit RGB.
                String filter = usePalette
                        ? "split[a][b];[a]palettegen=stats_mode=full[p];[b][p]paletteuse=dither=bayer"
                        : "format=rgb8";
                // -safe 0 lets the list use absolute paths, and vfr keeps each frame's own
                // duration instead of forcing a constant rate.
                String[] args = {"-y", "-f", "concat", "-safe", "0", "-i", listFile.getAbsolutePath(),
                        "-vf", filter, "-fps_mode", "vfr",
                        "-loop", String.valueOf(loopCount < 0 ? -1 : loopCount),
                        "-final_delay", String.valueOf(lastDelay),
                        outputFile.getAbsolutePath()};
                callback.onLog("FFmpeg命令: " + String.join(" ", args));
                FFmpegSession session = FFmpegKit.executeWithArguments(args);

                if (ReturnCode.isSuccess(session.getReturnCode()) && outputFile.length() > 0) {
                    Notice.notifyNewImage(context, outputFile);
                    callback.onGifGenerationSuccess(outputFile.getAbsolutePath());
                } else {
                    callback.onLog(session.getOutput());
                    ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outputFile, null);
                    callback.onGifGenerationFailed("GIF合成失败（返回码：" + session.getReturnCode() + "）");
                }
            } catch (Exception e) {
                callback.onGifGenerationFailed("GIF生成异常: " + e.getMessage());
            } finally {
                // The frames and the list go first, because File.delete removes only an empty
                // folder.
                File[] files = tempDir.listFiles();
                if (files != null) {
                    for (File f : files) f.delete();
                }
                tempDir.delete();
                callback.onTaskComplete();
            }
        }).start();
    }
}
