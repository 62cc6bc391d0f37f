/*
 * Hosts a screen that switches between a default view and a log view backed by a CodeEditor, and
 * hands command storage, running, log wrapping and log saving to an FFmpegEditorDelegate built in
 * onCreate. The add button opens a list dialog of saved command strings from delegate.loadCmd().
 * Tapping an item passes it to delegate.exec, the edit button opens showEditDialog, and a long
 * press deletes it and writes the list back with delegate.saveCmd. The help button fills the log
 * view with a bundled asset text. The saved theme is applied from SharedPreferences before any
 * view is created.
 */
package com.welnotra.atool.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.Preferences.PreferencesDialogFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.editor.FFmpegEditorDelegate;

import io.github.rosemoe.sora.widget.CodeEditor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * In this class only one of defaultView and logView is visible at a time: every handler that
 * switches them sets one to VISIBLE and the other to GONE.
 */
public class CustomActivity extends AppCompatActivity {

    private FFmpegEditorDelegate delegate;
    private View defaultView;
    private View logView;
    private CodeEditor logEditor;
    private static final String PREFS_NAME = "theme_prefs";
    private static final String THEME_KEY = "current_theme";
    private static final String DEFAULT_THEME = "Indigo";
    /**
     * Kept as a field so the adapter's click, edit and delete handlers and onDestroy can dismiss
     * the list dialog; it is reassigned on each showCommandListDialog call.
     */
    private AlertDialog commandListDialog;//当长按删除指令时,隐藏dialog
    private ImageButton btnHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and setContentView, because a theme set after
        // the views are inflated does not restyle them.
        applySavedTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom);

        defaultView = findViewById(R.id.defaultView);
        logView  = findViewById(R.id.logView);
        logEditor = findViewById(R.id.tvLog);
        btnHelp = findViewById(R.id.btnHelp);
        // The screen starts on the default view with the log view hidden.
        defaultView.setVisibility(View.VISIBLE);
        logView.setVisibility(View.GONE);

        // 把 View 交给 Delegate
        delegate = new FFmpegEditorDelegate(
                this,
                logEditor,
                findViewById(R.id.loadingOverlay),
                defaultView,      // Activity 自己的按钮视图
                logView
        );

        // With no saved commands this opens the add dialog directly instead of an empty list.
        findViewById(R.id.btnAddDefault).setOnClickListener(v -> showCommandListDialog());
        btnHelp.setOnClickListener                          (v -> showVersionInfo());
        // Closing the log only swaps visibility; the editor keeps its text until the next setText.
        findViewById(R.id.btnCloseLog).setOnClickListener   (v -> {
            defaultView.setVisibility(View.VISIBLE);
            logView.setVisibility(View.GONE);
        });
        findViewById(R.id.btnToggleWrap).setOnClickListener (v -> delegate.toggleWordWrap());
        findViewById(R.id.btnSaveLog).setOnClickListener    (v -> delegate.saveLogToFile());


    }

    /**
     * Each call reloads the list from the delegate and builds a fresh adapter and dialog, so edits
     * saved elsewhere show up when the dialog is reopened.
     */
    public void showCommandListDialog() {
        List<String> commandList = delegate.loadCmd();
        if (commandList.isEmpty()) {
            // 直接用委托里的方法
            delegate.showAddDialog();
            return;
        }
        // 有数据 → 显示指令列表
        View dialogView = View.inflate(CustomActivity.this, R.layout.dialog_command_list, null);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter holds the same List instance that loadCmd returned, so deletions change it
        // in place before it is passed back to saveCmd.
        CommandAdapter adapter = new CommandAdapter(commandList);
        recyclerView.setAdapter(adapter);

        // The neutral "新增" button hands off to the delegate's add dialog, and AlertDialog buttons
        // close their dialog by default, so the list is not refreshed afterwards.
        commandListDialog = new MaterialAlertDialogBuilder(this)
                .setTitle("选择指令")
                .setView(dialogView)
                .setNeutralButton("新增", (unused, i) -> delegate.showAddDialog())
                .setNegativeButton("取消", null)
                .create();

        commandListDialog.show();
    }

    /**
     * Reads the asset welnotra_version.txt line by line into one string, appending a newline after
     * every line including the last, and shows it in the log editor. An IOException puts its
     * message in the same log view instead, so the help button always ends on the log view.
     */
    private void showVersionInfo() {
        try {
            InputStream inputStream = getAssets().open("welnotra_version.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            reader.close();

            // 切换到日志视图
            defaultView.setVisibility(View.GONE);
            logView.setVisibility(View.VISIBLE);
            logEditor.setText(content.toString());
        } catch (IOException e) {
            e.printStackTrace();
            defaultView.setVisibility(View.GONE);
            logView.setVisibility(View.VISIBLE);
            logEditor.setText("无法读取版本信息: " + e.getMessage());
        }
    }

    private class CommandAdapter extends RecyclerView.Adapter<CommandAdapter.CommandViewHolder> {
        /**
         * Removals here change the list that is later saved.
         */
        private List<String> commands;

        public CommandAdapter(List<String> commands) {
            this.commands = commands;
        }

        @Override
        public CommandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_command, parent, false);
            return new CommandViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CommandViewHolder holder, int position) {
            // command and position are captured when the row is bound; notifyItemRemoved does not
            // rebind the rows below, so after a deletion their captured position can be off by
            // one, which is why the edit and delete handlers re-read getAdapterPosition.
            String command = commands.get(position);
            holder.textView.setText(command);
            // Tapping a row passes the stored command string unchanged to the delegate and then
            // closes the list.
            holder.itemView.setOnClickListener(v -> {
                delegate.exec(command);
                if (commandListDialog != null && commandListDialog.isShowing()) {
                    commandListDialog.dismiss();
                }
            });
            holder.btnEdit.setOnClickListener(v -> {
                // Example: with [a, b, c], deleting a moves b from position 1 to 0; b's captured
                // position stays 1 but getAdapterPosition returns 0, so the edit targets the right
                // slot. The bound position is used only when the holder has no adapter position.
                int currentPos = holder.getAdapterPosition();
                showEditDialog(currentPos == RecyclerView.NO_POSITION ? position : currentPos, command);
                // 关闭当前的指令列表对话框
                if (commandListDialog != null && commandListDialog.isShowing()) {
                    commandListDialog.dismiss();
                }
            });

            // 长按删除
            holder.itemView.setOnLongClickListener(v -> {
                // The position is looked up when the user confirms, not when the long press
                // starts, since the list can change in between.
                new MaterialAlertDialogBuilder(CustomActivity.this)
                        .setTitle("删除指令")
                        .setMessage("确定要删除这条指令吗？")
                        .setPositiveButton("删除", (dialog, which) -> {
                            int pos = holder.getAdapterPosition();
                            // NO_POSITION means the row is no longer tied to an adapter position;
                            // then nothing is removed or saved.
                            if (pos != RecyclerView.NO_POSITION) {
                                // 从数据列表中删除
                                commands.remove(pos);
                                // 通知适配器数据已改变
                                notifyItemRemoved(pos);
                                // 保存更新后的指令列表
                                delegate.saveCmd(commands);
                                Toast.makeText(CustomActivity.this, "指令已删除", Toast.LENGTH_SHORT).show();

                                // 如果列表为空，关闭对话框
                                if (commands.isEmpty() && commandListDialog != null && commandListDialog.isShowing()) {
                                    // After the last command is deleted the list dialog closes;
                                    // reopening it then goes straight to the add dialog.
                                    commandListDialog.dismiss();
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                return true; // 长按事件已处理
            });
        }

        @Override
        public int getItemCount() {
            return commands.size();
        }

        /**
         * Holds the command text view and edit button, looked up once per inflated item_command
         * row.
         */
        class CommandViewHolder extends RecyclerView.ViewHolder {
           TextView textView;
           ImageButton btnEdit;
            public CommandViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.tvCommand);
                btnEdit = itemView.findViewById(R.id.btnEdit);
            }
        }
    }

    private void applySavedTheme() {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String themeName = sp.getString(THEME_KEY, DEFAULT_THEME);
        // A theme name missing from THEME_MAP falls back to the Indigo style, matching the default
        // stored name.
        int themeRes = PreferencesDialogFragment.THEME_MAP.getOrDefault(themeName, R.style.AppTheme_Indigo);
        setTheme(themeRes);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // delegate is null only if onCreate did not reach its construction.
        if (delegate != null) {
            delegate.destroy();
        }
        // 如果对话框还在显示，关闭它
        if (commandListDialog != null && commandListDialog.isShowing()) {
            // Dismissing here keeps a showing dialog from outliving the destroyed activity window.
            commandListDialog.dismiss();
        }
    }

    /**
     * position indexes the list as stored by the delegate, not the adapter's copy; each button
     * reloads the stored list and replaces the entry at that index.
     */
    private void showEditDialog(int position, String originalCommand) {
        View dialogView = View.inflate(this, R.layout.dialog_ffmpeg_input, null);
        TextInputLayout tilCommand = dialogView.findViewById(R.id.textInputLayout);
        TextInputEditText editText = dialogView.findViewById(R.id.etCommand);

        // 预填充原有指令
        editText.setText(originalCommand);

        new MaterialAlertDialogBuilder(this)
                .setTitle("编辑指令")
                .setView(dialogView)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> {
                    // Save writes only a non-empty, changed command; a blank or unchanged entry
                    // closes the dialog with nothing saved.
                    String newCommand = editText.getText().toString().trim();
                    if (!newCommand.isEmpty() && !newCommand.equals(originalCommand)) {
                        // 更新指定位置的指令
                        List<String> currentCommands = delegate.loadCmd();
                        // If the stored list has shrunk to position or fewer entries, the edit is
                        // dropped silently; on success the list dialog is rebuilt from storage so
                        // it shows the new text.
                        if (position < currentCommands.size()) {
                            currentCommands.set(position, newCommand);
                            delegate.saveCmd(currentCommands);
                            Toast.makeText(this, "指令已更新", Toast.LENGTH_SHORT).show();
                            // 重新显示指令列表
                            showCommandListDialog();
                        }
                    }
                })
                .setNeutralButton("保存并执行", (dialog, which) -> {
                    String newCommand = editText.getText().toString().trim();
                    // Unlike Save, this path saves and runs the command even when the text is
                    // unchanged, and does not reopen the list dialog.
                    if (!newCommand.isEmpty()) {
                        // 更新指定位置的指令
                        List<String> currentCommands = delegate.loadCmd();
                        if (position < currentCommands.size()) {
                            currentCommands.set(position, newCommand);
                            delegate.saveCmd(currentCommands);
                            Toast.makeText(this, "指令已更新", Toast.LENGTH_SHORT).show();
                            // 执行更新后的指令
                            delegate.exec(newCommand);
                        }
                    }
                })
                .show();
    }

}
