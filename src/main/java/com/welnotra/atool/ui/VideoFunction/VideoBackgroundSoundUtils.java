/*
 * Shows a dialog listing the chosen videos, where the user picks for each one whether to mute its
 * audio, replace it or add background audio, and then starts batch processing. show() builds one
 * BackgroundSoundTask per selected video into a list that the RecyclerView holders share. The
 * holders write the chosen action, audio path and slider range into the task at their adapter
 * position. Audio picking is handed to the host through OnAudioSelectListener, and the audio
 * length is read on a worker thread before the range slider is set up. On confirm, validateTasks
 * must pass before startBatch hands every task to VideoBackgroundSound and reports progress to the
 * host VideoListFragment.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class VideoBackgroundSoundUtils {

    /* ======================== 对外入口 ======================== */

    /**
     * 展示“视频背景声音处理”对话框
     *
     * @param host                所属 Fragment
     * @param selected            已选中的视频
     * @param audioSelectListener 选音频按钮的回调（由 Fragment 提供）
     */
    public static void showBackgroundSoundDialog(
            Fragment host,
            List<VideoListAdapter.VideoItem> selected,
            OnAudioSelectListener audioSelectListener) {

        // The delegate holds all dialog state, so each call gets a fresh task list and adapter;
        // nothing is kept between dialogs.
        new BackgroundSoundDialogDelegate(host, selected, audioSelectListener).show();
    }

    /* ======================== 回调接口 ======================== */

    public interface OnAudioSelectListener {
        /**
         * @param position 当前第几个视频
         * @param cb       选完音频后把文件路径回传给这里
         */
        void onAudioSelect(int position, VideoListFragment.AudioSelectCallback cb);
    }

    /* ======================== 内部实现 ======================== */

    private static final class BackgroundSoundDialogDelegate {

        private final Fragment host;
        private final List<VideoListAdapter.VideoItem> selected;
        private final OnAudioSelectListener audioSelectListener;

        /**
         * Indexed in step with selected: entry i is the task for selected.get(i). Holders,
         * validation and batch processing all look tasks up by that shared index, so the two lists
         * must keep the same order and length.
         */
        private final List<VideoBackgroundSound.BackgroundSoundTask> tasks = new ArrayList<>();
        private TaskAdapter adapter;
        private AlertDialog dialog;

        BackgroundSoundDialogDelegate(
                Fragment host,
                List<VideoListAdapter.VideoItem> selected,
                OnAudioSelectListener audioSelectListener) {

            this.host = host;
            this.selected = selected;
            this.audioSelectListener = audioSelectListener;
        }

        void show() {
            Context ctx = host.requireContext();
            // Inflated with a null parent because the view is handed to the dialog builder rather
            // than attached here.
            View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_background_sound_list, null);
            RecyclerView rv = view.findViewById(R.id.rvTasks);
            rv.setLayoutManager(new LinearLayoutManager(ctx));

            // 初始化任务
            for (VideoListAdapter.VideoItem item : selected) {
                // A fresh params object per video, so changing one row never affects another; its
                // action and audio fields keep whatever defaults BackgroundSoundParams gives until
                // a holder writes to them.
                VideoBackgroundSound.BackgroundSoundParams params =
                        new VideoBackgroundSound.BackgroundSoundParams();

                tasks.add(new VideoBackgroundSound.BackgroundSoundTask(
                        new VideoBackgroundSound.VideoItem(
                                item.id, item.name, item.path, item.duration),
                        params
                ));
            }

            adapter = new TaskAdapter();
            rv.setAdapter(adapter);

            // A null listener is passed for the positive button so that its real handler can be
            // set on the button after show(), below.
            dialog = new MaterialAlertDialogBuilder(ctx)
                    .setTitle("视频背景声音处理")
                    .setView(view)
                    .setPositiveButton("开始批量处理", null)
                    .setNegativeButton("取消", null)
                    .show();

            // Replacing the button's click listener after show() keeps the dialog open when
            // validation fails; AlertDialog's own handler would dismiss it on any click.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (!validateTasks()) return;
                startBatch();
            });
        }

        /**
         * Returns false at the first task that needs audio but has no stored path, naming that
         * video from selected at the same index. The message is shown for that video only, even if
         * later tasks would also fail.
         */
        private boolean validateTasks() {
            for (int i = 0; i < tasks.size(); i++) {
                VideoBackgroundSound.BackgroundSoundTask task = tasks.get(i);
                if (task.params.action != VideoBackgroundSound.BackgroundSoundParams.ACTION_MUTE) { // 0=去除
                    if (task.params.audioFilePath == null || task.params.audioFilePath.isEmpty()) {
                        new MaterialAlertDialogBuilder(host.requireContext())
                                .setTitle("提示")
                                .setMessage(String.format("视频 \"%s\" 需要选择音频文件",
                                        selected.get(i).name))
                                .setPositiveButton("确定", null)
                                .show();
                        return false;
                    }
                }
            }
            return true;
        }

        private void startBatch() {
            // If the host is not a VideoListFragment, nothing is processed and the setup dialog
            // stays open.
            if (!(host instanceof VideoListFragment)) return; // 防护
            VideoListFragment fragment = (VideoListFragment) host;

            // The host's progress fields are reset before any task starts, so callbacks from this
            // batch never count against an earlier one. progressTotal equals the number of tasks.
            fragment.progressTotal = tasks.size();
            fragment.progressCounter.set(0);
            fragment.processedVideos.clear();
            fragment.successFiles.clear();

            fragment.showProgressDialog(
                    "批量处理中…(共 " + fragment.progressTotal + " 个)");

            // Dismissed only after the progress dialog is shown, so one dialog is always on screen
            // during the handover.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();

            Context ctx = host.requireContext();
            for (int i = 0; i < tasks.size(); i++) {
                VideoBackgroundSound.BackgroundSoundTask task = tasks.get(i);
                // Each task gets its own callback that captures that task. Success and failure
                // both call onTaskDone with the video path, so the host sees exactly one
                // completion per task that reports either result; a success also records the
                // output path first.
                VideoBackgroundSound.processVideoAudio(ctx, task.video, task.params, new VideoBackgroundSound.BackgroundSoundCallback() {
                    @Override
                    public void onProcessStarted(String videoName) {
                       fragment.appendLog("开始处理: " + videoName);
                    }

                    @Override
                    public void onProcessSuccess(String videoName, String outputPath) {
                        fragment.successFiles.add(outputPath);
                        fragment.onTaskDone(task.video.path);
                    }

                    @Override
                    public void onProcessFailed(String videoName, String errorMsg) {
                         fragment.appendLog("处理失败: " + videoName + " - " + errorMsg);
                         fragment.onTaskDone(task.video.path);
                    }

                    @Override
                    public void onProcessFinished() {
                    }

                    @Override
                    public void onLog(String logMsg) {
                         fragment.appendLog(logMsg);
                    }
                });
            }
        }

        /* ======================== RecyclerView ======================== */

        private final class TaskAdapter extends RecyclerView.Adapter<TaskVH> {
            @NonNull
            @Override
            public TaskVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_background_sound_task, parent, false);
                return new TaskVH(v);
            }

            @Override
            public void onBindViewHolder(@NonNull TaskVH holder, int position) {
                // The row's video comes from selected and its task from tasks at the same
                // position, which is why the two lists are built in the same order.
                holder.bind(selected.get(position), position);
            }

            @Override
            public int getItemCount() {
                // The row count follows selected, not tasks; bind adds a task if a position has
                // none yet.
                return selected.size();
            }
        }

        private final class TaskVH extends RecyclerView.ViewHolder {

            /**
             * Per-holder copies of the audio state. Because holders are recycled, bind clears the
             * path and flag, and the task params stay the lasting record.
             */
            private String selectedAudioPath = null;
            private float audioDurationSec = 0;
            private float videoDurationSec = 0;
            /**
             * Position captured in bind and used by the audio button and setAudioFile. The checks
             * inside callbacks use getBindingAdapterPosition, which is -1 while the holder is not
             * bound.
             */
            private int currentPosition = -1;
            private final DecimalFormat df = new DecimalFormat("0.0");

            private boolean isAudioSelected = false;
            /**
             * Set only in initRangeSlider, so slider movements before any audio length has loaded
             * skip the length clamp below.
             */
            private boolean isSliderInitialized = false;

            private final TextView tvFileName, tvDuration;
            private final RadioGroup rgAction;
            private final MaterialRadioButton rbMute, rbReplace, rbAdd;
            private final Button btnSelectAudio;
            private final TextView tvAudioInfo;
            private final RangeSlider rangeSlider;
            private final TextView tvTimeRange, tvSliderHint, tvVideoLimitHint;

            private final LinearLayout audioTimeRangeLayout;
            private final ViewGroup audioOptionsLayout;

            TaskVH(View itemView) {
                super(itemView);
                tvFileName = itemView.findViewById(R.id.tvFileName);
                tvDuration = itemView.findViewById(R.id.tvDuration);
                rgAction = itemView.findViewById(R.id.rgAction);
                rbMute = itemView.findViewById(R.id.rbMute);
                rbReplace = itemView.findViewById(R.id.rbReplace);
                rbAdd = itemView.findViewById(R.id.rbAdd);
                btnSelectAudio = itemView.findViewById(R.id.btnSelectAudio);
                tvAudioInfo = itemView.findViewById(R.id.tvAudioInfo);
                rangeSlider = itemView.findViewById(R.id.rangeSlider);
                tvTimeRange = itemView.findViewById(R.id.tvTimeRange);
                tvSliderHint = itemView.findViewById(R.id.tvSliderHint);
                tvVideoLimitHint = itemView.findViewById(R.id.tvVideoLimitHint);
                audioTimeRangeLayout = itemView.findViewById(R.id.audioTimeRangeLayout);
                audioOptionsLayout = itemView.findViewById(R.id.audioOptionsLayout);
            }

            void bind(VideoListAdapter.VideoItem item, int position) {
                currentPosition = position;
                // A recycled holder forgets the previous video's audio; this task's own is set below
                selectedAudioPath = null;
                isAudioSelected = false;
                tvAudioInfo.setText("");
                // Milliseconds to seconds as a float, e.g. 125300 ms gives 125.3.
                videoDurationSec = item.duration / 1000f;

                String fileName = item.name;
                // Strips the extension only when a dot appears after the first character:
                // "clip.v2.mp4" becomes "clip.v2", while ".mp4" stays as is.
                if (fileName.lastIndexOf('.') > 0) fileName = fileName.substring(0, fileName.lastIndexOf('.'));
                tvFileName.setText(fileName);

                // Integer split of the same duration: 125300 ms gives sec 125, min 2, remainder 5,
                // shown as 02:05 (125.3秒).
                long sec = item.duration / 1000;
                long min = sec / 60;
                sec %= 60;
                tvDuration.setText(String.format("时长: %02d:%02d (%.1f秒)", min, sec, videoDurationSec));

                VideoBackgroundSound.BackgroundSoundParams params;
                // show() has already made one task per selected video, so this branch runs only
                // for a position past the end of tasks. It then inserts a mute task built from the
                // row's video.
                if (position < tasks.size()) {
                    params = tasks.get(position).params;
                } else {
                    params = new VideoBackgroundSound.BackgroundSoundParams();
                    params.action = VideoBackgroundSound.BackgroundSoundParams.ACTION_MUTE;
                    tasks.add(position, new VideoBackgroundSound.BackgroundSoundTask(
                            new VideoBackgroundSound.VideoItem(item.id, item.name, item.path, item.duration),
                            params
                    ));
                }

                // 初始隐藏时间范围选择部分，只显示选择按钮
                audioTimeRangeLayout.setVisibility(View.GONE);

                // 设置事件监听
                rgAction.setOnCheckedChangeListener((group, checkedId) -> {
                    // Maps the checked radio id to an action. Any id other than mute or replace
                    // counts as add, including a cleared selection.
                    int action;
                    boolean showAudioOptions;

                    if (checkedId == R.id.rbMute) {
                        action = VideoBackgroundSound.BackgroundSoundParams.ACTION_MUTE;
                        showAudioOptions = false;
                    } else if (checkedId == R.id.rbReplace) {
                        action = VideoBackgroundSound.BackgroundSoundParams.ACTION_REPLACE;
                        showAudioOptions = true;
                    } else {
                        action = VideoBackgroundSound.BackgroundSoundParams.ACTION_ADD;
                        showAudioOptions = true;
                    }

                    // 控制音频相关选项的显示/隐藏
                    audioOptionsLayout.setVisibility(showAudioOptions ? View.VISIBLE : View.GONE);

                    // 如果音频已经选择，确保时间范围区域的显示状态正确
                    if (showAudioOptions && isAudioSelected) {
                        audioTimeRangeLayout.setVisibility(View.VISIBLE);
                    } else {
                        audioTimeRangeLayout.setVisibility(View.GONE);
                    }

                    // 直接使用 bindingAdapterPosition，它是通过 Adapter 框架自动管理的
                    updateTaskAction(action);
                });

                // The position is read when the button is clicked, and the returned path goes to
                // setAudioFile on this holder.
                btnSelectAudio.setOnClickListener(v -> {
                    // 使用绑定时记录的位置
                    if (audioSelectListener != null) {
                        audioSelectListener.onAudioSelect(currentPosition, audioPath -> {
                            setAudioFile(audioPath);
                        });
                    }
                });

                // When the user drags the range wider than the video, the thumb nearer to the
                // changed value is moved back. With video 10 s, audio 60 s and values 5–20 after
                // dragging the end to 20, start becomes 10. If the start was dragged instead, end
                // becomes 15. Both ends are then kept within 0 and the audio length.
                rangeSlider.addOnChangeListener((slider, value, fromUser) -> {
                    if (fromUser && isSliderInitialized) {
                        List<Float> values = slider.getValues();
                        if (values.size() >= 2) {
                            float start = values.get(0);
                            float end = values.get(1);
                            float duration = end - start;

                            if (duration > videoDurationSec) {
                                if (Math.abs(value - end) < Math.abs(value - start)) {
                                    start = end - videoDurationSec;
                                } else {
                                    end = start + videoDurationSec;
                                }

                                start = Math.max(0, start);
                                end = Math.min(audioDurationSec, end);
                                slider.setValues(start, end);
                            }
                        }
                    }
                    // The text is refreshed on every change, including the setValues call above
                    // and changes made by code.
                    updateTimeRangeDisplay();
                });

                rangeSlider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
                    @Override
                    public void onStartTrackingTouch(@NonNull RangeSlider slider) {
                        // 滑动开始时不需要特殊处理
                    }

                    @Override
                    public void onStopTrackingTouch(@NonNull RangeSlider slider) {
                        updateTimeRangeDisplay();
                        // Params are written only when a drag ends, not on every move, to avoid
                        // repeated writes while sliding.
                        updateTaskParamsFromSlider(); // 滑动结束后同步数据
                    }
                });

                // 初始化UI状态（在所有监听器设置完成后）
                if (params.action == VideoBackgroundSound.BackgroundSoundParams.ACTION_REPLACE) {
                    // Checking a button fires the listener set above, which sets visibility and
                    // writes the action back to the task. That is why the listeners are attached
                    // first.
                    rbReplace.setChecked(true);
                } else if (params.action == VideoBackgroundSound.BackgroundSoundParams.ACTION_ADD) {
                    rbAdd.setChecked(true);
                } else {
                    rbMute.setChecked(true);
                }

                // 重要：初始化音频文件（这会触发音频时长获取和时间范围显示）
                if (params.audioFilePath != null && !params.audioFilePath.isEmpty()) {
                    // Restores a path saved earlier, for example when a row scrolls back into
                    // view. This reloads its length and rebuilds the slider from the stored range.
                    setAudioFile(params.audioFilePath);
                }
            }

            /**
             * Builds the slider from 0 to the audio length, using at least 1 s so valueTo stays
             * above valueFrom. A saved valid range is restored within the video and audio limits;
             * otherwise the range starts at 0 and spans as much as both allow.
             */
            private void initRangeSlider(float audioDuration) {
                audioDuration = Math.max(audioDuration, 1.0f);

                rangeSlider.setValueFrom(0f);
                rangeSlider.setValueTo(audioDuration);

                int position = getBindingAdapterPosition();
                if (position >= 0 && position < tasks.size()) {
                    VideoBackgroundSound.BackgroundSoundParams params = tasks.get(position).params;

                    if (params.audioStart >= 0 && params.audioEnd > params.audioStart) {
                        // With start 3, end 20, video 10 s and audio 60 s, end = min(20, 10, 60) =
                        // 10 and start = min(3, 9.9) = 3. The start is kept at least 0.1 s below
                        // the end and not below 0.
                        float end = Math.min(params.audioEnd, Math.min(videoDurationSec, audioDuration));
                        float start = Math.min(params.audioStart, end - 0.1f);
                        start = Math.max(0, start);
                        rangeSlider.setValues(start, end);
                    } else {
                        float defaultEnd = Math.min(videoDurationSec, audioDuration);
                        rangeSlider.setValues(0f, defaultEnd);
                    }
                } else {
                    float defaultEnd = Math.min(videoDurationSec, audioDuration);
                    rangeSlider.setValues(0f, defaultEnd);
                }

                // Set before the updates below so later user drags are clamped against the video
                // length.
                isSliderInitialized = true;

                // 确保提示信息和时间显示都更新
                updateSliderHint();
                updateTimeRangeDisplay();

                // 确保滑动条值已同步到任务参数
                updateTaskParamsFromSlider();
            }

            private void updateSliderHint() {
                tvSliderHint.setText(String.format("音频总长: %.1f秒", audioDurationSec));
                tvVideoLimitHint.setText(String.format("视频限制: 选择的音频段最长不能超过 %.1f秒", videoDurationSec));
            }

            private void updateTimeRangeDisplay() {
                List<Float> values = rangeSlider.getValues();
                if (values.size() >= 2) {
                    float start = values.get(0);
                    float end = values.get(1);
                    float duration = end - start;

                    String timeRangeText = String.format(
                            "%.1f秒 - %.1f秒 (长度: %.1f秒)",
                            start, end, duration);

                    // The 0.1 s margin keeps a range cut to exactly the video length from being
                    // flagged through float or one-decimal rounding.
                    if (duration > videoDurationSec + 0.1f) {
                        timeRangeText += "超过视频时长限制";
                    }

                    tvTimeRange.setText(timeRangeText);
                }
            }

            public void setAudioFile(String filePath) {
                // The holder fields are set at once so updateTaskAction can copy the path even
                // before the duration arrives.
                selectedAudioPath = filePath;
                isAudioSelected = true; // 标记音频已选择

                File file = new File(filePath);
                String fileName = file.getName();
                if (fileName.lastIndexOf('.') > 0) {
                    fileName = fileName.substring(0, fileName.lastIndexOf('.'));
                }
                final String audioName = fileName;
                // The path goes to this video's task at once, so it is kept even if the holder is
                // rebound before the duration arrives
                final int boundPosition = currentPosition;
                if (boundPosition >= 0 && boundPosition < tasks.size()) {
                    tasks.get(boundPosition).params.audioFilePath = filePath;
                }

                // The callback runs on the main thread through itemView.post. If the holder has
                // been rebound to another video while the duration was loading, it is dropped.
                getAudioDuration(filePath, duration -> {
                    if (getBindingAdapterPosition() != boundPosition) return;
                    audioDurationSec = duration;
                    // 时长异步获取后刷新音频信息
                    tvAudioInfo.setText(audioName + String.format(" (%.1f秒)", audioDurationSec));

                    // 初始化 RangeSlider（这会同步滑动条数据到任务参数）
                    initRangeSlider(audioDurationSec);

                    // 再次确保滑动条数据同步到任务参数
                    int position = getBindingAdapterPosition();
                    if (position >= 0 && position < tasks.size()) {
                        VideoBackgroundSound.BackgroundSoundParams params = tasks.get(position).params;
                        // validateTasks checks this stored path.
                        params.audioFilePath = filePath;
                        updateTaskParamsFromSlider(); // 再次确保数据同步
                    }

                    // 确保音频时间范围布局被显示
                    if (rbReplace.isChecked() || rbAdd.isChecked()) {
                        audioTimeRangeLayout.setVisibility(View.VISIBLE);
                    }
                });

                // Shown right away, so for a moment the length is the previous audio's or 0, until
                // the callback replaces it.
                tvAudioInfo.setText(fileName + String.format(" (%.1f秒)", audioDurationSec));
            }

            private void getAudioDuration(String filePath, DurationCallback callback) {
                // A new thread per call reads the metadata, so the main thread is not blocked by
                // file access. Results are posted back through itemView so views are only touched
                // on the main thread.
                new Thread(() -> {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(filePath);
                        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        mmr.release();

                        // The metadata duration is a millisecond string: "185000" gives 185.0 s. A
                        // missing value gives 0, and initRangeSlider then raises that to 1 s.
                        float duration = durationStr != null ? Integer.parseInt(durationStr) / 1000f : 0;
                        itemView.post(() -> callback.onDurationReceived(duration));
                    } catch (Exception e) {
                        try { mmr.release(); } catch (Exception ignored) {}
                        // Any failure to open or parse the file reports 30 s, so the slider is
                        // still built.
                        itemView.post(() -> callback.onDurationReceived(30f));
                    }
                }).start();
            }

            interface DurationCallback {
                void onDurationReceived(float duration);
            }

            /**
             * 按 bindingAdapterPosition 更新对应任务的处理方式
             */
            private void updateTaskAction(int action) {
                // Uses the live binding position, so a change made while the holder is unbound
                // (-1) is ignored.
                int position = getBindingAdapterPosition();
                if (position >= 0 && position < tasks.size()) {
                    VideoBackgroundSound.BackgroundSoundParams params = tasks.get(position).params;
                    params.action = action;

                    // 如果选择了替换或混合操作，确保音频路径有效
                    if (action != VideoBackgroundSound.BackgroundSoundParams.ACTION_MUTE) {
                        // 如果已经选择了音频，确保路径一致
                        if (selectedAudioPath != null) {
                            params.audioFilePath = selectedAudioPath;

                            // 确保音频时间范围布局可见
                            if (isAudioSelected && audioTimeRangeLayout.getVisibility() != View.VISIBLE) {
                                audioTimeRangeLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

            /**
             * Copies the slider's two thumbs into params. The end is forced at least 0.1 s past
             * the start, then capped at the audio length once that length is known (above 0). For
             * example, start 4 and end 4 with a 60 s audio gives end 4.1.
             */
            private void updateTaskParamsFromSlider() {
                int position = getBindingAdapterPosition();
                if (position >= 0 && position < tasks.size()) {
                    VideoBackgroundSound.BackgroundSoundParams params = tasks.get(position).params;
                    List<Float> values = rangeSlider.getValues();
                    if (values.size() >= 2) {
                        params.audioStart = values.get(0);
                        params.audioEnd = values.get(1);

                        if (params.audioEnd <= params.audioStart) {
                            params.audioEnd = params.audioStart + 0.1f;
                        }
                        // Before the length has loaded, audioDurationSec is 0, so the cap is
                        // skipped rather than forcing the end to 0.
                        if (audioDurationSec > 0) {
                            params.audioEnd = Math.min(params.audioEnd, audioDurationSec);
                        }
                    }
                }
            }
        }
    }
}
