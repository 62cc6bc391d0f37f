/*
 * Shows one audio file with its waveform, a position slider and a play button, lets the user pick
 * fade-in and fade-out lengths of 0 to 30 seconds and an output format, then runs an FFmpeg
 * command that writes a faded copy into the project directory. `onViewCreated` wires the views and
 * starts a background thread that measures the duration. The thread posts back to the main thread,
 * which builds the waveform and a second `MediaPlayer` for playback. Saving validates the fade
 * lengths, asks for a name and builds the command from the shared fields `startPosition`,
 * `duration`, `fadeInDuration`, `fadeOutDuration` and `selectedFormat`. It runs the command off
 * the main thread and posts the result back through `handler`.
 */
package com.welnotra.atool.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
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
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fragment must be created through `newInstance` so that `onCreate` finds the source file in
 * its arguments; otherwise `file` stays null and loading stops with a "file missing" toast.
 */
public class FadeAudioFragment extends Fragment {
    private static final String TAG = "FadeAudioFragment";
    private static final String ARG_FILE = "file";

    private AudioWaveformView waveformView;
    private SeekBar fadeInSeekBar;
    private SeekBar fadeOutSeekBar;
    private SeekBar positionSeekBar;
    private TextView tvFadeIn;
    private TextView tvFadeOut;
    private TextView tvDuration;
    private TextView tvFileName;
    private TextView tvPosition;
    private MaterialButton btnPlay;
    private MaterialButton btnSave;
    private LinearLayout progressLayout;
    private Spinner spFormat;

    /**
     * Source audio read back from the arguments Bundle in `onCreate`; every later step reads its
     * absolute path.
     */
    private File file;
    private MediaPlayer mediaPlayer;
    /**
     * Bound to the main looper so that work posted from the loading thread and the FFmpeg executor
     * touches views on the UI thread; `onDestroy` clears everything still queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only by `playAudio`, `pauseAudio` and the completion listener; `updatePlayback` keeps
     * rescheduling itself only while this is true.
     */
    private boolean isPlaying = false;
    /**
     * Length in milliseconds measured by the loading thread; it stays 0 until loading finishes, so
     * the position slider max and the fade checks depend on loading having completed.
     */
    private int duration = 0;

    // 淡入淡出参数（秒）
    private int fadeInDuration = 0; // 默认无淡入
    /**
     * Both fade lengths are whole seconds taken straight from their sliders, so each lies in
     * 0..30.
     */
    private int fadeOutDuration = 0; // 默认无淡出

    // 播放起始位置（毫秒）
    private int startPosition = 0;

    // 格式选择
    private String selectedFormat = "mp3"; // 默认MP3格式

    // 获取项目目录
    private String getProjectDir() {
        return GetProjectCatalogue.getProjectDirectory();
    }

    // 结果监听器接口
    public interface OnFadeSuccessListener {
        void onFadeSuccess(String outputPath);
    }

    /**
     * Notified once, on the main thread, with the absolute output path after a successful save and
     * before the fragment pops itself off the back stack.
     */
    private OnFadeSuccessListener listener;

    /**
     * The `File` is stored as a Serializable argument rather than a field, so the framework
     * restores it when it re-creates the fragment.
     */
    public static FadeAudioFragment newInstance(File file) {
        FadeAudioFragment fragment = new FadeAudioFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILE, file);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnFadeSuccessListener(OnFadeSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            file = (File) getArguments().getSerializable(ARG_FILE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fade_audio, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Views must be bound before loading starts, because the posted load result writes to
        // `tvDuration`, `positionSeekBar` and the buttons.
        loadAudioAsync();
    }

    private void initViews(View view) {
        waveformView = view.findViewById(R.id.waveformView);
        fadeInSeekBar = view.findViewById(R.id.fadeInSeekBar);
        fadeOutSeekBar = view.findViewById(R.id.fadeOutSeekBar);
        positionSeekBar = view.findViewById(R.id.positionSeekBar);
        tvFadeIn = view.findViewById(R.id.tvFadeIn);
        tvFadeOut = view.findViewById(R.id.tvFadeOut);
        tvDuration = view.findViewById(R.id.tvDuration);
        tvFileName = view.findViewById(R.id.tvFileName);
        tvPosition = view.findViewById(R.id.tvPosition);
        btnPlay = view.findViewById(R.id.btnPlay);
        btnSave = view.findViewById(R.id.btnSave);
        progressLayout = view.findViewById(R.id.progressLayout);
        spFormat = view.findViewById(R.id.spFormat);

        // 显示文件名（可截断）
        if (file != null) {
            String fileName = file.getName();
            // Names longer than 40 characters are cut to 37 plus "...", giving exactly 40; for
            // example, a 52-character name shows its first 37 characters followed by the dots.
            if (fileName.length() > 40) {
                fileName = fileName.substring(0, 37) + "...";
            }
            tvFileName.setText(fileName);
        }

        // 初始化格式选择器
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                requireContext(),
                R.array.audio_formats,
                android.R.layout.simple_spinner_item
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFormat.setAdapter(adapter);
        spFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item text itself becomes the extension and selects the encoder branch in
                // `startFade`, so entries in `audio_formats` should match those switch cases.
                selectedFormat = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedFormat = "mp3"; // 默认
            }
        });

        // 设置位置拖动条
        positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user move `startPosition`; the `setProgress` calls from
                // `updatePlayback` during playback arrive with `fromUser` false and leave the
                // chosen start unchanged.
                if (fromUser) {
                    startPosition = progress;
                    tvPosition.setText(formatTime(startPosition));
                    // 如果正在播放，跳转到新位置
                    if (isPlaying && mediaPlayer != null) {
                        mediaPlayer.seekTo(startPosition);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 设置淡入拖动条（0-30秒，默认0）
        fadeInSeekBar.setMax(30);
        fadeInSeekBar.setProgress(0);
        fadeInSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // No `fromUser` check here, so any programmatic `setProgress` also updates the
                // stored fade length and its label.
                fadeInDuration = progress;
                tvFadeIn.setText(String.format(Locale.getDefault(), "%d秒", fadeInDuration));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 设置淡出拖动条（0-30秒，默认0）
        fadeOutSeekBar.setMax(30);
        fadeOutSeekBar.setProgress(0);
        fadeOutSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fadeOutDuration = progress;
                tvFadeOut.setText(String.format(Locale.getDefault(), "%d秒", fadeOutDuration));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // 播放按钮
        btnPlay.setOnClickListener(v -> togglePlay());

        // 保存按钮
        btnSave.setOnClickListener(v -> showSaveDialog());
    }

    /**
     * Returns at once when the file is missing and leaves the loading views untouched; otherwise
     * measures the duration on a plain thread because a synchronous `prepare()` would block the UI
     * thread.
     */
    private void loadAudioAsync() {
        if (file == null || !file.exists()) {
            Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading(true);

        new Thread(() -> {
            try {
                // 获取音频时长
                MediaPlayer tempPlayer = new MediaPlayer();
                try {
                    tempPlayer.setDataSource(file.getAbsolutePath());
                    tempPlayer.prepare();
                    duration = tempPlayer.getDuration();
                } finally {
                    tempPlayer.release();
                }

                handler.post(() -> {
                    // 界面已关闭则不再创建播放器
                    if (!isAdded()) return;
                    showLoading(false);
                    setupWaveform();
                    // The waveform gets `duration` before the playback player is built; the
                    // position slider max is set last, in milliseconds, so slider progress and
                    // player positions share one unit.
                    setupMediaPlayer();

                    // 设置时长显示
                    if (tvDuration != null) {
                        tvDuration.setText("总时长: " + formatTime(duration));
                    }

                    // 设置位置拖动条最大值
                    if (positionSeekBar != null) {
                        positionSeekBar.setMax(duration);
                    }
                });

            } catch (Exception e) {
                handler.post(() -> {
                    if (!isAdded()) return;
                    showLoading(false);
                    Toast.makeText(getContext(), "音频加载失败: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void setupWaveform() {
        if (waveformView != null && file != null) {
            waveformView.setAudioFile(file);
            waveformView.setDuration(duration);
            waveformView.setShowSelection(false); // 不显示选择区域
        }
    }

    /**
     * Builds the playback player separately from the measuring one and prepares it asynchronously;
     * play and save are enabled only from the prepared callback, so `togglePlay` cannot reach an
     * unprepared player through those buttons.
     */
    private void setupMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getAbsolutePath());

            mediaPlayer.setOnPreparedListener(mp -> {
                if (btnPlay != null) btnPlay.setEnabled(true);
                if (btnSave != null) btnSave.setEnabled(true);
            });

            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Toast.makeText(getContext(), "播放错误", Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled, so the completion listener is not
                // also called for this error.
                return true;
            });

            // On natural end, playback state and the button are reset and the ticker is cancelled;
            // `startPosition` is kept, so the next play starts from the chosen point again.
            mediaPlayer.setOnCompletionListener(mp -> {
                isPlaying = false;
                if (btnPlay != null) {
                    btnPlay.setIconResource(R.drawable.ic_play);
                    btnPlay.setText("播放");
                }
                handler.removeCallbacks(updatePlayback);
            });

            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Toast.makeText(getContext(), "播放器初始化失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Self-rescheduling ticker: each run reads the current position, mirrors it to the waveform,
     * slider and label, and posts itself again 50 ms later. It stops once `isPlaying` is false or
     * the player is null, since it then simply does not repost.
     */
    private final Runnable updatePlayback = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && isPlaying) {
                try {
                    int current = mediaPlayer.getCurrentPosition();

                    // 更新波形播放位置
                    if (waveformView != null) {
                        waveformView.setPlaybackPosition(current);
                    }

                    // 更新位置拖动条
                    if (positionSeekBar != null) {
                        positionSeekBar.setProgress(current);
                    }

                    // 更新时间显示
                    if (tvPosition != null) {
                        tvPosition.setText(formatTime(current));
                    }

                    handler.postDelayed(this, 50); // 每50ms更新一次
                } catch (Exception e) {
                    // If the player throws, for example after release, the loop ends here instead
                    // of reposting.
                    handler.removeCallbacks(this);
                }
            }
        }
    };

    private void togglePlay() {
        if (isPlaying) {
            pauseAudio();
        } else {
            playAudio();
        }
    }

    private void playAudio() {
        if (mediaPlayer != null && !isPlaying) {
            try {
                // Seeking on every start means resuming after a pause begins again at the
                // slider-chosen `startPosition`, not at the point where playback paused, because
                // that field changes only on user drags.
                mediaPlayer.seekTo(startPosition);
                mediaPlayer.start();
                isPlaying = true;
                if (btnPlay != null) {
                    btnPlay.setIconResource(R.drawable.ic_pause);
                    btnPlay.setText("暂停");
                }
                // `post` rather than a direct call keeps the first UI update on the handler queue,
                // where `removeCallbacks` in pause and completion can cancel it.
                handler.post(updatePlayback);
            } catch (Exception e) {
                Toast.makeText(getContext(), "播放失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void pauseAudio() {
        if (mediaPlayer != null && isPlaying) {
            try {
                mediaPlayer.pause();
                isPlaying = false;
                if (btnPlay != null) {
                    btnPlay.setIconResource(R.drawable.ic_play);
                    btnPlay.setText("播放");
                }
                handler.removeCallbacks(updatePlayback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Integer division drops the sub-second part; for example, 125999 ms gives 125 s, which is 2
     * min 5 s, shown as "02:05". Negative input shows "00:00", and minutes are not wrapped into
     * hours.
     */
    private String formatTime(int milliseconds) {
        if (milliseconds < 0) return "00:00";
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    private void showSaveDialog() {
        // 验证淡入淡出时长是否超过音频时长
        int totalDurationSec = duration / 1000;
        if (fadeInDuration + fadeOutDuration > totalDurationSec) {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("时长错误")
                    .setMessage(String.format("淡入淡出总时长(%d秒)超过音频时长(%d秒)\n请调整参数",
                            fadeInDuration + fadeOutDuration, totalDurationSec))
                    .setPositiveButton("确定", null)
                    .show();
            return;
        }

        // 显示文件名输入对话框
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_name_input, null);
        TextInputEditText etName = dialogView.findViewById(R.id.etFileName);

        // 生成默认文件名
        etName.setText(generateDefaultName());

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("确认淡出淡入")
                .setMessage(String.format("淡入时长: %d秒\n淡出时长: %d秒\n起始位置: %s",
                        fadeInDuration, fadeOutDuration, formatTime(startPosition)))
                .setView(dialogView)
                .setPositiveButton("开始处理", (dialog, which) -> {
                    // A blank entry falls back to a fresh default name; whatever extension the
                    // user typed is replaced later by `ensureExtension`.
                    String newFileName = etName.getText().toString().trim();
                    if (newFileName.isEmpty()) {
                        newFileName = generateDefaultName();
                    }
                    startFade(newFileName);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Drops only the last extension of the source name and appends the currently selected format;
     * for example, "live.set.wav" with mp3 selected gives "淡出淡入_<timestamp>_live.set.mp3". A name
     * whose only dot is at index 0 is kept whole.
     */
    private String generateDefaultName() {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String originalName = file.getName();
        int dotIndex = originalName.lastIndexOf(".");
        String nameWithoutExt = dotIndex > 0 ? originalName.substring(0, dotIndex) : originalName;
        // 使用选中的格式作为扩展名
        return "淡出淡入_" + timestamp + "_" + nameWithoutExt + "." + selectedFormat;
    }

    private void startFade(String outputFileName) {
        // Disables play and save for the duration of the job, which prevents a second save from
        // starting while this one runs.
        showProgress(true);

        // FFmpegKit.execute runs synchronously, so the command runs on its own single-thread
        // executor instead of the UI thread. A new executor is made for each save and shut down
        // once its one task is handed over.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // 输出文件路径
                File outputDir = new File(getProjectDir());

                // Stops early when the directory is absent and cannot be created; the posted
                // callback hides the progress views again so the buttons are re-enabled.
                if (!outputDir.exists() && !outputDir.mkdirs()) {
                    handler.post(() -> {
                        showProgress(false);
                        Toast.makeText(getContext(), "无法创建输出目录", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                // 确保文件名扩展名正确
                String outputPath = new File(outputDir, ensureExtension(outputFileName, selectedFormat)).getAbsolutePath();

                // 计算音频的起始和结束时间
                float startTime = startPosition / 1000f;
                float totalDuration = duration / 1000f;

                // 输入端 -ss 之后输出时间戳从0开始，淡出在剩余音频的末尾开始
                float fadeOutStartTime = Math.max(0f, totalDuration - startTime - fadeOutDuration);

                // 构建 FFmpeg 命令
                StringBuilder cmd = new StringBuilder();
                cmd.append("-y"); // 覆盖输出文件

                // 添加起始位置参数
                cmd.append(" -ss ").append(startTime);

                // The quotes keep paths that contain spaces as single arguments when FFmpegKit
                // splits the command string.
                cmd.append(" -i \"").append(file.getAbsolutePath()).append("\"");

                // 构建音频滤镜
                StringBuilder audioFilters = new StringBuilder();

                // 添加淡入效果（如果有）
                if (fadeInDuration > 0) {
                    // The fade-in always starts at output time 0, because the input-side seek has
                    // already shifted timestamps.
                    audioFilters.append("afade=t=in:st=0")
                            .append(":d=").append(fadeInDuration);
                }

                // 添加淡出效果（如果有）
                if (fadeOutDuration > 0) {
                    // Filters in one chain are comma separated; with fade-in 3 and fade-out 5 from
                    // the example above, the chain reads
                    // "afade=t=in:st=0:d=3,afade=t=out:st=145.0:d=5".
                    if (audioFilters.length() > 0) {
                        audioFilters.append(",");
                    }
                    audioFilters.append("afade=t=out:st=").append(fadeOutStartTime)
                            .append(":d=").append(fadeOutDuration);
                }

                // 添加滤镜到命令
                if (audioFilters.length() > 0) {
                    cmd.append(" -af \"").append(audioFilters).append("\"");
                }

                // 根据格式添加编码参数
                String formatLower = selectedFormat.toLowerCase(Locale.ROOT);
                // A format outside these cases adds no codec option, so FFmpeg picks an encoder
                // from the output file's extension. The amr case also forces 8 kHz mono, which
                // that encoder requires.
                switch (formatLower) {
                    case "mp3":
                        cmd.append(" -c:a libmp3lame -q:a 2");
                        break;
                    case "wav":
                        cmd.append(" -c:a pcm_s16le");
                        break;
                    case "aac":
                    case "m4a":
                        cmd.append(" -c:a aac -b:a 192k");
                        break;
                    case "flac":
                        cmd.append(" -c:a flac -compression_level 8");
                        break;
                    case "ogg":
                        cmd.append(" -c:a libvorbis -q:a 4");
                        break;
                    case "wma":
                        cmd.append(" -c:a wmav2 -b:a 192k");
                        break;
                    case "amr":
                        cmd.append(" -c:a libopencore_amrnb -ar 8000 -ac 1 -b:a 12.2k");
                        break;
                }

                // 添加输出路径
                cmd.append(" \"").append(outputPath).append("\"");

                Log.d(TAG, "执行FFmpeg命令: " + cmd.toString());

                // 执行命令
                FFmpegSession session = FFmpegKit.execute(cmd.toString());

                handler.post(() -> {
                    // 用户已离开界面则不再处理结果
                    if (!isAdded()) return;
                    showProgress(false);

                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        // 验证输出文件
                        File outputFile = new File(outputPath);
                        // A zero return code is not trusted alone; the file must also exist and be
                        // non-empty before the media store is notified and the listener called.
                        if (outputFile.exists() && outputFile.length() > 0) {
                            // 通知媒体库
                            Notice.notifyNewMedia(requireContext(), outputFile);

                            if (listener != null) {
                                listener.onFadeSuccess(outputPath);
                            }
                            // Leaves the screen only after the listener has received the path, so
                            // the caller sees the result before this fragment goes away.
                            requireActivity().onBackPressed();
                        } else {
                            // A successful run that left an empty or missing file is handed to
                            // `ZeroKBFileHandler` for cleanup, and the outcome is only logged; the
                            // user sees one generic failure toast.
                            ZeroKBFileHandler.checkAndDeleteZeroKBFile(requireContext(), outputFile, new ZeroKBFileHandler.ZeroKBFileListener() {
                                @Override
                                public void onZeroKBFileDeleted(File file, boolean success, String message) {
                                    Log.i(TAG, message);
                                }

                                @Override
                                public void onValidFile(File file) {

                                }

                                @Override
                                public void onFileNotExists(File file) {
                                    Log.w(TAG, "输出文件不存在: " + (file != null ? file.getAbsolutePath() : "null"));
                                }

                                @Override
                                public void onBatchComplete(int totalFiles, int deletedFiles, int validFiles) {

                                }
                            });
                            Toast.makeText(getContext(), "处理失败：输出文件无效", Toast.LENGTH_LONG).show();
                            Log.e(TAG, "FFmpeg处理失败: " + session.getOutput());
                        }
                    } else {
                        File outputFile = new File(outputPath);
                        // The same cleanup runs when FFmpeg reports failure, since a partial
                        // output may already exist at `outputPath`.
                        ZeroKBFileHandler.checkAndDeleteZeroKBFile(requireContext(), outputFile, new ZeroKBFileHandler.ZeroKBFileListener() {
                            @Override
                            public void onZeroKBFileDeleted(File file, boolean success, String message) {
                                Log.i(TAG, message);
                            }

                            @Override
                            public void onValidFile(File file) {

                            }

                            @Override
                            public void onFileNotExists(File file) {
                                Log.w(TAG, "输出文件不存在: " + (file != null ? file.getAbsolutePath() : "null"));
                            }

                            @Override
                            public void onBatchComplete(int totalFiles, int deletedFiles, int validFiles) {

                            }
                        });
                        Toast.makeText(getContext(), "处理失败: " + session.getFailStackTrace(), Toast.LENGTH_LONG).show();
                        Log.e(TAG, "FFmpeg处理失败: " + session.getOutput());
                    }
                });

            } catch (Exception e) {
                // Exceptions thrown while building or running the command still hide the progress
                // views, so the buttons are not left disabled.
                handler.post(() -> {
                    showProgress(false);
                    Toast.makeText(getContext(), "处理错误: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Case-insensitive check; for example, ("Song.MP3", "mp3") is returned unchanged, ("song.wav",
     * "mp3") becomes "song.mp3", and (".hidden", "mp3") becomes ".hidden.mp3" because a dot at
     * index 0 is not treated as an extension.
     */
    private String ensureExtension(String filename, String format) {
        String lowerFilename = filename.toLowerCase();
        String lowerFormat = format.toLowerCase();

        if (lowerFilename.endsWith("." + lowerFormat)) {
            return filename;
        }

        // 移除已有的扩展名
        int dotIndex = filename.lastIndexOf('.');
        String nameWithoutExt = dotIndex > 0 ? filename.substring(0, dotIndex) : filename;
        return nameWithoutExt + "." + lowerFormat;
    }

    private void showLoading(boolean show) {
        // Both helpers return silently without a view, so calls posted after the view is gone do
        // nothing here.
        if (getView() == null) return;
        View loadingLayout = getView().findViewById(R.id.loadingLayout);
        View contentLayout = getView().findViewById(R.id.contentLayout);

        if (loadingLayout != null) {
            loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (contentLayout != null) {
            contentLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void showProgress(boolean show) {
        if (getView() == null) return;
        // The layout is looked up again rather than through the `progressLayout` field; when
        // `show` is true, both action buttons are disabled alongside it.
        View progressLayout = getView().findViewById(R.id.progressLayout);
        if (progressLayout != null) {
            progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        if (btnPlay != null) btnPlay.setEnabled(!show);
        if (btnSave != null) btnSave.setEnabled(!show);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            try {
                // Stops first only when playing, then always releases; nulling the field makes the
                // ticker and play/pause guards treat the player as gone.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
        // Passing null removes every pending callback and message on this handler, including
        // `updatePlayback` and any results already posted from background work.
        handler.removeCallbacksAndMessages(null);
    }
}
