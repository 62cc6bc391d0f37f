/*
 * Builds a settings dialog with one row per audio file, where the user picks a channel layout,
 * bitrate, sample rate and a keep-original switch. It then converts the files one at a time on a
 * background thread through SurroundSound.executeSurroundSound. Row listeners write each choice
 * into parallel arrays indexed like filePaths, and the worker reads those arrays as it reaches
 * each file. Progress and log lines are posted to the main thread into a progress dialog that
 * cannot be closed until the batch ends. Closing it afterwards hands a copy of the collected
 * output paths to the completion listener.
 */
package com.welnotra.atool.ui.AudioFunction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SurroundSoundDialog {

    private final Context context;
    private AlertDialog dialog;


    private LinearLayout containerLayout;
    private ProgressBar progressBar;
    /**
     * Files to convert, in processing order; its size fixes the length of the four settings
     * arrays, so it must not grow after construction or the worker would index past them.
     */
    private final List<String> filePaths;

    /**
     * Per-file settings where slot i belongs to filePaths.get(i); all four stay null when the
     * constructor gets a null list.
     */
    private int[] channelLayouts;
    private String[] bitrates;
    private String[] sampleRates;
    private boolean[] keepOriginalSettings;

    private OnSurroundSoundCompleteListener completeListener;


    /**
     * Every UI change made from the worker goes through this handler, so views are only touched on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Output paths of files that succeeded, cleared at each start and appended from onSuccess; the
     * listener receives a copy of it.
     */
    private final List<String> successPaths = new ArrayList<>();
    /**
     * A single worker thread, so the queued batch runs on one thread; shutdownNow from cancel or
     * dismiss() interrupts it.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Stops a second batch from starting; it is set back to false on the main thread when the
     * batch finishes, throws, or the progress dialog is cancelled.
     */
    private volatile boolean isProcessing = false;

    /**
     * Log view and its scroller, created inside the progress dialog; appendLog writes nothing
     * while they are still null.
     */
    private TextView progressTvLog;
    private ScrollView progressScroll;
    private AlertDialog progressDialog;

    /**
     * Called once the progress dialog closes after a finished batch; an empty list means no file
     * succeeded.
     */
    public interface OnSurroundSoundCompleteListener {
        void onSurroundSoundComplete(List<String> successPaths);
    }

    /**
     * Each file starts as layout code 1, which getLayoutRadioButtonId maps to the stereo button,
     * with empty bitrate and sample rate strings and keep-original off.
     */
    public SurroundSoundDialog(Context context, List<String> filePaths) {
        this.context = context;
        this.filePaths = filePaths;

        // 初始化默认值
        if (filePaths != null) {
            int fileCount = filePaths.size();
            channelLayouts = new int[fileCount];
            bitrates = new String[fileCount];
            sampleRates = new String[fileCount];
            keepOriginalSettings = new boolean[fileCount];
            for (int i = 0; i < fileCount; i++) {
                channelLayouts[i] = 1; // 默认立体声
                bitrates[i] = "";      // 空字符串表示使用默认码率
                sampleRates[i] = "";   // 默认保持原采样率
                keepOriginalSettings[i] = false; //默认不保持原设置
            }
        }
    }

    public void setOnSurroundSoundCompleteListener(OnSurroundSoundCompleteListener listener) {
        this.completeListener = listener;
    }

    /**
     * Inflates the settings layout, fills it with one row per file and shows it; the positive
     * button starts the batch, and the negative button only closes the dialog.
     */
    public void show() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle("立体环绕处理设置");

        // containerLayout has to be assigned before setupFileViews runs, because every row and
        // separator is added to it.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_surround_sound, null);
        containerLayout = view.findViewById(R.id.containerLayout);
        progressBar = view.findViewById(R.id.progressBar);

        setupFileViews();
        builder.setView(view);

        builder.setPositiveButton("开始处理", (dialog, which) -> {
            startSurroundSoundProcess();
        });
        builder.setNegativeButton("取消", null);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * For each path, inflates a row, shows the file name, restores the default choices and wires
     * listeners that write into the arrays at currentIndex. The index is copied into a final local
     * so each lambda keeps its own row's slot.
     */
    private void setupFileViews() {
        if (filePaths == null) return;

        LayoutInflater inflater = LayoutInflater.from(context);

        for (int i = 0; i < filePaths.size(); i++) {
            final int currentIndex = i;
            // With attachToRoot false the row gets the container's layout params but is only added
            // further down, after its listeners are wired.
            View fileView = inflater.inflate(R.layout.item_surround_sound, containerLayout, false);

            TextView tvFileName = fileView.findViewById(R.id.tvFileName);
            RadioGroup radioGroupLayout = fileView.findViewById(R.id.radioGroupLayout);
            RadioGroup radioGroupBitrate = fileView.findViewById(R.id.radioGroupBitrate);
            RadioGroup radioGroupSampleRate = fileView.findViewById(R.id.radioGroupSampleRate);
            TextInputLayout inputLayoutCustomBitrate = fileView.findViewById(R.id.inputLayoutCustomBitrate);
            TextInputEditText etCustomBitrate = fileView.findViewById(R.id.etCustomBitrate);
            MaterialCheckBox checkKeepOriginal = fileView.findViewById(R.id.checkKeepOriginal);

            String filePath = filePaths.get(i);
            File file = new File(filePath);
            tvFileName.setText(file.getName());

            // 设置默认布局
            int defaultLayout = getLayoutRadioButtonId(channelLayouts[currentIndex]);
            // This check runs before the layout listener is attached, so it neither rewrites
            // channelLayouts nor calls updateRecommendedBitrates.
            if (defaultLayout != View.NO_ID) {
                radioGroupLayout.check(defaultLayout);
            }

            // 设置保持原始设置的监听器
            checkKeepOriginal.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // 保存保持原始设置状态
                keepOriginalSettings[currentIndex] = isChecked;

                // 如果勾选了保持原始设置，则禁用对应的控件
                updateControlsState(radioGroupBitrate, radioGroupSampleRate, inputLayoutCustomBitrate, isChecked);
            });

            // 设置声道布局选择监听器
            radioGroupLayout.setOnCheckedChangeListener((group, checkedId) -> {
                MaterialRadioButton radioButton = group.findViewById(checkedId);
                if (radioButton != null && radioButton.getTag() != null) {
                    // Layout button tags must hold integer text matching the codes in
                    // getLayoutRadioButtonId, for example 5 for the radio5_1 button; a non-numeric
                    // tag throws NumberFormatException here.
                    int layout = Integer.parseInt(radioButton.getTag().toString());
                    channelLayouts[currentIndex] = layout;

                    // 更新推荐码率
                    updateRecommendedBitrates(radioGroupBitrate, layout);
                }
            });

            // 设置码率选择监听器
            radioGroupBitrate.setOnCheckedChangeListener((group, checkedId) -> {
                MaterialRadioButton radioButton = group.findViewById(checkedId);
                if (radioButton != null) {
                    // The custom choice takes its own branch because its value comes from the text
                    // field rather than from a button tag.
                    if (checkedId == R.id.radioBitrateCustom) {
                        // 如果选择了自定义，显示输入框
                        inputLayoutCustomBitrate.setVisibility(View.VISIBLE);
                        // If Done is never pressed in the field afterwards, the file is processed
                        // with this empty bitrate string.
                        bitrates[currentIndex] = ""; // 清空当前码率，等待用户输入
                    } else {
                        // 隐藏输入框
                        inputLayoutCustomBitrate.setVisibility(View.GONE);
                        // 设置选中的码率
                        if (radioButton.getTag() != null) {
                            bitrates[currentIndex] = radioButton.getTag().toString();
                        }
                    }
                }
            });

            // 设置采样率选择监听器
            radioGroupSampleRate.setOnCheckedChangeListener((group, checkedId) -> {
                MaterialRadioButton radioButton = group.findViewById(checkedId);
                if (radioButton != null && radioButton.getTag() != null) {
                    sampleRates[currentIndex] = radioButton.getTag().toString();
                }
            });

            // 设置自定义码率输入框监听器
            etCustomBitrate.setOnEditorActionListener((v, actionId, event) -> {
                // Only the Done IME action commits the text, so typing alone or leaving the field
                // stores nothing; returning false leaves every other action to the system.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String customBitrate = etCustomBitrate.getText().toString().trim();
                    // Blank input keeps the previous value, which after switching to custom is the
                    // empty string.
                    if (!TextUtils.isEmpty(customBitrate)) {
                        bitrates[currentIndex] = customBitrate;
                    }
                    // Hides the soft keyboard once the value is committed; returning true marks
                    // the Done action as consumed.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etCustomBitrate.getWindowToken(), 0);
                    return true;
                }
                return false;
            });

            // 设置默认码率为"默认"
            radioGroupBitrate.check(R.id.radioBitrateDefault);

            // 设置默认采样率为"保持原始采样率"
            radioGroupSampleRate.check(R.id.radioSampleRateOriginal);

            // By this point the default bitrate and sample rate buttons have been checked with
            // their listeners attached, so those listeners already stored the default buttons'
            // tags when they carry one.
            containerLayout.addView(fileView);

            // Separators go only between rows, so three files give two 16-pixel spacers.
            if (i < filePaths.size() - 1) {
                View separator = new View(context);
                separator.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 16));
                containerLayout.addView(separator);
            }
        }
    }

    /**
     * Enables or disables every direct child of both radio groups and the custom bitrate field
     * together. The stored choices are left as they are, because the worker replaces them with
     * "original" while the box is checked.
     */
    private void updateControlsState(RadioGroup radioGroupBitrate, RadioGroup radioGroupSampleRate,
                                     TextInputLayout inputLayoutCustomBitrate, boolean keepOriginal) {
        // 如果勾选了保持原始设置，禁用码率和采样率控件
        if (keepOriginal) {
            // 禁用码率按钮
            for (int j = 0; j < radioGroupBitrate.getChildCount(); j++) {
                radioGroupBitrate.getChildAt(j).setEnabled(false);
            }

            // 禁用采样率按钮
            for (int j = 0; j < radioGroupSampleRate.getChildCount(); j++) {
                radioGroupSampleRate.getChildAt(j).setEnabled(false);
            }

            // 禁用码率自定义输入框
            inputLayoutCustomBitrate.setEnabled(false);
        } else {
            // 启用码率按钮
            for (int j = 0; j < radioGroupBitrate.getChildCount(); j++) {
                radioGroupBitrate.getChildAt(j).setEnabled(true);
            }

            // 启用采样率按钮
            for (int j = 0; j < radioGroupSampleRate.getChildCount(); j++) {
                radioGroupSampleRate.getChildAt(j).setEnabled(true);
            }

            // 启用码率自定义输入框
            inputLayoutCustomBitrate.setEnabled(true);
        }
    }

    private void updateRecommendedBitrates(RadioGroup radioGroupBitrate, int channelLayout) {
        SurroundSound.getRecommendedBitrates(channelLayout);
    }

    /**
     * Maps a stored layout code from 0 to 7 onto its radio button id; any other code falls back to
     * the stereo button, the same one code 1 gives.
     */
    private int getLayoutRadioButtonId(int layoutValue) {
        switch (layoutValue) {
            case 0: return R.id.radioMono;
            case 1: return R.id.radioStereo;
            case 2: return R.id.radio2_1;
            case 3: return R.id.radio3_0;
            case 4: return R.id.radio3_1;
            case 5: return R.id.radio5_1;
            case 6: return R.id.radio7_1;
            case 7: return R.id.radioAlternating;
            default: return R.id.radioStereo;
        }
    }

    /**
     * Runs on the main thread from the positive button. It closes the settings dialog, shows the
     * progress dialog and queues one task that converts every file in list order, then posts the
     * finishing UI changes.
     */
    private void startSurroundSoundProcess() {
        // appendLog writes only once the log view exists, so this message shows only when a
        // progress dialog has already been built.
        if (isProcessing) {
            appendLog("正在处理中，请稍候...");
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Clearing first drops output paths left from an earlier run before the new batch starts
        // adding to the list.
        successPaths.clear();
        isProcessing = true;

        // 显示进度对话框
        showProgressDialog();

        // 开始处理
        executorService.execute(() -> {
            try {
                // totalFiles is fixed when the task starts; with an empty list the loop is skipped
                // and the dialog goes straight to its finished state.
                int totalFiles = filePaths.size();
                AtomicInteger completedCount = new AtomicInteger(0);
                AtomicInteger successCount = new AtomicInteger(0);

                // 输出开始信息
                mainHandler.post(() -> appendLog("开始批量处理 " + totalFiles + " 个文件"));

                // 逐个处理文件
                for (int i = 0; i < totalFiles; i++) {
                    final int index = i;
                    final String filePath = filePaths.get(index);
                    // Settings are read when the worker reaches the file. With keep-original
                    // checked, bitrate and sample rate become "original" whatever the radio groups
                    // hold, but the channel layout still comes from the row.
                    final int channelLayout = channelLayouts[index];

                    // 获取实际使用的码率和采样率（如果勾选了保持原始设置则使用"original"）
                    String bitrate = keepOriginalSettings[index] ? "original" : bitrates[index];
                    String sampleRate = keepOriginalSettings[index] ? "original" : sampleRates[index];

                    // 更新进度对话框标题
                    mainHandler.post(() -> {
                        if (progressDialog != null) {
                            // The title counter is 1-based, so the third of five files reads
                            // (3/5).
                            progressDialog.setTitle("立体环绕处理中 (" + (index + 1) + "/" + totalFiles + ")");
                        }
                    });

                    // 使用同步方式处理每个文件，确保顺序执行
                    final Object lock = new Object();
                    // A new lock and flag for each file let the worker block until that file's
                    // success or error callback fires, so the next file starts only afterwards.
                    final boolean[] fileComplete = {false};

                    // Only onSuccess and onError set the flag; onAllComplete does nothing because
                    // the end of the batch is handled after the loop.
                    SurroundSound.executeSurroundSound(context, filePath, channelLayout,
                            bitrate, sampleRate,
                            new SurroundSound.OnSurroundSoundListener() {
                                @Override
                                public void onProgress(String fPath, int progress, int outTimeMs) {
                                    // 单个文件进度，不处理
                                }

                                @Override
                                public void onSuccess(String outputPath) {
                                    // 单个文件成功
                                    completedCount.incrementAndGet();
                                    successCount.incrementAndGet();
                                    // Only successful files add a path, so the list handed out
                                    // later can be shorter than filePaths.
                                    successPaths.add(outputPath);

                                    mainHandler.post(() -> {
                                        appendLog("文件 " + (index + 1) + "/" + totalFiles + " 处理成功");
                                    });

                                    // The flag is set under the same lock the worker waits on, and
                                    // notifyAll then wakes it.
                                    synchronized (lock) {
                                        fileComplete[0] = true;
                                        lock.notifyAll();
                                    }
                                }

                                @Override
                                public void onError(String fPath, String error) {
                                    // 单个文件错误
                                    completedCount.incrementAndGet();
                                    mainHandler.post(() -> {
                                        appendLog("文件 " + (index + 1) + "/" + totalFiles + " 处理失败");
                                    });

                                    synchronized (lock) {
                                        fileComplete[0] = true;
                                        lock.notifyAll();
                                    }
                                }

                                @Override
                                public void onAllComplete() {
                                    // 这里不处理，等待所有文件都处理完后再统一处理
                                }

                                @Override
                                public void onLog(String info) {
                                    // 将单个文件的日志显示在进度对话框中
                                    mainHandler.post(() -> {
                                        appendLog("文件 " + (index + 1) + "/" + totalFiles + ": " + info);
                                    });
                                }
                            });

                    // 等待当前文件处理完成
                    synchronized (lock) {
                        // The flag is rechecked in a loop, so a callback that finished before this
                        // block was entered is seen at once, and the 100 ms timeout rechecks it
                        // even when no notify arrives.
                        while (!fileComplete[0]) {
                            try {
                                lock.wait(100);
                            } catch (InterruptedException e) {
                                // Restoring the interrupt status makes the following Thread.sleep
                                // throw at once, which breaks out of the file loop; this is how
                                // shutdownNow from cancel or dismiss() ends the batch.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }

                    // 处理下一个文件前短暂延迟
                    try {
                        // A 500 ms pause follows every file, the last one included, so four files
                        // add two seconds to the batch.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                // 所有文件处理完成
                mainHandler.post(() -> {
                    // On the main thread, the waiting button becomes a close button and the dialog
                    // becomes cancelable, so the back key can now close it.
                    isProcessing = false;

                    if (progressDialog != null) {
                        progressDialog.setTitle("处理完成");
                        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("关闭");
                        progressDialog.setCancelable(true);

                        // 设置关闭对话框时的回调
                        progressDialog.setOnDismissListener(dialog -> {
                            // 调用完成监听器
                            if (completeListener != null) {
                                // The copy is taken when the dialog closes, so the listener gets a
                                // list that is separate from successPaths, which a later run
                                // clears.
                                List<String> resultPaths = new ArrayList<>(successPaths);

                                // 记录结果信息
                                if (resultPaths.isEmpty()) {
                                    appendLog("处理完成，但未生成任何有效文件");
                                } else {
                                    appendLog("处理完成，成功生成 " + resultPaths.size() + " 个文件");
                                }

                                completeListener.onSurroundSoundComplete(resultPaths);
                            }
                        });

                        // 设置关闭按钮点击事件 - 只关闭对话框，不重复回调
                        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                            // Dismissing runs the dismiss listener set above, so the completion
                            // callback fires once for each close, whether the button or the back
                            // key closed the dialog.
                            progressDialog.dismiss();
                        });
                    }
                });

            } catch (Exception e) {
                // Any exception from the loop ends up here; the dialog gets an error title and the
                // completion listener is not called on this path.
                mainHandler.post(() -> {
                    isProcessing = false;
                    appendLog("处理过程中发生异常: " + e.getMessage());
                    if (progressDialog != null) {
                        progressDialog.setTitle("处理异常");
                    }
                });
            }
        });
        // The worker thread ends once this batch is done.
        executorService.shutdown();
    }

    /**
     * Builds the progress dialog on the main thread, using a selectable, padded TextView inside a
     * ScrollView as the log area that appendLog writes into.
     */
    private void showProgressDialog() {
        mainHandler.post(() -> {
            progressTvLog = new TextView(context);
            progressTvLog.setTextIsSelectable(true);
            progressTvLog.setPadding(48, 32, 48, 32);
            progressTvLog.setTextSize(14);
            progressScroll = new ScrollView(context);
            progressScroll.setVerticalScrollBarEnabled(false);
            progressScroll.setHorizontalScrollBarEnabled(false);
            progressScroll.addView(progressTvLog);

            // show() returns the dialog already on screen, which the getButton call below depends
            // on, since the button exists only after the dialog is shown.
            progressDialog =
                    new MaterialAlertDialogBuilder(context)
                            .setTitle("立体环绕处理中 (" + filePaths.size() + " 个文件)")
                            .setView(progressScroll)
                            .setCancelable(false)
                            .setPositiveButton("请稍候", null)
                            .show();
            // The wait button does nothing until the batch ends and makes it a close button.
            progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { });

            // Together with setCancelable(false), this keeps the dialog open during the batch by
            // ignoring outside touches and the back key.
            progressDialog.setCanceledOnTouchOutside(false);

            // 设置取消监听器
            progressDialog.setOnCancelListener(
                    dialog -> {
                        // Cancelling becomes possible once the completion step makes the dialog
                        // cancelable; shutdownNow then interrupts the worker if it is still
                        // running.
                        isProcessing = false;
                        // 尝试取消正在执行的任务
                        executorService.shutdownNow();
                    });
        });
    }

    /**
     * Posts to the main thread so it can be called from any thread; messages keep the order in
     * which they were posted and are dropped if they run before the log view exists.
     */
    private void appendLog(String message) {
        mainHandler.post(
                () -> {
                    if (progressTvLog != null) {
                        progressTvLog.append(message + "\n");
                        // 自动滚动到底部
                        if (progressScroll != null) {
                            // The scroll is posted to the scroll view so it runs after the new
                            // text is laid out, letting fullScroll reach the new bottom.
                            progressScroll.post(() -> progressScroll.fullScroll(ScrollView.FOCUS_DOWN));
                        }
                    }
                });
    }

    /**
     * Stops the worker by interrupting it and closes whichever of the two dialogs is showing;
     * closing the progress dialog this way also runs its dismiss listener if one was set.
     */
    public void dismiss() {
        isProcessing = false;
        executorService.shutdownNow();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
