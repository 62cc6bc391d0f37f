/*
 * Lets the user preview an audio file, choose a playback speed and a pitch shift in semitones,
 * optionally mark time regions that each keep their own speed and pitch, and render the result
 * with FFmpegKit into the project directory. newInstance packs the File into the arguments,
 * onCreate reads it back along with its extension, and onViewCreated binds the views before
 * loadAudioAsync probes the duration on a background thread and then builds the preview player on
 * the main thread. Saving runs showSaveDialog, then startPitchSpeed, which builds an FFmpeg
 * argument list (whole file or regions, both using pitchSpeedFilter) on a worker thread and posts
 * the outcome back through the main-looper handler. The fields speed, pitch, duration, regions and
 * the selection bounds are shared by the UI listeners, the dialog and the argument builders.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PitchSpeedFragment extends Fragment {

    private static final String TAG = "PitchSpeedFragment";

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_FILE = "file";

    /**
     * Directory that rendered files are written to; startPitchSpeed reads it on the worker thread.
     */
    private String getProjectDir() {
        return com.welnotra.atool.Utils.GetProjectCatalogue.getProjectDirectory();
    }

    /**
     * Source audio taken from the fragment arguments; when it is null or missing on disk,
     * loadAudioAsync shows a toast and stops before any player is built.
     */
    private File file;
    /**
     * Receives the output path after a successful, non-empty render, just before the fragment pops
     * itself with a back press.
     */
    private OnPitchSpeedSuccessListener listener;
    /**
     * Main-looper handler: results from the loader thread and the render executor are posted
     * through it, the 50 ms playback ticks run on it, and onDestroy clears everything still queued
     * on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    /**
     * Mirrors whether the preview player is running; it gates the progress ticks, live speed
     * changes and which branch togglePlay takes.
     */
    private boolean isPlaying = false;
    /**
     * Length in milliseconds, 0 until loadAudioAsync has probed the file; the slider percentage
     * conversions and the final trim segment both depend on it.
     */
    private int duration = 0;
    /**
     * Speed factor, speedSeekBar progress divided by 100, so it spans 0.25 to 4.00.
     */
    private float speed = 1.0f;
    /**
     * Frequency ratio 2^(semitones/12), spanning 0.5 (12 semitones down) to 2.0 (12 up).
     */
    private float pitch = 1.0f;  // 音调（1.0为原调）
    /**
     * Millisecond offset that playAudio seeks to; set by drags on the position bar and by pauses.
     */
    private int startPosition = 0;
    /**
     * Lowercase extension of the source file, left empty when the name has no dot after its first
     * character; it chooses the AMR branch in the argument builders and the output extension.
     */
    private String originalFormat = "";

    // 区域列表
    private List<AudioRegion> regions = new ArrayList<>();

    /**
     * Current selection in milliseconds, converted from the range slider's percentage values;
     * btnAddRegion turns it into a region.
     */
    private int regionStart = 0;
    private int regionEnd = 0;

    // 音频区域类
    private static class AudioRegion {
        int startMs;
        int endMs;
        float speed;
        float pitch;
        /**
         * Set true on creation; showSaveDialog and buildRegionsArguments skip regions where it is
         * false.
         */
        boolean enabled;

        AudioRegion(int startMs, int endMs) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.speed = 1.0f;
            this.pitch = 1.0f;
            this.enabled = true;
        }

        String getFormattedRange() {
            return formatTime(startMs) + " - " + formatTime(endMs);
        }

        /**
         * Whole seconds as mm:ss with no hour field, so minutes keep counting past 59: 125300 ms
         * gives "02:05" and 3725000 ms gives "62:05"; negatives show "00:00".
         */
        private String formatTime(int milliseconds) {
            if (milliseconds < 0) return "00:00";
            int seconds = milliseconds / 1000;
            int minutes = seconds / 60;
            seconds %= 60;
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    // UI 组件
    private SeekBar speedSeekBar, pitchSeekBar, positionSeekBar;
    private RangeSlider rangeSlider;
    private TextView tvSpeed, tvPitch, tvDuration, tvFileName, tvRegionStart, tvRegionEnd;
    private TextView tvPosition;

    private MaterialButton btnPlay, btnSave, btnAddRegion, btnClearRegions;

    private LinearLayout progressLayout, regionContainer;

    /**
     * Ticks the position bar and label every 50 ms while playing; the loop ends whenever a tick
     * finds the player null or isPlaying false, because that tick does not repost itself.
     */
    private final Runnable updatePlayback = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && isPlaying) {
                try {
                    int current = mediaPlayer.getCurrentPosition();
                    if (positionSeekBar != null) {
                        positionSeekBar.setProgress(current);
                    }
                    if (tvPosition != null) {
                        tvPosition.setText(formatTime(current));
                    }
                    handler.postDelayed(this, 50);
                } catch (Exception e) {
                    // Any exception from the player stops the tick loop instead of retrying.
                    handler.removeCallbacks(this);
                }
            }
        }
    };

    public interface OnPitchSpeedSuccessListener {
        void onPitchSpeedSuccess(String outputPath);
    }

    /**
     * The File is stored as a Serializable argument so it is still there when the system recreates
     * the fragment.
     */
    public static PitchSpeedFragment newInstance(File file) {
        PitchSpeedFragment fragment = new PitchSpeedFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILE, file);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnPitchSpeedSuccessListener(OnPitchSpeedSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            file = (File) getArguments().getSerializable(ARG_FILE);
            if (file != null) {
                String fileName = file.getName();
                int dotIndex = fileName.lastIndexOf('.');
                // dotIndex > 0 leaves a leading-dot name such as ".hidden" without a format, while
                // "Song.MP3" yields "mp3".
                if (dotIndex > 0) {
                    originalFormat = fileName.substring(dotIndex + 1).toLowerCase();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pitch_speed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must be bound first, because the loader's main-thread callback writes to the
        // duration label, the sliders and the range labels.
        initViews(view);
        loadAudioAsync();
    }

    /**
     * Binds every widget and wires all listeners; the preview player does not exist yet, so the
     * listeners null-check it.
     */
    private void initViews(View view) {
        speedSeekBar = view.findViewById(R.id.speedSeekBar);
        pitchSeekBar = view.findViewById(R.id.pitchSeekBar);
        positionSeekBar = view.findViewById(R.id.positionSeekBar);
        rangeSlider = view.findViewById(R.id.rangeSlider);
        tvSpeed = view.findViewById(R.id.tvSpeed);
        tvPitch = view.findViewById(R.id.tvPitch);
        tvDuration = view.findViewById(R.id.tvDuration);
        tvFileName = view.findViewById(R.id.tvFileName);
        tvPosition = view.findViewById(R.id.tvPosition);
        tvRegionStart = view.findViewById(R.id.tvRegionStart);
        tvRegionEnd = view.findViewById(R.id.tvRegionEnd);
        btnPlay = view.findViewById(R.id.btnPlay);
        btnSave = view.findViewById(R.id.btnSave);
        btnAddRegion = view.findViewById(R.id.btnAddRegion);
        btnClearRegions = view.findViewById(R.id.btnClearRegions);
        progressLayout = view.findViewById(R.id.progressLayout);
        regionContainer = view.findViewById(R.id.regionContainer);

        if (file != null) {
            String fileName = file.getName();
            // Names longer than 40 characters are cut to 37 plus "...", giving exactly 40.
            if (fileName.length() > 40) {
                fileName = fileName.substring(0, 37) + "...";
            }
            tvFileName.setText(fileName);
        }

        // 播放位置控制
        positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Drags and pauses change startPosition. The 50 ms progress updates use
                // setProgress and do not feed back here, so play seeks to the last dragged
                // position or pause point.
                if (fromUser) {
                    startPosition = progress;
                    tvPosition.setText(formatTime(startPosition));
                    if (isPlaying && mediaPlayer != null) {
                        mediaPlayer.seekTo(startPosition);
                    }
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // 区域选择配置 - 使用百分比
        rangeSlider.addOnChangeListener((RangeSlider slider, float value, boolean fromUser) -> {
            if (fromUser) {
                List<Float> values = slider.getValues();
                if (values.size() >= 2) {
                    // 将百分比转换为毫秒
                    regionStart = (int) (values.get(0) * duration / 100f);
                    regionEnd = (int) (values.get(1) * duration / 100f);

                    // 确保结束时间大于开始时间
                    if (regionEnd <= regionStart) {
                        regionEnd = regionStart + 1000;
                        if (regionEnd > duration) {
                            regionEnd = duration;
                        }
                        // 更新滑块到新的位置（显示为百分比）
                        float newEndPercent = regionEnd * 100f / duration;
                        slider.setValues(values.get(0), newEndPercent);
                    }

                    tvRegionStart.setText(formatTime(regionStart));
                    tvRegionEnd.setText(formatTime(regionEnd));
                }
            }
        });

        // 速度控制
        speedSeekBar.setMin(25);
        speedSeekBar.setMax(400);
        speedSeekBar.setProgress(100);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Speed is applied to the running preview at once; pitch is not, so the preview
                // only reflects speed.
                speed = progress / 100f;
                tvSpeed.setText(String.format(Locale.getDefault(), "%.2fx", speed));
                if (mediaPlayer != null && isPlaying) {
                    try {
                        mediaPlayer.setPlaybackParams(
                                mediaPlayer.getPlaybackParams().setSpeed(speed)
                        );
                    } catch (Exception e) {
                        Log.e(TAG, "设置速度失败", e);
                    }
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // 音调控制（默认0）
        pitchSeekBar.setMin(0);
        // Progress 0 to 24 with 12 in the middle gives −12 to +12 semitones; progress 15, for
        // example, gives pitch 2^(3/12) ≈ 1.189 and the label "3".
        pitchSeekBar.setMax(24);
        pitchSeekBar.setProgress(12); // 默认12，对应原调
        pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 使用对数算法：每12个半音频率翻倍
                // 0-12: 降调，12为原调，12-24: 升调
                // 公式：pitch = 2^((progress-12)/12)
                pitch = (float) Math.pow(2, (progress - 12) / 12.0);
                tvPitch.setText(String.format(Locale.getDefault(), "%d", progress - 12));
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        btnPlay.setOnClickListener(v -> togglePlay());
        btnSave.setOnClickListener(v -> showSaveDialog());

        // 添加区域
        btnAddRegion.setOnClickListener(v -> {
            if (regionStart >= regionEnd) {
                Toast.makeText(getContext(), "结束时间必须大于开始时间", Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查是否与现有区域重叠
            for (AudioRegion region : regions) {
                // The three clauses catch a start inside, an end inside, or full containment;
                // touching spans pass, so with 10000–20000 already present both 5000–10000 and
                // 20000–25000 are accepted.
                if ((regionStart >= region.startMs && regionStart < region.endMs) ||
                    (regionEnd > region.startMs && regionEnd <= region.endMs) ||
                    (regionStart <= region.startMs && regionEnd >= region.endMs)) {
                    Toast.makeText(getContext(), "区域重叠，请调整时间范围", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            AudioRegion newRegion = new AudioRegion(regionStart, regionEnd);
            newRegion.speed = speed;
            newRegion.pitch = pitch;
            newRegion.enabled = true;
            regions.add(newRegion);
            updateRegionViews();

            // 将滑块移到上一区域结束后 1 秒，显示为百分比
            if (regionEnd + 5000 <= duration) {
                float newStartPercent = (regionEnd + 1000) * 100f / duration;
                float newEndPercent = Math.min(regionEnd + 5000, duration) * 100f / duration;
                rangeSlider.setValues(newStartPercent, newEndPercent);
            } else {
                // 重置到开头，显示 0-5 秒
                rangeSlider.setValues(0f, Math.min(500000f / duration, 100f));
            }
            // setValues does not reach the listener, so the range and labels follow it here.
            List<Float> values = rangeSlider.getValues();
            regionStart = (int) (values.get(0) * duration / 100f);
            regionEnd = (int) (values.get(1) * duration / 100f);
            tvRegionStart.setText(formatTime(regionStart));
            tvRegionEnd.setText(formatTime(regionEnd));
        });

        // 清空区域
        btnClearRegions.setOnClickListener(v -> {
            // Only the region list is cleared; the current selection and the speed and pitch
            // sliders keep their values.
            regions.clear();
            updateRegionViews();
        });
    }

    /**
     * Rebuilds the region list from scratch on every call: it is hidden when empty, otherwise it
     * shows a header with the count, one card per region (range, delete button, speed, pitch), and
     * a divider between cards but not after the last.
     */
    private void updateRegionViews() {
        regionContainer.removeAllViews();

        if (regions.isEmpty()) {
            regionContainer.setVisibility(View.GONE);
            return;
        }

        regionContainer.setVisibility(View.VISIBLE);

        TextView title = new TextView(getContext());
        title.setText("已选区域 (" + regions.size() + "个)");
        title.setTextSize(12);
        title.setTextColor(getResources().getColor(android.R.color.darker_gray));
        title.setPadding(0, 8, 0, 8);
        regionContainer.addView(title);

        for (int i = 0; i < regions.size(); i++) {
            AudioRegion region = regions.get(i);
            LinearLayout regionItem = new LinearLayout(getContext());
            regionItem.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            regionItem.setOrientation(LinearLayout.VERTICAL);
            regionItem.setPadding(16, 12, 16, 12);
            regionItem.setBackgroundColor(getResources().getColor(android.R.color.white));

            // 第一行：区域信息和删除按钮
            LinearLayout row1 = new LinearLayout(getContext());
            row1.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            row1.setOrientation(LinearLayout.HORIZONTAL);

            TextView tvRange = new TextView(getContext());
            LinearLayout.LayoutParams rangeParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT);
            rangeParams.weight = 1;
            tvRange.setLayoutParams(rangeParams);
            tvRange.setText(String.format(Locale.getDefault(),
                    "区域%d: %s", i + 1, region.getFormattedRange()));
            tvRange.setTextSize(14);
            tvRange.setTextColor(getResources().getColor(android.R.color.black));

            ImageButton btnDelete = new ImageButton(getContext());
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    dpToPx(36), dpToPx(36));
            btnDelete.setLayoutParams(btnParams);
            btnDelete.setImageResource(R.drawable.ic_delete_24);
            btnDelete.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            btnDelete.setColorFilter(getResources().getColor(android.R.color.black));
            btnDelete.setOnClickListener(v -> {
                // Removal matches this exact region object; the rebuild that follows renumbers the
                // remaining cards.
                regions.remove(region);
                updateRegionViews();
            });

            row1.addView(tvRange);
            row1.addView(btnDelete);

            // 第二行：速度和音调
            LinearLayout row2 = new LinearLayout(getContext());
            row2.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            row2.setOrientation(LinearLayout.HORIZONTAL);
            row2.setPadding(0, 8, 0, 0);

            TextView tvSpeed = new TextView(getContext());
            LinearLayout.LayoutParams speedParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT);
            speedParams.weight = 1;
            tvSpeed.setLayoutParams(speedParams);
            tvSpeed.setText(String.format(Locale.getDefault(),
                    "速度: %.2fx", region.speed));
            tvSpeed.setTextSize(12);
            tvSpeed.setTextColor(getResources().getColor(android.R.color.darker_gray));

            TextView tvPitch = new TextView(getContext());
            LinearLayout.LayoutParams pitchParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT);
            pitchParams.weight = 1;
            tvPitch.setLayoutParams(pitchParams);
            // 由频率倍数换算回半音数
            tvPitch.setText(String.format(Locale.getDefault(),
                    "音调: %d半音", (int) Math.round(Math.log(region.pitch) / Math.log(2) * 12)));
            tvPitch.setTextSize(12);
            tvPitch.setTextColor(getResources().getColor(android.R.color.darker_gray));

            row2.addView(tvSpeed);
            row2.addView(tvPitch);

            regionItem.addView(row1);
            regionItem.addView(row2);
            regionContainer.addView(regionItem);

            if (i < regions.size() - 1) {
                View divider = new View(getContext());
                divider.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                regionContainer.addView(divider);
            }
        }
    }

    /**
     * Converts density-independent pixels using the display density and rounds: 36 dp at density
     * 2.75 becomes 99 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Probes the duration with a throwaway MediaPlayer on a plain thread, because prepare()
     * blocks, and only then builds the preview player and sets up the sliders on the main thread.
     */
    private void loadAudioAsync() {
        if (file == null || !file.exists()) {
            Toast.makeText(getContext(), "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading(true);

        new Thread(() -> {
            try {
                MediaPlayer tempPlayer = new MediaPlayer();
                try {
                    tempPlayer.setDataSource(file.getAbsolutePath());
                    tempPlayer.prepare();
                    duration = tempPlayer.getDuration();
                } finally {
                    // The release sits in finally so the probe player is freed even when
                    // setDataSource or prepare throws.
                    tempPlayer.release();
                }

                handler.post(() -> {
                    showLoading(false);
                    // The preview player is only created once the duration is known, and its
                    // buttons stay in their initial state until it reports prepared.
                    setupMediaPlayer();

                    if (tvDuration != null) {
                        tvDuration.setText("总时长: " + formatTime(duration));
                    }
                    if (positionSeekBar != null) {
                        positionSeekBar.setMax(duration);
                    }
                    if (rangeSlider != null) {
                        // 设置滑块范围为0-100（百分比）
                        rangeSlider.setValueTo(100f);

                        // 将初始值转换为百分比
                        int initialEnd = Math.min(5000, duration);
                        // The first window covers up to 5 s: 60000 ms gives about 8.33%, and a
                        // 3000 ms file gives the full 100%.
                        float endPercent = (float) (initialEnd * 100) / duration;
                        rangeSlider.setValues(0f, endPercent);

                        // Setting slider values in code does not run the listener's fromUser
                        // branch, so the selection fields and labels are set here to match.
                        regionStart = 0;
                        regionEnd = initialEnd;
                        tvRegionStart.setText(formatTime(regionStart));
                        tvRegionEnd.setText(formatTime(regionEnd));
                    }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    showLoading(false);
                    Toast.makeText(getContext(), "音频加载失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Prepares asynchronously; the play, save, add and clear buttons are only enabled from the
     * prepared callback.
     */
    private void setupMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(file.getAbsolutePath());
            mediaPlayer.setOnPreparedListener(mp -> {
                if (btnPlay != null) btnPlay.setEnabled(true);
                if (btnSave != null) btnSave.setEnabled(true);
                if (btnAddRegion != null) btnAddRegion.setEnabled(true);
                if (btnClearRegions != null) btnClearRegions.setEnabled(true);
            });
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Toast.makeText(getContext(), "播放错误", Toast.LENGTH_SHORT).show();
                return true;
            });
            // At the end of playback the state and button are reset; startPosition is left alone,
            // so the next play seeks back to the last drag or pause point.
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
                // Seeking before start makes each play begin at startPosition rather than wherever
                // the player last stopped.
                mediaPlayer.seekTo(startPosition);
                mediaPlayer.start();
                isPlaying = true;
                if (btnPlay != null) {
                    btnPlay.setIconResource(R.drawable.ic_pause);
                    btnPlay.setText("暂停");
                }
                handler.post(updatePlayback);
                // The current speed is applied on every start so the preview matches the slider
                // even if it moved while paused.
                mediaPlayer.setPlaybackParams(
                        mediaPlayer.getPlaybackParams().setSpeed(speed)
                );
            } catch (Exception e) {
                Toast.makeText(getContext(), "播放失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void pauseAudio() {
        if (mediaPlayer != null && isPlaying) {
            try {
                mediaPlayer.pause();
                // The paused position is stored so the next playAudio resumes from it.
                startPosition = mediaPlayer.getCurrentPosition();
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
     * Same mm:ss formatting as the region helper, but with the default locale passed explicitly.
     */
    private String formatTime(int milliseconds) {
        if (milliseconds < 0) return "00:00";
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Shows a summary of what will be rendered next to an editable file name; regions whose flag
     * is off are left out, while the numbering still follows positions in the full list.
     */
    private void showSaveDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_name_input, null);
        TextInputEditText etName = dialogView.findViewById(R.id.etFileName);
        etName.setText(generateDefaultName());

        StringBuilder infoText = new StringBuilder();
        if (regions.isEmpty()) {
            infoText.append("整段音频变速变调\n");
            infoText.append(String.format("速度: %.2fx\n音调: %d半音",
                    speed, (int) Math.round(Math.log(pitch) / Math.log(2) * 12)));
        } else {
            infoText.append("区域变速变调 (").append(regions.size()).append("个区域)\n");
            for (int i = 0; i < regions.size(); i++) {
                AudioRegion region = regions.get(i);
                if (region.enabled) {
                    infoText.append(String.format(Locale.getDefault(),
                            "区域%d: %s-%s (速度%.2fx, 音调%d半音)\n",
                            i + 1,
                            formatTime(region.startMs),
                            formatTime(region.endMs),
                            region.speed,
                            (int) Math.round(Math.log(region.pitch) / Math.log(2) * 12)));
                }
            }
        }
        // Shown in uppercase; the line ends empty when the source name had no extension.
        infoText.append("\n输出格式: ").append(originalFormat.toUpperCase());

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("确认变速变调")
                .setMessage(infoText.toString())
                .setView(dialogView)
                .setPositiveButton("开始处理", (dialog, which) -> {
                    // A blank name falls back to a freshly generated default.
                    String fileName = etName.getText().toString().trim();
                    if (fileName.isEmpty()) {
                        fileName = generateDefaultName();
                    }
                    startPitchSpeed(fileName);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Builds prefix_timestamp_base.ext with the yyyyMMdd_HHmmss pattern; for "clip.mp3" the result
     * ends in "_clip.mp3".
     */
    private String generateDefaultName() {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String originalName = file.getName();
        int dotIndex = originalName.lastIndexOf(".");
        String baseName = (dotIndex > 0) ? originalName.substring(0, dotIndex) : originalName;
        return "变速变调_" + timestamp + "_" + baseName + "." + originalFormat;
    }

    /**
     * Runs the FFmpeg render on a one-off executor thread, with the progress overlay shown and the
     * buttons disabled until a result is posted back.
     */
    private void startPitchSpeed(String fileName) {
        showProgress(true);
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            try {
                File outDir = new File(getProjectDir());
                if (!outDir.exists() && !outDir.mkdirs()) {
                    handler.post(() -> {
                        showProgress(false);
                        Toast.makeText(getContext(), "无法创建输出目录", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                // ensureExtension fixes the extension and getName drops any folder parts typed
                // into the name, so "a/b.wav" with format mp3 becomes "b.mp3" inside outDir.
                String outputName = new File(ensureExtension(fileName, originalFormat)).getName();
                String outputPath = new File(outDir, outputName).getAbsolutePath();
                List<String> arguments;

                if (regions.isEmpty()) {
                    // 整段处理
                    arguments = buildWholeAudioArguments(outputPath);
                } else {
                    // 区域处理
                    arguments = buildRegionsArguments(outputPath);
                }
                // The joined string is only for the log; execution passes the array, so a path
                // containing spaces stays a single argument.
                String command = String.join(" ", arguments);

                Log.d(TAG, "执行变速变调命令: " + command);

                FFmpegSession session = FFmpegKit.executeWithArguments(arguments.toArray(new String[0]));

                handler.post(() -> {
                    // The user may have left the screen while FFmpeg ran.
                    if (!isAdded()) return;
                    showProgress(false);
                    // Success needs both a successful return code and an output file longer than
                    // zero bytes.
                    if (ReturnCode.isSuccess(session.getReturnCode())) {
                        File outputFile = new File(outputPath);
                        if (outputFile.exists() && outputFile.length() > 0) {
                            Notice.notifyNewMedia(requireContext(), outputFile);
                            if (listener != null) {
                                listener.onPitchSpeedSuccess(outputPath);
                            }
                            // Runs after the listener call, so the caller receives the path before
                            // this screen closes.
                            requireActivity().onBackPressed();
                        } else {
                            // A successful return code with a missing or empty output is treated
                            // as a failure, and the file is handed to ZeroKBFileHandler, whose
                            // callbacks here only log.
                            ZeroKBFileHandler.checkAndDeleteZeroKBFile(requireContext(), outputFile, new ZeroKBFileHandler.ZeroKBFileListener() {
                                @Override
                                public void onZeroKBFileDeleted(File deletedFile, boolean success, String message) {
                                    Log.i(TAG, message);
                                }

                                @Override
                                public void onValidFile(File file) {
                                    // 文件有效，不需要处理
                                }

                                @Override
                                public void onFileNotExists(File file) {
                                    Log.w(TAG, "输出文件不存在: " + (file != null ? file.getAbsolutePath() : "null"));
                                }

                                @Override
                                public void onBatchComplete(int totalFiles, int deletedCount, int validCount) {
                                    // 单个文件检查，不需要处理批量完成
                                }
                            });
                            Toast.makeText(getContext(), "处理失败：输出文件无效", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        File outputFile = new File(outputPath);
                        ZeroKBFileHandler.checkAndDeleteZeroKBFile(requireContext(), outputFile, new ZeroKBFileHandler.ZeroKBFileListener() {
                            @Override
                            public void onZeroKBFileDeleted(File deletedFile, boolean success, String message) {
                                Log.i(TAG, message);
                            }

                            @Override
                            public void onValidFile(File file) {
                                // 文件有效，不需要处理
                            }

                            @Override
                            public void onFileNotExists(File file) {
                                Log.w(TAG, "输出文件不存在: " + (file != null ? file.getAbsolutePath() : "null"));
                            }

                            @Override
                            public void onBatchComplete(int totalFiles, int deletedCount, int validCount) {
                                // 单个文件检查，不需要处理批量完成
                            }
                        });
                        Toast.makeText(getContext(), "处理失败", Toast.LENGTH_LONG).show();
                        // Every FFmpeg log line of the failed session is sent to logcat for
                        // diagnosis.
                        for (com.arthenica.ffmpegkit.Log log : session.getLogs()) {
                            Log.e(TAG, log.getMessage());
                        }
                    }
                });

            } catch (Exception e) {
                handler.post(() -> {
                    showProgress(false);
                    Toast.makeText(getContext(), "处理错误: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
        // The thread ends after this one save.
        executor.shutdown();
    }

    /**
     * Space-joined form of buildWholeAudioArguments, with no quoting added.
     */
    private String buildWholeAudioCommand(String outputPath) {
        return String.join(" ", buildWholeAudioArguments(outputPath));
    }

    /**
     * Applies one speed and pitch to the whole file: -y allows overwriting and -filter:a takes the
     * chain; AMR is rebuilt at 8000 Hz with the amr_nb encoder, while other formats use 44100 Hz
     * and FFmpeg picks the encoder from the output extension.
     */
    private List<String> buildWholeAudioArguments(String outputPath) {
        List<String> args = new ArrayList<>();
        args.add("-y");
        args.add("-i");
        args.add(file.getAbsolutePath());
        args.add("-filter:a");
        if ("amr".equalsIgnoreCase(originalFormat)) {
            // AMR 格式的音调处理
            // 原始采样率 8000Hz，音调调整 = 采样率 * 音调倍数
            args.add(pitchSpeedFilter(8000, speed, pitch));  // 调整采样率实现音调变化
            args.add("-acodec");
            args.add("amr_nb");
            args.add("-ar");
            args.add("8000");
        } else {
            // 其他格式使用 atempo 和 asetrate，按 44100Hz 处理
            args.add(pitchSpeedFilter(44100, speed, pitch));  // 调整采样率实现音调变化
        }
        args.add(outputPath);
        return args;
    }

    /**
     * The input is brought to rate, asetrate relabels it at rate × pitch, which moves the tone and
     * also the tempo by pitch, and aresample returns to rate. atempo then takes speed / pitch, so
     * only speed changes the length; atempo accepts 0.5–100, so a smaller factor is split into
     * atempo=0.5 steps.
     */
    private static String pitchSpeedFilter(int rate, float speed, float pitch) {
        // asetrate is printed with no decimals: pitch 0.5 at 8000 Hz gives asetrate=4000, and
        // 44100 × 1.189 rounds to 52444.
        StringBuilder chain = new StringBuilder(String.format(Locale.US,
                "aresample=%d,asetrate=%.0f,aresample=%d", rate, rate * pitch, rate));
        // Example: speed 0.25 and pitch 2 give tempo 0.125, so the loop adds atempo=0.5 twice and
        // ends with atempo=0.500000, a product of 0.125; speed 4 and pitch 0.5 give 8, which needs
        // no split.
        double tempo = speed / pitch;
        for (; tempo < 0.5; tempo *= 2) chain.append(",atempo=0.5");
        return chain.append(String.format(Locale.US, ",atempo=%.6f", tempo)).toString();
    }

    private String buildRegionsCommand(String outputPath) {
        return String.join(" ", buildRegionsArguments(outputPath));
    }

    /**
     * Splits the timeline into untouched gaps and processed regions and then concatenates them;
     * duration 30000 with regions 5000–10000 and 20000–25000 yields s0 0–5 s, r0 5–10 s, s1 10–20
     * s, r1 20–25 s and final 25–30 s, joined with concat n=5.
     */
    private List<String> buildRegionsArguments(String outputPath) {
        // 过滤有效区域并按开始时间排序
        List<AudioRegion> validRegions = new ArrayList<>();
        for (AudioRegion region : regions) {
            if (region.enabled && region.endMs > region.startMs) {
                validRegions.add(region);
            }
        }

        // With no enabled, non-empty region left, the whole file is rendered with the current
        // global speed and pitch instead.
        if (validRegions.isEmpty()) {
            return buildWholeAudioArguments(outputPath);
        }

        // 按开始时间排序
        validRegions.sort((a, b) -> Integer.compare(a.startMs, b.startMs));

        StringBuilder filterComplex = new StringBuilder();
        StringBuilder concatInputs = new StringBuilder();
        int lastEnd = 0;

        for (int i = 0; i < validRegions.size(); i++) {
            AudioRegion region = validRegions.get(i);

            // 添加区域前的音频片段（从上一个结束到当前开始）
            if (region.startMs > lastEnd) {
                String beforeLabel = "s" + i;
                filterComplex.append(String.format(Locale.US,
                        "[0]atrim=start=%f:end=%f,asetpts=PTS-STARTPTS[%s];",
                        lastEnd / 1000.0,
                        region.startMs / 1000.0,
                        beforeLabel));
                concatInputs.append("[").append(beforeLabel).append("]");
            }

            // 添加变速变调区域
            String regionLabel = "r" + i;
            // 获取原始采样率（AMR 是 8000Hz，其他默认 44100）
            int baseSampleRate = "amr".equalsIgnoreCase(originalFormat) ? 8000 : 44100;
            // Each region is trimmed, rebased to zero, then given pitchSpeedFilter's chain. For
            // pitch 2^(3/12) ≈ 1.189 on 44100 Hz this writes asetrate=52444 and aresample=44100.
            // Locale.US keeps the decimal point a '.', which the filter syntax requires.
            filterComplex.append(String.format(Locale.US,
                    "[0]atrim=start=%f:end=%f,asetpts=PTS-STARTPTS,%s[%s];",
                    region.startMs / 1000.0,
                    region.endMs / 1000.0,
                    pitchSpeedFilter(baseSampleRate, region.speed, region.pitch),  // 调整采样率实现音调变化
                    regionLabel));
            concatInputs.append("[").append(regionLabel).append("]");

            lastEnd = region.endMs;
        }

        // 添加最后剩余的音频片段
        if (lastEnd < duration) {
            String afterLabel = "final";
            filterComplex.append(String.format(Locale.US,
                    "[0]atrim=start=%f:end=%f,asetpts=PTS-STARTPTS[%s];",
                    lastEnd / 1000.0,
                    duration / 1000.0,
                    afterLabel));
            concatInputs.append("[").append(afterLabel).append("]");
        }

        // 拼接所有片段
        filterComplex.append(concatInputs)
                .append(String.format("concat=n=%d:v=0:a=1[aout]",
                        concatInputs.toString().split("\\[").length - 1));

        // 构建完整命令
        List<String> args = new ArrayList<>();
        args.add("-y");
        args.add("-i");
        args.add(file.getAbsolutePath());
        args.add("-filter_complex");
        args.add(filterComplex.toString());
        args.add("-map");
        args.add("[aout]");

        // Only AMR output forces the encoder and rate; other formats leave both to FFmpeg's choice
        // by extension.
        if ("amr".equalsIgnoreCase(originalFormat)) {
            args.add("-acodec");
            args.add("amr_nb");
            args.add("-ar");
            args.add("8000");
        }

        args.add(outputPath);

        return args;
    }

    /**
     * An extension that already matches (ignoring case) is kept as typed; otherwise the last
     * extension is replaced, so "take.wav" becomes "take.mp3" and "notes" becomes "notes.mp3",
     * while a leading-dot name such as ".cfg" becomes ".cfg.mp3".
     */
    private String ensureExtension(String fileName, String format) {
        if (fileName.toLowerCase().endsWith("." + format.toLowerCase())) {
            return fileName;
        }
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0) {
            fileName = fileName.substring(0, dotIndex);
        }
        return fileName + "." + format.toLowerCase();
    }

    /**
     * Swaps the loading and content layouts; it does nothing once the view is gone, since a post
     * can land after the view is destroyed.
     */
    private void showLoading(boolean show) {
        if (getView() == null) return;
        View loadingLayout = getView().findViewById(R.id.loadingLayout);
        View contentLayout = getView().findViewById(R.id.contentLayout);
        if (loadingLayout != null) loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (contentLayout != null) contentLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Besides the overlay, it disables the four action buttons during a render and re-enables them
     * afterwards.
     */
    private void showProgress(boolean show) {
        if (getView() == null) return;
        View progressLayout = getView().findViewById(R.id.progressLayout);
        if (progressLayout != null) progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (btnPlay != null) btnPlay.setEnabled(!show);
        if (btnSave != null) btnSave.setEnabled(!show);
        if (btnAddRegion != null) btnAddRegion.setEnabled(!show);
        if (btnClearRegions != null) btnClearRegions.setEnabled(!show);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is stopped only if it is running, because stop is only valid from certain
        // states, then released and nulled so later ticks and toggles see no player.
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
        // Drops queued playback ticks and any loader or render results not yet run, so they do not
        // touch a destroyed fragment.
        handler.removeCallbacksAndMessages(null);
    }
}
