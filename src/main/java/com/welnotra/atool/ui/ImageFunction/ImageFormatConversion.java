/*
 * Converts one image to another format with FFmpeg on a new thread and writes a timestamped file
 * into the project directory. The callback first receives started, then log lines, then success or
 * failure. It receives finished last in every path through the finally block. formatOptions picks
 * encoder settings from the lower-cased target format, while targetFormat as passed still forms
 * the file extension.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.Context;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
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

/** 图片格式转换工具类 */
public class ImageFormatConversion {

    /** 图片项数据类 */
    public static class ImageItem {
        public long id;
        public String name;
        public String path;
        public int width;
        public int height;

        public ImageItem(long id, String name, String path, int width, int height) {
            this.id = id;
            this.name = name;
            this.path = path;
            this.width = width;
            this.height = height;
        }
    }

    /** 转换回调接口（在工作线程中回调） */
    public interface ImageConversionCallback {
        void onConversionStarted(String name);

        void onConversionSuccess(String name, String outputPath);

        void onConversionFailed(String name, String error);

        /**
         * Invoked from finally, after success, failure or an exception alike.
         */
        void onConversionFinished();

        void onLog(String msg);
    }

    /**
     * 转换图片格式，输出到项目目录：格式转换_<时间>_<原名>.<格式>
     */
    public static void convertImageFormat(Context context, ImageItem image, String targetFormat,
                                          ImageConversionCallback callback) {
        new Thread(() -> {
            callback.onConversionStarted(image.name);
            try {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // Strips only the last extension; a name whose only dot is its first character is
                // kept whole.
                String baseName = image.name.lastIndexOf('.') > 0
                        ? image.name.substring(0, image.name.lastIndexOf('.')) : image.name;
                File outputFile = new File(GetProjectCatalogue.getProjectDirectory(),
                        "格式转换_" + timeStamp + "_" + baseName + "." + targetFormat);

                List<String> args = new ArrayList<>();
                args.add("-y");
                args.add("-i");
                args.add(image.path);
                // Lower-casing with Locale.ROOT lets "JPG" match the switch on any device
                // language.
                args.addAll(formatOptions(targetFormat.toLowerCase(Locale.ROOT)));
                args.add("-frames:v");
                // A single frame, so an animated input yields one still image.
                args.add("1");
                args.add(outputFile.getAbsolutePath());
                callback.onLog("FFmpeg命令: " + String.join(" ", args));

                FFmpegSession session = FFmpegKit.executeWithArguments(args.toArray(new String[0]));
                // Replays the log lines collected during the session once the command has
                // finished.
                for (Log log : session.getLogs()) {
                    callback.onLog(log.getMessage());
                }

                // A zero-length output counts as failure even when the return code reports
                // success.
                if (ReturnCode.isSuccess(session.getReturnCode()) && outputFile.length() > 0) {
                    Notice.notifyNewImage(context, outputFile);
                    callback.onLog("图片格式转换成功 → " + outputFile.getAbsolutePath());
                    callback.onConversionSuccess(image.name, outputFile.getAbsolutePath());
                } else {
                    String error = "格式转换失败（返回码：" + session.getReturnCode() + "）";
                    // Removes an empty leftover file before reporting the failure.
                    ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outputFile, null);
                    callback.onConversionFailed(image.name, error);
                }
            } catch (Exception e) {
                callback.onConversionFailed(image.name, "转换过程异常: " + e.getMessage());
            } finally {
                callback.onConversionFinished();
            }
        }).start();
    }

    /** 各格式的编码参数（扩展名 FFmpeg 不认识的格式指定编码器） */
    private static List<String> formatOptions(String format) {
        List<String> options = new ArrayList<>();
        switch (format) {
            case "jpg":
            case "jpeg":
                // FFmpeg's JPEG quality scale runs the other way to percent: lower values mean
                // higher quality.
                options.add("-q:v");
                options.add("2");
                break;
            case "webp":
                // WebP quality on a 0–100 scale.
                options.add("-quality");
                options.add("90");
                break;
            // ljpg maps to the lossless JPEG encoder and jls to JPEG-LS; both also name the image2
            // muxer to write a single image file.
            case "ljpg":
                options.add("-c:v");
                options.add("ljpeg");
                options.add("-f");
                options.add("image2");
                break;
            case "jls":
                options.add("-c:v");
                options.add("jpegls");
                options.add("-f");
                options.add("image2");
                break;
            // Other formats, such as png, get no options, and FFmpeg chooses the encoder from the
            // extension.
            default:
                break;
        }
        return options;
    }
}
