/*
 * Lets the user choose a crop range and a normal-volume range on one audio file, preview the crop,
 * and write the result with a single FFmpeg run. onViewCreated reads the file argument, initViews
 * wires the sliders and buttons, and loadAudioAsync reads the length on a worker thread before
 * posting waveform, slider and player setup to the main thread. The crop slider resets the fade
 * slider to the crop range each time it moves, and the fade slider's two handles give the fade-in
 * and fade-out lengths. The process button leads through a naming dialog to startProcessing, which
 * builds the command from the shared millisecond positions, runs it off the main thread and posts
 * the result back.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain Fragment whose state is the four millisecond positions plus duration; the fade slider's
 * bounds are set to the crop values, so fade positions are kept inside the crop range.
 */
public class CropAudioDialogFragment extends Fragment {
    private static final String TAG = "CropAudioDialogFragment";
    private static final String ARG_FILE = "file";

    private File file;
    /**
     * Main-thread handler used both to post results from the worker threads and to drive the 50 ms
     * playback loop; onDestroy clears everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // 使用 RangeSlider
    private RangeSlider rangeSliderCrop;      // 裁剪范围滑块
    private RangeSlider rangeSliderFade;      // 淡出淡入范围滑块
    private TextView tvCropStartTime, tvCropEndTime, tvCropDuration;
    private TextView tvFadeStartTime, tvFadeEndTime, tvFadeInDuration, tvFadeOutDuration;
    private TextView tvTotalDuration;
    private Button btnPlay, btnProcess;
    private TextView tvTitle;
    private LinearLayout progressLayout;

    // 播放相关
    private MediaPlayer mediaPlayer;
    /**
     * Tracks this screen's own play state rather than asking the player; playAudio and pauseAudio
     * use it as a guard, and the playback loop stops once it is false.
     */
    private boolean isPlaying = false;

    // 波形视图
    private AudioWaveformView waveformView;

    // 状态
    private int duration = 0;
    /**
     * Positions are floats because RangeSlider works in floats; they are rounded to whole
     * milliseconds wherever an int is needed, such as for the player and the waveform.
     */
    private float cropStartPosition = 0f;  // 单位：毫秒
    private float cropEndPosition = 0f;    // 单位：毫秒
    /**
     * The fade-in length is fadeStartPosition minus cropStartPosition and the fade-out length is
     * cropEndPosition minus fadeEndPosition, so equal crop and fade values mean no fade.
     */
    private float fadeStartPosition = 0f;  // 单位：毫秒（正常音量开始）
    private float fadeEndPosition = 0f;    // 单位：毫秒（正常音量结束）

    // 原始文件扩展名
    private String originalExtension = "";

    /**
     * Called on the main thread with the output's absolute path, only after the file exists and is
     * non-empty, and before the screen is popped.
     */
    public interface OnCropSuccessListener {
        void onCropSuccess(String outputPath);
    }

    /**
     * Held only in a field, not in the arguments bundle, so it is gone if the fragment is
     * recreated and must be set again; null means no callback.
     */
    private OnCropSuccessListener listener;

    /**
     * startProcessing creates this directory when it does not exist and aborts with a toast if
     * that fails.
     */
    private String getProjectDir() {
        return GetProjectCatalogue.getProjectDirectory();
    }

    /**
     * The File goes into the arguments as a Serializable, which is how onViewCreated gets it back.
     */
    public static CropAudioDialogFragment newInstance(File file) {
        CropAudioDialogFragment fragment = new CropAudioDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILE, file);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnCropSuccessListener(OnCropSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_crop_audio, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments, file stays null and loadAudioAsync shows a toast and leaves.
        // initViews runs first because the setup posted by loadAudioAsync uses the views.
        if (getArguments() != null) {
            file = (File) getArguments().getSerializable(ARG_FILE);
        }

        initViews(view);
        loadAudioAsync();
    }

    private void initViews(View view) {
        // 基本信息
        tvTitle = view.findViewById(R.id.tvCropTitle);
        tvTotalDuration = view.findViewById(R.id.tvTotalDuration);

        // 裁剪滑块和时间
        rangeSliderCrop = view.findViewById(R.id.rangeSliderCrop);
        tvCropStartTime = view.findViewById(R.id.tvCropStartTime);
        tvCropEndTime = view.findViewById(R.id.tvCropEndTime);
        tvCropDuration = view.findViewById(R.id.tvCropDuration);

        // 淡出淡入滑块和时间
        rangeSliderFade = view.findViewById(R.id.rangeSliderFade);
        tvFadeStartTime = view.findViewById(R.id.tvFadeStartTime);
        tvFadeEndTime = view.findViewById(R.id.tvFadeEndTime);
        tvFadeInDuration = view.findViewById(R.id.tvFadeInDuration);
        tvFadeOutDuration = view.findViewById(R.id.tvFadeOutDuration);

        // 按钮
        btnPlay = view.findViewById(R.id.btnPlay);
        btnProcess = view.findViewById(R.id.btnProcess);

        // 进度布局
        progressLayout = view.findViewById(R.id.progressLayout);

        // 波形视图
        waveformView = view.findViewById(R.id.waveformView);

        // 设置文件名跑马灯
        tvTitle.setSelected(true);
        tvTitle.setSingleLine(true);
        tvTitle.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 scrolls without end, and the marquee only moves while the view is
        // selected, hence setSelected(true).
        tvTitle.setMarqueeRepeatLimit(-1);

        // 设置标题和原始扩展名
        if (file != null) {
            tvTitle.setText(file.getName());
            // The extension chosen here fixes both the output file's extension and the encoder; a
            // name with no dot gives "mp3".
            originalExtension = getFileExtension(file.getName());
        } else {
            tvTitle.setText("音频处理（裁剪 + 淡出淡入）");
        }

        // 按钮点击事件
        btnPlay.setOnClickListener(v -> togglePlay());
        btnProcess.setOnClickListener(v -> showProcessDialog());

        // 裁剪滑块监听
        rangeSliderCrop.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull RangeSlider slider, float value, boolean fromUser) {
                // setValues calls made from code report fromUser as false, so this guard stops the
                // correction below and updateNormalVolumeRangeSlider from re-running this handler.
                if (fromUser) {
                    List<Float> values = slider.getValues();
                    if (values.size() >= 2) {
                        cropStartPosition = values.get(0);
                        cropEndPosition = values.get(1);

                        // 起点不早于终点时，把起点移到终点前1秒（不小于0）
                        if (cropStartPosition >= cropEndPosition) {
                            // If the handles cross or touch, the start moves to 1000 ms before the
                            // end, but not below 0. For example, end 500 gives start 0 and end
                            // 3000 gives start 2000. Both at 0 moves the end to 1000 (at most the
                            // whole length), so the fade slider keeps a range.
                            cropStartPosition = Math.max(0, cropEndPosition - 1000);
                            if (cropEndPosition <= cropStartPosition) cropEndPosition = Math.min(duration, 1000);
                            slider.setValues(cropStartPosition, cropEndPosition);
                        }

                        // 更新显示
                        tvCropStartTime.setText(formatTime(cropStartPosition));
                        tvCropEndTime.setText(formatTime(cropEndPosition));
                        tvCropDuration.setText(formatTime(cropEndPosition - cropStartPosition));

                        // 更新波形范围
                        waveformView.setRange(Math.round(cropStartPosition), Math.round(cropEndPosition));

                        // 更新淡出淡入滑块范围
                        updateNormalVolumeRangeSlider();

                        // 如果正在播放，检查位置是否在新范围内
                        if (isPlaying && mediaPlayer != null) {
                            // Playback outside the new range is paused: playing at 5000 ms when
                            // the start moves to 6000 ms pauses it.
                            int currentPos = mediaPlayer.getCurrentPosition();
                            if (currentPos < Math.round(cropStartPosition) || currentPos > Math.round(cropEndPosition)) {
                                pauseAudio();
                            }
                        }
                    }
                }
            }
        });

        // 淡出淡入滑块监听
        rangeSliderFade.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull RangeSlider slider, float value, boolean fromUser) {
                if (fromUser) {
                    List<Float> values = slider.getValues();
                    if (values.size() >= 2) {
                        fadeStartPosition = values.get(0);
                        fadeEndPosition = values.get(1);

                        // 确保有效性
                        if (fadeStartPosition >= fadeEndPosition) {
                            fadeStartPosition = Math.max(cropStartPosition, fadeEndPosition - 1000);
                            slider.setValues(fadeStartPosition, fadeEndPosition);
                        }

                        // 更新显示
                        tvFadeStartTime.setText(formatTime(fadeStartPosition));
                        tvFadeEndTime.setText(formatTime(fadeEndPosition));

                        // 计算淡出淡入时长
                        float fadeInDuration = fadeStartPosition - cropStartPosition;
                        // Example: crop 2000–10000 and fade 3000–9000 give a fade-in of 1000 ms
                        // and a fade-out of 1000 ms.
                        float fadeOutDuration = cropEndPosition - fadeEndPosition;

                        tvFadeInDuration.setText(formatTime(fadeInDuration));
                        tvFadeOutDuration.setText(formatTime(fadeOutDuration));
                    }
                }
            }
        });
    }

    /**
     * 更新淡出淡入滑块的范围
     */
    private void updateNormalVolumeRangeSlider() {
        // Each crop change throws away any fade choice: bounds and values become the crop range
        // itself, so both fade lengths read 0. Setting the values to the bounds keeps them inside
        // the new range.
        rangeSliderFade.setValueFrom(cropStartPosition);
        rangeSliderFade.setValueTo(cropEndPosition);
        rangeSliderFade.setValues(cropStartPosition, cropEndPosition);
        fadeStartPosition = cropStartPosition;
        fadeEndPosition = cropEndPosition;
        tvFadeStartTime.setText(formatTime(fadeStartPosition));
        tvFadeEndTime.setText(formatTime(fadeEndPosition));
        tvFadeInDuration.setText(formatTime(0));
        tvFadeOutDuration.setText(formatTime(0));
    }

    /**
     * 获取文件扩展名
     */
    private String getFileExtension(String fileName) {
        // Takes the text after the last dot, lowercased, so "Song.Final.MP3" gives "mp3"; a name
        // without a dot gives "mp3".
        if (fileName != null && fileName.contains(".")) {
            return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        }
        return "mp3";
    }

    /**
     * 生成默认文件名
     */
    private String generateDefaultName() {
        // The timestamp is to the second, so two runs in the same second produce the same name,
        // and the -y flag in startProcessing then overwrites the first file.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String originalName = file.getName();
        int dotIndex = originalName.lastIndexOf(".");
        // dotIndex must be above 0, so a name starting with its only dot keeps the whole name as
        // base.
        String baseName = dotIndex > 0 ? originalName.substring(0, dotIndex) : originalName;

        // 判断是否有裁剪
        boolean hasCrop = cropStartPosition > 0 || cropEndPosition < duration;
        // 判断是否有淡出淡入
        float fadeInDuration = fadeStartPosition - cropStartPosition;
        float fadeOutDuration = cropEndPosition - fadeEndPosition;
        boolean hasFade = fadeInDuration > 0 || fadeOutDuration > 0;

        String prefix;
        if (hasCrop && hasFade) {
            prefix = "裁剪淡出淡入_";
        } else if (hasCrop) {
            prefix = "裁剪_";
        } else if (hasFade) {
            prefix = "淡出淡入_";
        } else {
            prefix = "处理_";
        }

        // Result is prefix, timestamp, underscore, original base name, then the original
        // extension.
        return prefix + timestamp + "_" + baseName + "." + originalExtension;
    }

    private void loadAudioAsync() {
        // A missing file ends the screen at once, before any loading view is shown.
        if (file == null || !file.exists()) {
            Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
            requireActivity().onBackPressed();
            return;
        }

        showLoading(true);

        new Thread(() -> {
            try {
                // 获取时长
                MediaPlayer tempPlayer = new MediaPlayer();
                try {
                    tempPlayer.setDataSource(file.getAbsolutePath());
                    tempPlayer.prepare();
                    duration = tempPlayer.getDuration();
                } finally {
                    tempPlayer.release();
                }

                // Duration is read on a worker thread because prepare() blocks. All view setup is
                // posted back to the main thread, and skipped once the screen is gone.
                handler.post(() -> {
                    if (!isAdded()) return;
                    showLoading(false);
                    // Waveform and sliders need duration, so they run after it is read; the
                    // preview player is set up last.
                    setupWaveform();
                    setupRangeSliders();
                    setupMediaPlayer();
                });

            } catch (Exception e) {
                // On a load failure the loading view is hidden, the message shown and the screen
                // popped.
                handler.post(() -> {
                    if (!isAdded()) return;
                    showLoading(false);
                    Toast.makeText(getContext(), "音频加载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    requireActivity().onBackPressed();
                });
            }
        }).start();
    }

    private void setupWaveform() {
        // The waveform starts with the whole file selected, matching the crop slider's initial
        // values.
        waveformView.setAudioFile(file);
        waveformView.setDuration(duration);
        waveformView.setRange(0, duration);
    }

    private void setupRangeSliders() {
        // 显示总时长
        tvTotalDuration.setText("总时长: " + formatTime(duration));

        // 设置裁剪滑块
        rangeSliderCrop.setValueFrom(0f);
        rangeSliderCrop.setValueTo(duration);  // 毫秒范围
        rangeSliderCrop.setValues(0f, (float) duration);
        // A step of 1 ms fits because duration is an int, so the range is a whole number of steps.
        rangeSliderCrop.setStepSize(1f); // 设置步长为1ms

        // 初始化裁剪位置
        cropStartPosition = 0f;
        cropEndPosition = duration;

        tvCropStartTime.setText(formatTime(cropStartPosition));
        tvCropEndTime.setText(formatTime(cropEndPosition));
        tvCropDuration.setText(formatTime(cropEndPosition - cropStartPosition));

        // 设置淡出淡入滑块（初始范围与裁剪范围相同）
        updateNormalVolumeRangeSlider();
        // The fade bounds come from crop values that are whole milliseconds, so a 1 ms step fits
        // them too.
        rangeSliderFade.setStepSize(1f);
    }

    private void setupMediaPlayer() {
        try {
            // A second player is used for preview; prepareAsync returns at once and the buttons
            // are enabled only in the prepared callback.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getAbsolutePath());

            mediaPlayer.setOnPreparedListener(mp -> {
                btnPlay.setEnabled(true);
                btnProcess.setEnabled(true);
            });

            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Toast.makeText(getContext(), "播放错误", Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            });

            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            Toast.makeText(getContext(), "播放器初始化失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void togglePlay() {
        if (isPlaying) {
            pauseAudio();
        } else {
            playAudio();
        }
    }

    /**
     * Playback always seeks to the crop start, so play after pause starts again from the crop
     * start rather than where it stopped.
     */
    private void playAudio() {
        if (mediaPlayer != null && !isPlaying) {
            try {
                // 从裁剪区间开始播放
                mediaPlayer.seekTo(Math.round(cropStartPosition));
                mediaPlayer.start();
                isPlaying = true;
                btnPlay.setText("暂停");
                // Starts the polling loop that moves the waveform cursor and stops at the crop
                // end.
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
                btnPlay.setText("播放");
                // Removing the callback ends the polling loop that playAudio started.
                handler.removeCallbacks(updatePlayback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs every 50 ms while playing: it moves the waveform cursor and pauses once the crop end is
     * reached, so the next play restarts from the crop start. Any player exception ends the loop.
     */
    private final Runnable updatePlayback = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && isPlaying) {
                try {
                    int currentPos = mediaPlayer.getCurrentPosition();

                    // 检查是否超过裁剪结束位置
                    if (currentPos >= Math.round(cropEndPosition)) {
                        pauseAudio();
                        return;
                    }

                    // 更新波形上的播放位置
                    waveformView.setPlaybackPosition(currentPos);

                    handler.postDelayed(this, 50);

                } catch (Exception e) {
                    handler.removeCallbacks(this);
                }
            }
        }
    };

    /**
     * Rounds to whole milliseconds and formats as minutes, seconds and milliseconds: 83456.6
     * becomes 83457 ms, which is 01:23.457. Minutes are not capped, so 3600000 gives 60:00.000.
     * Negative input gives zeros.
     */
    private String formatTime(float milliseconds) {
        if (milliseconds < 0) return "00:00.000";
        int ms = Math.round(milliseconds);
        int totalSeconds = ms / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int millis = ms % 1000;

        return String.format(Locale.getDefault(), "%02d:%02d.%03d", minutes, seconds, millis);
    }

    /**
     * Requires at least 10 ms of crop, shows a summary, and pre-fills a name; the positions are
     * read when the dialog opens, and the worker reads them again when it runs.
     */
    private void showProcessDialog() {
        // 验证裁剪范围
        float cropDuration = cropEndPosition - cropStartPosition;
        if (cropDuration < 10f) { // 至少保留10毫秒
            Toast.makeText(getContext(), "裁剪时长太短，请至少选择10毫秒", Toast.LENGTH_SHORT).show();
            return;
        }

        // 计算淡出淡入时长
        float fadeInDuration = fadeStartPosition - cropStartPosition;
        float fadeOutDuration = cropEndPosition - fadeEndPosition;

        // 确保淡出淡入时长不为负
        if (fadeInDuration < 0) fadeInDuration = 0;
        if (fadeOutDuration < 0) fadeOutDuration = 0;

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_name_input, null);
        TextInputEditText etName = dialogView.findViewById(R.id.etFileName);
        etName.setText(generateDefaultName());

        StringBuilder message = new StringBuilder();
        message.append("裁剪范围: ").append(formatTime(cropStartPosition))
                .append(" - ").append(formatTime(cropEndPosition)).append("\n")
                .append("裁剪时长: ").append(formatTime(cropDuration));


        if (fadeInDuration > 0 || fadeOutDuration > 0) {
            message.append("\n淡入时长: ").append(formatTime(fadeInDuration))
                    .append("\n淡出时长: ").append(formatTime(fadeOutDuration))
                    .append("\n正常音量范围: ").append(formatTime(fadeStartPosition))
                    .append(" - ").append(formatTime(fadeEndPosition));
        } else {
            message.append("\n无淡出淡入效果");
        }

        message.append("\n输出格式: ").append(originalExtension.toUpperCase());

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("确认处理")
                .setMessage(message.toString())
                .setView(dialogView)
                .setPositiveButton("开始处理", (dialog, which) -> {
                    // A name left blank is replaced by a fresh default, with a new timestamp.
                    String fileName = etName.getText().toString().trim();
                    if (fileName.isEmpty()) {
                        fileName = generateDefaultName();
                    }
                    startProcessing(fileName);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 开始处理（裁剪+淡出淡入合并为一次FFmpeg调用）
     */
    private void startProcessing(String fileName) {
        // The progress view also disables both buttons, which blocks a second run while this one
        // is busy.
        showProgress(true);

        // A new single-thread executor is made per run; shutdown right after execute lets the
        // queued task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                File outputDir = new File(getProjectDir());
                if (!outputDir.exists()) {
                    if (!outputDir.mkdirs()) {
                        handler.post(() -> {
                            showProgress(false);
                            Toast.makeText(getContext(), "无法创建输出目录", Toast.LENGTH_SHORT).show();
                        });
                        return;
                    }
                }

                // The entered name is forced to the original extension, so the encoder picked
                // below matches the file type.
                String outputPath = new File(outputDir, ensureOriginalExtension(fileName)).getAbsolutePath();

                // 计算实际参数
                float fadeInDuration = fadeStartPosition - cropStartPosition;
                float fadeOutDuration = cropEndPosition - fadeEndPosition;

                // 执行裁剪+淡出淡入（一次FFmpeg调用）
                float totalCropDuration = cropEndPosition - cropStartPosition;
                // -ss is placed before -i, so ffmpeg seeks on the input side and the timeline the
                // fade filters see starts at 0. -t is a length, not an end time. Locale.US keeps
                // the decimal point a dot. For example, a crop of 1500–4000 ms gives "-ss 1.500 -t
                // 2.500".
                String commandBase = "-y" + String.format(Locale.US, " -ss %.3f -t %.3f", cropStartPosition / 1000f, totalCropDuration / 1000f) +
                        " -i \"" + file.getAbsolutePath() + "\"";

                // 获取基础编码参数
                String codecParam = getCodecParam(originalExtension);
                // Only AMR gets extra parameters; for other types this is empty.
                String formatSpecificParams = getFormatSpecificParams(originalExtension);

                // 确定是否需要音频滤镜
                boolean needFade = fadeInDuration > 0 || fadeOutDuration > 0;
                // 滤镜不能与流复制同用：有淡出淡入时不复制，由输出扩展名决定编码器
                if (needFade && "-c:a copy".equals(codecParam)) codecParam = "";

                // 组装命令
                StringBuilder commandBuilder = new StringBuilder(commandBase);

                // 添加滤镜
                if (needFade) {
                    // An empty chain adds no -af option, so ffmpeg then gets only the codec
                    // options.
                    String filterChain = buildSimpleFadeFilter(fadeInDuration, fadeOutDuration, totalCropDuration);
                    if (!filterChain.isEmpty()) {
                        commandBuilder.append(" -af \"").append(filterChain).append("\"");
                    }
                }

                // 添加编码器参数和格式附加参数
                commandBuilder.append(" ").append(codecParam).append(" ").append(formatSpecificParams);
                // Example command for a 1500–4000 ms MP3 crop with a 500 ms fade-in: -y -ss 1.500
                // -t 2.500 -i "in.mp3" -af "afade=t=in:st=0:d=0.500" -c:a libmp3lame -q:a 4
                // "out.mp3". Paths are quoted so spaces in them survive.
                commandBuilder.append(" \"").append(outputPath).append("\"");

                String command = commandBuilder.toString();

                Log.d(TAG, "执行处理命令: " + command);

                // FFmpegKit.execute blocks until ffmpeg finishes, which is why this runs on the
                // worker thread.
                FFmpegSession session = FFmpegKit.execute(command);

                handler.post(() -> {
                    // 用户已离开界面则不再处理结果
                    if (!isAdded()) return;
                    showProgress(false);
                    // Success needs both a success return code and an output file that exists and
                    // is non-empty; anything else counts as a failure.
                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        // 验证文件是否有效
                        File outputFile = new File(outputPath);
                        if (outputFile.exists() && outputFile.length() > 0) {
                            // The new file is announced to the media system before the listener is
                            // told, and the screen is then popped.
                            Notice.notifyNewMedia(requireContext(), outputFile);

                            if (listener != null) {
                                listener.onCropSuccess(outputPath);
                            }
                            Toast.makeText(getContext(), "处理完成", Toast.LENGTH_SHORT).show();
                            requireActivity().onBackPressed();
                        } else {
                            // 0KB文件处理
                            ZeroKBFileHandler.checkAndDeleteZeroKBFile(
                                    requireContext(),
                                    outputFile,
                                    new ZeroKBFileHandler.ZeroKBFileListener() {
                                        @Override
                                        public void onZeroKBFileDeleted(File file, boolean fileDeleted, String message) {
                                            Log.i(TAG, message);
                                        }

                                        @Override
                                        public void onValidFile(File file) {}

                                        @Override
                                        public void onFileNotExists(File file) {
                                            Log.w(TAG, "输出文件不存在: " + (file != null ? file.getAbsolutePath() : "null"));
                                        }

                                        @Override
                                        public void onBatchComplete(int totalFiles, int deletedFiles, int validFiles) {}
                                    }
                            );
                            // A success code with an empty output is handled like a failure: the
                            // file check runs, and AMR gets an extra hint about sample rate.
                            String errorMsg = "处理失败：输出文件无效";
                            if ("amr".equalsIgnoreCase(originalExtension)) {
                                errorMsg += "\n可能原因：采样率不兼容（AMR需要8000Hz）";
                            }
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String errorMsg = "处理失败";
                        if ("amr".equalsIgnoreCase(originalExtension)) {
                            errorMsg += "\n可能原因：采样率不兼容（AMR需要8000Hz）";
                        }
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();

                        // 删除可能存在的0KB输出文件
                        File outputFile = new File(outputPath);
                        // After a failed run any leftover output file goes through the same
                        // zero-size check, so an empty file can be removed.
                        ZeroKBFileHandler.checkAndDeleteZeroKBFile(
                                requireContext(),
                                outputFile,
                                new ZeroKBFileHandler.ZeroKBFileListener() {
                                    @Override
                                    public void onZeroKBFileDeleted(File file, boolean fileDeleted, String message) {
                                        Log.i(TAG, message);
                                    }

                                    @Override
                                    public void onValidFile(File file) {}

                                    @Override
                                    public void onFileNotExists(File file) {
                                        Log.w(TAG, "输出文件不存在: " + (file != null ? file.getAbsolutePath() : "null"));
                                    }

                                    @Override
                                    public void onBatchComplete(int totalFiles, int deletedFiles, int validFiles) {}
                                }
                        );

                        // 输出错误日志
                        for (com.arthenica.ffmpegkit.Log logEntry : session.getLogs()) {
                            // Each ffmpeg log line is written at error level so the cause of the
                            // failure can be read from the log.
                            Log.e(TAG, logEntry.getMessage());
                        }
                    }
                });

            } catch (Exception e) {
                // Exceptions from building or running the command are reported here; the progress
                // view is hidden again.
                handler.post(() -> {
                    showProgress(false);
                    Toast.makeText(getContext(), "处理错误: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
        executor.shutdown();
    }

    /**
     * 简化的淡出淡入滤镜构建方法
     */
    private String buildSimpleFadeFilter(float fadeInDuration, float fadeOutDuration, float totalDuration) {
        // Times arrive in milliseconds and are converted to seconds for afade. A fade at least as
        // long as the crop is cut to 10 percent of it, but not below 0.1 s: a 3 s fade on a 2.5 s
        // crop becomes 0.25 s, and on a 0.5 s crop it becomes 0.1 s. The two fades are not checked
        // against each other.
        float fadeInSec = fadeInDuration / 1000f;
        float fadeOutSec = fadeOutDuration / 1000f;
        float durationSec = totalDuration / 1000f;

        // 调试日志
        Log.d(TAG, "构建淡出淡入滤镜: fadeIn=" + fadeInSec + "s, fadeOut=" + fadeOutSec +
                "s, 裁剪后时长=" + durationSec + "s");

        StringBuilder filter = new StringBuilder();

        // 淡入：从0到正常音量
        if (fadeInSec > 0) {
            // 确保淡入时长不超过裁剪后时长
            if (fadeInSec >= durationSec) {
                // 如果淡入时长超过裁剪时长，调整为裁剪时长的一部分
                fadeInSec = Math.max(0.1f, durationSec * 0.1f);
                Log.d(TAG, "淡入时长超过裁剪后时长，调整为: " + fadeInSec + "s");
            }
            // The fade-in starts at 0 because seeking before -i makes the cropped audio's timeline
            // start at 0.
            filter.append(String.format(Locale.US, "afade=t=in:st=0:d=%.3f", fadeInSec));
        }

        // 淡出：从正常音量到0
        if (fadeOutSec > 0) {
            // 确保淡出时长不超过裁剪后时长
            if (fadeOutSec >= durationSec) {
                // 如果淡出时长超过裁剪时长，调整为裁剪时长的一部分
                fadeOutSec = Math.max(0.1f, durationSec * 0.1f);
                Log.d(TAG, "淡出时长超过裁剪后时长，调整为: " + fadeOutSec + "s");
            }
            // 淡出开始时间 = 总时长 - 淡出时长
            float fadeOutStart = Math.max(0, durationSec - fadeOutSec);

            // Two afade filters in one -af chain are separated by a comma.
            if (filter.length() > 0) filter.append(",");
            filter.append(String.format(Locale.US, "afade=t=out:st=%.3f:d=%.3f", fadeOutStart, fadeOutSec));
        }

        String result = filter.toString();
        Log.d(TAG, "最终淡出淡入滤镜: " + result);
        return result;
    }

    /**
     * 根据文件扩展名获取编码器参数
     */
    private String getCodecParam(String extension) {
        // The lowercased extension picks the encoder; "aac" and "m4a" share the same AAC encoder
        // at 128k.
        switch (extension.toLowerCase()) {
            case "mp3":
                return "-c:a libmp3lame -q:a 4";
            case "flac":
                return "-c:a flac";
            case "ogg":
                return "-c:a libvorbis";
            case "aac":
            case "m4a":
                return "-c:a aac -b:a 128k";
            case "wma":
                return "-c:a wmav2";
            case "wav":
                return "-c:a pcm_s16le";
            case "amr":
                return "-c:a amr_nb";
            // Any other extension copies the audio stream as it is, without re-encoding, unless
            // fades are set: then startProcessing drops the copy and ffmpeg encodes.
            default:
                // 兼容其他格式，直接复制流
                return "-c:a copy";
        }
    }

    /**
     * 获取特定格式的附加参数
     */
    private String getFormatSpecificParams(String extension) {
        switch (extension.toLowerCase()) {
            // These sample rate, bitrate and channel values are passed to ffmpeg with the amr_nb
            // encoder chosen in getCodecParam.
            case "amr":
                // AMR_NB 使用 8000Hz、单声道、12.2k 码率
                return "-ar 8000 -ab 12.2k -ac 1";
            default:
                // 其他格式不需要额外参数
                return "";
        }
    }

    /**
     * 确保文件名有正确的扩展名
     */
    private String ensureOriginalExtension(String fileName) {
        // Comparison ignores case, so "clip.MP3" stays as typed when the original is mp3.
        // Otherwise the text after the last dot is replaced: "clip.wav" and "my.song" become
        // "clip.mp3" and "my.mp3", and "clip" becomes "clip.mp3".
        String lowerFileName = fileName.toLowerCase();
        String originalExt = "." + originalExtension.toLowerCase();

        if (lowerFileName.endsWith(originalExt)) {
            return fileName;
        }

        int dotIndex = fileName.lastIndexOf('.');
        String baseName = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        return baseName + "." + originalExtension.toLowerCase();
    }

    /**
     * Swaps the loading and content layouts; returns quietly when the view is already gone.
     */
    private void showLoading(boolean show) {
        if (getView() == null) return;
        getView().findViewById(R.id.loadingLayout).setVisibility(show ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.contentLayout).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns early when the view is gone, so the buttons are not touched after the screen is
     * destroyed.
     */
    private void showProgress(boolean show) {
        if (getView() == null) return;
        getView().findViewById(R.id.progressLayout).setVisibility(show ? View.VISIBLE : View.GONE);
        btnPlay.setEnabled(!show);
        btnProcess.setEnabled(!show);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is stopped only when it is actually playing, then released and cleared so no
        // later callback uses it.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
        // A null token removes every pending post, including the playback loop and any results
        // still queued by the worker threads.
        handler.removeCallbacksAndMessages(null);
    }
}
