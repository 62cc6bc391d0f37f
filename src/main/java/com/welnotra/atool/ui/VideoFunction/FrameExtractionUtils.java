/*
 * Shows the frame extraction settings dialog for the videos picked in VideoListFragment and, once
 * the frame rate is valid, starts FrameExtraction for each of them. The dialog starts from the
 * ExtractionParams defaults, and confirming builds a fresh params object from the user's input.
 * startBatch resets the fragment's shared progress fields before any task starts. Every callback
 * then reports back into that fragment, so logs and completion counts feed the list screen's
 * progress dialog.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.util.List;

/**
 * 视频解帧：设置帧率、图片格式和质量后对选中的视频逐个调用 FrameExtraction
 */
public final class FrameExtractionUtils {

    public static void showFrameExtractionDialog(VideoListFragment fragment, List<VideoListAdapter.VideoItem> selected) {
        Context ctx = fragment.requireContext();
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_frame_extraction, null);
        TextInputEditText etFps = view.findViewById(R.id.etFps);
        RadioGroup rgFormat = view.findViewById(R.id.rgFormat);
        Slider sliderQuality = view.findViewById(R.id.sliderQuality);
        TextView tvQualityValue = view.findViewById(R.id.tvQualityValue);

        // This default instance only seeds the fields; the run uses a new instance filled from the
        // inputs.
        FrameExtraction.ExtractionParams defaults = new FrameExtraction.ExtractionParams();
        etFps.setText(String.valueOf(defaults.fps));
        etFps.addTextChangedListener(new Utils.NumberTextWatcher(etFps));
        sliderQuality.setValue(defaults.quality);
        tvQualityValue.setText(defaults.quality + "%");
        // The slider value is a float; the cast shows a whole percent, matching the int later
        // stored in params.quality.
        sliderQuality.addOnChangeListener((s, value, fromUser) -> tvQualityValue.setText((int) value + "%"));

        new MaterialAlertDialogBuilder(ctx)
                .setTitle("视频解帧设置")
                .setView(view)
                .setPositiveButton("开始解帧", (d, w) -> {
                    // Null text, empty text or anything that does not parse becomes 0 and is
                    // caught by the check below.
                    String fpsStr = etFps.getText() == null ? "" : etFps.getText().toString().trim();
                    float fps;
                    try {
                        fps = Float.parseFloat(fpsStr);
                    } catch (NumberFormatException e) {
                        fps = 0;
                    }
                    // Zero, negative and unparsable rates are refused with a message. The settings
                    // dialog has already closed, so the user has to open it again.
                    if (fps <= 0) {
                        fragment.showDialog("提示", "请输入大于 0 的帧率");
                        return;
                    }
                    FrameExtraction.ExtractionParams params = new FrameExtraction.ExtractionParams();
                    params.fps = fps;
                    int checked = rgFormat.getCheckedRadioButtonId();
                    // If neither PNG nor WebP is checked, including when nothing is selected, the
                    // format is jpg.
                    params.imageFormat = checked == R.id.rbPng ? "png" : checked == R.id.rbWebp ? "webp" : "jpg";
                    params.quality = (int) sliderQuality.getValue();
                    startBatch(fragment, selected, params);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void startBatch(VideoListFragment fragment, List<VideoListAdapter.VideoItem> selected,
                                   FrameExtraction.ExtractionParams params) {
        // The shared counters and lists are reset before any task starts, so callbacks from this
        // batch are never mixed with a previous batch's counts.
        fragment.progressTotal = selected.size();
        fragment.progressCounter.set(0);
        fragment.processedVideos.clear();
        fragment.successFiles.clear();
        fragment.showProgressDialog("批量解帧中…(共 " + fragment.progressTotal + " 个)");

        for (VideoListAdapter.VideoItem item : selected) {
            // Every video gets the same params object.
            FrameExtraction.extractFrames(fragment.requireContext(),
                    new FrameExtraction.VideoItem(item.id, item.name, item.path), params,
                    new FrameExtraction.FrameExtractionCallback() {
                        @Override public void onExtractionStarted(String name) { fragment.appendLog("开始解帧: " + name); }
                        // 输出是文件夹，不在视频列表中，所以不记入 successFiles
                        @Override public void onExtractionSuccess(String name, String outputDir) { fragment.onTaskDone(item.path); }
                        // Failure also calls onTaskDone, so each video is counted once whatever
                        // the outcome and the batch can reach its total.
                        @Override public void onExtractionFailed(String name, String error) { fragment.onTaskDone(item.path); }
                        @Override public void onExtractionFinished() {}
                        @Override public void onLog(String msg) { fragment.appendLog(msg); }
                    });
        }
    }
}
