/*
 * Edits an audio file's tags and cover art by writing a tagged copy with FFmpeg stream copy,
 * leaving the source untouched. The file arrives as a fragment argument. Its lowercase extension
 * becomes format, which decides whether the cover controls work and how the output is named. When
 * the view is created, a background thread reads the existing tags with FFprobe and extracts any
 * embedded picture, then fills the six fields on the main thread. Saving asks for a name, builds
 * an FFmpeg argument list from the fields and the cover state, and runs it off the main thread. On
 * success it passes the output path to the listener and leaves the screen.
 */
package com.welnotra.atool.MinorFeature;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * 音频元数据编辑：显示并修改标题、艺术家、专辑、年份、流派、备注和封面，
 * 用 FFmpeg 流复制写出带新标签的副本到项目目录。
 */
public class AudioMetaDataFragment extends Fragment {
    private static final String TAG = "AudioMetaDataFragment";
    private static final String ARG_FILE = "file";

    // FFmpeg 标签名，与输入框一一对应
    private static final String[] KEYS = {"title", "artist", "album", "date", "genre", "comment"};
    // 能嵌入封面的格式
    private static final List<String> COVER_FORMATS = Arrays.asList("mp3", "flac", "m4a");

    /**
     * Source audio file taken from the arguments in onCreate; null when no arguments were
     * supplied.
     */
    private File file;
    /**
     * Lowercase extension without the dot, e.g. "Song.FLAC" gives "flac"; it stays empty for names
     * with no dot or with only a leading dot such as ".mp3".
     */
    private String format = "";
    private OnMetadataSuccessListener listener;
    /**
     * Posts worker results back to the UI thread; its pending callbacks are cleared in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Index-aligned with KEYS, so fields[i] holds the value for tag KEYS[i].
     */
    private TextInputLayout[] fields;
    private ImageView ivAlbumArt;
    private TextView tvCoverInfo;
    private MaterialButton btnSelectCover, btnRemoveCover, btnSave;

    private File newCover;          // 新选的封面（缓存文件）
    /**
     * Set by the remove button and cleared when a new cover is picked, so startSave sees either a
     * new cover or a removal request, never both.
     */
    private boolean removeCover = false;

    /**
     * Called with the absolute output path only after FFmpeg succeeded and produced a non-empty
     * file.
     */
    public interface OnMetadataSuccessListener {
        void onMetadataSuccess(String outputPath);
    }

    /**
     * Registered as a field initializer so it exists before the fragment starts, as the activity
     * result API requires; results arrive in onCoverPicked.
     */
    private final ActivityResultLauncher<String> coverPicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::onCoverPicked);

    public static AudioMetaDataFragment newInstance(File file) {
        AudioMetaDataFragment fragment = new AudioMetaDataFragment();
        Bundle args = new Bundle();
        // File is Serializable, so it survives in the argument bundle when the fragment is
        // recreated.
        args.putSerializable(ARG_FILE, file);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnMetadataSuccessListener(OnMetadataSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            file = (File) getArguments().getSerializable(ARG_FILE);
            if (file != null) {
                int dotIndex = file.getName().lastIndexOf('.');
                if (dotIndex > 0) format = file.getName().substring(dotIndex + 1).toLowerCase();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_metadata, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order must match KEYS: title, artist, album, year (stored as the date tag), genre,
        // comment.
        fields = new TextInputLayout[]{view.findViewById(R.id.tilTitle), view.findViewById(R.id.tilArtist),
                view.findViewById(R.id.tilAlbum), view.findViewById(R.id.tilYear),
                view.findViewById(R.id.tilGenre), view.findViewById(R.id.tilComment)};
        ivAlbumArt = view.findViewById(R.id.ivAlbumArt);
        tvCoverInfo = view.findViewById(R.id.tvCoverInfo);
        btnSelectCover = view.findViewById(R.id.btnSelectCover);
        btnRemoveCover = view.findViewById(R.id.btnRemoveCover);
        btnSave = view.findViewById(R.id.btnSave);

        if (file != null) {
            ((TextView) view.findViewById(R.id.tvFileName)).setText(file.getName());
            ((TextView) view.findViewById(R.id.tvFormatInfo)).setText("格式: " + format.toUpperCase());
        }

        btnSelectCover.setOnClickListener(v -> coverPicker.launch("image/*"));
        // Removing also discards any newly picked cover, so a later save drops the picture instead
        // of adding one.
        btnRemoveCover.setOnClickListener(v -> {
            newCover = null;
            removeCover = true;
            ivAlbumArt.setImageDrawable(null);
            tvCoverInfo.setText("封面将被移除");
        });
        btnSave.setOnClickListener(v -> showSaveDialog());

        // Loading starts after the views are bound because its completion posts updates to them.
        loadMetadataAsync();
    }

    /** 后台读取现有标签和封面，读完才允许保存。 */
    private void loadMetadataAsync() {
        // With no readable file the method returns before any work starts, so nothing here enables
        // the save button.
        if (file == null || !file.exists()) {
            Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        // Fixed cache path, overwritten on every load.
        File coverPreview = new File(requireContext().getCacheDir(), "metadata_cover_preview.png");
        new Thread(() -> {
            String[] values = new String[KEYS.length];
            // Prints each tag as a "TAG:"-prefixed KEY=value line, both file-level and per-stream;
            // the path is quoted because this call takes a single command string.
            String output = FFprobeKit.execute("-v error -show_entries format_tags:stream_tags -of default=noprint_wrappers=1 \""
                    + file.getAbsolutePath() + "\"").getOutput();
            for (String line : output.split("\n")) {
                if (!line.startsWith("TAG:") || !line.contains("=")) continue;
                // E.g. "TAG:ARTIST=Foo" gives key "artist", index 1, value "Foo"; "year" is folded
                // into "date" so either spelling fills the year field.
                String key = line.substring(4, line.indexOf('=')).toLowerCase(Locale.ROOT);
                if (key.equals("year")) key = "date";
                int i = Arrays.asList(KEYS).indexOf(key);
                // 标签可能同时出现在文件级和流级，取第一个
                if (i >= 0 && values[i] == null) values[i] = line.substring(line.indexOf('=') + 1).trim();
            }

            // 已有封面：取出第一帧图片作预览
            coverPreview.delete();
            // Maps the first video stream, which in an audio file is the embedded picture, and
            // writes one frame as a PNG; -an keeps audio out.
            FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-y", "-v", "error", "-i",
                    file.getAbsolutePath(), "-an", "-map", "0:v:0", "-frames:v", "1", coverPreview.getAbsolutePath()});
            // A zero-length result counts as no cover even if FFmpeg reported success.
            boolean hasCover = ReturnCode.isSuccess(session.getReturnCode()) && coverPreview.length() > 0;

            handler.post(() -> {
                // The view may already be gone if the user left before loading finished.
                if (getView() == null) return;
                for (int i = 0; i < KEYS.length; i++) {
                    // Tags that were not found leave their field unchanged.
                    if (values[i] != null) fields[i].getEditText().setText(values[i]);
                }
                if (hasCover) ivAlbumArt.setImageBitmap(BitmapFactory.decodeFile(coverPreview.getAbsolutePath()));
                // For formats outside COVER_FORMATS both cover buttons are disabled, and startSave
                // always drops the picture stream.
                if (!COVER_FORMATS.contains(format)) {
                    tvCoverInfo.setText(format.toUpperCase() + " 格式不支持封面");
                    btnSelectCover.setEnabled(false);
                    btnRemoveCover.setEnabled(false);
                } else {
                    tvCoverInfo.setText(hasCover ? "已有封面" : "无封面");
                }
                // Saving becomes available once the fields hold the loaded tags; this matters
                // because startSave writes every field, empty ones included.
                btnSave.setEnabled(true);
            });
        }).start();
    }

    private void onCoverPicked(Uri uri) {
        // Null means the picker was cancelled, and the current cover state is kept.
        if (uri == null) return;
        // 复制到缓存，FFmpeg 只认文件路径
        File cover = new File(requireContext().getCacheDir(), "metadata_cover_new");
        try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
            // The fixed cache name means each pick overwrites the previous one.
            Files.copy(in, cover.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Toast.makeText(getContext(), "读取图片失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            // After a failed copy, newCover and removeCover keep their earlier values.
            return;
        }
        newCover = cover;
        removeCover = false;
        ivAlbumArt.setImageBitmap(BitmapFactory.decodeFile(cover.getAbsolutePath()));
        tvCoverInfo.setText("已选择新封面");
    }

    private String generateDefaultName() {
        // Keeps the base name and format, so "Song.mp3" becomes 元数据_ plus the timestamp plus
        // _Song.mp3; the timestamp keeps repeated saves apart unless they fall within the same
        // second.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String originalName = file.getName();
        int dotIndex = originalName.lastIndexOf('.');
        String baseName = dotIndex > 0 ? originalName.substring(0, dotIndex) : originalName;
        return "元数据_" + timestamp + "_" + baseName + "." + format;
    }

    private void showSaveDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_name_input, null);
        TextInputEditText etName = dialogView.findViewById(R.id.etFileName);
        etName.setText(generateDefaultName());

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("确认修改元数据")
                .setMessage("将写出带新标签的副本，原文件不变")
                .setView(dialogView)
                .setPositiveButton("开始处理", (dialog, which) -> {
                    String fileName = etName.getText().toString().trim();
                    // A blank entry falls back to a fresh default name instead of failing.
                    if (fileName.isEmpty()) fileName = generateDefaultName();
                    startSave(fileName);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void startSave(String fileName) {
        // Field values and cover state are read on the main thread before the worker starts, so
        // edits made during processing do not affect this run.
        String[] values = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            values[i] = fields[i].getEditText().getText().toString().trim();
        }
        File cover = newCover;
        // Formats outside COVER_FORMATS always drop the picture stream, so stream copy never
        // carries a cover into them.
        boolean dropCover = removeCover || !COVER_FORMATS.contains(format);
        showProgress(true);

        Executors.newSingleThreadExecutor().execute(() -> {
            File outDir = new File(GetProjectCatalogue.getProjectDirectory());
            if (!outDir.exists() && !outDir.mkdirs()) {
                handler.post(() -> {
                    showProgress(false);
                    Toast.makeText(getContext(), "无法创建输出目录", Toast.LENGTH_SHORT).show();
                });
                return;
            }
            // getName strips any directory part typed into the name, so the output always lands
            // directly in the project directory.
            String name = new File(fileName).getName();
            // The extension check ignores case: for an m4a source, "mix" becomes "mix.m4a", while
            // "mix.M4A" is kept as it is.
            if (!name.toLowerCase().endsWith("." + format)) name = name + "." + format;
            String outputPath = new File(outDir, name).getAbsolutePath();

            // 流复制，只改标签和封面
            List<String> args = new ArrayList<>(Arrays.asList("-y", "-i", file.getAbsolutePath()));
            if (cover != null) {
                // Takes audio from the source and the picture input as the second stream, marked
                // attached_pic so it is stored as cover art; the old picture is not mapped, so it
                // is replaced.
                args.addAll(Arrays.asList("-i", cover.getAbsolutePath(), "-map", "0:a", "-map", "1:0",
                        "-disposition:v:0", "attached_pic"));
            } else {
                // Without a new cover, "0" copies every stream including any existing picture,
                // while "0:a" keeps audio only.
                args.addAll(Arrays.asList("-map", dropCover ? "0:a" : "0"));
            }
            // With stream copy nothing is re-encoded, so audio quality and length stay the same.
            args.addAll(Arrays.asList("-c", "copy"));
            // 空值写入空标签，即删除该标签
            for (int i = 0; i < KEYS.length; i++) {
                args.addAll(Arrays.asList("-metadata", KEYS[i] + "=" + values[i]));
            }
            // Asks FFmpeg to write ID3v2.3 tags for MP3 output.
            if (format.equals("mp3")) args.addAll(Arrays.asList("-id3v2_version", "3"));
            args.add(outputPath);
            Log.d(TAG, "执行元数据命令: " + String.join(" ", args));

            FFmpegSession session = FFmpegKit.executeWithArguments(args.toArray(new String[0]));

            handler.post(() -> {
                showProgress(false);
                File outputFile = new File(outputPath);
                // Success needs a successful return code, an existing file and a non-zero length;
                // anything else goes to cleanup.
                if (ReturnCode.isSuccess(session.getReturnCode()) && outputFile.exists() && outputFile.length() > 0) {
                    // 媒体库通知由调用方（AudioListFragment）完成
                    if (listener != null) {
                        listener.onMetadataSuccess(outputPath);
                    }
                    requireActivity().onBackPressed();
                } else {
                    // Any empty output left by the failed run is deleted and removed from the
                    // media store; these callbacks only log.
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
                    Log.e(TAG, "FFmpeg处理失败: " + session.getOutput());
                }
            });
        });
    }

    private void showProgress(boolean show) {
        // This guard is needed because showProgress is called from posted callbacks that can run
        // after the view is destroyed.
        if (getView() == null) return;
        getView().findViewById(R.id.progressLayout).setVisibility(show ? View.VISIBLE : View.GONE);
        // The save button stays disabled while a job runs, so a second save cannot start on top of
        // it.
        btnSave.setEnabled(!show);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops posted UI updates that would otherwise touch this fragment after it is destroyed;
        // a running FFmpeg job is not stopped.
        handler.removeCallbacksAndMessages(null);
    }
}
