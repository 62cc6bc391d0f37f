/*
 * Shows a dialog for creating silent audio and runs the encode in the background.
 * showGenerateDialog reads duration, sample rate, channel layout and format from the dialog and
 * rejects durations that are not positive. generate feeds those values to FFmpeg's anullsrc source
 * and writes the file into the project directory. On success it starts a media scan through
 * Notice; on failure it removes any empty output. Either way a toast reports the result on the
 * main thread.
 */
package com.welnotra.atool.MinorFeature;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 空白音频生成：按时长、采样率、声道和格式生成一段静音，
 * 输出 项目目录/空白音频_时间_时长s.格式
 */
public class BlankAudio {

    public static void showGenerateDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_define_audio, null);
        TextInputEditText etDuration = view.findViewById(R.id.editTextInput);
        Spinner spSampleRate = view.findViewById(R.id.spSampleRate);
        RadioGroup rgChannels = view.findViewById(R.id.rgAudio);
        Spinner spFormat = view.findViewById(R.id.spFormat);
        // 默认 44100 Hz
        spSampleRate.setSelection(3);

        new MaterialAlertDialogBuilder(context)
                .setTitle("生成空白音频")
                .setView(view)
                .setPositiveButton("生成", (dialog, which) -> {
                    // Empty or unparseable text becomes 0, which the check below rejects with a
                    // prompt.
                    String text = etDuration.getText() == null ? "" : etDuration.getText().toString().trim();
                    double seconds;
                    try {
                        seconds = Double.parseDouble(text);
                    } catch (NumberFormatException e) {
                        seconds = 0;
                    }
                    if (seconds <= 0) {
                        Toast.makeText(context, "请输入有效的时长（秒）", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // sample_rate_values must list its entries in the same order as the spinner's
                    // items, because the selected position indexes it.
                    String sampleRate = context.getResources()
                            .getStringArray(R.array.sample_rate_values)[spSampleRate.getSelectedItemPosition()];
                    // Any choice other than the stereo button, including no choice, yields mono.
                    String layout = rgChannels.getCheckedRadioButtonId() == R.id.radioStereo ? "stereo" : "mono";
                    // The trimmed text is passed on, not the parsed number, so "2.5" appears as
                    // typed in both the -t option and the file name.
                    generate(context, text, sampleRate, layout, spFormat.getSelectedItem().toString());
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void generate(Context context, String seconds, String sampleRate, String layout, String format) {
        // Created on the calling main thread so the worker can post its toasts there.
        Handler handler = new Handler(Looper.getMainLooper());
        Toast.makeText(context, "正在生成空白音频...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            File outDir = new File(GetProjectCatalogue.getProjectDirectory());
            // A missing directory is created, and if that fails the thread stops before FFmpeg
            // runs.
            if (!outDir.exists() && !outDir.mkdirs()) {
                handler.post(() -> Toast.makeText(context, "无法创建输出目录", Toast.LENGTH_SHORT).show());
                return;
            }
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // E.g. duration "3" and format "wav" give 空白音频_ plus the timestamp plus _3s.wav.
            File outFile = new File(outDir, "空白音频_" + time + "_" + seconds + "s." + format);
            // 编码器由扩展名决定（mp3/wav/flac/aac/m4a/ogg）
            FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{
                    "-y", "-f", "lavfi", "-i", "anullsrc=r=" + sampleRate + ":cl=" + layout,
                    "-t", seconds, outFile.getAbsolutePath()});
            // Both a successful return code and a non-empty file are required before the result is
            // announced.
            boolean ok = ReturnCode.isSuccess(session.getReturnCode()) && outFile.exists() && outFile.length() > 0;
            if (ok) {
                Notice.notifyNewAudio(context, outFile);
            } else {
                // No listener is passed, so an empty file, if one exists, is deleted without any
                // report.
                ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outFile, null);
            }
            handler.post(() -> Toast.makeText(context,
                    ok ? "空白音频已生成: " + outFile.getName() : "生成失败", Toast.LENGTH_SHORT).show());
        }).start();
    }
}
