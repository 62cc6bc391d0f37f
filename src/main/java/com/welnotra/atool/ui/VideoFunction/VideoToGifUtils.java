/*
 * Makes GIFs from the selected videos through two dialogs and FFmpegKit. The first dialog collects
 * an optional time range in seconds. The second fills a GifParams with frame rate, size, colour
 * count, dither method and loop count. startBatch resets the fragment's shared batch state and
 * starts one thread per video. Each thread runs convert, which builds a palette-based filter
 * graph, runs FFmpeg synchronously, forwards its logs, and decides success from the output file
 * and the return code.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 视频转GIF：选择时间段，再设置帧率、尺寸、颜色数和抖动算法，用调色板两步法生成 GIF
 */
public final class VideoToGifUtils {

    /** GIF 参数 */
    private static final class GifParams {
        /**
         * Defaults for the settings dialog and fallbacks for blank fields. A width of 320 with a
         * height of -1 scales to 320 pixels wide, with the height following the aspect ratio.
         */
        float fps = 10;
        int width = 320;   // -1 表示按比例
        int height = -1;   // -1 表示按比例
        int colors = 256;
        String dither = "bayer";
        int loop = 0;      // 0 表示无限循环
    }

    public static void showGifDialog(VideoListFragment fragment, List<VideoListAdapter.VideoItem> selected) {
        Context ctx = fragment.requireContext();
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_gif_time_range, null);
        TextInputEditText etStart = view.findViewById(R.id.etStart);
        TextInputEditText etEnd = view.findViewById(R.id.etEnd);
        etStart.addTextChangedListener(new Utils.NumberTextWatcher(etStart));
        etEnd.addTextChangedListener(new Utils.NumberTextWatcher(etEnd));

        new MaterialAlertDialogBuilder(ctx)
                .setTitle("GIF时间段（秒，留空则整段）")
                .setView(view)
                .setPositiveButton("下一步", (d, w) -> {
                    // getText can return null on TextInputEditText, so null is treated as an empty
                    // string, meaning "not set".
                    String startStr = etStart.getText() == null ? "" : etStart.getText().toString().trim();
                    String endStr = etEnd.getText() == null ? "" : etEnd.getText().toString().trim();
                    float start = startStr.isEmpty() ? 0 : Float.parseFloat(startStr);
                    // 结束为 0 表示到视频结尾
                    float end = endStr.isEmpty() ? 0 : Float.parseFloat(endStr);
                    // Only a positive end is checked, since 0 means "until the end". Start 5 with
                    // end 3 is rejected, and start 5 with end 0 is accepted.
                    if (end > 0 && end <= start) {
                        fragment.showDialog("提示", "结束时间必须大于开始时间");
                        return;
                    }
                    showAdvancedDialog(fragment, selected, start, end);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void showAdvancedDialog(VideoListFragment fragment, List<VideoListAdapter.VideoItem> selected,
                                           float start, float end) {
        Context ctx = fragment.requireContext();
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_gif_advanced_settings, null);
        Slider sliderFps = view.findViewById(R.id.sliderFps);
        Slider sliderColors = view.findViewById(R.id.sliderColors);
        TextView tvFpsValue = view.findViewById(R.id.tvFpsValue);
        TextView tvColorsValue = view.findViewById(R.id.tvColorsValue);
        TextView tvDitherDesc = view.findViewById(R.id.tvDitherDesc);
        EditText etGifWidth = view.findViewById(R.id.etGifWidth);
        EditText etGifHeight = view.findViewById(R.id.etGifHeight);
        EditText etLoopCount = view.findViewById(R.id.etLoopCount);
        Spinner spinnerDither = view.findViewById(R.id.spinnerDither);

        // The sliders and fields start from GifParams defaults, so the dialog and the fallback
        // values stay the same.
        GifParams defaults = new GifParams();
        sliderFps.addOnChangeListener((s, v, u) -> tvFpsValue.setText(String.format(Locale.getDefault(), "%.0f FPS", v)));
        sliderColors.addOnChangeListener((s, v, u) -> tvColorsValue.setText((int) v + " 色"));
        sliderFps.setValue(defaults.fps);
        sliderColors.setValue(defaults.colors);
        tvFpsValue.setText(String.format(Locale.getDefault(), "%.0f FPS", defaults.fps));
        tvColorsValue.setText(defaults.colors + " 色");
        etGifWidth.setText(String.valueOf(defaults.width));
        etGifHeight.setText(String.valueOf(defaults.height));
        etLoopCount.setText(String.valueOf(defaults.loop));

        // The values array parallels the dither_algorithms labels; the spinner position indexes it
        // both in the listener and on confirm.
        String[] ditherValues = ctx.getResources().getStringArray(R.array.dither_values);
        ArrayAdapter<CharSequence> ditherAdapter = ArrayAdapter.createFromResource(ctx, R.array.dither_algorithms,
                android.R.layout.simple_spinner_item);
        ditherAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDither.setAdapter(ditherAdapter);
        spinnerDither.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                tvDitherDesc.setText(ditherDescription(ditherValues[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        int ditherIndex = Arrays.asList(ditherValues).indexOf(defaults.dither);
        // If the default dither value is missing from the array, the first entry is selected
        // instead. The description is also set directly, because the selection listener may not
        // fire before the dialog is shown.
        spinnerDither.setSelection(Math.max(ditherIndex, 0));
        tvDitherDesc.setText(ditherDescription(defaults.dither));

        new MaterialAlertDialogBuilder(ctx)
                .setTitle("GIF高级设置")
                .setView(view)
                .setPositiveButton("生成GIF", (d, w) -> {
                    GifParams params = new GifParams();
                    params.fps = sliderFps.getValue();
                    params.colors = (int) sliderColors.getValue();
                    params.dither = ditherValues[spinnerDither.getSelectedItemPosition()];
                    // A blank or non-numeric width or height falls back to -1, and a blank loop
                    // count falls back to 0.
                    params.width = intOf(etGifWidth, -1);
                    params.height = intOf(etGifHeight, -1);
                    params.loop = intOf(etLoopCount, 0);
                    // 宽高都是 0 或负数时没有可用尺寸，保持原尺寸
                    if (params.width == 0) params.width = -1;
                    if (params.height == 0) params.height = -1;
                    startBatch(fragment, selected, start, end, params);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Any value not listed here, for example a Sierra variant from the values array, gets the
     * Sierra description.
     */
    private static String ditherDescription(String dither) {
        switch (dither) {
            case "none": return "不抖动，色带明显，文件最小";
            case "bayer": return "有序抖动，画面稳定，体积适中";
            case "floyd_steinberg": return "误差扩散，细节最好，文件较大";
            default: return "误差扩散（Sierra），效果与体积折中";
        }
    }

    /**
     * Returns the fallback for empty or non-numeric text, because parseInt throws
     * NumberFormatException in both cases.
     */
    private static int intOf(EditText et, int fallback) {
        try {
            return Integer.parseInt(et.getText().toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Resets the fragment's shared counters and lists before any thread starts, so onTaskDone
     * counts only this batch.
     */
    private static void startBatch(VideoListFragment fragment, List<VideoListAdapter.VideoItem> selected,
                                   float start, float end, GifParams params) {
        fragment.progressTotal = selected.size();
        fragment.progressCounter.set(0);
        fragment.processedVideos.clear();
        fragment.successFiles.clear();
        fragment.showProgressDialog("批量转GIF中…(共 " + fragment.progressTotal + " 个)");

        // The application context is captured so the worker threads do not hold the dialog's
        // context.
        Context ctx = fragment.requireContext().getApplicationContext();
        for (VideoListAdapter.VideoItem item : selected) {
            // One thread per video, all started at once. Each thread calls onTaskDone with the
            // item's path whether convert succeeds or fails, so every video is counted once.
            new Thread(() -> {
                fragment.appendLog("开始转换: " + item.name);
                boolean ok = convert(ctx, fragment, item, start, end, params);
                fragment.appendLog(ok ? "GIF生成成功: " + item.name : "GIF生成失败: " + item.name);
                fragment.onTaskDone(item.path);
            }).start();
        }
    }

    /** 在当前线程运行 FFmpeg：fps、缩放后生成调色板，再用调色板和抖动算法输出 GIF */
    private static boolean convert(Context ctx, VideoListFragment fragment, VideoListAdapter.VideoItem item,
                                   float start, float end, GifParams params) {
        // The output directory is created if missing; if it cannot be created, the video fails
        // before FFmpeg runs.
        File outDir = new File(GetProjectCatalogue.getProjectDirectory());
        if (!outDir.exists() && !outDir.mkdirs()) {
            fragment.appendLog("无法创建输出目录");
            return false;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The extension is removed only when the dot is not the first character, so "clip.mp4"
        // becomes "clip" and ".hidden" is kept whole.
        String baseName = item.name.lastIndexOf('.') > 0 ? item.name.substring(0, item.name.lastIndexOf('.')) : item.name;
        File out = new File(outDir, "转GIF_" + stamp + "_" + baseName + ".gif");

        // Locale.ROOT keeps a decimal point in the numbers. The graph sets the frame rate, scales
        // with lanczos, then splits the stream: one copy builds the palette, and the other is
        // mapped through that palette with the chosen dither. With the defaults it begins
        // fps=10,scale=320:-1.
        String filter = String.format(Locale.ROOT,
                "fps=%s,scale=%d:%d:flags=lanczos,split[a][b];[a]palettegen=max_colors=%d[p];[b][p]paletteuse=dither=%s",
                trim(params.fps), params.width, params.height, params.colors, params.dither);
        // -ss comes before -i, so it seeks in the input. -t is a duration rather than an end time:
        // start 2.5 with end 7 gives -t 4.5. With end 0 no -t is added and the GIF runs to the end
        // of the video.
        List<String> args = new ArrayList<>(Arrays.asList("-y", "-ss", trim(start)));
        if (end > 0) {
            args.add("-t");
            args.add(trim(end - start));
        }
        // -loop is placed after the input and filter, so it applies to the GIF output; the default
        // 0 makes the GIF loop forever.
        args.addAll(Arrays.asList("-i", item.path, "-filter_complex", filter,
                "-loop", String.valueOf(params.loop), out.getAbsolutePath()));
        fragment.appendLog("FFmpeg 命令: " + String.join(" ", args));

        // executeWithArguments blocks until FFmpeg exits, which is why convert must run on the
        // worker thread. Logs are forwarded only after it finishes.
        FFmpegSession session = FFmpegKit.executeWithArguments(args.toArray(new String[0]));
        for (Log log : session.getLogs()) {
            String msg = log.getMessage();
            if (msg != null && !msg.trim().isEmpty()) fragment.appendLog(msg);
        }

        // An empty output file is deleted and counted as a failure, even if FFmpeg reported
        // success.
        if (out.exists() && out.length() == 0) {
            ZeroKBFileHandler.checkAndDeleteZeroKBFile(ctx, out, null);
            fragment.appendLog("已删除0KB文件: " + out.getName());
            return false;
        }
        // Success requires both a success return code and an output file that exists.
        if (!ReturnCode.isSuccess(session.getReturnCode()) || !out.exists()) {
            fragment.appendLog("转换失败（返回码：" + session.getReturnCode() + "）");
            return false;
        }
        // Announces the finished GIF through Notice.notifyNewImage before success is reported.
        Notice.notifyNewImage(ctx, out);
        fragment.appendLog("输出 → " + out.getAbsolutePath());
        return true;
    }

    /**
     * Formats with three decimals, then strips trailing zeros and a dangling point. For example,
     * 10 becomes "10.000" and then "10", 2.5 becomes "2.5", and 100 stays "100" because only zeros
     * after the point are removed.
     */
    private static String trim(float v) {
        return String.format(Locale.ROOT, "%.3f", v).replaceAll("\\.?0+$", "");
    }
}
