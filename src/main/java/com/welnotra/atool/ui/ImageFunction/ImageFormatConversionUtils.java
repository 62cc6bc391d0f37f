/*
 * Lets the user pick a target format for the selected images, then converts each image and reports
 * progress through the owning ImageListFragment. After a pick it warns when the format is not in
 * the MediaStore list. It then resets the fragment's shared progress fields (total, counter,
 * processed set, success list), opens the fragment's progress dialog, and passes each image to
 * ImageFormatConversion.convertImageFormat with its own callback. Each callback writes log lines
 * into the fragment and calls onTaskDone with the source path. Only outputs whose extension is
 * gallery-visible are added to successFiles. The reset has to happen before any conversion starts,
 * so counts from a previous batch never mix with the new one.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.Context;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.ImageListAdapter;
import com.welnotra.atool.ui.ImageListFragment;

import java.util.Arrays;
import java.util.List;

public class ImageFormatConversionUtils {

    // MediaStore 支持的格式列表
    private static final List<String> MEDIASTORE_SUPPORTED_FORMATS = Arrays.asList(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif"
    );


    // 定义支持的静态图像格式列表
    private static final List<String> SUPPORTED_STATIC_IMAGE_FORMATS = Arrays.asList(
            "bmp",      // Windows Bitmap (位图):无压缩的位图格式，常用于 Windows 系统的图像存储。
            "dpx",      // Digital Picture Exchange (数字图像交换):用于电影、广播和数字电视的图像传输，保持高质量。
            "exr",      // OpenEXR:高动态范围图像格式，常用于电影特效和 CG 行业，支持线性亮度保存。
            "gif",
            "j2k",
            "jp2",      // JPEG 2000:比原始 JPEG 更高效的图像格式，支持无损和有损压缩，版权受限。
            "jpeg",     // Joint Photographic Experts Group (联合图像专家组):最常用的有损压缩图像格式，适合照片和复杂图像。
            "jpg",      // 同上，jpeg 的常见拼写:与 jpeg 相同，广泛用于网络图像传输。
            "jls",
            "ljpg",
            "pam",      // Portable Arbitrary Map (可移植任意图):支持多通道或高位深度图像，用于 Netpbm 工具包。
            "pbm",      // Portable Bitmap (可移植位图):单色（黑白）图像的 Netpbm 格式，每个像素是 0 或 1。
            "pcx",      // PC Paintbrush (电脑画笔):早期 PC 使用的图像格式，支持 RLE 压缩。
            "pgm",      // Portable Graymap (可移植灰度图):灰度图像的 Netpbm 格式，用于黑白图像。
            "pgmyuv",
            "pic",
            "png",
            "ppm",      // Portable Pixmap (可移植像素图):彩色图像的 Netpbm 格式，基于 RGB 模型。
            "ptx",      // PhotoStyler Bitmap (PhotoStyler 位图):Arts & Letters 软件的专用位图格式。

            "sgi",      // Silicon Graphics Image (Silicon Graphics 图像):Silicon Graphics 工作站的原生格式，支持 RGB 数据和 RLE 压缩。
            "ras",

            "tga",      // Truevision TGA (Truevision 格式):支持透明通道和无压缩或 RLE 压缩的图像格式。
            "tiff", "tif",//Tagged Image File Format (标记图像文件格式):专业领域常用的图像格式，支持多种压缩和高位深度。
            "xbm",      // X BitMap (X 位图):X Window 系统的单色位图格式，文本形式的图像文件。
            "xface",    // X-Face (X-Face):用于邮件头像的极小尺寸图像格式，支持 1-bit 黑白图像。
            "xwd",      // X Window Dump (X Window 导出):X Window 系统的屏幕截图格式，支持多种颜色格式。
            "webp"
    );

    /**
     * 显示格式选择对话框
     */
    public static void showFormatDialog(ImageListFragment fragment, List<ImageListAdapter.ImageItem> selectedImages) {
        Context context = fragment.requireContext();

        new MaterialAlertDialogBuilder(context)
                .setTitle("选择输出格式") // 标题能明确功能
                .setItems(SUPPORTED_STATIC_IMAGE_FORMATS.toArray(new String[0]),
                        (dialogInterface, which) -> {
                            // `which` indexes the array made from SUPPORTED_STATIC_IMAGE_FORMATS,
                            // so get(which) returns exactly the label that was tapped.
                            String format = SUPPORTED_STATIC_IMAGE_FORMATS.get(which);

                            // 检查是否会被系统收录
                            if (!MEDIASTORE_SUPPORTED_FORMATS.contains(format.toLowerCase())) {
                                Toast.makeText(context,
                                        "提示: " + format.toUpperCase() + " 格式不会被系统相册收录\n" +
                                                "输出目录: " + GetProjectCatalogue.getProjectDirectory(),
                                        Toast.LENGTH_LONG).show();
                            }

                            // 直接调用转换工具类，把 fragment 传进去
                            processImageConversion(fragment, selectedImages, format);
                        })
                .show();
    }

    private static void processImageConversion(ImageListFragment fragment,
                                                      List<ImageListAdapter.ImageItem> selectedImages,
                                                      String targetFormat) {
        // 初始化进度相关全局变量（从绑定的类中取）
        fragment.progressTotal = selectedImages.size();
        fragment.progressCounter.set(0);
        fragment.processedImages.clear();
        fragment.successFiles.clear();

        // 弹出进度弹窗
        String title = "批量转换中…(共 " + fragment.progressTotal + " 个)";
        // Adds a second title line for formats the gallery will not index, repeating the check
        // from showFormatDialog.
        if (!MEDIASTORE_SUPPORTED_FORMATS.contains(targetFormat.toLowerCase())) {
            title += "\n格式 " + targetFormat.toUpperCase() + " 不会被系统相册收录";
        }
        fragment.showProgressDialog(title);

        // 逐个转换任务
        for (ImageListAdapter.ImageItem imageItem : selectedImages) {
            // 转换成工具类需要的实体
            ImageFormatConversion.ImageItem convertItem = new ImageFormatConversion.ImageItem(
                    imageItem.id, imageItem.name, imageItem.path, imageItem.width, imageItem.height
            );

            ImageFormatConversion.convertImageFormat(
                    fragment.requireContext(),
                    convertItem,
                    targetFormat,
                    new ImageFormatConversion.ImageConversionCallback() {
                        @Override
                        public void onConversionStarted(String name) {
                            fragment.appendLog("开始转换: " + name);
                        }

                        @Override
                        public void onConversionSuccess(String name, String outputPath) {
                            // The check uses the extension of the real output path, not
                            // targetFormat. For example, "/out/a.tif" gives "tif", which is not in
                            // the list, so it is logged as completed but left out of successFiles.
                            String outExt = getFileExtension(outputPath).toLowerCase();
                            if (MEDIASTORE_SUPPORTED_FORMATS.contains(outExt)) {
                                fragment.successFiles.add(outputPath);
                                fragment.appendLog("转换成功: " + name);
                            } else {
                                fragment.appendLog("转换完成: " + name + " (格式 "
                                        + outExt.toUpperCase() + " 不会被相册收录)");
                            }
                            // 告诉 Fragment 单个任务完成
                            fragment.onTaskDone(imageItem.path);
                        }

                        @Override
                        public void onConversionFailed(String name, String error) {
                            fragment.appendLog("转换失败: " + name + " - " + error);
                            fragment.onTaskDone(imageItem.path);
                        }

                        @Override
                        public void onConversionFinished() {
                            // 全部完成回调，这里不用处理，由 onTaskDone 控制
                        }

                        @Override
                        public void onLog(String msg) {
                            fragment.appendLog(msg);
                        }
                    }
            );
        }

        // These summary lines are appended after the loop has handed every item to the converter.
        fragment.appendLog("已开始 " + selectedImages.size() + " 个文件的转换任务");
        fragment.appendLog("输出目录: " + GetProjectCatalogue.getProjectDirectory());
    }

    /**
     * Returns the text after the last dot, with its case unchanged; the caller lowercases it. A
     * path with no dot, or with only a leading dot such as ".png", gives "", which is never in the
     * MediaStore list.
     */
    private static String getFileExtension(String filePath) {
        int lastDotIndex = filePath.lastIndexOf('.');
        if (lastDotIndex > 0) {
            return filePath.substring(lastDotIndex + 1);
        }
        return "";
    }
}
