/*
 * Base class for single-image edit screens. withImage packs the chosen image's path, name and size
 * into the fragment arguments, and onCreate unpacks them into the protected fields. Subclasses
 * then call process with their own FFmpeg options. process shows a blocking progress dialog and
 * runs FFmpeg off the main thread. On success it posts the output path to the parent fragment
 * manager under ImageListFragment.RESULT_KEY and then calls the subclass's OnDone.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.ui.ImageListAdapter;
import com.welnotra.atool.ui.ImageListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片列表打开的单图编辑页（几何变换、AI消除、AI抠图）的公共部分：
 * 读取所选图片，执行 FFmpeg 处理，把输出交回图片列表高亮
 */
public abstract class ImageEditFragment extends Fragment {
    protected String path, name;
    protected int width, height;

    /**
     * Arguments are restored when the fragment is re-created, so the selected image survives
     * configuration changes.
     */
    static <T extends ImageEditFragment> T withImage(T fragment, ImageListAdapter.ImageItem image) {
        Bundle args = new Bundle();
        args.putString("path", image.path);
        args.putString("name", image.name);
        args.putInt("width", image.width);
        args.putInt("height", image.height);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so subclasses can use these fields while building their views.
        path = requireArguments().getString("path");
        name = requireArguments().getString("name");
        width = requireArguments().getInt("width");
        height = requireArguments().getInt("height");
    }

    public interface OnDone {
        void onDone(File output);
    }

    /** -i 原图 + options，输出 <action>_<时间>_<原名>.<ext>；成功后提示并交回列表 */
    protected void process(String action, String ext, List<String> options, OnDone done) {
        File output = ImageFFmpeg.output(action, name, ext);
        List<String> args = new ArrayList<>();
        args.add("-y");
        args.add("-i");
        args.add(path);
        // Options sit between the input and the output, so they apply to the encoded result.
        args.addAll(options);
        // A single video frame keeps the result one still image even for animated input.
        args.add("-frames:v");
        args.add("1");
        args.add(output.getAbsolutePath());

        AlertDialog progress = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(action + "处理中…")
                .setMessage("请稍候")
                .setCancelable(false)
                .show();
        ImageFFmpeg.run(requireContext(), args.toArray(new String[0]), output, new ImageFFmpeg.Callback() {
            @Override
            public void onLog(String message) {
                android.util.Log.d(action, message);
            }

            @Override
            public void onSuccess(String outputPath) {
                // Callbacks arrive on a worker thread, possibly after the fragment has been
                // detached; without an activity there is no UI to update.
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    progress.dismiss();
                    Bundle result = new Bundle();
                    result.putString("path", outputPath);
                    getParentFragmentManager().setFragmentResult(ImageListFragment.RESULT_KEY, result);
                    Toast.makeText(requireContext(), "已保存: " + output.getName(), Toast.LENGTH_SHORT).show();
                    // done may be null; then only the list result and the toast are produced.
                    if (done != null) done.onDone(output);
                });
            }

            @Override
            public void onFailed(String error) {
                if (getActivity() == null) return;
                requireActivity().runOnUiThread(() -> {
                    progress.dismiss();
                    new MaterialAlertDialogBuilder(requireContext())
                            .setTitle(action + "失败")
                            .setMessage(error)
                            .setPositiveButton("确定", null)
                            .show();
                });
            }
        });
    }
}
