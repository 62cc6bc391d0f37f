/*
 * Runs user-entered command lines through FFmpegKit and shows the output in a read-only
 * CodeEditor. Commands are stored as a JSON array string in private SharedPreferences. loadCmd and
 * saveCmd read and rewrite the whole array, and the add dialog reloads, appends and saves before
 * an optional exec. exec runs on a single worker thread and posts the log back through a
 * main-thread Handler, which swaps defaultView for logView. destroy must be called to drop pending
 * posts and stop the worker.
 */
package com.welnotra.atool.ui.editor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import io.github.rosemoe.sora.widget.CodeEditor;

import org.json.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * CustomActivity 的指令部分：保存的指令列表（SharedPreferences，重启后仍在）、新增指令对话框、
 * 在工作线程执行指令并把日志显示在 CodeEditor 中、自动换行切换与日志保存。
 */
public class FFmpegEditorDelegate {

    /**
     * The whole command list is stored under one key in this file, as a JSON array of strings.
     */
    private static final String PREFS_NAME = "ffmpeg_commands";
    private static final String KEY_COMMANDS = "commands";

    private final Activity activity;
    private final CodeEditor logEditor;
    private final ProgressBar loadingOverlay;
    private final View defaultView;
    private final View logView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so commands run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public FFmpegEditorDelegate(Activity activity, CodeEditor logEditor, ProgressBar loadingOverlay,
                                View defaultView, View logView) {
        this.activity = activity;
        this.logEditor = logEditor;
        this.loadingOverlay = loadingOverlay;
        this.defaultView = defaultView;
        this.logView = logView;
        // 日志只读
        logEditor.setEditable(false);
    }

    /** 读取保存的指令，返回可修改的列表 */
    public List<String> loadCmd() {
        List<String> list = new ArrayList<>();
        SharedPreferences sp = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            JSONArray array = new JSONArray(sp.getString(KEY_COMMANDS, "[]"));
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (Exception ignored) {
            // 数据损坏时当作没有指令
        }
        return list;
    }

    /**
     * Replaces the stored array with the full given list. apply() writes asynchronously.
     */
    public void saveCmd(List<String> commands) {
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_COMMANDS, new JSONArray(commands).toString())
                .apply();
    }

    /** 新增指令：保存，或保存并执行 */
    public void showAddDialog() {
        View dialogView = View.inflate(activity, R.layout.dialog_ffmpeg_input, null);
        TextInputEditText editText = dialogView.findViewById(R.id.etCommand);
        new MaterialAlertDialogBuilder(activity)
                .setTitle("新增指令")
                .setView(dialogView)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> add(editText, false))
                .setNeutralButton("保存并执行", (dialog, which) -> add(editText, true))
                .show();
    }

    /**
     * Blank input is rejected with a message and nothing is saved. Otherwise the stored list is
     * reloaded, so the saved copy stays authoritative. The command is appended, so duplicates are
     * kept, and it runs only after the save.
     */
    private void add(TextInputEditText editText, boolean run) {
        String command = editText.getText() == null ? "" : editText.getText().toString().trim();
        if (command.isEmpty()) {
            Toast.makeText(activity, "指令不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> commands = loadCmd();
        commands.add(command);
        saveCmd(commands);
        Toast.makeText(activity, "指令已保存", Toast.LENGTH_SHORT).show();
        if (run) exec(command);
    }

    /** 执行指令（不含 ffmpeg），执行期间显示加载圈，结束后切到日志视图 */
    public void exec(String command) {
        // FFmpegKit.execute blocks until the command ends, so it runs on the executor. Only the
        // overlay change happens on the caller's thread.
        loadingOverlay.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            FFmpegSession session = FFmpegKit.execute(command);
            // The log header adds the "ffmpeg" prefix the stored command lacks, followed by the
            // tool output and the return code.
            String log = "$ ffmpeg " + command + "\n\n" + session.getOutput()
                    + "\n返回码: " + session.getReturnCode() + "\n";
            mainHandler.post(() -> {
                // Skips the view updates once the Activity is destroyed, because its views would
                // no longer be on screen.
                if (activity.isDestroyed()) return;
                loadingOverlay.setVisibility(View.GONE);
                defaultView.setVisibility(View.GONE);
                logView.setVisibility(View.VISIBLE);
                logEditor.setText(log);
            });
        });
    }

    public void toggleWordWrap() {
        // Flips the editor's current wrap state, so repeated calls alternate between on and off.
        boolean wrap = !logEditor.isWordwrap();
        logEditor.setWordwrap(wrap);
        Toast.makeText(activity, wrap ? "自动换行: 开" : "自动换行: 关", Toast.LENGTH_SHORT).show();
    }

    /** 日志保存到输出目录：日志_<时间>.txt */
    public void saveLogToFile() {
        // Names use a date and time down to the second. Two saves in the same second write to the
        // same file, and Files.write replaces its contents.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File file = new File(GetProjectCatalogue.getProjectDirectory(), "日志_" + timeStamp + ".txt");
        try {
            Files.write(file.toPath(), logEditor.getText().toString().getBytes(StandardCharsets.UTF_8));
            Toast.makeText(activity, "日志已保存: " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(activity, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes queued log posts. shutdown lets a running command finish but rejects later exec
     * calls.
     */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }
}
