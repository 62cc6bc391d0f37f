/*
 * Runs AI video enhancement on the selected videos through two dialogs that hand control back and
 * forth. showModelSelectionDialog keeps only models whose isComplete flag is set, builds one radio
 * button per model plus three seek bars, and on confirm passes the chosen ModelInfo and converted
 * settings to startBatch. With no complete models, or from the manage button, it opens
 * showModelDownloadDialog, and closing that dialog reopens the selection dialog so a fresh model
 * list is read. startBatch resets the fragment's shared batch state, then enhanceNext walks the
 * videos strictly one at a time, starting each one only from the previous video's onTaskComplete
 * callback.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.AI.SuperResolution.AiModelDownloadAdapter;
import com.welnotra.atool.AI.SuperResolution.AiModelManager;
import com.welnotra.atool.AI.SuperResolution.AiModelManager.ModelInfo;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageFunction.AiImageEnhance;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频AI修复：选择已下载完整的模型和处理参数，然后逐个视频调用 VideoAiEnhance；没有模型时先打开下载对话框
 */
public final class VideoAiEnhanceUtils {

    public static void showModelSelectionDialog(VideoListFragment fragment, List<VideoListAdapter.VideoItem> selected) {
        Context context = fragment.requireContext();

        // Only fully downloaded models are offered; an incomplete entry stays out of the radio
        // group and so can never reach enhanceVideo.
        List<ModelInfo> completeModels = new ArrayList<>();
        for (ModelInfo model : AiModelManager.getAvailableModels(context)) {
            if (model.isComplete) completeModels.add(model);
        }

        // With nothing usable the settings dialog is never built; the user can only jump to the
        // download list, which leads back here once it is closed.
        if (completeModels.isEmpty()) {
            new MaterialAlertDialogBuilder(context)
                    .setTitle("未找到AI模型")
                    .setMessage("您尚未下载任何AI模型，需要下载模型才能使用AI视频修复功能。")
                    .setPositiveButton("下载模型", (d, w) -> showModelDownloadDialog(fragment, selected))
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_ai_video_enhance, null);
        RadioGroup radioGroupModel = view.findViewById(R.id.radioGroupModel);
        SeekBar seekTileSize = view.findViewById(R.id.seekTileSize);
        TextView tvTileSizeValue = view.findViewById(R.id.tvTileSizeValue);
        SeekBar seekPrepadding = view.findViewById(R.id.seekPrepadding);
        TextView tvPrepaddingValue = view.findViewById(R.id.tvPrepaddingValue);
        SeekBar seekNumThreads = view.findViewById(R.id.seekNumThreads);
        TextView tvNumThreadsValue = view.findViewById(R.id.tvNumThreadsValue);
        Button btnManageModels = view.findViewById(R.id.btnManageModels);

        // Each radio button carries its ModelInfo as its tag, which is how the confirm handler
        // recovers the model without a separate index lookup. Checking the first button gives the
        // dialog a valid default.
        for (int i = 0; i < completeModels.size(); i++) {
            RadioButton radioButton = new RadioButton(context);
            radioButton.setText(AiImageEnhance.getModelDisplayName(completeModels.get(i).name));
            radioButton.setTag(completeModels.get(i));
            radioGroupModel.addView(radioButton);
            if (i == 0) radioButton.setChecked(true);
        }

        // Each seek bar's progress is an index into the matching AiImageEnhance label and value
        // arrays, so the seek bar maximum in the layout must not exceed the last index of those
        // arrays. Prepadding is the exception: its progress is used directly as a pixel count, so
        // progress 5 shows "5像素" and passes 5.
        seekTileSize.setOnSeekBarChangeListener(new Labeller(p -> tvTileSizeValue.setText(AiImageEnhance.TILE_SIZE_LABELS[p])));
        seekPrepadding.setOnSeekBarChangeListener(new Labeller(p -> tvPrepaddingValue.setText(p + "像素")));
        seekNumThreads.setOnSeekBarChangeListener(new Labeller(p -> tvNumThreadsValue.setText(AiImageEnhance.THREAD_COUNT_LABELS[p])));
        // The listeners are attached before these calls so that setting the defaults can also
        // refresh the text labels.
        seekTileSize.setProgress(2);
        seekPrepadding.setProgress(5);
        seekNumThreads.setProgress(1);

        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle("选择AI修复模型 (" + completeModels.size() + "个可用)")
                .setView(view)
                .setPositiveButton("开始修复", (d, w) -> {
                    // getCheckedRadioButtonId returns -1 when no button is checked, and the lookup
                    // then yields null. That case is caught here instead of failing on getTag.
                    RadioButton checked = radioGroupModel.findViewById(radioGroupModel.getCheckedRadioButtonId());
                    if (checked == null) {
                        Toast.makeText(context, "请选择一个模型", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Settings are read at the moment of confirming. For example, tile progress 2
                    // passes TILE_SIZES[2] and thread progress 1 passes THREAD_COUNTS[1].
                    startBatch(fragment, selected, (ModelInfo) checked.getTag(),
                            AiImageEnhance.TILE_SIZES[seekTileSize.getProgress()], seekPrepadding.getProgress(),
                            AiImageEnhance.THREAD_COUNTS[seekNumThreads.getProgress()]);
                })
                .setNegativeButton("取消", null)
                .show();

        // The listener is attached after show() because it needs the dialog reference to dismiss
        // it before opening the download list.
        btnManageModels.setOnClickListener(v -> {
            dialog.dismiss();
            showModelDownloadDialog(fragment, selected);
        });
    }

    /** 模型下载列表；关闭后重新打开模型选择，以便看到新下载的模型 */
    private static void showModelDownloadDialog(VideoListFragment fragment, List<VideoListAdapter.VideoItem> selected) {
        Context context = fragment.requireContext();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_ai_model_download, null);
        ListView listView = view.findViewById(R.id.listViewModels);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        TextView tvProgress = view.findViewById(R.id.tvProgress);
        TextView tvEmpty = view.findViewById(R.id.tvEmpty);
        ProgressBar loadingProgress = view.findViewById(R.id.loadingProgress);

        // The view starts in a loading state: the message and spinner are shown and the list is
        // hidden until the background fetch fills it.
        tvEmpty.setText("正在加载模型列表...");
        tvEmpty.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        // Dismissing the download dialog always reopens the selection dialog, which re-reads the
        // models so new downloads are picked up. The reopen is posted to the main looper so it
        // runs after the dismissal has finished. The isAdded check skips it when the fragment has
        // been detached, because requireContext would throw in that state.
        new MaterialAlertDialogBuilder(context)
                .setTitle("下载AI模型")
                .setView(view)
                .setPositiveButton("关闭", null)
                .setOnDismissListener(d -> new Handler(Looper.getMainLooper()).post(() -> {
                    if (fragment.isAdded()) showModelSelectionDialog(fragment, selected);
                }))
                .show();

        // The model list is fetched on a plain worker thread; every view change is moved back to
        // the UI thread through runOnUiThread.
        new Thread(() -> {
            List<ModelInfo> models = AiModelManager.getAvailableModels(context);
            fragment.requireActivity().runOnUiThread(() -> {
                loadingProgress.setVisibility(View.GONE);
                // An empty result is treated as a loading failure: the message is replaced with a
                // hint to check the network, and the list stays hidden.
                if (models.isEmpty()) {
                    tvEmpty.setText("无法加载模型列表\n\n请检查网络设置后重试");
                    return;
                }
                tvEmpty.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                AiModelDownloadAdapter adapter = new AiModelDownloadAdapter(context, models);
                listView.setAdapter(adapter);
                // The adapter reports download events through this listener. The UI-changing
                // callbacks each wrap their work in runOnUiThread so they stay correct whichever
                // thread they arrive on. onLog only writes to logcat.
                adapter.setDownloadListener(new AiModelManager.DownloadListener() {
                    @Override
                    public void onProgress(int progress) {
                        fragment.requireActivity().runOnUiThread(() -> {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(progress);
                            tvProgress.setVisibility(View.VISIBLE);
                            tvProgress.setText("下载进度: " + progress + "%");
                        });
                    }

                    @Override
                    public void onSuccess() {
                        fragment.requireActivity().runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            tvProgress.setVisibility(View.GONE);
                            Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void onError(String error) {
                        fragment.requireActivity().runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            tvProgress.setVisibility(View.GONE);
                            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                        });
                    }

                    @Override
                    public void onLog(String message) {
                        Log.d("AiDownload", message);
                    }
                });
            });
        }).start();
    }

    private static void startBatch(VideoListFragment fragment, List<VideoListAdapter.VideoItem> selected,
                                   ModelInfo model, int tileSize, int prepadding, int threads) {
        // The fragment's counters and lists are shared by every batch tool. They are reset before
        // the progress dialog opens and before the first task starts, so onTaskDone counts this
        // batch from zero.
        fragment.progressTotal = selected.size();
        fragment.progressCounter.set(0);
        fragment.processedVideos.clear();
        fragment.successFiles.clear();
        fragment.showProgressDialog("AI视频修复中(" + AiImageEnhance.getModelDisplayName(model.name) + ")…(共 "
                + fragment.progressTotal + " 个)");
        fragment.appendLog("使用模型: " + AiImageEnhance.getModelDisplayName(model.name)
                + "，超分倍数: " + VideoAiEnhance.getScaleFactor(model.name) + "倍");
        // Starts the chain at index 0; later videos are started from enhanceNext's own completion
        // callback.
        enhanceNext(fragment, selected, 0, model, tileSize, prepadding, threads);
    }

    /** 模型一次只处理一个视频：上一个结束后再开始下一个 */
    private static void enhanceNext(VideoListFragment fragment, List<VideoListAdapter.VideoItem> selected, int index,
                                    ModelInfo model, int tileSize, int prepadding, int threads) {
        // Ends the chain. For three videos the calls run with index 0, 1 and 2, and index 3
        // returns here; an empty selection returns immediately.
        if (index >= selected.size()) return;
        VideoListAdapter.VideoItem item = selected.get(index);
        fragment.appendLog("开始修复: " + item.name);
        // Success only records the output path and failure only logs it. The task is counted and
        // the next video is started only in onTaskComplete, so if that callback never fires, the
        // remaining videos are never started.
        VideoAiEnhance.enhanceVideo(fragment.requireContext(), new File(item.path), model, tileSize, prepadding, threads,
                new VideoAiEnhance.VideoEnhancementCallback() {
                    @Override public void onEnhancementStarted() {}
                    @Override public void onModelLoaded(String modelName) { fragment.appendLog("模型加载完成: " + modelName); }
                    @Override public void onEnhancementProgress(String stage, int progress) { fragment.appendLog(stage + ": " + progress + "%"); }
                    @Override public void onEnhancementSuccess(String outputPath) {
                        fragment.successFiles.add(outputPath);
                        fragment.appendLog("AI视频修复成功 → " + outputPath);
                    }
                    @Override public void onEnhancementFailed(String error) { fragment.appendLog("AI视频修复失败: " + item.name + " - " + error); }
                    @Override public void onTaskComplete() {
                        fragment.onTaskDone(item.path);
                        enhanceNext(fragment, selected, index + 1, model, tileSize, prepadding, threads);
                    }
                    @Override public void onMemoryCleanup() {}
                    @Override public void onLog(String message) { fragment.appendLog(message); }
                    @Override public void onTimeStatistics(long ms) { fragment.appendLog("耗时: " + ms + "ms"); }
                });
    }

    /** SeekBar 数值变化时刷新旁边的文字 */
    private static final class Labeller implements SeekBar.OnSeekBarChangeListener {
        /**
         * Receives the raw progress value and writes the matching label text.
         */
        private final java.util.function.IntConsumer label;

        Labeller(java.util.function.IntConsumer label) {
            this.label = label;
        }

        /**
         * fromUser is ignored, so programmatic setProgress calls update the label just as dragging
         * does.
         */
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { label.accept(progress); }
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
    }
}
