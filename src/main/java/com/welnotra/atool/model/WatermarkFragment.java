/*
 * Lets the user pick one image or video, type text and choose position, font size and opacity on
 * three seek bars, then burns the text in with an FFmpeg drawtext filter. The picker result goes
 * to onPicked, which stores the file path and MIME type. addWatermark checks those fields, builds
 * the filter and command from the current seek bar values, and runs FFmpeg on a new thread. The
 * outcome is posted back to the main thread, where an empty output is checked for before the media
 * store is notified. While FFmpeg runs, the process button is disabled so only one job is started
 * at a time.
 */
package com.welnotra.atool.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 添加文字水印：选择图片或视频，设置文字、位置、字号与不透明度，FFmpeg drawtext 输出到输出目录
 */
public class WatermarkFragment extends Fragment {

    private static final String[] POSITIONS = {"左上", "右上", "左下", "右下", "居中"};
    /** drawtext 的 x / y 表达式，与 POSITIONS 一一对应，边距 20 像素 */
    private static final String[] XY = {
            "x=20:y=20", "x=w-tw-20:y=20", "x=20:y=h-th-20", "x=w-tw-20:y=h-th-20", "x=(w-tw)/2:y=(h-th)/2"};
    /** 系统字体，依次尝试；都没有时交给 fontconfig 选默认字体 */
    private static final String[] FONTS = {
            "/system/fonts/NotoSansCJK-Regular.ttc", "/system/fonts/DroidSansFallback.ttf",
            "/system/fonts/Roboto-Regular.ttf"};

    private TextView tvFileName;
    private EditText editTextInput;
    private SeekBar positionSeekBar;
    private SeekBar sizeSeekBar;
    private SeekBar opacitySeekBar;
    private View btnProcess;
    private View progressBar;
    private String inputPath;
    private String inputMime;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The launcher is registered when the fragment is constructed, as the Activity Result API
     * requires registration before the fragment is started.
     */
    private final ActivityResultLauncher<Intent> pickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    onPicked(result.getData().getData());
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wm, container, false);
        tvFileName = view.findViewById(R.id.tvFileName);
        editTextInput = view.findViewById(R.id.editTextInput);
        positionSeekBar = view.findViewById(R.id.positionSeekBar);
        sizeSeekBar = view.findViewById(R.id.seekBar);
        opacitySeekBar = view.findViewById(R.id.seekQuality);
        btnProcess = view.findViewById(R.id.btnProcess);
        progressBar = view.findViewById(R.id.progressBar);

        // 位置 0~4；字号 10~200，默认 48；不透明度 0~100%，默认 80%
        bindSeekBar(positionSeekBar, view.findViewById(R.id.tvPositionValue), 3, p -> "位置: " + POSITIONS[p]);
        bindSeekBar(sizeSeekBar, view.findViewById(R.id.tvSize), 38, p -> "字号: " + (p + 10));
        bindSeekBar(opacitySeekBar, view.findViewById(R.id.tvQualityValue), 80, p -> "不透明度: " + p + "%");

        view.findViewById(R.id.btnImportFile).setOnClickListener(v -> pickFile());
        btnProcess.setOnClickListener(v -> addWatermark());
        return view;
    }

    /**
     * Maps a seek bar's raw progress to the label text shown next to it.
     */
    private interface Label {
        String of(int progress);
    }

    private static void bindSeekBar(SeekBar seekBar, TextView label, int progress, Label text) {
        // The listener is set before setProgress so the label tracks later moves.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                label.setText(text.of(p));
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        seekBar.setProgress(progress);
        // The label is also set directly, which covers a progress that already equals the given
        // value, when no change event fires.
        label.setText(text.of(progress));
    }

    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        pickerLauncher.launch(Intent.createChooser(intent, "选择图片或视频"));
    }

    /** 从媒体库读出文件路径与类型 */
    private void onPicked(Uri uri) {
        // The DATA column holds a file path, which FFmpeg needs because it is given a path rather
        // than the content Uri.
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor cursor = requireContext().getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                inputPath = cursor.getString(0);
                inputMime = cursor.getString(1);
            }
        } catch (Exception e) {
            // A failed query clears the path so the check below shows the error toast.
            inputPath = null;
        }
        if (inputPath == null) {
            Toast.makeText(requireContext(), "无法获取文件路径", Toast.LENGTH_SHORT).show();
            return;
        }
        tvFileName.setText(new File(inputPath).getName());
    }

    private void addWatermark() {
        String text = editTextInput.getText() == null ? "" : editTextInput.getText().toString().trim();
        if (inputPath == null) {
            Toast.makeText(requireContext(), "请先选择图片或视频", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(requireContext(), "请输入水印文字", Toast.LENGTH_SHORT).show();
            return;
        }
        // A missing MIME type is treated as video.
        boolean isImage = inputMime != null && inputMime.startsWith("image/");
        String name = new File(inputPath).getName();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The original file name, with its extension, is kept, so FFmpeg writes the same format as
        // the input. The timestamp has one-second resolution, and "-y" overwrites a file with the
        // same name.
        File outputFile = new File(GetProjectCatalogue.getProjectDirectory(), "水印_" + timeStamp + "_" + name);

        StringBuilder filter = new StringBuilder("drawtext=");
        for (String font : FONTS) {
            if (new File(font).exists()) {
                filter.append("fontfile=").append(font).append(':');
                break;
            }
        }
        // 单引号内原样保留，文字里的单引号写成 '\'' ；expansion=none 使 % 不被展开
        filter.append("expansion=none:text='").append(text.replace("'", "'\\''")).append("'")
                .append(":fontsize=").append(sizeSeekBar.getProgress() + 10)
                .append(String.format(Locale.US, ":fontcolor=white@%.2f:borderw=2:bordercolor=black@%.2f",
                        opacitySeekBar.getProgress() / 100f, opacitySeekBar.getProgress() / 100f))
                .append(':').append(XY[positionSeekBar.getProgress()]);
        // For video, "-c:a copy" keeps the audio stream as it is while the frames are re-encoded
        // with the text; images take no audio option.
        String[] cmd = isImage
                ? new String[]{"-y", "-i", inputPath, "-vf", filter.toString(), outputFile.getAbsolutePath()}
                : new String[]{"-y", "-i", inputPath, "-vf", filter.toString(), "-c:a", "copy", outputFile.getAbsolutePath()};

        // The application context is captured so the toasts still work if the fragment is detached
        // before FFmpeg finishes.
        Context appContext = requireContext().getApplicationContext();
        btnProcess.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        new Thread(() -> {
            // This call blocks until FFmpeg exits, which is why it runs on its own thread.
            FFmpegSession session = FFmpegKit.executeWithArguments(cmd);
            boolean ok = ReturnCode.isSuccess(session.getReturnCode());
            mainHandler.post(() -> {
                // The views are touched only while the fragment is still added; the result toasts
                // below are shown either way.
                if (isAdded()) {
                    btnProcess.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }
                if (!ok) {
                    Toast.makeText(appContext, "添加水印失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A successful return code is still followed by a check of the output file, and
                // each ZeroKBFileHandler outcome gets its own toast. Only a file reported valid is
                // announced to the media store as an image or a video.
                ZeroKBFileHandler.checkAndDeleteZeroKBFile(appContext, outputFile, new ZeroKBFileHandler.ZeroKBFileListener() {
                    @Override
                    public void onZeroKBFileDeleted(File file, boolean success, String message) {
                        Toast.makeText(appContext, "添加水印失败: " + message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onValidFile(File file) {
                        if (isImage) Notice.notifyNewImage(appContext, file);
                        else Notice.notifyNewVideo(appContext, file);
                        Toast.makeText(appContext, "已保存: " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFileNotExists(File file) {
                        Toast.makeText(appContext, "添加水印失败: 文件未生成", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onBatchComplete(int totalFiles, int deletedCount, int validFiles) {
                    }
                });
            });
        }).start();
    }
}
