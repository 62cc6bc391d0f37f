/*
 * Converts one audio file to a chosen sample rate, bit depth, output format and dither, and writes
 * the result to the project directory with FFmpegKit. After the views are set up, a background
 * ffprobe read fills in the file's current rate and bit depth and preselects the matching rate;
 * the output format starts at the file's own extension. The process button gathers the spinner
 * choices into a confirm dialog with an editable name. Confirming runs startResample on a worker
 * thread, which builds an aresample filter plus encoder flags and posts the outcome back through
 * the main-thread handler.
 */
package com.welnotra.atool.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * 采样规格转换：显示文件当前采样率和位深，选择目标采样率、位深、输出格式和抖动，
 * 用 FFmpeg 的 aresample 写出新文件到项目目录。
 */
public class ResampleFragment extends Fragment {
    private static final String TAG = "ResampleFragment";
    private static final String ARG_FILE = "file";

    // 位深只对无损格式（WAV / FLAC）有意义
    private static final String[] BIT_DEPTHS = {"16", "24", "32"};

    /**
     * Source file from the arguments. It may be null, and both the load and the process step check
     * for that.
     */
    private File file;
    private OnResampleSuccessListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView tvFileName, tvCurrentSampleRate, tvCurrentBitDepth, tvDitherDesc;
    private Spinner spSampleRate, spBitDepth, spOutputFormat, spinnerDither;
    private MaterialButton btnProcess;

    /**
     * These run parallel to R.array.sample_rate and R.array.dither_algorithms. A spinner position
     * indexes the value array, so each pair must have the same length and order.
     */
    private String[] sampleRateValues;
    private String[] ditherValues;
    /**
     * Lower-cased extension of the source, or empty when the name has no dot after its first
     * character; it is only used to preselect the output format.
     */
    private String originalFormat = "";

    /**
     * Called on the main thread with the output path after a successful conversion, just before
     * the screen is popped.
     */
    public interface OnResampleSuccessListener {
        void onResampleSuccess(String outputPath);
    }

    public static ResampleFragment newInstance(File file) {
        ResampleFragment fragment = new ResampleFragment();
        Bundle args = new Bundle();
        // File is Serializable, so the Bundle can carry it; onCreate casts it back.
        args.putSerializable(ARG_FILE, file);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnResampleSuccessListener(OnResampleSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            file = (File) getArguments().getSerializable(ARG_FILE);
            if (file != null) {
                int dotIndex = file.getName().lastIndexOf('.');
                // Example: Song.FLAC gives flac, while .hidden has its dot at index 0 and keeps
                // the empty default.
                if (dotIndex > 0) originalFormat = file.getName().substring(dotIndex + 1).toLowerCase();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resample, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // The views must exist before the load starts because its result writes into them.
        loadInfoAsync();
    }

    private void initViews(View view) {
        tvFileName = view.findViewById(R.id.tvFileName);
        tvCurrentSampleRate = view.findViewById(R.id.tvCurrentSampleRate);
        tvCurrentBitDepth = view.findViewById(R.id.tvCurrentBitDepth);
        tvDitherDesc = view.findViewById(R.id.tvDitherDesc);
        spSampleRate = view.findViewById(R.id.spSampleRate);
        spBitDepth = view.findViewById(R.id.spBitDepth);
        spOutputFormat = view.findViewById(R.id.spOutputFormat);
        spinnerDither = view.findViewById(R.id.spinnerDither);
        btnProcess = view.findViewById(R.id.btnProcess);

        if (file != null) tvFileName.setText(file.getName());

        sampleRateValues = getResources().getStringArray(R.array.sample_rate_values);
        ditherValues = getResources().getStringArray(R.array.dither_values);
        spSampleRate.setAdapter(adapterOf(getResources().getStringArray(R.array.sample_rate)));
        spBitDepth.setAdapter(adapterOf(new String[]{"16 位", "24 位", "32 位"}));
        spOutputFormat.setAdapter(adapterOf(getResources().getStringArray(R.array.audio_formats)));
        spinnerDither.setAdapter(adapterOf(getResources().getStringArray(R.array.dither_algorithms)));

        // 默认保持原格式
        int formatIndex = Arrays.asList(getResources().getStringArray(R.array.audio_formats)).indexOf(originalFormat);
        // Matches only if the extension appears exactly in audio_formats; otherwise the spinner
        // keeps its first entry.
        if (formatIndex >= 0) spOutputFormat.setSelection(formatIndex);

        spinnerDither.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Both arrays share positions, so the selected position's value picks the
                // description.
                tvDitherDesc.setText(ditherDescription(ditherValues[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Sets the text up front for position 0, which is the spinner's initial selection.
        tvDitherDesc.setText(ditherDescription(ditherValues[0]));

        btnProcess.setOnClickListener(v -> showProcessDialog());
    }

    private ArrayAdapter<String> adapterOf(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** 读取当前采样率和位深（ffprobe 较慢，放到后台线程）。 */
    private void loadInfoAsync() {
        // Returns without starting ffprobe, so the labels keep their layout text.
        if (file == null || !file.exists()) {
            Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        new Thread(() -> {
            String sampleRate = null, sampleFmt = null, rawBits = null;
            // ffprobe takes one command string here, so the path is wrapped in quotes to survive
            // spaces. Only the first audio stream's three fields are printed, one key=value per
            // line.
            String output = FFprobeKit.execute("-v error -select_streams a:0 -show_entries stream=sample_rate,sample_fmt,bits_per_raw_sample -of default=noprint_wrappers=1 \""
                    + file.getAbsolutePath() + "\"").getOutput();
            for (String line : output.split("\n")) {
                // The limit of 2 keeps any further = in the value, and lines without = are
                // skipped. Example: sample_rate=44100 sets sampleRate to 44100.
                String[] kv = line.trim().split("=", 2);
                if (kv.length < 2) continue;
                if (kv[0].equals("sample_rate")) sampleRate = kv[1];
                else if (kv[0].equals("sample_fmt")) sampleFmt = kv[1];
                else if (kv[0].equals("bits_per_raw_sample")) rawBits = kv[1];
            }
            // Copied to a final local so the posted lambda can capture it.
            String rate = sampleRate;
            String bits = bitDepthOf(sampleFmt, rawBits);
            handler.post(() -> {
                // If the view is already destroyed, the result is dropped instead of touching
                // stale widgets.
                if (getView() == null) return;
                tvCurrentSampleRate.setText(rate != null ? rate + " Hz" : "未知");
                tvCurrentBitDepth.setText(bits);
                // 默认选中当前采样率
                int rateIndex = Arrays.asList(sampleRateValues).indexOf(rate);
                if (rateIndex >= 0) spSampleRate.setSelection(rateIndex);
            });
        }).start();
    }

    /** 位深：优先 bits_per_raw_sample，否则由采样格式推断。 */
    private String bitDepthOf(String sampleFmt, String rawBits) {
        // Only a positive all-digit value counts: bits_per_raw_sample=24 gives 24 位, while 0 or
        // non-digit text falls through to the sample format.
        if (rawBits != null && rawBits.matches("\\d+") && !rawBits.equals("0")) return rawBits + " 位";
        if (sampleFmt == null) return "未知";
        // A prefix match also covers planar forms, so s16p gives 16 位 and fltp gives 32 位浮点.
        if (sampleFmt.startsWith("u8")) return "8 位";
        if (sampleFmt.startsWith("s16")) return "16 位";
        if (sampleFmt.startsWith("s32")) return "32 位";
        if (sampleFmt.startsWith("s64")) return "64 位";
        if (sampleFmt.startsWith("flt")) return "32 位浮点";
        if (sampleFmt.startsWith("dbl")) return "64 位浮点";
        return "未知";
    }

    /**
     * dither_values 是 GIF 调色板（paletteuse）的抖动名，与 GIF 对话框共用；
     * 音频重采样时按顺序对应 aresample 的 dither_method，null 表示不抖动。
     */
    private String audioDitherMethod(String ditherValue) {
        // Any value not listed here maps to null, so no dither_method is added to the filter.
        switch (ditherValue) {
            case "bayer":
                return "rectangular";
            case "floyd_steinberg":
                return "triangular";
            case "sierra2_4a":
                return "shibata";
            default:
                return null;
        }
    }

    private String ditherDescription(String ditherValue) {
        String method = audioDitherMethod(ditherValue);
        if (method == null) return "不抖动：降低位深时直接截断";
        switch (method) {
            case "rectangular":
                return "矩形抖动（rectangular）：均匀噪声，降低位深时减少量化失真";
            case "triangular":
                return "三角抖动（triangular）：常用的 TPDF 抖动，噪声与信号无关";
            default:
                return "噪声整形抖动（shibata）：把噪声推向不易察觉的高频";
        }
    }

    private boolean isLossless(String format) {
        // Only these two formats get an explicit sample format and bit depth; every other format
        // leaves the depth to its encoder.
        return format.equals("wav") || format.equals("flac");
    }

    private String generateDefaultName(String format) {
        // Example: source take.wav exported as mp3 gives 重采样_ followed by the yyyyMMdd_HHmmss time
        // and _take.mp3.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String originalName = file.getName();
        int dotIndex = originalName.lastIndexOf('.');
        String baseName = dotIndex > 0 ? originalName.substring(0, dotIndex) : originalName;
        return "重采样_" + timestamp + "_" + baseName + "." + format;
    }

    private void showProcessDialog() {
        // Checked again because the file may have gone since the screen loaded.
        if (file == null || !file.exists()) {
            Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        // Every choice is read once here, so the dialog text and the later run use the same values
        // even if the spinners change.
        String sampleRate = sampleRateValues[spSampleRate.getSelectedItemPosition()];
        // BIT_DEPTHS is indexed by the same position as the 16/24/32 labels set in initViews, so
        // the two must stay in step.
        String bitDepth = BIT_DEPTHS[spBitDepth.getSelectedItemPosition()];
        // The displayed format text is also used as the file extension and as the switch key in
        // startResample.
        String format = spOutputFormat.getSelectedItem().toString();
        String dither = audioDitherMethod(ditherValues[spinnerDither.getSelectedItemPosition()]);

        // A null root is fine for a dialog content view. The name field starts with a default name
        // for the chosen format.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_name_input, null);
        TextInputEditText etName = dialogView.findViewById(R.id.etFileName);
        etName.setText(generateDefaultName(format));

        String message = "采样率: " + sampleRate + " Hz"
                + "\n位深: " + (isLossless(format) ? bitDepth + " 位" : "由编码器决定（有损格式）")
                + "\n抖动: " + spinnerDither.getSelectedItem()
                + "\n输出格式: " + format.toUpperCase();

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("确认采样规格转换")
                .setMessage(message)
                .setView(dialogView)
                .setPositiveButton("开始处理", (dialog, which) -> {
                    String fileName = etName.getText().toString().trim();
                    // Blank input falls back to a fresh default name instead of cancelling.
                    if (fileName.isEmpty()) fileName = generateDefaultName(format);
                    startResample(fileName, sampleRate, bitDepth, format, dither);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void startResample(String fileName, String sampleRate, String bitDepth, String format, String dither) {
        showProgress(true);
        // A new single-thread executor is created for each run, keeping directory creation, FFmpeg
        // and the file checks off the main thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            File outDir = new File(GetProjectCatalogue.getProjectDirectory());
            if (!outDir.exists() && !outDir.mkdirs()) {
                handler.post(() -> {
                    showProgress(false);
                    Toast.makeText(getContext(), "无法创建输出目录", Toast.LENGTH_SHORT).show();
                });
                return;
            }
            // ensureExtension forces the chosen extension, then getName keeps only the last path
            // segment. A typed name like a/b.wav therefore still writes b.wav into outDir.
            String outputPath = new File(outDir, new File(ensureExtension(fileName, format)).getName()).getAbsolutePath();

            // aresample 完成采样率转换；无损格式同时转换采样格式，抖动在降低位深时生效
            StringBuilder filter = new StringBuilder("aresample=").append(sampleRate);
            // osf is s16 for 16-bit and s32 for both 24 and 32. Example: 48000 Hz, 24-bit WAV with
            // triangular dither gives aresample=48000:osf=s32:dither_method=triangular.
            if (isLossless(format)) filter.append(":osf=").append(bitDepth.equals("16") ? "s16" : "s32");
            if (dither != null) filter.append(":dither_method=").append(dither);

            // -vn drops any video or cover stream, so only audio reaches the encoder.
            List<String> args = new ArrayList<>(Arrays.asList("-y", "-i", file.getAbsolutePath(), "-vn", "-af", filter.toString()));
            switch (format) {
                case "wav":
                    // bitDepth is spliced into the codec name, so 24 gives pcm_s24le.
                    args.addAll(Arrays.asList("-c:a", "pcm_s" + bitDepth + "le"));
                    break;
                case "flac":
                    args.addAll(Arrays.asList("-c:a", "flac"));
                    // osf gives 32-bit samples for a 24-bit choice, so FLAC is told to store 24
                    // bits; 16 and 32 rely on the sample format alone.
                    if (bitDepth.equals("24")) args.addAll(Arrays.asList("-bits_per_raw_sample", "24"));
                    break;
                case "mp3":
                    args.addAll(Arrays.asList("-c:a", "libmp3lame", "-q:a", "2"));
                    break;
                case "aac":
                case "m4a":
                    args.addAll(Arrays.asList("-c:a", "aac", "-b:a", "192k"));
                    break;
                case "ogg":
                    args.addAll(Arrays.asList("-c:a", "libvorbis", "-q:a", "4"));
                    break;
            }
            // Formats not listed above add no codec flags, which leaves FFmpeg to pick its default
            // encoder for the extension.
            args.add(outputPath);
            Log.d(TAG, "执行重采样命令: " + String.join(" ", args));

            // Blocks this worker until FFmpeg finishes.
            FFmpegSession session = FFmpegKit.executeWithArguments(args.toArray(new String[0]));

            handler.post(() -> {
                showProgress(false);
                File outputFile = new File(outputPath);
                // Success needs a zero return code and a non-empty output file.
                if (ReturnCode.isSuccess(session.getReturnCode()) && outputFile.exists() && outputFile.length() > 0) {
                    Notice.notifyNewMedia(requireContext(), outputFile);
                    if (listener != null) {
                        listener.onResampleSuccess(outputPath);
                    }
                    // Pops this screen only after the listener has received the path.
                    requireActivity().onBackPressed();
                } else {
                    // Removes an empty leftover output; the callbacks only write to the log.
                    ZeroKBFileHandler.checkAndDeleteZeroKBFile(requireContext(), outputFile, new ZeroKBFileHandler.ZeroKBFileListener() {
                        @Override
                        public void onZeroKBFileDeleted(File deletedFile, boolean success, String message) {
                            Log.i(TAG, message);
                        }

                        @Override
                        public void onValidFile(File file) {}

                        @Override
                        public void onFileNotExists(File file) {
                            Log.w(TAG, "输出文件不存在: " + (file != null ? file.getAbsolutePath() : "null"));
                        }

                        @Override
                        public void onBatchComplete(int totalFiles, int deletedCount, int validCount) {}
                    });
                    Toast.makeText(getContext(), "处理失败", Toast.LENGTH_LONG).show();
                    // The full FFmpeg output goes to logcat for diagnosis.
                    Log.e(TAG, "FFmpeg处理失败: " + session.getOutput());
                }
            });
        });
    }

    private String ensureExtension(String fileName, String format) {
        // The check ignores case, so take.MP3 stays as it is for mp3. Otherwise the last extension
        // is replaced, so a.b.wav becomes a.b.mp3. A name whose only dot comes first keeps it, so
        // .wav becomes .wav.mp3.
        if (fileName.toLowerCase().endsWith("." + format)) return fileName;
        int dotIndex = fileName.lastIndexOf('.');
        String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        return baseName + "." + format;
    }

    private void showProgress(boolean show) {
        // Posts can arrive after the view is gone, so the update is skipped then.
        if (getView() == null) return;
        getView().findViewById(R.id.progressLayout).setVisibility(show ? View.VISIBLE : View.GONE);
        btnProcess.setEnabled(!show);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued UI posts; an FFmpeg run that has already started is not cancelled.
        handler.removeCallbacksAndMessages(null);
    }
}
