/*
 * Reverses a chosen time range of each selected audio file and writes the results to the project
 * directory. show() builds one range slider per file, and the sliders fill startSecs and endSecs.
 * The confirm button calls startPlayBack, which runs the files one after another on a
 * single-thread executor and logs to a progress dialog on the main thread. The progress dialog
 * cannot be closed until onAllDone runs; closing it then hands the collected output paths to the
 * listener.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 音频倒放：每个文件选择要倒放的时间段，逐个在后台线程倒放，
 * 输出 项目目录/倒放_时间_原始名称.原扩展名，完成后把成功的路径交给监听器。
 */
public class AudioPlayBackDialog {

    private final Context context;
    private final List<String> filePaths;
    /**
     * 与 filePaths 平行：每个文件的倒放区间（秒），endSecs 为 0 表示直到结尾
     */
    private final float[] startSecs;
    /**
     * Both arrays start at 0 for every file, so a file whose slider is never moved is reversed in
     * full.
     */
    private final float[] endSecs;

    private OnPlayBackCompleteListener completeListener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> successPaths = new ArrayList<>();
    /**
     * With a single worker, files are processed strictly in list order and one FFmpeg session runs
     * at a time.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    private TextView progressTvLog;
    private ScrollView progressScroll;
    private AlertDialog progressDialog;

    public interface OnPlayBackCompleteListener {
        void onPlayBackComplete(List<String> successPaths);
    }

    public AudioPlayBackDialog(Context context, List<String> filePaths) {
        this.context = context;
        this.filePaths = filePaths;
        startSecs = new float[filePaths.size()];
        endSecs = new float[filePaths.size()];
    }

    public void setOnPlayBackCompleteListener(OnPlayBackCompleteListener listener) {
        this.completeListener = listener;
    }

    public void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_audio_playback, null);
        LinearLayout containerLayout = view.findViewById(R.id.containerLayout);
        setupFileViews(containerLayout);

        new MaterialAlertDialogBuilder(context)
                .setTitle("请为每个音频设置倒放区间")
                .setView(view)
                .setPositiveButton("开始倒放", (dialog, which) -> startPlayBack())
                .setNegativeButton("取消", null)
                .show();
    }

    private void setupFileViews(LinearLayout containerLayout) {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < filePaths.size(); i++) {
            final int index = i;
            View fileView = inflater.inflate(R.layout.item_audio_playback, containerLayout, false);
            TextView tvFileName = fileView.findViewById(R.id.tvFileName);
            TextView tvTimeRange = fileView.findViewById(R.id.tvTimeRange);
            RangeSlider slider = fileView.findViewById(R.id.rangeSlider);

            tvFileName.setText(new File(filePaths.get(i)).getName());
            // 默认整段倒放；读不到时长时滑块只有 0.1 秒，区间按整段处理
            float durSec = Utils.getDurationMs(filePaths.get(i)) / 1000f;
            slider.setValueFrom(0f);
            slider.setValueTo(Math.max(durSec, 0.1f));
            slider.setValues(0f, Math.max(durSec, 0.1f));
            tvTimeRange.setText(String.format(Locale.getDefault(), "倒放区间: 0.0 - %.1f 秒", durSec));
            slider.addOnChangeListener((s, value, fromUser) -> {
                List<Float> values = s.getValues();
                startSecs[index] = values.get(0);
                // 选到结尾时仍按"直到结尾"处理
                endSecs[index] = values.get(1) >= s.getValueTo() ? 0f : values.get(1);
                tvTimeRange.setText(String.format(Locale.getDefault(), "倒放区间: %.1f - %.1f 秒",
                        values.get(0), values.get(1)));
            });

            containerLayout.addView(fileView);
            // A 16-pixel spacer goes between entries but not after the last one.
            if (i < filePaths.size() - 1) {
                View separator = new View(context);
                separator.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 16));
                containerLayout.addView(separator);
            }
        }
    }

    private void startPlayBack() {
        successPaths.clear();
        showProgressDialog();
        // The dialog is shown before the worker starts, so progressTvLog already exists when the
        // first log line is posted.
        executorService.execute(() -> {
            int total = filePaths.size();
            appendLog("开始批量倒放 " + total + " 个文件");
            for (int i = 0; i < total; i++) {
                final int index = i;
                // The per-file title update is posted before that file's FFmpeg run blocks the
                // worker.
                mainHandler.post(() -> {
                    if (progressDialog != null) {
                        progressDialog.setTitle("音频倒放中 (" + (index + 1) + "/" + total + ")");
                    }
                });
                String out = reverseAudio(filePaths.get(i), startSecs[i], endSecs[i]);
                if (out != null) {
                    successPaths.add(out);
                    appendLog("文件 " + (i + 1) + "/" + total + " 倒放成功");
                } else {
                    appendLog("文件 " + (i + 1) + "/" + total + " 倒放失败");
                }
            }
            // onAllDone is posted after all log lines from the loop, so the finish state appears
            // after the last message.
            mainHandler.post(this::onAllDone);
        });
    }

    /**
     * 倒放单个文件（在工作线程中同步执行），成功返回输出路径，失败返回 null
     */
    private String reverseAudio(String path, float startSec, float endSec) {
        try {
            File outDir = new File(GetProjectCatalogue.getProjectDirectory());
            if (!outDir.exists() && !outDir.mkdirs()) {
                appendLog("无法创建输出目录");
                return null;
            }
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            String baseName = dot > 0 ? name.substring(0, dot) : name;
            // A name with no dot, or only a leading dot, keeps the whole name as base and gets
            // ".mp3".
            String ext = dot > 0 ? name.substring(dot) : ".mp3";
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File outFile = new File(outDir, "倒放_" + time + "_" + baseName + ext);

            List<String> args = new ArrayList<>();
            args.add("-y");
            args.add("-ss");
            // "-ss" and "-to" come before "-i", so they are input options that cut the source
            // before reversing. The 30 s example with 5–20 gives "-ss 5.000 -to 20.000". When
            // endSec is 0 or not after the start, "-to" is omitted and the cut runs to the end.
            // Locale.US keeps a decimal dot.
            args.add(String.format(Locale.US, "%.3f", startSec));
            if (endSec > startSec) {
                args.add("-to");
                args.add(String.format(Locale.US, "%.3f", endSec));
            }
            args.add("-i");
            args.add(path);
            // 只保留音频流（去掉封面），areverse 会把整段解码数据缓存在内存中
            args.add("-vn");
            args.add("-af");
            args.add("areverse");
            args.add(outFile.getAbsolutePath());
            appendLog("FFmpeg 命令: " + String.join(" ", args));

            FFmpegSession session = FFmpegKit.executeWithArguments(args.toArray(new String[0]));
            // Success needs both a success return code and a non-empty output file.
            if (ReturnCode.isSuccess(session.getReturnCode()) && outFile.exists() && outFile.length() > 0) {
                Notice.notifyNewAudio(context, outFile);
                appendLog("输出: " + outFile.getAbsolutePath());
                return outFile.getAbsolutePath();
            }
            // On failure, any output file left behind is passed to ZeroKBFileHandler with no
            // listener.
            ZeroKBFileHandler.checkAndDeleteZeroKBFile(context, outFile, null);
            appendLog("倒放失败 返回码=" + session.getReturnCode());
        } catch (Exception e) {
            appendLog("异常: " + e.getMessage());
        }
        return null;
    }

    private void onAllDone() {
        if (progressDialog == null) return;
        progressDialog.setTitle("倒放完成");
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("关闭");
        progressDialog.setCancelable(true);
        // 关闭进度对话框时把结果交给监听器（传副本）
        progressDialog.setOnDismissListener(dialog -> {
            if (completeListener != null) {
                completeListener.onPlayBackComplete(new ArrayList<>(successPaths));
            }
        });
        // The button keeps its own listener, so dismissing must be done here; the dismiss then
        // fires the listener above.
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> progressDialog.dismiss());
    }

    private void showProgressDialog() {
        progressTvLog = new TextView(context);
        progressTvLog.setTextIsSelectable(true);
        progressTvLog.setPadding(48, 32, 48, 32);
        progressTvLog.setTextSize(14);
        progressScroll = new ScrollView(context);
        progressScroll.addView(progressTvLog);

        progressDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("音频倒放中 (" + filePaths.size() + " 个文件)")
                .setView(progressScroll)
                .setCancelable(false)
                .setPositiveButton("请稍候", null)
                .show();
        progressDialog.setCanceledOnTouchOutside(false);
        // 处理中点按钮不关闭对话框
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { });
    }

    /**
     * 可在任意线程调用
     */
    private void appendLog(String message) {
        // Posting to the main handler makes the view update safe from the worker thread. The
        // scroll is posted once more so it runs after the new line has been laid out.
        mainHandler.post(() -> {
            if (progressTvLog != null) {
                progressTvLog.append(message + "\n");
                progressScroll.post(() -> progressScroll.fullScroll(ScrollView.FOCUS_DOWN));
            }
        });
    }
}
