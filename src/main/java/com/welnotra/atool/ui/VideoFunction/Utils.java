/*
 * Shows dialogs for inspecting, renaming and deleting a video described by a VideoItem, then
 * reports outcomes through a FileOperationCallback supplied by the caller. Properties are read
 * from the item's fields and from MediaMetadataRetriever on its path. Rename and delete change the
 * file on disk first and only then update the MediaStore row found by the item's id. A TextWatcher
 * keeps a numeric field to digits with at most one decimal point, and getRealPath resolves a
 * content Uri to a filesystem path.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.R;

import java.io.File;

public class Utils {
    private static final String TAG = "VideoFunctionUtils";

    /**
     * renameFile can call onOperationSuccess and then onRefreshRequested after a rename;
     * deleteFile calls only onRefreshRequested on success; both call onOperationFailed when the
     * disk operation fails.
     */
    public interface FileOperationCallback {
        void onOperationSuccess(String filePath);
        void onOperationFailed();
        void onRefreshRequested();
    }

    /**
     * Each click copies the view's current text, so a field reflects whatever it shows when
     * tapped, including the fallback labels for unknown or failed values.
     */
    private static void setupCopyListener(Context context, TextView textView, String message) {
        textView.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("video_property", textView.getText());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        });
    }

    public static void showFileProperties(Context context, Utils.VideoItem item) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_video_properties, null);

        TextView tvFileName = dialogView.findViewById(R.id.tvFileName);
        TextView tvFilePath = dialogView.findViewById(R.id.tvFilePath);
        TextView tvFileSize = dialogView.findViewById(R.id.tvFileSize);
        TextView tvDuration = dialogView.findViewById(R.id.tvDuration);
        TextView tvFormat = dialogView.findViewById(R.id.tvFormat);
        TextView tvResolution = dialogView.findViewById(R.id.tvResolution);
        TextView tvBitrate = dialogView.findViewById(R.id.tvBitrate);

        tvFileName.setText(item.name);
        tvFilePath.setText(item.path);
        tvFileSize.setText(Formatter.formatFileSize(context, item.size));
        // item.duration is in milliseconds; for example 125000 becomes 125 seconds, which
        // formatElapsedTime shows as "02:05".
        tvDuration.setText(DateUtils.formatElapsedTime(item.duration / 1000));

        // 获取文件格式
        String format = "";
        // Requiring the dot after index 0 means a name like ".hidden" shows no format, while
        // "clip.mp4" shows "MP4".
        int lastDotIndex = item.name.lastIndexOf('.');
        if (lastDotIndex > 0) {
            format = item.name.substring(lastDotIndex + 1).toUpperCase();
        }
        tvFormat.setText(format);

        // 使用MediaMetadataRetriever获取分辨率和码率
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // A bad path, or a bitrate string that Integer.parseInt rejects, lands in the catch, so
        // both resolution and bitrate then read as failed instead of unknown.
        try {
            retriever.setDataSource(item.path);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

            if (width != null && height != null) {
                tvResolution.setText(width + " × " + height);
            } else {
                tvResolution.setText("未知");
            }

            if (bitrate != null) {
                // The metadata bitrate is in bits per second; integer division turns 2500000 into
                // 2500 kbps.
                int bitrateKbps = Integer.parseInt(bitrate) / 1000;
                tvBitrate.setText(bitrateKbps + " kbps");
            } else {
                tvBitrate.setText("未知");
            }
        } catch (Exception e) {
            tvResolution.setText("获取失败");
            tvBitrate.setText("获取失败");
        } finally {
            // release() is called in finally so the retriever is freed on every path; any error it
            // throws is swallowed so the dialog still opens.
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }

        // 添加点击复制功能
        setupCopyListener(context, tvFileName, "文件名已复制");
        setupCopyListener(context, tvFilePath, "路径已复制");
        setupCopyListener(context, tvFileSize, "大小已复制");
        setupCopyListener(context, tvDuration, "时长已复制");
        setupCopyListener(context, tvFormat, "格式已复制");
        setupCopyListener(context, tvResolution, "分辨率已复制");
        setupCopyListener(context, tvBitrate, "比特率已复制");

        // The positive button has no listener and only closes the dialog.
        new MaterialAlertDialogBuilder(context)
                .setTitle("视频属性")
                .setView(dialogView)
                .setPositiveButton("确定", null)
                .show();
    }

    public static void renameFile(Context context, Utils.VideoItem item, Utils.FileOperationCallback callback) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_rename_file, null);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.inputLayout);
        TextInputEditText etFileName = dialogView.findViewById(R.id.etFileName);

        // 提取不包含扩展名的文件名
        String originalName = item.name;
        String nameWithoutExt = originalName;
        // Uses the same dot rule as the properties dialog, so for "a.b.mp4" the editable part is
        // "a.b" and ".mp4" is kept aside.
        int lastDotIndex = originalName.lastIndexOf('.');
        if (lastDotIndex > 0) {
            nameWithoutExt = originalName.substring(0, lastDotIndex);
        }

        etFileName.setText(nameWithoutExt);
        etFileName.setSelection(nameWithoutExt.length()); // 将光标置于文件名末尾

        // 使用 Material Alert Dialog
        new MaterialAlertDialogBuilder(context)
                .setTitle("重命名文件")
                .setView(dialogView)
                .setPositiveButton("确定", (dialog, which) -> {
                    String newName = etFileName.getText().toString().trim();
                    // An empty or whitespace-only name shows a toast and returns without calling
                    // the callback; the dialog still closes, so the user must reopen it.
                    if (newName.isEmpty()) {
                        Toast.makeText(context, "文件名不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 获取扩展名
                    String extension = "";
                    // The extension is re-added from the original name, so the user cannot change
                    // it; names without a valid dot get no extension.
                    if (lastDotIndex > 0) {
                        extension = originalName.substring(lastDotIndex);
                    }

                    String newFullName = newName + extension;
                    File oldFile = new File(item.path);
                    File parentDir = oldFile.getParentFile();

                    if (parentDir == null) {
                        Toast.makeText(context, "无法获取文件目录", Toast.LENGTH_SHORT).show();
                        callback.onOperationFailed();
                        return;
                    }
                    File newFile = new File(parentDir, newFullName);

                    // Refusing an existing target keeps renameTo from replacing another file and
                    // reports it as a failure.
                    if (newFile.exists()) {
                        Toast.makeText(context, "文件已存在", Toast.LENGTH_SHORT).show();
                        callback.onOperationFailed();
                        return;
                    }

                    // MediaStore is updated only after the disk rename succeeds, so a failed
                    // rename leaves the index untouched.
                    if (oldFile.renameTo(newFile)) {
                        // 更新媒体库索引
                        ContentResolver resolver = context.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, newFullName);
                        values.put(MediaStore.MediaColumns.DATA, newFile.getAbsolutePath());
                        // The row is addressed by item.id under the external video collection; the
                        // update's result is not checked, so success is reported even if no row
                        // matched.
                        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.id);
                        resolver.update(uri, values, null, null);

                        // 通知媒体扫描器
                        Notice.notifyNewMedia(context, newFile);

                        Toast.makeText(context, "重命名成功", Toast.LENGTH_SHORT).show();
                        callback.onOperationSuccess(newFile.getAbsolutePath());
                        callback.onRefreshRequested();
                    } else {
                        Toast.makeText(context, "重命名失败", Toast.LENGTH_SHORT).show();
                        callback.onOperationFailed();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Nothing happens until the user confirms with the delete button; cancel does nothing and
     * fires no callback.
     */
    public static void deleteFile(Context context, Utils.VideoItem item, Utils.FileOperationCallback callback) {
        new MaterialAlertDialogBuilder(context)
                .setTitle("删除文件")
                .setMessage("确定要删除 '" + item.name + "' 吗？此操作无法撤销。")
                .setPositiveButton("删除", (dialog, which) -> {
                    File file = new File(item.path);
                    // The MediaStore row is removed only when the file itself was deleted, and the
                    // delete's row count is not checked.
                    if (file.delete()) {
                        // 从媒体库中删除
                        ContentResolver resolver = context.getContentResolver();
                        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.id);
                        resolver.delete(uri, null, null);

                        Toast.makeText(context, "文件已删除", Toast.LENGTH_SHORT).show();
                        callback.onRefreshRequested();
                    } else {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                        callback.onOperationFailed();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Attach with addTextChangedListener on the same editText passed here, since a rejected edit
     * is undone by writing back into that view.
     */
    public static class NumberTextWatcher implements TextWatcher {
        private final TextInputEditText editText;
        private String previousText = "";

        public NumberTextWatcher(TextInputEditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Holds the text as it was before the current edit, which is what a rejected edit is
            // rolled back to.
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // 允许数字和最多一个小数点
            if (text.isEmpty()) return;
            // The pattern accepts "", "12", "12.", ".5" and "12.5" but rejects "1.2.3" or "12a".
            if (!text.matches("^\\d*\\.?\\d*$")) {
                // 恢复到上一次有效的文本
                editText.setText(previousText);
                editText.setSelection(previousText.length());
            } else {
                previousText = text;
            }
        }
    }

    /**
     * Returns null when the query yields no cursor, no rows, or throws, including when the DATA
     * column is missing.
     */
    public static String getRealPath(Context context, Uri fileUri) {
        String realPath = null;
        String[] projection = { MediaStore.Video.Media.DATA };
        try (Cursor cursor = context.getContentResolver().query(fileUri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                realPath = cursor.getString(column_index);
            }
        } catch (Exception ignored) {}
        return realPath;
    }

    /**
     * Mutable holder for one video row; id is the MediaStore id used to build content Uris, and
     * path is the filesystem path used for File operations and metadata.
     */
    public static class VideoItem {
        public long id;
        public String name;
        public long size;
        public long duration;
        public long date;
        public String path;
        /**
         * Not set by the constructor, so every new item starts unchecked.
         */
        public boolean checked;

        public VideoItem(long id, String name, long size, long duration, long date, String path) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.duration = duration;
            this.date = date;
            this.path = path;
        }
    }
}
