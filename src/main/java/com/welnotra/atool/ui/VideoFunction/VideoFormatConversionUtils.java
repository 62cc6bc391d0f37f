/*
 * Converts the selected videos to a single output format chosen from a list dialog. The picked
 * format string goes to startBatch, which resets the fragment's shared batch state, logs the
 * output directory and submits each video to VideoFormatConversion.convertVideoFormat. Each
 * video's callback reports back to the fragment by that video's path.
 */
package com.welnotra.atool.ui.VideoFunction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.util.List;

/**
 * 视频格式转换：选择目标格式后对选中的视频逐个调用 VideoFormatConversion
 */
public final class VideoFormatConversionUtils {

    public static void showFormatDialog(VideoListFragment fragment, List<VideoListAdapter.VideoItem> selected) {
        // The same array feeds the list and the click handler, so which always indexes the label
        // the user tapped.
        String[] formats = VideoFormatConversion.getSupportedFormats();
        new MaterialAlertDialogBuilder(fragment.requireContext())
                .setTitle("选择输出格式")
                .setItems(formats, (d, which) -> startBatch(fragment, selected, formats[which]))
                .show();
    }

    private static void startBatch(VideoListFragment fragment, List<VideoListAdapter.VideoItem> selected, String format) {
        // 先重置批量状态，再开始任务
        fragment.progressTotal = selected.size();
        fragment.progressCounter.set(0);
        fragment.processedVideos.clear();
        fragment.successFiles.clear();
        fragment.showProgressDialog("批量转换中…(共 " + fragment.progressTotal + " 个)");
        fragment.appendLog("输出目录: " + GetProjectCatalogue.getProjectDirectory());

        // Each callback captures its own item. Success and failure both end with
        // onTaskDone(item.path), so every video counts once toward progressTotal.
        for (VideoListAdapter.VideoItem item : selected) {
            VideoFormatConversion.convertVideoFormat(fragment.requireContext(),
                    new VideoFormatConversion.VideoItem(item.id, item.name, item.path), format,
                    new VideoFormatConversion.VideoConversionCallback() {
                        @Override public void onConversionStarted(String name) { fragment.appendLog("开始转换: " + name); }
                        @Override public void onConversionSuccess(String name, String outputPath) {
                            fragment.successFiles.add(outputPath);
                            fragment.onTaskDone(item.path);
                        }
                        @Override public void onConversionFailed(String name, String error) {
                            fragment.appendLog("转换失败: " + name + " - " + error);
                            fragment.onTaskDone(item.path);
                        }
                        @Override public void onConversionFinished() {}
                        @Override public void onLog(String msg) { fragment.appendLog(msg); }
                    });
        }
    }
}
