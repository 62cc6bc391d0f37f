/*
 * Extracts the frames of one GIF from the image list into numbered PNGs in a new project folder,
 * optionally limited to a time range typed in seconds. The dialog collects the range. extract then
 * resets the list fragment's shared progress state for a single task and runs FFmpeg. Its callback
 * fills successFiles and calls onTaskDone on both success and failure.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListAdapter;
import com.welnotra.atool.ui.ImageListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * GIF解帧：把选中GIF的全部帧（或一段时间内的帧）保存为编号PNG，放在项目目录下的新文件夹
 */
public class GifFrameExtraction {

    public static void showExtractDialog(ImageListFragment fragment, ImageListAdapter.ImageItem gif) {
        // The check uses only the file extension, ignoring case.
        if (!gif.name.toLowerCase().endsWith(".gif")) {
            fragment.showDialog("提示", "请选择GIF图片");
            return;
        }
        View dialogView = LayoutInflater.from(fragment.requireContext()).inflate(R.layout.dialog_gif_time_range, null);
        EditText etStart = dialogView.findViewById(R.id.etStart);
        EditText etEnd = dialogView.findViewById(R.id.etEnd);

        new MaterialAlertDialogBuilder(fragment.requireContext())
                .setTitle("GIF解帧（时间留空则提取全部帧）")
                .setView(dialogView)
                .setPositiveButton(R.string.extract, (d, w) ->
                        extract(fragment, gif, etStart.getText().toString().trim(), etEnd.getText().toString().trim()))
                .setNegativeButton("取消", null)
                .show();
    }

    private static void extract(ImageListFragment fragment, ImageListAdapter.ImageItem gif, String start, String end) {
        // A total of one task, so a single onTaskDone call completes the progress.
        fragment.progressTotal = 1;
        fragment.progressCounter.set(0);
        fragment.processedImages.clear();
        fragment.successFiles.clear();
        fragment.showProgressDialog("GIF解帧中…");

        // An empty extension makes output return a folder path instead of a file.
        File dir = ImageFFmpeg.output("GIF解帧", gif.name, "");
        dir.mkdirs();
        List<String> args = new ArrayList<>();
        args.add("-y");
        args.add("-i");
        args.add(gif.path);
        // 时间范围（秒）作用于输出，按帧时间戳筛选
        if (!start.isEmpty()) {
            args.add("-ss");
            args.add(start);
        }
        if (!end.isEmpty()) {
            args.add("-to");
            args.add(end);
        }
        // passthrough writes each source frame once, without duplicating or dropping frames to
        // reach a constant rate.
        args.add("-fps_mode");
        args.add("passthrough");
        // Files are numbered frame_001.png, frame_002.png and so on.
        args.add(new File(dir, "frame_%03d.png").getAbsolutePath());

        ImageFFmpeg.run(fragment.requireContext(), args.toArray(new String[0]), dir, new ImageFFmpeg.Callback() {
            @Override
            public void onLog(String message) {
                fragment.appendLog(message);
            }

            @Override
            public void onSuccess(String outputPath) {
                // Because the output is a folder, ImageFFmpeg reports success only when it already
                // holds at least one file.
                File[] frames = new File(outputPath).listFiles();
                for (File f : frames) fragment.successFiles.add(f.getAbsolutePath());
                fragment.appendLog(fragment.getString(R.string.extract_success) + ": " + frames.length + " 帧 → " + outputPath);
                fragment.onTaskDone(gif.name);
            }

            @Override
            public void onFailed(String error) {
                fragment.appendLog(fragment.getString(R.string.extract_failed) + ": " + error);
                dir.delete();
                fragment.onTaskDone(gif.name);
            }
        });
    }
}
