/*
 * Cuts a subject out of an image into a transparent PNG using FFmpeg, either by colour (colorkey)
 * or by brightness (lumakey). Two image views are stacked: the background shows the original
 * through Glide, and the foreground shows the last cut-out result. Toggling the mode only switches
 * which controls are enabled, and cutOut reads those controls to build the filter for the
 * inherited process call. A successful result is loaded into the foreground, which is then forced
 * to be visible.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListAdapter;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * AI抠图：按亮度阈值（lumakey，亮于阈值的像素透明）或按颜色阈值（colorkey，接近所选背景色的像素透明）
 * 抠出主体，背景层为原图、前景层为抠图结果，结果保存为透明PNG
 */
public class AiPhotoFragment extends ImageEditFragment {
    /**
     * Starts in colour mode, and the first updateMode call in onCreateView syncs the controls to
     * that state.
     */
    private boolean colorMode = true;
    private boolean showForeground = true;
    private ImageView imageViewBackground, imageViewForeground;
    private TextView tvLayerHint, maskModeText;
    private EditText etColorHex;
    private SeekBar brightnessThresholdSeekBar, colorThresholdSeekBar;
    private View colorPreview;

    public static AiPhotoFragment newInstance(ImageListAdapter.ImageItem image) {
        return withImage(new AiPhotoFragment(), image);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ai_photo, container, false);
        imageViewBackground = view.findViewById(R.id.imageViewBackground);
        imageViewForeground = view.findViewById(R.id.imageViewForeground);
        tvLayerHint = view.findViewById(R.id.tvLayerHint);
        maskModeText = view.findViewById(R.id.maskModeText);
        etColorHex = view.findViewById(R.id.etColorHex);
        colorPreview = view.findViewById(R.id.colorPreview);
        brightnessThresholdSeekBar = view.findViewById(R.id.brightnessThresholdSeekBar);
        colorThresholdSeekBar = view.findViewById(R.id.colorThresholdSeekBar);
        TextView brightnessThresholdText = view.findViewById(R.id.brightnessThresholdText);
        TextView colorThresholdText = view.findViewById(R.id.colorThresholdText);

        Glide.with(this).load(new File(path)).into(imageViewBackground);
        follow(brightnessThresholdSeekBar, brightnessThresholdText, "亮度阈值: ");
        follow(colorThresholdSeekBar, colorThresholdText, "颜色阈值: ");
        // Progress is set after follow attaches the listeners, so the labels show the starting
        // percentages.
        brightnessThresholdSeekBar.setProgress(80);
        colorThresholdSeekBar.setProgress(20);
        etColorHex.setText("#FFFFFF");

        view.findViewById(R.id.toggleMaskModeBtn).setOnClickListener(v -> {
            colorMode = !colorMode;
            updateMode();
        });
        view.findViewById(R.id.btnSwitchLayer).setOnClickListener(v -> {
            showForeground = !showForeground;
            updateLayers();
        });
        view.findViewById(R.id.btnSave).setOnClickListener(v -> cutOut());
        updateMode();
        updateLayers();
        return view;
    }

    private void follow(SeekBar seekBar, TextView text, String label) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                text.setText(label + progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {}

            @Override
            public void onStopTrackingTouch(SeekBar s) {}
        });
    }

    private void updateMode() {
        maskModeText.setText(colorMode ? "颜色抠图：接近背景色的像素变透明" : "亮度抠图：亮于阈值的像素变透明");
        etColorHex.setEnabled(colorMode);
        colorThresholdSeekBar.setEnabled(colorMode);
        brightnessThresholdSeekBar.setEnabled(!colorMode);
    }

    private void updateLayers() {
        // INVISIBLE, not GONE, keeps the foreground view's space, so switching layers does not
        // shift the layout.
        imageViewForeground.setVisibility(showForeground ? View.VISIBLE : View.INVISIBLE);
        tvLayerHint.setText(showForeground ? "当前显示：前景层（抠图结果）" : "当前显示：背景层（原图）");
    }

    private void cutOut() {
        String filter;
        if (colorMode) {
            int color;
            try {
                // Parsing happens only when the user saves, so an invalid entry is caught here and
                // nothing is processed.
                color = Color.parseColor(etColorHex.getText().toString().trim());
            } catch (IllegalArgumentException e) {
                Toast.makeText(requireContext(), "颜色格式错误，请使用 #RRGGBB", Toast.LENGTH_SHORT).show();
                return;
            }
            colorPreview.setBackgroundColor(color);
            // The colour is masked to 24 bits, which drops any alpha that Color.parseColor kept
            // from an #AARRGGBB input. For example, "#FFFFFF" at progress 20 gives
            // "colorkey=0xFFFFFF:0.20:0". Progress 0 is raised to 1, giving 0.01. Locale.ROOT
            // keeps a dot as the decimal sign, which the filter string needs.
            filter = String.format(Locale.ROOT, "colorkey=0x%06X:%.2f:0",
                    color & 0xFFFFFF, Math.max(1, colorThresholdSeekBar.getProgress()) / 100f);
        } else {
            float threshold = brightnessThresholdSeekBar.getProgress() / 100f;
            // The key luma is fixed at 1 (white), and the slider sets the tolerance as 1 minus its
            // value. For example, 80 gives tolerance 0.20, so only pixels close to white become
            // transparent. yuva444p adds the alpha plane that lumakey writes into.
            filter = String.format(Locale.ROOT, "format=yuva444p,lumakey=threshold=1:tolerance=%.2f", 1 - threshold);
        }
        // -pix_fmt rgba keeps the alpha channel in the PNG, so the keyed areas stay transparent in
        // the saved file.
        process("AI抠图", "png", Arrays.asList("-vf", filter, "-pix_fmt", "rgba"), output -> {
            Glide.with(this).load(output).into(imageViewForeground);
            showForeground = true;
            updateLayers();
        });
    }
}
