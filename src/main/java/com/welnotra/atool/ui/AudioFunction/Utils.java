/*
 * Static helpers that act on one AudioItem from the audio list: a properties dialog whose rows
 * copy their text when tapped, a rename dialog, a delete confirmation, and a duration probe.
 * Rename and delete change the file on disk first, and only on success update the MediaStore row
 * found by appending the item's id to the external audio content URI, then reload the list through
 * the given AudioListManagement. Each metadata read creates its own MediaMetadataRetriever and
 * releases it in a finally block, whether the read succeeds or fails.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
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
import com.welnotra.atool.ui.AudioListManagement;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class Utils {
    private  static final String TAG = "AudioUtils";
    /**
     * Fills the properties layout from the item's fields and from metadata read from the file
     * itself, then shows it in a dialog with one button that only dismisses it.
     */
    public static void showFileProperties(AudioListManagement.AudioItem item, Context context, LayoutInflater inflater) {
        // 创建属性对话框
        View dialogView = inflater.inflate(R.layout.dialog_audio_properties, null);

        TextView tvFileName = dialogView.findViewById(R.id.tvFileName);
        TextView tvFilePath = dialogView.findViewById(R.id.tvFilePath);
        TextView tvFileSize = dialogView.findViewById(R.id.tvFileSize);
        TextView tvDuration = dialogView.findViewById(R.id.tvDuration);
        TextView tvFormat = dialogView.findViewById(R.id.tvFormat);
        TextView tvSampleRate = dialogView.findViewById(R.id.tvSampleRate);
        TextView tvBitDepth = dialogView.findViewById(R.id.tvBitDepth);


        // 设置基本信息
        tvFileName.setText(item.name);
        tvFilePath.setText(item.path);
        tvFileSize.setText(Formatter.formatFileSize(context, item.size));
        // item.duration is in milliseconds and integer division gives whole seconds, so 125500
        // becomes 125 and displays as "02:05".
        tvDuration.setText(DateUtils.formatElapsedTime(item.duration / 1000));

        // 设置文件格式
        String format = "未知";
        // The format is the text after the last dot, upper-cased, so "song.flac" gives "FLAC"; a
        // name with no dot, or whose only dot is the first character, keeps "未知".
        int dotIndex = item.name.lastIndexOf('.');
        if (dotIndex > 0) {
            format = item.name.substring(dotIndex + 1).toUpperCase();
        }
        tvFormat.setText(format);

        // 获取采样率和比特率信息
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bad path makes setDataSource throw, and a non-numeric bitrate makes parseInt
            // throw; both land in the catch below, which sets both rows to the failure text.
            retriever.setDataSource(item.path);

            // 获取采样率
            String sampleRateString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE);
            if (sampleRateString != null) {
                tvSampleRate.setText(sampleRateString + " Hz");
            } else {
                tvSampleRate.setText("未知");
            }

            // 获取比特率
            String bitrateString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrateString != null) {
                int bitRate = Integer.parseInt(bitrateString);
                // The bitrate is in bits per second and integer-divided to kbps, e.g. 320000 shows
                // as "320 kbps"; the tvBitDepth row holds this bitrate.
                tvBitDepth.setText((bitRate / 1000) + " kbps");
            } else {
                tvBitDepth.setText("未知");
            }
        } catch (Exception e) {
            Log.e(TAG, "获取音频元数据失败", e);
            tvSampleRate.setText("获取失败");
            tvBitDepth.setText("获取失败");
        } finally {
            try {
                // Runs on both the success and the failure path; release() is declared to throw
                // IOException, hence the nested catch.
                retriever.release();
            } catch (IOException e) {
                Log.e(TAG, "释放MediaMetadataRetriever失败", e);
            }
        }

        // 设置点击复制功能
        setupCopyListener(tvFileName, "文件名已复制", context);
        setupCopyListener(tvFilePath, "路径已复制", context);
        setupCopyListener(tvFileSize, "大小已复制", context);
        setupCopyListener(tvDuration, "时长已复制", context);
        setupCopyListener(tvFormat, "格式已复制", context);
        setupCopyListener(tvSampleRate, "采样率已复制", context);
        setupCopyListener(tvBitDepth, "比特率已复制", context);

        new MaterialAlertDialogBuilder(context)
                .setTitle("音频属性")
                .setView(dialogView)
                .setPositiveButton("确定", null)
                .show();
    }

    //复制
    private static void setupCopyListener(TextView textView, String toastMessage,Context context) {
        // Each click replaces the primary clip with a plain-text clip labelled "audio_property",
        // then shows the row's own toast message.
        textView.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("audio_property", textView.getText());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
        });
    }

    //重命名文件
    public static void renameFile(AudioListManagement.AudioItem item, Context context, LayoutInflater inflater, AudioListManagement audioListManagement, Handler refreshHandler, Set<String> successFiles) {
        // Prefills the input with the base name, lets the user edit it, and on confirm renames the
        // file within its directory while keeping the old extension.
        View dialogView = inflater.inflate(R.layout.dialog_rename_file, null);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.inputLayout);
        TextInputEditText etFileName = dialogView.findViewById(R.id.etFileName);

        // 设置当前文件名（不含扩展名）
        String currentName = item.name;
        // Only the part after the last dot is stripped, so "a.b.mp3" is prefilled as "a.b" with
        // the cursor placed at the end.
        int dotIndex = currentName.lastIndexOf('.');
        if (dotIndex > 0) {
            currentName = currentName.substring(0, dotIndex);
        }
        etFileName.setText(currentName);
        etFileName.setSelection(currentName.length());

        // 显示重命名对话框
        new MaterialAlertDialogBuilder(context)
                .setTitle("重命名文件")
                .setView(dialogView)
                .setPositiveButton("确定", (dialog, which) -> {
                    // The confirm button closes the dialog after this listener returns, so each
                    // early return below ends the rename after showing its toast.
                    String newName = etFileName.getText().toString().trim();
                    if (newName.isEmpty()) {
                        Toast.makeText(context, "文件名不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 保持原始扩展名
                    String extension = "";
                    // The extension, dot included, comes from the original name rather than the
                    // input, so typing "x.wav" for "y.mp3" gives "x.wav.mp3".
                    int extIndex = item.name.lastIndexOf('.');
                    if (extIndex > 0) {
                        extension = item.name.substring(extIndex);
                    }

                    String newFullName = newName + extension;
                    File originalFile = new File(item.path);
                    File parentDir = originalFile.getParentFile();

                    if (parentDir == null) {
                        Toast.makeText(context, "无法获取文件目录", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The new file sits in the same directory, so only the name changes.
                    File newFile = new File(parentDir, newFullName);

                    // 检查新文件名是否已存在
                    if (newFile.exists()) {
                        Toast.makeText(context, "文件已存在", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 执行重命名操作
                    if (originalFile.renameTo(newFile)) {
                        // 更新媒体库中的记录
                        ContentResolver resolver = context.getContentResolver();
                        // Both the display name and the DATA path are written to the row matching
                        // item.id; the count returned by update is not checked.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Media.DISPLAY_NAME, newFullName);
                        values.put(MediaStore.Audio.Media.DATA, newFile.getAbsolutePath());

                        Uri uri = ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id);
                        resolver.update(uri, values, null, null);

                        // 通知媒体扫描器
                        Notice.notifyNewMedia(context, newFile);

                        Toast.makeText(context, "重命名成功", Toast.LENGTH_SHORT).show();
                        //加入成功集合
                        successFiles.add(newFile.getAbsolutePath());

                        // 刷新列表
                        refreshHandler.postDelayed(() -> {
                            // 延迟执行刷新操作
                            audioListManagement.loadAudios();
                        }, 500); // 500ms延迟
                    } else {
                        Toast.makeText(context, "重命名失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    //删除文件
    public static void deleteFile(AudioListManagement.AudioItem item, Context context, AudioListManagement audioListManagement, AudioListManagement.AudioItem currentPlayingItem, Runnable onPlayerRelease) {
        // Asks for confirmation; only the positive button deletes anything.
        new MaterialAlertDialogBuilder(context)
                .setTitle("删除文件")
                .setMessage("确定要删除 '" + item.name + "' 吗？此操作无法撤销。")
                .setPositiveButton("删除", (dialog, which) -> {
                    File file = new File(item.path);
                    // The MediaStore row is removed only when the file delete returns true, so a
                    // failed delete leaves both the file and its row in place.
                    if (file.delete()) {
                        // 从媒体库中删除记录
                        ContentResolver resolver = context.getContentResolver();
                        Uri uri = ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id);
                        resolver.delete(uri, null, null);

                        // 如果删除的是正在播放的文件，停止播放
                        if (currentPlayingItem != null && currentPlayingItem.id == item.id) {
                            if (onPlayerRelease != null) {
                                onPlayerRelease.run();
                            }
                        }

                        Toast.makeText(context, "文件已删除", Toast.LENGTH_SHORT).show();

                        // 刷新列表
                        audioListManagement.loadAudios();

                    } else {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** The file's length in milliseconds as the media retriever reads it, or 0 when it can't. */
    public static long getDurationMs(String path) {
        // METADATA_KEY_DURATION is returned as a string of milliseconds; a missing key, an
        // unparsable value or an unreadable path all end in 0.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // Errors from release are swallowed so they never replace the value already
                // returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
