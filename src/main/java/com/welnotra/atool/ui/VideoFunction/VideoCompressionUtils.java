/*
 * Collects video compression settings in one dialog and applies them to every selected video.
 * Defaults come from a new CompressionParams, which fills the spinners, sliders and text fields.
 * setupSpinner returns a value array that parallels each spinner's display labels, and the confirm
 * handler uses the selected position to look up the real value. startBatch then resets the
 * fragment's shared batch state and submits each video to VideoCompression.compressVideo, and its
 * callback reports the result back to the fragment.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 视频压缩：在设置对话框中填写 CompressionParams，然后对选中的视频逐个调用 VideoCompression
 */
public final class VideoCompressionUtils {

    public static void showCompressionDialog(VideoListFragment fragment, List<VideoListAdapter.VideoItem> selected) {
        Context ctx = fragment.requireContext();
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_compression_settings, null);
        Spinner spinnerVideoCodec = view.findViewById(R.id.spinnerVideoCodec);
        Spinner spinnerPreset = view.findViewById(R.id.spinnerPreset);
        Spinner spinnerAudioCodec = view.findViewById(R.id.spinnerAudioCodec);
        Spinner spinnerAudioSampleRate = view.findViewById(R.id.spinnerAudioSampleRate);
        Slider sliderCrf = view.findViewById(R.id.sliderCrf);
        Slider sliderAudioBitrate = view.findViewById(R.id.sliderAudioBitrate);
        Slider sliderThreads = view.findViewById(R.id.sliderThreads);
        TextView tvCrfValue = view.findViewById(R.id.tvCrfValue);
        TextView tvAudioBitrateValue = view.findViewById(R.id.tvAudioBitrateValue);
        TextView tvThreadsValue = view.findViewById(R.id.tvThreadsValue);
        EditText etWidth = view.findViewById(R.id.etWidth);
        EditText etHeight = view.findViewById(R.id.etHeight);
        EditText etFps = view.findViewById(R.id.etFps);
        EditText etAvgBitrate = view.findViewById(R.id.etAvgBitrate);
        EditText etMaxBitrate = view.findViewById(R.id.etMaxBitrate);
        CheckBox cbKeepAspect = view.findViewById(R.id.cbKeepAspect);

        // 界面默认值取自 CompressionParams
        VideoCompression.CompressionParams defaults = new VideoCompression.CompressionParams();
        // Each returned array is indexed by spinner position in the confirm handler, so each label
        // array and its values array must have the same length and order.
        String[] videoCodecs = setupSpinner(ctx, spinnerVideoCodec, R.array.video_codec, R.array.video_codec_values, defaults.videoCodec);
        String[] presets = setupSpinner(ctx, spinnerPreset, R.array.preset, R.array.preset_values, defaults.preset);
        String[] audioCodecs = setupSpinner(ctx, spinnerAudioCodec, R.array.audio_codec, R.array.audio_codec_values, defaults.audioCodec);
        // The sample rate default is turned into a string because the values array holds strings;
        // it is parsed back to an int on confirm.
        String[] sampleRates = setupSpinner(ctx, spinnerAudioSampleRate, R.array.sample_rate, R.array.sample_rate_values,
                String.valueOf(defaults.audioSampleRate));

        sliderCrf.addOnChangeListener((s, v, u) -> tvCrfValue.setText(String.format(Locale.getDefault(), "%.0f", v)));
        sliderAudioBitrate.addOnChangeListener((s, v, u) -> tvAudioBitrateValue.setText((int) v + " kbps"));
        sliderThreads.addOnChangeListener((s, v, u) -> tvThreadsValue.setText(String.valueOf((int) v)));
        // The defaults must lie within each slider's range and step from the layout for setValue
        // to accept them. The labels are also set explicitly below rather than relying on the
        // change listeners.
        sliderCrf.setValue(defaults.crf);
        sliderAudioBitrate.setValue(defaults.audioBitrate);
        sliderThreads.setValue(defaults.threads);
        tvCrfValue.setText(String.format(Locale.getDefault(), "%.0f", defaults.crf));
        tvAudioBitrateValue.setText(defaults.audioBitrate + " kbps");
        tvThreadsValue.setText(String.valueOf(defaults.threads));
        // Only the bitrate fields are prefilled. Width, height and fps start empty and therefore
        // read as 0.
        etAvgBitrate.setText(String.valueOf(defaults.avgBitrate));
        etMaxBitrate.setText(String.valueOf(defaults.maxBitrate));
        cbKeepAspect.setChecked(defaults.keepAspectRatio);

        new MaterialAlertDialogBuilder(ctx)
                .setTitle("视频压缩设置")
                .setView(view)
                .setPositiveButton("开始压缩", (d, w) -> {
                    // A fresh object is built, so any field not assigned below keeps its
                    // constructor default.
                    VideoCompression.CompressionParams params = new VideoCompression.CompressionParams();
                    params.videoCodec = videoCodecs[spinnerVideoCodec.getSelectedItemPosition()];
                    params.preset = presets[spinnerPreset.getSelectedItemPosition()];
                    params.audioCodec = audioCodecs[spinnerAudioCodec.getSelectedItemPosition()];
                    // The sample rate values resource must contain plain integers, or parseInt
                    // throws here inside the click handler.
                    params.audioSampleRate = Integer.parseInt(sampleRates[spinnerAudioSampleRate.getSelectedItemPosition()]);
                    params.crf = sliderCrf.getValue();
                    params.audioBitrate = (int) sliderAudioBitrate.getValue();
                    params.threads = (int) sliderThreads.getValue();
                    // 空输入表示不更改（0）
                    params.width = (int) number(etWidth);
                    params.height = (int) number(etHeight);
                    params.fps = number(etFps);
                    params.avgBitrate = (int) number(etAvgBitrate);
                    params.maxBitrate = (int) number(etMaxBitrate);
                    params.keepAspectRatio = cbKeepAspect.isChecked();
                    startBatch(fragment, selected, params);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 填充下拉框并选中默认值，返回对应的取值数组 */
    private static String[] setupSpinner(Context ctx, Spinner spinner, int labelsRes, int valuesRes, String defaultValue) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ctx, labelsRes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        String[] values = ctx.getResources().getStringArray(valuesRes);
        // When the default is not in the values array, no selection is made and the spinner keeps
        // its first item.
        int index = Arrays.asList(values).indexOf(defaultValue);
        if (index >= 0) spinner.setSelection(index);
        return values;
    }

    /**
     * Returns 0 for empty or non-numeric text, because parseFloat throws NumberFormatException in
     * both cases. For example, " 30 " parses to 30.0 after trimming.
     */
    private static float number(EditText et) {
        try {
            return Float.parseFloat(et.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void startBatch(VideoListFragment fragment, List<VideoListAdapter.VideoItem> selected,
                                   VideoCompression.CompressionParams params) {
        // Resets the fragment's shared counters and lists before the progress dialog opens and
        // before any video is submitted.
        fragment.progressTotal = selected.size();
        fragment.progressCounter.set(0);
        fragment.processedVideos.clear();
        fragment.successFiles.clear();
        fragment.showProgressDialog("批量压缩中…(共 " + fragment.progressTotal + " 个)");

        // Every video is submitted in this loop with the same params object. Both the success and
        // failure callbacks call onTaskDone with that item's path, so each video is counted
        // exactly once; only success adds to successFiles.
        for (VideoListAdapter.VideoItem item : selected) {
            VideoCompression.compressVideo(fragment.requireContext(),
                    new VideoCompression.VideoItem(item.id, item.name, item.duration, item.path), params,
                    new VideoCompression.VideoCompressionCallback() {
                        @Override public void onCompressionStarted(String name) { fragment.appendLog("开始压缩: " + name); }
                        @Override public void onCompressionSuccess(String name, String outputPath) {
                            fragment.successFiles.add(outputPath);
                            fragment.onTaskDone(item.path);
                        }
                        @Override public void onCompressionFailed(String name, String error) { fragment.onTaskDone(item.path); }
                        @Override public void onCompressionFinished() {}
                        @Override public void onLog(String msg) { fragment.appendLog(msg); }
                    });
        }
    }
}
