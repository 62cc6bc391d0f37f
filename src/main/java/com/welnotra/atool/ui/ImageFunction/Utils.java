/*
 * Shows Material dialogs for renaming, deleting and inspecting an image list entry, and does the
 * file and MediaStore work behind them. The show*Dialog methods only collect the user's choice and
 * pass it to a RenameCallback or DeleteCallback. The caller then runs renameImageFile or
 * deleteImageFile, which change the disk and the media row found by the item's id.
 * containsInvalidChars drives live checking of the rename field, and copyToClipboard backs the
 * tap-to-copy fields of the properties dialog.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListAdapter;

import java.io.File;

public class Utils {
    private static final String TAG = "ImageFunctionUtils";

    public static void showRenameDialog(Context context, ImageListAdapter.ImageItem imageItem, RenameCallback callback) {
        // 创建重命名对话框
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_rename_file, null);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.inputLayout);
        TextInputEditText etFileName = dialogView.findViewById(R.id.etFileName);

        // Only the part before the last dot is edited, so "photo.jpg" shows "photo"; dotIndex > 0
        // keeps a leading-dot name such as ".nomedia" whole.
        String originalName = imageItem.name;
        String baseName = originalName;
        int dotIndex = originalName.lastIndexOf('.');
        if (dotIndex > 0) {
            baseName = originalName.substring(0, dotIndex);
        }

        // The text is set before the watcher is attached, so the prefilled name raises no error
        // and the layout starts with a null error.
        etFileName.setText(baseName);

        etFileName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            // Rechecks the trimmed text on every edit; the error it sets or clears is what the
            // positive button later reads to accept or reject the name.
            @Override
            public void afterTextChanged(Editable editable) {
                String fileName = editable.toString().trim();
                if (fileName.isEmpty()) {
                    inputLayout.setError("文件名不能为空");
                } else if (containsInvalidChars(fileName)) {
                    inputLayout.setError("文件名包含非法字符");
                } else {
                    inputLayout.setError(null);
                }
            }
        });

        new MaterialAlertDialogBuilder(context)
                .setTitle("重命名图片")
                .setView(dialogView)
                .setPositiveButton("确定", (dialog, which) -> {
                    String newName = etFileName.getText().toString().trim();
                    // Accepts only a non-empty name with no current field error. The callback gets
                    // the bare base name, and renameImageFile adds the extension back. The dialog
                    // closes either way, so a rejected name is reported in a separate error
                    // dialog.
                    if (!newName.isEmpty() && inputLayout.getError() == null) {
                        callback.onRenameConfirmed(imageItem, newName);
                    } else {
                        if (newName.isEmpty()) {
                            showDialog(context, "错误", "文件名不能为空");
                        } else {
                            showDialog(context, "错误", "文件名包含非法字符");
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Returns the new absolute path, or null when the target name exists, the rename fails or an
     * exception is thrown. The extension comes from the item name, not the path, so "photo.jpg"
     * renamed to "beach" becomes "beach.jpg" in the same folder.
     */
    public static String renameImageFile(Context context, ImageListAdapter.ImageItem imageItem, String newName) {
        try {
            // 生成新文件路径
            File originalFile = new File(imageItem.path);
            String extension = "";
            int dotIndex = imageItem.name.lastIndexOf('.');
            if (dotIndex > 0) {
                extension = imageItem.name.substring(dotIndex);
            }

            String newFileName = newName + extension;
            File newFile = new File(originalFile.getParent(), newFileName);

            // 检查新文件名是否已存在
            if (newFile.exists()) {
                // An existing file with the target name is never overwritten.
                return null;
            }

            // 重命名文件
            if (originalFile.renameTo(newFile)) {
                // 更新媒体库
                ContentResolver resolver = context.getContentResolver();
                // The old media row, found by the item id, is removed only after the file has
                // moved, and the new file is then handed to Notice.notifyNewImage.
                resolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageItem.id), null, null);

                // 通知媒体库更新
                Notice.notifyNewImage(context, newFile);

                return newFile.getAbsolutePath();
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "重命名文件失败", e);
            return null;
        }
    }

    public static void showDeleteDialog(Context context, ImageListAdapter.ImageItem imageItem, DeleteCallback callback) {
        new MaterialAlertDialogBuilder(context)
                .setTitle("删除")
                .setMessage("确定要删除图片 \"" + imageItem.name + "\" 吗？")
                .setPositiveButton("删除", (dialog, which) -> callback.onDeleteConfirmed(imageItem))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Removes the media row only when the file delete succeeded, so a failed delete leaves the
     * entry in place; returns false on failure or exception.
     */
    public static boolean deleteImageFile(Context context, ImageListAdapter.ImageItem imageItem) {
        try {
            File file = new File(imageItem.path);
            if (file.delete()) {
                // 从媒体库删除
                ContentResolver resolver = context.getContentResolver();
                resolver.delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageItem.id), null, null);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "删除文件失败", e);
            return false;
        }
    }

    public static void showPropertiesDialog(Context context, ImageListAdapter.ImageItem imageItem) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_image_properties, null);

        TextView tvFileName = dialogView.findViewById(R.id.tvFileName);
        TextView tvFilePath = dialogView.findViewById(R.id.tvFilePath);
        TextView tvFileSize = dialogView.findViewById(R.id.tvFileSize);
        TextView tvFormat = dialogView.findViewById(R.id.tvFormat);
        TextView tvResolution = dialogView.findViewById(R.id.tvResolution);
        TextView tvDate = dialogView.findViewById(R.id.tvDate);

        tvFileName.setText(imageItem.name);
        tvFilePath.setText(imageItem.path);
        tvFileSize.setText(Formatter.formatFileSize(context, imageItem.size));

        // 获取文件后缀
        String extension = imageItem.name.contains(".") ? imageItem.name.substring(imageItem.name.lastIndexOf('.') + 1).toUpperCase() : "";
        // The format is the text after the last dot, upper-cased, so "photo.jpeg" shows "JPEG" and
        // a name without a dot shows an empty format.
        tvFormat.setText(extension);

        tvResolution.setText(imageItem.width + " × " + imageItem.height);
        // The stored date is passed as milliseconds and shown relative to now, such as "3 days
        // ago".
        tvDate.setText(DateUtils.getRelativeTimeSpanString(imageItem.date));

        // 复制功能
        View.OnClickListener copyListener = v -> {
            // Each field copies exactly the text it displays, so size and date copy the formatted
            // strings, not the raw numbers.
            TextView textView = (TextView) v;
            String text = textView.getText().toString();
            copyToClipboard(context, text);
            Toast.makeText(context, "已复制：" + text, Toast.LENGTH_SHORT).show();
        };

        tvFileName.setOnClickListener(copyListener);
        tvFilePath.setOnClickListener(copyListener);
        tvFileSize.setOnClickListener(copyListener);
        tvFormat.setOnClickListener(copyListener);
        tvResolution.setOnClickListener(copyListener);
        tvDate.setOnClickListener(copyListener);

        new MaterialAlertDialogBuilder(context)
                .setTitle("图片属性")
                .setView(dialogView)
                .setPositiveButton("确定", null)
                .show();
    }

    private static void copyToClipboard(Context ctx, String text) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("Label", text));
    }

    public static void showDialog(Context context, String title, String message) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * True when the trimmed name holds any of / \ : * ? " < > |.
     */
    private static boolean containsInvalidChars(String fileName) {
        return fileName.contains("/") || fileName.contains("\\") ||
                fileName.contains(":") || fileName.contains("*") ||
                fileName.contains("?") || fileName.contains("\"") ||
                fileName.contains("<") || fileName.contains(">") ||
                fileName.contains("|");
    }

    /**
     * Receives the item and the checked base name without its extension.
     */
    public interface RenameCallback {
        void onRenameConfirmed(ImageListAdapter.ImageItem imageItem, String newName);
    }

    /**
     * Called only when the delete button is pressed; cancel calls nothing.
     */
    public interface DeleteCallback {
        void onDeleteConfirmed(ImageListAdapter.ImageItem imageItem);
    }
}
