/*
 * Lets the user paint over objects on an image in EraseView and then fills the painted area from
 * surrounding pixels with FFmpeg's removelogo filter. erase writes the painted mask to a PGM file
 * in the cache directory and hands a removelogo -vf argument to the inherited process call, with
 * PNG output. On success, the result path replaces path and is shown in EraseView again, so
 * further strokes are painted over the edited image.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListAdapter;

import java.io.File;
import java.util.Arrays;

/**
 * AI消除：在图片上涂抹要去掉的物体，由 FFmpeg removelogo 按遮罩用周围像素填补（代替修复网络）
 */
public class AiEraseObjectFragment extends ImageEditFragment {
    private EraseView eraseView;

    public static AiEraseObjectFragment newInstance(ImageListAdapter.ImageItem image) {
        return withImage(new AiEraseObjectFragment(), image);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ai_erase_object, container, false);
        eraseView = view.findViewById(R.id.eraseView);
        eraseView.setImage(path, width, height);

        TextView brushSizeText = view.findViewById(R.id.brushSizeText);
        SeekBar brushSizeSeekBar = view.findViewById(R.id.brushSizeSeekBar);
        brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values below 5 are raised to 5, so the brush never gets too small to paint with,
                // even at progress 0.
                int size = Math.max(5, progress);
                eraseView.setBrushSize(size);
                brushSizeText.setText("画笔大小: " + size);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Set after the listener is attached, so that a change here also reaches eraseView and the
        // label.
        brushSizeSeekBar.setProgress(40);

        view.findViewById(R.id.btn_undo).setOnClickListener(v -> eraseView.undo());
        view.findViewById(R.id.btn_redo).setOnClickListener(v -> eraseView.redo());
        view.findViewById(R.id.btnClear).setOnClickListener(v -> eraseView.clear());
        view.findViewById(R.id.btnProcess).setOnClickListener(v -> erase());
        return view;
    }

    private void erase() {
        // Stops before any file is written when nothing has been painted, because removelogo needs
        // a mask.
        if (!eraseView.hasMask()) {
            Toast.makeText(requireContext(), "请先涂抹要消除的区域", Toast.LENGTH_SHORT).show();
            return;
        }
        // A fixed name, so each run overwrites the previous mask instead of piling up files in the
        // cache.
        File mask = new File(requireContext().getCacheDir(), "erase_mask.pgm");
        try {
            // If writing fails, the method returns before process, so FFmpeg never reads a stale
            // or partly written mask.
            eraseView.writeMask(mask.getAbsolutePath());
        } catch (Exception e) {
            Toast.makeText(requireContext(), "遮罩保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        // removelogo reads the mask from this path, so the file written above must still exist
        // while the job runs.
        process("AI消除", "png", Arrays.asList("-vf", "removelogo=f=" + mask.getAbsolutePath()),
                output -> {
                    // 在结果上继续涂抹
                    path = output.getAbsolutePath();
                    // The existing width and height are reused with the new path.
                    eraseView.setImage(path, width, height);
                });
    }
}
