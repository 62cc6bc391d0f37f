/*
 * Drives the AI image-enhancement flow for one selected image through a chain of dialogs.
 * showModelSelectionDialog keeps only complete models and sends the user to one of three places: a
 * no-model prompt, a size warning, or the option dialog. The option dialog then hands the chosen
 * model, tile size, padding and thread count to AiImageEnhance. The download dialog loads the
 * model list on a background thread, and when it closes it reopens model selection. Two static
 * fields hold the open dialogs, shared by every caller. Enhancement progress is reported into the
 * host ImageListFragment's log and progress dialog.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.AI.SuperResolution.AiModelDownloadAdapter;
import com.welnotra.atool.AI.SuperResolution.AiModelManager;
import com.welnotra.atool.AI.SuperResolution.AiModelManager.ModelInfo;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListAdapter.ImageItem;
import com.welnotra.atool.ui.ImageListFragment;

import java.util.ArrayList;
import java.util.List;

public class AiImageEnhanceUtils {
    /**
     * Images wider or taller than these limits get a size warning before the option dialog. The
     * same limits bound the size used for the tile estimate.
     */
    private static final int STRICT_MAX_WIDTH = 512;
    private static final int STRICT_MAX_HEIGHT = 512;

    /**
     * Seek-bar progress is used directly as an index into both this array and TILE_SIZE_LABELS, so
     * the two must keep the same length and order.
     */
    public static final int[] TILE_SIZES = AiImageEnhance.TILE_SIZES;

    public static final String[] TILE_SIZE_LABELS = AiImageEnhance.TILE_SIZE_LABELS;

    /**
     * Indexed by the thread seek bar's progress, like THREAD_COUNT_LABELS, so both must stay
     * aligned entry by entry.
     */
    public static final int[] THREAD_COUNTS = AiImageEnhance.THREAD_COUNTS;

    public static final String[] THREAD_COUNT_LABELS = AiImageEnhance.THREAD_COUNT_LABELS;

    // 保存当前打开的对话框引用以便管理
    private static AlertDialog currentModelSelectionDialog = null;
    /**
     * Both references are static and shared across hosts, and each holds at most one dialog. A
     * dialog's own dismiss listener clears its reference, and so does dismissAllDialogs.
     */
    private static AlertDialog currentDownloadDialog = null;

    /**
     * Public entry point; host must be attached, because requireContext throws otherwise. The
     * download dialog also calls back into this method after it closes.
     */
    public static void showModelSelectionDialog(Fragment host, ImageItem selectedImage) {
        Context context = host.requireContext();

        // Closing any previous selection or download dialog first keeps repeated entries from
        // stacking dialogs.
        dismissAllDialogs();

        List<ModelInfo> availableModels = AiModelManager.getAvailableModels(context);

        // Only models flagged isComplete can be offered; listed but incomplete models count as
        // missing here.
        List<ModelInfo> completeModels = getCompleteModels(availableModels);

        // With no usable model the user is routed to downloading instead, and the option dialog is
        // never built.
        if (completeModels.isEmpty()) {
            showNoModelDialog(host, selectedImage);
            return;
        }

        // The warning runs when either side is over the limit. For example, 600x400 trips it on
        // width alone, and the option dialog opens only if the user confirms.
        if (selectedImage.width > STRICT_MAX_WIDTH || selectedImage.height > STRICT_MAX_HEIGHT) {
            showSizeWarningDialog(context, selectedImage, () -> {
                showModelDialog(host, selectedImage, completeModels);
            });
            return;
        }

        showModelDialog(host, selectedImage, completeModels);
    }

    /**
     * Keeps the input order of the complete models, which later decides which radio button is
     * checked by default.
     */
    private static List<ModelInfo> getCompleteModels(List<ModelInfo> allModels) {
        List<ModelInfo> completeModels = new ArrayList<>();
        for (ModelInfo model : allModels) {
            if (model.isComplete) {
                completeModels.add(model);
            }
        }
        return completeModels;
    }

    /**
     * Accepting leads to the download dialog, whose dismissal then reruns showModelSelectionDialog
     * for the same image.
     */
    private static void showNoModelDialog(Fragment host, ImageItem selectedImage) {
        Context context = host.requireContext();

        new MaterialAlertDialogBuilder(context)
                .setTitle("未找到AI模型")
                .setMessage("您尚未下载任何AI模型，需要下载模型才能使用AI图片修复功能。")
                .setPositiveButton("下载模型", (dialog, which) -> {
                    showModelDownloadDialog(host, selectedImage);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * proceedCallback runs only from the positive button; cancelling or dismissing the dialog ends
     * the flow without calling it.
     */
    private static void showSizeWarningDialog(Context context, ImageItem imageItem, Runnable proceedCallback) {
        new MaterialAlertDialogBuilder(context)
                .setTitle("尺寸限制")
                .setMessage("您选择的图片尺寸较大 (" + imageItem.width + "x" + imageItem.height + ")\n\n" +
                        "为确保系统稳定性，图片将被强制降级到安全尺寸。\n" +
                        "建议使用小于512x512的图片以获得最佳效果。")
                .setPositiveButton("安全处理", (dialog, which) -> proceedCallback.run())
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Builds the option view, fills one radio button per complete model, wires the three seek bars
     * to their labels, and starts enhancement from the positive button.
     */
    private static void showModelDialog(Fragment host, ImageItem selectedImage,
                                       List<ModelInfo> completeModels) {
        Context context = host.requireContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_ai_image_enhance, null);

        RadioGroup radioGroupModel = dialogView.findViewById(R.id.radioGroupModel);
        SeekBar seekTileSize = dialogView.findViewById(R.id.seekTileSize);
        TextView tvTileSizeValue = dialogView.findViewById(R.id.tvTileSizeValue);
        SeekBar seekPrepadding = dialogView.findViewById(R.id.seekPrepadding);
        TextView tvPrepaddingValue = dialogView.findViewById(R.id.tvPrepaddingValue);
        SeekBar seekNumThreads = dialogView.findViewById(R.id.seekNumThreads);
        TextView tvNumThreadsValue = dialogView.findViewById(R.id.tvNumThreadsValue);
        Button btnManageModels = dialogView.findViewById(R.id.btnManageModels);

        for (int i = 0; i < completeModels.size(); i++) {
            ModelInfo model = completeModels.get(i);
            RadioButton radioButton = new RadioButton(context);
            // 使用简洁的模型名称
            radioButton.setText(AiImageEnhance.getModelDisplayName(model.name));
            // The ModelInfo is kept as the button's tag so the positive handler can get it back
            // from the checked button alone.
            radioButton.setTag(model);
            radioGroupModel.addView(radioButton);
            // The first complete model starts checked, so a choice exists unless the user changes
            // the group.
            if (i == 0) {
                radioButton.setChecked(true);
            }
        }

        seekTileSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label comes from the same index that TILE_SIZES is read with at start, so
                // the text shown matches the tile size used.
                tvTileSizeValue.setText(TILE_SIZE_LABELS[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        seekPrepadding.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The padding value is the raw progress in pixels. For example, 3 shows the fast
                // tag, 5 the recommended one, and 8 the high-quality one.
                String label = progress + "像素";
                if (progress == 5) {
                    label += " (推荐)";
                } else if (progress < 5) {
                    label += " (快速)";
                } else {
                    label += " (高质量)";
                }
                tvPrepaddingValue.setText(label);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        seekNumThreads.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvNumThreadsValue.setText(THREAD_COUNT_LABELS[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Dismissing here also fires the selection dialog's own dismiss listener. When the
        // download dialog closes later, a fresh selection dialog is built from a new model list.
        btnManageModels.setOnClickListener(v -> {
            // 关闭当前模型选择对话框
            dismissAllDialogs();
            // 显示模型下载对话框
            showModelDownloadDialog(host, selectedImage);
        });

        // Defaults are set after the listeners are attached, so any progress change updates the
        // value labels. Index 2 and index 1 pick entries from TILE_SIZES and THREAD_COUNTS, while
        // 5 is the padding in pixels.
        seekTileSize.setProgress(2);
        seekPrepadding.setProgress(5);
        seekNumThreads.setProgress(1);

        currentModelSelectionDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("选择AI修复模型 (" + completeModels.size() + "个可用)")
                .setView(dialogView)
                .setPositiveButton("开始修复", (dialog, which) -> {
                    // -1 means no radio button is checked; the toast is shown and nothing starts.
                    int selectedId = radioGroupModel.getCheckedRadioButtonId();
                    if (selectedId == -1) {
                        Toast.makeText(context, "请选择一个模型", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // RadioGroup gives generated ids to added children that have none, so the
                    // checked id resolves to one of the buttons created above.
                    RadioButton selectedRadioButton = radioGroupModel.findViewById(selectedId);
                    ModelInfo selectedModel = (ModelInfo) selectedRadioButton.getTag();
                    // The settings are read when the button is pressed, not when the dialog opens,
                    // so any last change the user made is applied.
                    int tileSize = TILE_SIZES[seekTileSize.getProgress()];
                    int prepadding = seekPrepadding.getProgress();
                    int numThreads = THREAD_COUNTS[seekNumThreads.getProgress()];

                    startAiImageEnhancement(host, selectedImage, selectedModel,
                            tileSize, prepadding, numThreads);
                })
                .setNegativeButton("取消", null)
                .setOnDismissListener(dialog -> currentModelSelectionDialog = null)
                .show();
    }

    /**
     * Can be called with a null selectedImage; the list is still shown, but closing it does not
     * reopen model selection.
     */
    public static void showModelDownloadDialog(Fragment host, ImageItem selectedImage) {
        Context context = host.requireContext();
        // 读一次，离开界面后后台回调不再调 requireActivity
        Activity activity = host.requireActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_ai_model_download, null);

        ListView listView = dialogView.findViewById(R.id.listViewModels);
        ProgressBar progressBar = dialogView.findViewById(R.id.progressBar);
        TextView tvProgress = dialogView.findViewById(R.id.tvProgress);
        TextView tvEmpty = dialogView.findViewById(R.id.tvEmpty);
        ProgressBar loadingProgress = dialogView.findViewById(R.id.loadingProgress);

        // Until the background load finishes, only the loading text and spinner are visible and
        // the list stays hidden.
        tvEmpty.setText("正在加载模型列表...");
        tvEmpty.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        currentDownloadDialog = new MaterialAlertDialogBuilder(context)
                .setTitle("下载AI模型")
                .setView(dialogView)
                .setPositiveButton("关闭", null)
                .setCancelable(true)
                .setOnDismissListener(dialog -> {
                    currentDownloadDialog = null;
                    // 关闭模型下载对话框后，重新显示模型选择对话框
                    if (selectedImage != null) {
                        // The handler is created inside the dismiss callback on the main thread.
                        // The 100 ms delay lets this dismissal finish before
                        // showModelSelectionDialog runs dismissAllDialogs and opens its own
                        // dialog.
                        new Handler().postDelayed(() -> {
                            // 界面已离开时不再重新打开
                            if (!host.isAdded()) return;
                            showModelSelectionDialog(host, selectedImage);
                        }, 100);
                    }
                })
                .show();

        // AlertDialog creates its buttons only once it is shown, so the click listener is replaced
        // after show(); the handler simply dismisses, which runs the listener above.
        currentDownloadDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    currentDownloadDialog.dismiss();
                });

        // The model list is loaded off the main thread, and the views are touched only inside
        // runOnUiThread, on the activity read above, so a detached fragment does not throw.
        new Thread(() -> {
            // This call runs on the worker thread; the result is handed to the UI thread below as
            // an effectively final local.
            List<ModelInfo> modelList = AiModelManager.getAvailableModels(context);

            activity.runOnUiThread(() -> {
                loadingProgress.setVisibility(View.GONE);

                // An empty list is treated as a load failure, and the text suggests network
                // causes.
                if (modelList.isEmpty()) {
                    tvEmpty.setText("无法加载模型列表\n\n可能的原因：\n• 网络连接问题\n• 服务器暂时不可用\n• 请检查网络设置后重试");
                    listView.setVisibility(View.GONE);
                    tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    tvEmpty.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    AiModelDownloadAdapter adapter = new AiModelDownloadAdapter(context, modelList);
                    listView.setAdapter(adapter);
                    // Download events may arrive off the main thread, so each UI change is posted
                    // through the captured activity.
                    adapter.setDownloadListener(new AiModelManager.DownloadListener() {
                        @Override
                        public void onProgress(int progress) {
                            activity.runOnUiThread(() -> {
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgress(progress);
                                tvProgress.setVisibility(View.VISIBLE);
                                tvProgress.setText("下载进度: " + progress + "%");
                            });
                        }

                        @Override
                        public void onSuccess() {
                            activity.runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                tvProgress.setVisibility(View.GONE);
                                Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                            });
                        }

                        @Override
                        public void onError(String error) {
                            activity.runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                tvProgress.setVisibility(View.GONE);
                                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                            });
                        }

                        @Override
                        public void onLog(String message) {
                            // Logging does not touch views, so it is not posted to the UI thread.
                            Log.d("AiDownload", message);
                        }
                    });
                }
            });
        }).start();
    }

    /**
     * isShowing is checked so an already closed dialog is not dismissed again. The dismiss call
     * also triggers that dialog's own listener.
     */
    private static void dismissAllDialogs() {
        if (currentModelSelectionDialog != null && currentModelSelectionDialog.isShowing()) {
            currentModelSelectionDialog.dismiss();
            currentModelSelectionDialog = null;
        }
        if (currentDownloadDialog != null && currentDownloadDialog.isShowing()) {
            currentDownloadDialog.dismiss();
            currentDownloadDialog = null;
        }
    }

    /**
     * Enhancement needs the ImageListFragment's progress dialog, log and shared counters, so any
     * other host type returns without doing anything.
     */
    private static void startAiImageEnhancement(Fragment host, ImageItem selectedImage,
                                               ModelInfo model, int tileSize, int prepadding, int numThreads) {
        if (!(host instanceof ImageListFragment)) {
            return;
        }

        ImageListFragment fragment = (ImageListFragment) host;
        // 读一次，用户离开后工作线程的回调不再调 requireActivity
        Activity activity = fragment.requireActivity();

        // The fragment's batch state is reset for exactly one task: total 1, counter 0, and result
        // lists cleared, so results from an earlier batch do not remain.
        fragment.progressTotal = 1;
        fragment.progressCounter.set(0);
        fragment.processedImages.clear();
        fragment.successFiles.clear();

        String modelName = AiImageEnhance.getModelDisplayName(model.name);
        fragment.showProgressDialog("AI图片修复中(" + modelName + ")");
        fragment.appendLog("开始AI图片修复");
        fragment.appendLog("原始尺寸: " + selectedImage.width + "x" + selectedImage.height);
        fragment.appendLog("使用模型: " + modelName);
        fragment.appendLog("模型路径: " + model.getModelPath());
        fragment.appendLog("分块大小: " + tileSize + "像素");
        fragment.appendLog("边缘填充: " + prepadding + "像素");
        fragment.appendLog("线程数: " + numThreads);

        // The tile estimate uses the chosen tile size on the size actually processed (above 512 the
        // image is first brought down to fit 512x512). Rounding up counts partial tiles: 600x300 at
        // 256 becomes 512x256, so (512+255)/256 = 2 by (256+255)/256 = 1, 2 tiles.
        double fit = Math.min(1.0, Math.min((double) STRICT_MAX_WIDTH / selectedImage.width, (double) STRICT_MAX_HEIGHT / selectedImage.height));
        int width = (int) Math.round(selectedImage.width * fit), height = (int) Math.round(selectedImage.height * fit);
        int tilesX = (width + tileSize - 1) / tileSize;
        int tilesY = (height + tileSize - 1) / tileSize;
        // For example, a 1024x768 image gives fit = min(0.5, 0.667) = 0.5, so 512x384. At tile
        // size 256 that is 2 by (384+255)/256 = 2, which is 4 tiles. The same count later divides
        // the total time.
        int totalTiles = tilesX * tilesY;
        fragment.appendLog("预计处理瓦片数: " + totalTiles + " (" + tilesX + "x" + tilesY + ")");

        int scaleFactor = AiImageEnhance.getScaleFactor(model.name);
        fragment.appendLog("超分倍数: " + scaleFactor + "倍");
        // The target size is computed from the size actually processed, not the original. For
        // 512x384 with a factor of 4 it shows 2048x1536.
        fragment.appendLog("目标尺寸: " + (width * scaleFactor) + "x" + (height * scaleFactor));

        // The callbacks below may be invoked from another thread. Each one posts its work to the
        // activity read earlier, so it never calls requireActivity.
        AiImageEnhance.enhanceImage(
                fragment.requireContext(),
                selectedImage,
                model,
                tileSize,
                prepadding,
                numThreads,
                new AiImageEnhance.AiEnhancementCallback() {
                    @Override
                    public void onEnhancementStarted() {
                        activity.runOnUiThread(() -> {
                            fragment.appendLog("开始处理图片...");
                        });
                    }

                    @Override
                    public void onModelLoaded(String modelName) {
                        activity.runOnUiThread(() -> {
                            fragment.appendLog("模型加载完成: " + modelName);
                        });
                    }

                    @Override
                    public void onEnhancementProgress(String stage, int progress) {
                        activity.runOnUiThread(() -> {
                            fragment.appendLog(stage + ": " + progress + "%");
                        });
                    }

                    @Override
                    public void onEnhancementSuccess(String outputPath) {
                        activity.runOnUiThread(() -> {
                            // The output path is recorded in successFiles, which was cleared
                            // above, so it holds only this run's result.
                            fragment.successFiles.add(outputPath);
                            fragment.appendLog("AI图片修复成功");
                            fragment.appendLog("输出路径: " + outputPath);

                            // Selections are cleared on both success and failure, so the list does
                            // not keep the finished image selected.
                            fragment.clearAllSelections();

                            updateProgressDialog(fragment, "AI修复完成", true);
                            scheduleRefresh(fragment);
                        });
                    }

                    @Override
                    public void onEnhancementFailed(String error) {
                        activity.runOnUiThread(() -> {
                            fragment.appendLog("AI图片修复失败: " + error);

                            fragment.clearAllSelections();

                            // No refresh is scheduled on failure, because no new file was
                            // recorded.
                            updateProgressDialog(fragment, "AI修复失败", false);
                        });
                    }

                    @Override
                    public void onLog(String message) {
                        activity.runOnUiThread(() -> {
                            fragment.appendLog(message);
                        });
                    }

                    @Override
                    public void onTaskComplete() {
                        activity.runOnUiThread(() -> {
                            fragment.appendLog("处理任务完成");
                        });
                    }

                    @Override
                    public void onTimeStatistics(long totalTimeMillis) {
                        activity.runOnUiThread(() -> {
                            String timeStr;
                            // Under one second the raw milliseconds are shown, under a minute
                            // two-decimal seconds such as 1500 ms as 1.50秒, and otherwise whole
                            // minutes and seconds such as 125000 ms as 2分5秒.
                            if (totalTimeMillis < 1000) {
                                timeStr = totalTimeMillis + "毫秒";
                            } else if (totalTimeMillis < 60000) {
                                double seconds = totalTimeMillis / 1000.0;
                                timeStr = String.format("%.2f秒", seconds);
                            } else {
                                long minutes = totalTimeMillis / 60000;
                                long seconds = (totalTimeMillis % 60000) / 1000;
                                timeStr = String.format("%d分%d秒", minutes, seconds);
                            }

                            // totalTiles is the earlier estimate, not a count reported by the
                            // engine. 2000 ms over 4 tiles gives 500.00 ms per tile and 2.00 tiles
                            // per second.
                            double avgTimePerTile = (double) totalTimeMillis / totalTiles;

                            fragment.appendLog("==============================");
                            fragment.appendLog("处理时间统计");
                            fragment.appendLog("总耗时: " + timeStr + " (" + totalTimeMillis + "ms)");
                            fragment.appendLog("处理瓦片数: " + totalTiles);
                            fragment.appendLog("平均每瓦片: " + String.format("%.2fms", avgTimePerTile));
                            fragment.appendLog("性能指标: " + String.format("%.2f瓦片/秒", 1000.0 / avgTimePerTile));
                            fragment.appendLog("==============================");

                            // The title is set only while the progress dialog is still open, which
                            // replaces the title given by updateProgressDialog with one that
                            // includes the elapsed time.
                            if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                                fragment.progressDialog.setTitle("AI修复完成 - " + timeStr);
                            }
                        });
                    }

                    @Override
                    public void onMemoryCleanup() {
                        activity.runOnUiThread(() -> {
                            fragment.appendLog("AI模型内存资源已释放");
                        });
                    }
                }
        );
    }

    /**
     * The update is skipped once the fragment is detached. Setting progressCounter to
     * progressTotal marks the single task as done before the dialog changes.
     */
    private static void updateProgressDialog(ImageListFragment fragment,
                                            String title, boolean isSuccess) {
        if (fragment.getActivity() != null && fragment.isAdded()) {
            // 唯一的任务已结束，确认按钮可关闭对话框
            fragment.progressCounter.set(fragment.progressTotal);
            // Callers are already on the UI thread, where runOnUiThread runs the block at once.
            fragment.requireActivity().runOnUiThread(() -> {
                if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                    fragment.progressDialog.setTitle(title);

                    if (fragment.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                        fragment.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("确认");
                    }

                    // Making the dialog cancelable and relabelling the positive button lets the
                    // user close it now that the task is over.
                    fragment.progressDialog.setCancelable(true);

                    if (isSuccess) {
                        fragment.appendLog("处理完成！");
                    } else {
                        fragment.appendLog("处理失败！");
                    }
                }
            });
        }
    }

    /**
     * The reload waits 1500 ms on the fragment's refreshHandler and checks isAdded again, since
     * the user may leave during the delay.
     */
    private static void scheduleRefresh(ImageListFragment fragment) {
        if (fragment.getActivity() != null && fragment.isAdded()) {
            fragment.refreshHandler.postDelayed(() -> {
                if (fragment.isAdded()) {
                    fragment.loadImages();
                }
            }, 1500);
        }
    }
}
