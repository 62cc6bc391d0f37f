package com.welnotra.atool.MinorFeature;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.GetProjectCatalogue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文字转语音：系统 TTS 引擎朗读 / 停止，或合成为 wav 保存到输出目录
 */
public class TextSpeech extends Fragment {

    private TextToSpeech tts;
    private Context appContext;
    private boolean ttsReady = false;
    private EditText editTextInput;
    private SeekBar seekBarSpeed;
    private SeekBar seekBarPitch;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_speech, container, false);
        appContext = requireContext().getApplicationContext();
        editTextInput = view.findViewById(R.id.editTextInput);
        seekBarSpeed = view.findViewById(R.id.seekBarSpeed);
        seekBarPitch = view.findViewById(R.id.seekBarPitch);
        TextView tvSpeed = view.findViewById(R.id.tvSpeedValue);
        TextView tvPitch = view.findViewById(R.id.tvPitchValue);

        // 进度 1~20 对应 0.1~2.0 倍，默认 1.0
        bindSeekBar(seekBarSpeed, tvSpeed, "语速");
        bindSeekBar(seekBarPitch, tvPitch, "音调");

        view.findViewById(R.id.btnSpeak).setOnClickListener(v -> speak());
        view.findViewById(R.id.btnStop).setOnClickListener(v -> {
            if (tts != null) tts.stop();
        });
        view.findViewById(R.id.btnSaveAudio).setOnClickListener(v -> saveAudio());

        tts = new TextToSpeech(requireContext(), status -> {
            if (status != TextToSpeech.SUCCESS) {
                showToast("语音引擎初始化失败");
                return;
            }
            int result = tts.setLanguage(Locale.CHINESE);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                showToast("语音引擎不支持中文");
            }
            tts.setOnUtteranceProgressListener(progressListener);
            ttsReady = true;
        });
        return view;
    }

    private void bindSeekBar(SeekBar seekBar, TextView label, String name) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                label.setText(String.format(Locale.getDefault(), "%s: %.1f", name, rate(s)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        seekBar.setProgress(10);
        label.setText(String.format(Locale.getDefault(), "%s: %.1f", name, rate(seekBar)));
    }

    private static float rate(SeekBar seekBar) {
        return Math.max(1, seekBar.getProgress()) / 10f;
    }

    /** 文字为空或引擎未就绪时返回 null */
    private String prepare() {
        String text = editTextInput.getText() == null ? "" : editTextInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            showToast("请输入文字");
            return null;
        }
        if (!ttsReady) {
            showToast("语音引擎未就绪");
            return null;
        }
        tts.setSpeechRate(rate(seekBarSpeed));
        tts.setPitch(rate(seekBarPitch));
        return text;
    }

    private void speak() {
        String text = prepare();
        if (text == null) return;
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "speak");
    }

    private void saveAudio() {
        String text = prepare();
        if (text == null) return;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // 原名取文字的前 10 个字符
        String name = text.replaceAll("[\\\\/:*?\"<>|\\s]", "");
        name = name.substring(0, Math.min(10, name.length()));
        File outputFile = new File(GetProjectCatalogue.getProjectDirectory(), "语音_" + timeStamp + "_" + name + ".wav");
        // utteranceId 即输出路径，合成完成的回调据此找到文件
        int result = tts.synthesizeToFile(text, null, outputFile, outputFile.getAbsolutePath());
        if (result == TextToSpeech.SUCCESS) {
            showToast("正在合成…");
        } else {
            showToast("合成失败");
        }
    }

    /** 引擎在自己的线程回调 */
    private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            if ("speak".equals(utteranceId)) return;
            File file = new File(utteranceId);
            ZeroKBFileHandler.checkAndDeleteZeroKBFile(appContext, file, new ZeroKBFileHandler.ZeroKBFileListener() {
                @Override
                public void onZeroKBFileDeleted(File f, boolean success, String message) {
                    showToast("合成失败: " + message);
                }

                @Override
                public void onValidFile(File f) {
                    Notice.notifyNewAudio(appContext, f);
                    showToast("已保存: " + f.getAbsolutePath());
                }

                @Override
                public void onFileNotExists(File f) {
                    showToast("合成失败: 文件未生成");
                }

                @Override
                public void onBatchComplete(int totalFiles, int deletedCount, int validFiles) {
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
            if (!"speak".equals(utteranceId)) showToast("合成失败");
        }
    };

    private void showToast(String msg) {
        mainHandler.post(() -> {
            if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }
}
