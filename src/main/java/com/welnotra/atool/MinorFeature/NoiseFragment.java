/*
 * Generates white, pink or brown noise with FFmpeg's anoisesrc and either plays a short preview or
 * saves a WAV into the project directory. The screen is built in code: a color group, two seek
 * bars whose labels are kept current by addSeekBar, and play and save buttons. Both actions read
 * the controls on the main thread, call makeNoise on a new thread and post the outcome back
 * through mainHandler. The preview holds one MediaPlayer at a time, released when playback ends,
 * when the button is pressed again, or when the view is destroyed.
 */
package com.welnotra.atool.MinorFeature;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.android.material.button.MaterialButton;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 噪音生成：白 / 粉红 / 棕色噪音，时长与音量可调，FFmpeg anoisesrc 生成 wav；可先试听。
 * 界面没有布局文件，由代码构建。
 */
public class NoiseFragment extends Fragment {

    /**
     * Parallel to NAMES and to the order of the radio buttons, so a single index picks both the
     * FFmpeg color and the label.
     */
    private static final String[] COLORS = {"white", "pink", "brown"};
    private static final String[] NAMES = {"白噪音", "粉红噪音", "棕色噪音"};
    /** 试听最多生成的秒数 */
    private static final int PREVIEW_SECONDS = 5;

    private RadioGroup rgColor;
    private SeekBar seekDuration;
    private SeekBar volumeSeekBar;
    private Button btnPlay;
    private Button btnSave;
    private MediaPlayer player;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        // 16dp converted to pixels using the screen density.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        rgColor = new RadioGroup(context);
        rgColor.setId(R.id.rgAudio);
        rgColor.setOrientation(RadioGroup.HORIZONTAL);
        for (String name : NAMES) {
            RadioButton rb = new RadioButton(context);
            rb.setId(View.generateViewId());
            rb.setText(name);
            rgColor.addView(rb);
        }
        // The first button, white noise, starts checked so colorIndex always has a selection to
        // read.
        rgColor.check(rgColor.getChildAt(0).getId());
        root.addView(rgColor);

        // 时长 1~600 秒，默认 10 秒；音量 1~100%，默认 50%
        TextView tvDuration = new TextView(context);
        tvDuration.setId(R.id.tvDurationValue);
        root.addView(tvDuration);
        // The +1 offset keeps zero out of the range: a progress of 0 still means one second of
        // noise.
        seekDuration = addSeekBar(root, R.id.seekDuration, 599, 9, tvDuration, p -> "时长: " + (p + 1) + " 秒");

        TextView tvVolume = new TextView(context);
        tvVolume.setId(R.id.tvVolume);
        root.addView(tvVolume);
        // Progress 49 is shown as 50% and becomes amplitude 0.50 in makeNoise.
        volumeSeekBar = addSeekBar(root, R.id.volumeSeekBar, 99, 49, tvVolume, p -> "音量: " + (p + 1) + "%");

        btnPlay = new MaterialButton(context);
        btnPlay.setId(R.id.btnPlay);
        btnPlay.setText("试听");
        btnPlay.setOnClickListener(v -> preview());
        root.addView(btnPlay);

        btnSave = new MaterialButton(context);
        btnSave.setId(R.id.btnSave);
        btnSave.setText("生成");
        btnSave.setOnClickListener(v -> generate());
        root.addView(btnSave);

        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(getResources().getColor(R.color.white, context.getTheme()));
        // Being clickable, the scroll view consumes touches that would otherwise pass to views
        // behind this fragment.
        scroll.setClickable(true);
        scroll.setFitsSystemWindows(true);
        scroll.addView(root);
        return scroll;
    }

    /**
     * Turns a seek bar progress value into its label text.
     */
    private interface Label {
        String of(int progress);
    }

    private SeekBar addSeekBar(LinearLayout root, int id, int max, int progress, TextView label, Label text) {
        SeekBar seekBar = new SeekBar(requireContext());
        seekBar.setId(id);
        seekBar.setMax(max);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Fires on both user drags and programmatic changes, so the label always matches
                // the bar.
                label.setText(text.of(p));
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        seekBar.setProgress(progress);
        // Set explicitly because setProgress does not call the listener when the value is
        // unchanged, as with a starting progress of 0.
        label.setText(text.of(progress));
        root.addView(seekBar);
        return seekBar;
    }

    private int colorIndex() {
        // Position of the checked button among the group's children, which follows the COLORS and
        // NAMES order.
        return rgColor.indexOfChild(rgColor.findViewById(rgColor.getCheckedRadioButtonId()));
    }

    /** 在工作线程里运行 anoisesrc，返回是否成功 */
    private static boolean makeNoise(String color, int seconds, float amplitude, File out) {
        String[] cmd = {"-y", "-f", "lavfi", "-i",
                String.format(Locale.US, "anoisesrc=color=%s:duration=%d:amplitude=%.2f", color, seconds, amplitude),
                out.getAbsolutePath()};
        FFmpegSession session = FFmpegKit.executeWithArguments(cmd);
        // Only the return code is checked here; generate checks the file size separately.
        return ReturnCode.isSuccess(session.getReturnCode());
    }

    private void preview() {
        // 正在播放时再点一次即停止
        if (player != null) {
            stopPreview();
            return;
        }
        int index = colorIndex();
        // The preview is capped at PREVIEW_SECONDS: a 3 s setting previews 3 s, while a 60 s
        // setting previews 5 s.
        int seconds = Math.min(PREVIEW_SECONDS, seekDuration.getProgress() + 1);
        float amplitude = (volumeSeekBar.getProgress() + 1) / 100f;
        // The same cache file is used every time, and -y overwrites it.
        File out = new File(requireContext().getCacheDir(), "noise_preview.wav");
        // The button stays disabled until the worker finishes, so only one preview is generated at
        // a time.
        btnPlay.setEnabled(false);
        new Thread(() -> {
            boolean ok = makeNoise(COLORS[index], seconds, amplitude, out);
            mainHandler.post(() -> {
                // Skips all UI work if the fragment was detached while the noise was being made.
                if (!isAdded()) return;
                btnPlay.setEnabled(true);
                if (!ok) {
                    Toast.makeText(requireContext(), "试听生成失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    player = new MediaPlayer();
                    player.setDataSource(out.getAbsolutePath());
                    // When playback ends the player is released and the button text restored, so
                    // the next press starts a new preview.
                    player.setOnCompletionListener(mp -> stopPreview());
                    player.prepare();
                    player.start();
                    btnPlay.setText("停止试听");
                } catch (Exception e) {
                    // Releases a partly set-up player so the next press does not take it for a
                    // running preview.
                    stopPreview();
                    Toast.makeText(requireContext(), "播放失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private void stopPreview() {
        if (player != null) {
            player.release();
            player = null;
        }
        // The null check covers calls made before the view was built.
        if (btnPlay != null) btnPlay.setText("试听");
    }

    private void generate() {
        int index = colorIndex();
        // Uses the full selected duration, unlike the preview.
        int seconds = seekDuration.getProgress() + 1;
        float amplitude = (volumeSeekBar.getProgress() + 1) / 100f;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File out = new File(GetProjectCatalogue.getProjectDirectory(),
                "生成_" + timeStamp + "_" + NAMES[index] + ".wav");
        // The application context keeps the toasts and the media scan working after the fragment
        // is gone.
        Context appContext = requireContext().getApplicationContext();
        btnSave.setEnabled(false);
        new Thread(() -> {
            boolean ok = makeNoise(COLORS[index], seconds, amplitude, out);
            mainHandler.post(() -> {
                // The button is touched only while the fragment is attached, but the result is
                // reported either way.
                if (isAdded()) btnSave.setEnabled(true);
                if (!ok) {
                    Toast.makeText(appContext, "生成失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A successful run is still checked for an empty file: a zero-byte file is deleted
                // and reported as a failure, and only a non-empty file is scanned and announced.
                ZeroKBFileHandler.checkAndDeleteZeroKBFile(appContext, out, new ZeroKBFileHandler.ZeroKBFileListener() {
                    @Override
                    public void onZeroKBFileDeleted(File file, boolean success, String message) {
                        Toast.makeText(appContext, "生成失败: " + message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onValidFile(File file) {
                        Notice.notifyNewAudio(appContext, file);
                        Toast.makeText(appContext, "已生成: " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFileNotExists(File file) {
                        Toast.makeText(appContext, "生成失败: 文件未生成", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onBatchComplete(int totalFiles, int deletedCount, int validFiles) {
                    }
                });
            });
        }).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases any playing preview along with the view, so playback does not continue once the
        // screen is gone.
        stopPreview();
    }
}
