/*
 * Builds a single-image transform screen whose rotation, flip, scale and crop controls are created
 * in code, then turns the chosen settings into one FFmpeg filter chain for the inherited process
 * method. path, name, width and height come from ImageEditFragment's arguments and seed the
 * defaults. reset restores those defaults and reloads the original into the preview, while a
 * successful run loads the new output into the same preview.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 几何变换：旋转（90°步进）、水平/垂直翻转、按百分比缩放、可选裁剪，选择输出格式后由 FFmpeg 处理
 */
public class GeometricTransformationFragment extends ImageEditFragment {
    /**
     * Display labels only; processImage reads the checked button's position (0–3), not its text.
     */
    private static final String[] ROTATIONS = {"0°", "90°", "180°", "270°"};

    private RadioGroup rgRotation, rgFormat;
    private CheckBox cbHorizontal, cbVertical, cbCrop;
    private EditText etScale, etCropX, etCropY, etCropW, etCropH;
    private ImageView ivPreview;

    public static GeometricTransformationFragment newInstance(ImageListAdapter.ImageItem image) {
        return withImage(new GeometricTransformationFragment(), image);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_geometric_transformation, container, false);
        ivPreview = view.findViewById(R.id.iv_preview);
        ((TextView) view.findViewById(R.id.tvOriginalInfo)).setText(name + "  " + width + "x" + height);
        rgFormat = view.findViewById(R.id.rgFormat);

        // 控件在代码中生成
        LinearLayout controls = view.findViewById(R.id.controlsContainer);
        controls.addView(label(R.string.rotation));
        rgRotation = new RadioGroup(requireContext());
        rgRotation.setOrientation(RadioGroup.HORIZONTAL);
        for (String r : ROTATIONS) {
            RadioButton rb = new RadioButton(requireContext());
            rb.setText(r);
            rgRotation.addView(rb);
        }
        controls.addView(rgRotation);

        controls.addView(label(R.string.flip));
        cbHorizontal = check(controls, R.string.horizontal_flip);
        cbVertical = check(controls, R.string.vertical_flip);

        controls.addView(label(R.string.scale));
        etScale = number(controls, "缩放百分比");

        controls.addView(label(R.string.crop));
        cbCrop = check(controls, R.string.enable_crop);
        etCropX = number(controls, "X");
        etCropY = number(controls, "Y");
        etCropW = number(controls, "宽");
        etCropH = number(controls, "高");

        // Must run after every control exists, since it writes into each one.
        reset();
        view.findViewById(R.id.btnReset).setOnClickListener(v -> reset());
        view.findViewById(R.id.btnProcess).setOnClickListener(v -> processImage());
        return view;
    }

    private TextView label(int text) {
        TextView tv = new TextView(requireContext());
        tv.setText(text);
        tv.setPadding(0, 16, 0, 0);
        return tv;
    }

    private CheckBox check(LinearLayout parent, int text) {
        CheckBox cb = new CheckBox(requireContext());
        cb.setText(text);
        parent.addView(cb);
        return cb;
    }

    private EditText number(LinearLayout parent, String hint) {
        EditText et = new EditText(requireContext());
        et.setHint(hint);
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        parent.addView(et);
        return et;
    }

    private void reset() {
        ((RadioButton) rgRotation.getChildAt(0)).setChecked(true);
        cbHorizontal.setChecked(false);
        cbVertical.setChecked(false);
        etScale.setText("100");
        cbCrop.setChecked(false);
        etCropX.setText("0");
        etCropY.setText("0");
        // Crop defaults to the full image, so enabling crop without edits keeps the size.
        etCropW.setText(String.valueOf(width));
        etCropH.setText(String.valueOf(height));
        rgFormat.check(R.id.rbPng);
        Glide.with(this).load(new File(path)).into(ivPreview);
    }

    /**
     * Empty or non-numeric text yields the fallback instead of an exception.
     */
    private int value(EditText et, int fallback) {
        try {
            return Integer.parseInt(et.getText().toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void processImage() {
        // 顺序：裁剪（原图坐标）→ 缩放 → 旋转 → 翻转
        List<String> filters = new ArrayList<>();
        if (cbCrop.isChecked()) {
            // FFmpeg crop takes width:height:x:y, so the fields are emitted in that order rather
            // than the on-screen X, Y, W, H order.
            filters.add("crop=" + value(etCropW, width) + ":" + value(etCropH, height) + ":"
                    + value(etCropX, 0) + ":" + value(etCropY, 0));
        }
        int scale = value(etScale, 100);
        // Zero, negative or exactly 100 percent adds no scale step.
        if (scale > 0 && scale != 100) {
            // Divides by 200 and multiplies by 2 to round each side down to an even number: 150%
            // of 1001 gives trunc(1001*150/200)*2 = trunc(750.75)*2 = 1500.
            filters.add("scale=trunc(iw*" + scale + "/200)*2:trunc(ih*" + scale + "/200)*2");
        }
        // Turns the checked button id back into its position among the buttons, 0 meaning 0°.
        int rotation = rgRotation.indexOfChild(rgRotation.findViewById(rgRotation.getCheckedRadioButtonId()));
        if (rotation == 1) filters.add("transpose=clock");
        // 180° is a horizontal plus a vertical flip, with no transpose needed.
        if (rotation == 2) filters.add("hflip,vflip");
        if (rotation == 3) filters.add("transpose=cclock");
        if (cbHorizontal.isChecked()) filters.add("hflip");
        if (cbVertical.isChecked()) filters.add("vflip");

        int formatId = rgFormat.getCheckedRadioButtonId();
        // Anything other than JPG or WebP, including no selection, writes PNG.
        String ext = formatId == R.id.rbJpg ? "jpg" : formatId == R.id.rbWebp ? "webp" : "png";
        // With no filters, -vf is left out entirely and the image is only re-encoded.
        List<String> options = filters.isEmpty() ? new ArrayList<>()
                : new ArrayList<>(Arrays.asList("-vf", String.join(",", filters)));
        if (ext.equals("jpg")) {
            // JPEG quality on FFmpeg's scale, where lower is better; 2 is near the best.
            options.add("-q:v");
            options.add("2");
        }
        process("几何变换", ext, options, output -> Glide.with(this).load(output).into(ivPreview));
    }
}
