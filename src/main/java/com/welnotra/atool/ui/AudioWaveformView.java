/*
 * Draws an amplitude envelope of an audio file, a shaded selection range and a playback line, all
 * placed by mapping milliseconds onto the view width through duration. setAudioFile clears the
 * envelope and starts a worker thread that decodes the file with FFmpeg to 8 kHz mono 16-bit PCM
 * and reduces it to 400 column peaks. The result is posted back to the UI thread and used only if
 * the file has not changed in the meantime. Until peaks arrive, or if decoding fails, a flat
 * centre line stands in for the envelope.
 */
package com.welnotra.atool.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * 音频波形视图：后台线程用 FFmpeg 把文件解码成单声道 PCM，按列取峰值绘制振幅包络，
 * 选中范围加底色（可关闭），并画出播放位置线。所有时间单位为毫秒。
 */
public class AudioWaveformView extends View {
    private static final int BARS = 400;          // 包络列数
    private static final int DECODE_RATE = 8000;  // 解码采样率，只用于取包络

    private float[] peaks;                        // 每列峰值 0..1，null 表示尚未解码
    /**
     * While this is 0, onDraw skips both the selection and the playback line, because every x
     * position is divided by it.
     */
    private int duration = 0;
    private int rangeStart = 0;
    private int rangeEnd = 0;
    /**
     * Any negative value hides the line; -1 is the starting state.
     */
    private int playbackPosition = -1;
    private boolean showSelection = true;
    private File audioFile;

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AudioWaveformView(Context context) {
        this(context, null);
    }

    public AudioWaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioWaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        wavePaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        selectionPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        selectionPaint.setAlpha(60);
        linePaint.setColor(ContextCompat.getColor(context, R.color.red));
        linePaint.setStrokeWidth(3f);
    }

    public void setAudioFile(File file) {
        audioFile = file;
        peaks = null;
        invalidate();
        // A new thread starts on every call, and older decodes are not cancelled. Their results
        // are simply dropped by the identity check below.
        new Thread(() -> {
            float[] result = decodePeaks(file);
            // View.post moves the assignment to the UI thread, so peaks is only written where
            // onDraw reads it.
            post(() -> {
                // 解码期间换了文件则丢弃旧结果
                if (file == audioFile) {
                    peaks = result;
                    invalidate();
                }
            });
        }).start();
    }

    public void setDuration(int ms) {
        duration = ms;
        invalidate();
    }

    public void setRange(int startMs, int endMs) {
        rangeStart = startMs;
        rangeEnd = endMs;
        invalidate();
    }

    public void setPlaybackPosition(int ms) {
        playbackPosition = ms;
        invalidate();
    }

    public void setShowSelection(boolean show) {
        showSelection = show;
        invalidate();
    }

    /** 解码为 s16le 单声道临时文件，再按列取绝对值峰值；失败返回 null（不画包络）。 */
    private float[] decodePeaks(File file) {
        File pcm = null;
        try {
            // Created in the app cache directory and deleted in finally on every path, including
            // FFmpeg failure.
            pcm = File.createTempFile("waveform", ".pcm", getContext().getCacheDir());
            String[] args = {"-y", "-v", "error", "-i", file.getAbsolutePath(), "-vn", "-ac", "1",
                    "-ar", String.valueOf(DECODE_RATE), "-f", "s16le", "-acodec", "pcm_s16le", pcm.getAbsolutePath()};
            if (!ReturnCode.isSuccess(FFmpegKit.executeWithArguments(args).getReturnCode())) return null;

            // Each sample is two bytes, and an odd trailing byte is ignored. For example, a 60 s
            // file at 8000 Hz gives 480000 samples, or 1200 samples per column.
            long samples = pcm.length() / 2;
            if (samples == 0) return null;
            float[] result = new float[BARS];
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(pcm)))) {
                for (long i = 0; i < samples; i++) {
                    // 小端 16 位
                    int lo = in.readUnsignedByte();
                    // readByte is signed, so the high byte carries the sign. For example, lo 0x00
                    // and hi 0x80 give -32768, and abs/32768 gives 1.0, so values stay within
                    // 0..1.
                    int hi = in.readByte();
                    float v = Math.abs((short) ((hi << 8) | lo)) / 32768f;
                    // The multiplication comes before the division, so the index stays within
                    // 0..BARS-1. With 480000 samples, the last index 479999 maps to column 399.
                    int bar = (int) (i * BARS / samples);
                    if (v > result[bar]) result[bar] = v;
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            if (pcm != null) pcm.delete();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Skips drawing before layout, when a zero width would make every coordinate meaningless.
        if (w == 0 || h == 0) return;
        float mid = h / 2f;

        // 选中范围底色
        if (showSelection && duration > 0 && rangeEnd > rangeStart) {
            // For example, w 1000, duration 20000 and range 5000..10000 shade x from 250 to 500.
            canvas.drawRect(w * (float) rangeStart / duration, 0, w * (float) rangeEnd / duration, h, selectionPaint);
        }

        // 振幅包络：每列一根以中线对称的竖条
        if (peaks != null) {
            // For example, w 800 gives 2 px per column and a stroke of 1.4 px. Very narrow views
            // fall back to a 1 px stroke.
            float barWidth = (float) w / peaks.length;
            wavePaint.setStrokeWidth(Math.max(1f, barWidth * 0.7f));
            for (int i = 0; i < peaks.length; i++) {
                float x = (i + 0.5f) * barWidth;
                // The half-height is at least 1 px, so silent columns still show a 2 px tick
                // instead of disappearing.
                float half = Math.max(1f, peaks[i] * mid);
                canvas.drawLine(x, mid - half, x, mid + half, wavePaint);
            }
        } else {
            canvas.drawLine(0, mid, w, mid, wavePaint);
        }

        // 播放位置线
        if (duration > 0 && playbackPosition >= 0) {
            // A position past duration is clamped to the right edge instead of being drawn
            // off-view.
            float x = w * Math.min(1f, (float) playbackPosition / duration);
            canvas.drawLine(x, 0, x, h, linePaint);
        }
    }
}
