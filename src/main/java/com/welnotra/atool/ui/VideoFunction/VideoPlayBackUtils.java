/*
 * Shows a dialog that lists the selected videos, lets the user set a reverse range and an audio
 * mode for each one, and then starts one reverse job per video. The constructor builds a list of
 * tasks with default parameters. Each row reads its task's parameters when bound and swaps in a
 * new task when the user releases the slider or picks an audio option. The positive button runs
 * every task through VideoPlayBack.reverseVideo and reports progress to the host
 * VideoListFragment.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.util.ArrayList;
import java.util.List;

public final class VideoPlayBackUtils {

    /**
     * Each call builds its own delegate, so task edits made in one dialog never reach another.
     */
    public static void showPlayBackDialog(Fragment host, List<VideoListAdapter.VideoItem> selected) {
        new PlayBackDialogDelegate(host, selected).show();
    }

    /* ------------------- private ------------------- */
    private static final class PlayBackDialogDelegate {
        private final Fragment host;
        private final List<VideoListAdapter.VideoItem> selected;
        // One task per selected video, indexed by adapter position
        private final List<VideoPlayBack.PlayBackTask>    tasks    = new ArrayList<>();

        /**
         * A null selection leaves the tasks empty, and each selected item otherwise starts with
         * default PlayBackParams.
         */
        PlayBackDialogDelegate(Fragment host, List<VideoListAdapter.VideoItem> selected) {
            this.host = host;
            this.selected = selected;
            if (selected != null) {
                for (VideoListAdapter.VideoItem item : selected) {
                    tasks.add(new VideoPlayBack.PlayBackTask(
                            new VideoPlayBack.VideoItem(item.id, item.name, item.path),
                            new VideoPlayBack.PlayBackParams()));
                }
            }
        }

        void show() {
            Context ctx = host.requireContext();
            View    view = LayoutInflater.from(ctx).inflate(R.layout.dialog_playback_list, null);
            RecyclerView rv   = view.findViewById(R.id.rvTasks);
            rv.setLayoutManager(new LinearLayoutManager(ctx));
            rv.setAdapter(new TaskAdapter());
            // The tasks are edited while the dialog is open, and they are read only when the
            // positive button is pressed.
            new MaterialAlertDialogBuilder(ctx)
                    .setTitle("请为每个视频设置倒放参数")
                    .setView(view)
                    .setPositiveButton("开始批量倒放", (dialog, which) -> startBatch())
                    .setNegativeButton("取消", null)
                    .show();
        }

        private void startBatch() {
            // With any other host, the dialog closes and nothing is run.
            if (!(host instanceof VideoListFragment)) return;
            VideoListFragment listFragment = (VideoListFragment) host;
            // The progress counters are reset before any job starts. With an empty selection the
            // loop starts nothing, so onTaskDone is never called.
            listFragment.progressTotal = tasks.size();
            listFragment.progressCounter.set(0);
            listFragment.processedVideos.clear();
            listFragment.successFiles.clear();
            listFragment.showProgressDialog("批量倒放中…(共 " + listFragment.progressTotal + " 个)");

            Context ctx = host.requireContext();
            for (VideoPlayBack.PlayBackTask task : tasks) {
                // The input path is captured so that each callback can report its own video to
                // onTaskDone.
                VideoPlayBack.VideoItem input = new VideoPlayBack.VideoItem(task.video.id, task.video.name, task.video.path);
                VideoPlayBack.reverseVideo(ctx, input, task.params,
                        new VideoPlayBack.PlayBackCallback() {
                            @Override public void onPlayBackStarted(String name) { listFragment.appendLog("开始倒放: " + name); }
                            // The output path is added before onTaskDone, so it is already in
                            // successFiles when this task is counted.
                            @Override public void onPlayBackSuccess(String name, String outputPath) { listFragment.successFiles.add(outputPath); listFragment.onTaskDone(input.path); }
                            // A failure still calls onTaskDone, so the counter can reach
                            // progressTotal when some jobs fail.
                            @Override public void onPlayBackFailed(String name, String err) { listFragment.onTaskDone(input.path); }
                            @Override public void onPlayBackFinished() {}
                            @Override public void onLog(String log) { listFragment.appendLog(log); }
                        });
            }
        }

        /* ----- Adapter / ViewHolder ----- */
        private final class TaskAdapter extends RecyclerView.Adapter<TaskVH> {
            @NonNull
            @Override public TaskVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playback_task, parent, false);
                return new TaskVH(item);
            }
            /**
             * The row gets its task's current parameters, so a recycled row shows the edits made
             * earlier rather than the defaults.
             */
            @Override public void onBindViewHolder(@NonNull TaskVH h, int pos) { h.bind(selected.get(pos), tasks.get(pos).params); }
            /**
             * This count comes from the selection, which matches the task list because the
             * constructor adds one task per item.
             */
            @Override public int getItemCount() { return selected.size(); }
        }

        private final class TaskVH extends RecyclerView.ViewHolder {
            private final TextView     tvName;
            private final RangeSlider  slider;
            private final RadioGroup   rgAudio;
            /**
             * These fields only feed the label text. The task values are read from the slider
             * itself in updateTask.
             */
            private float start = 0f;
            private float end   = 0f;

            TaskVH(@NonNull View itemView) {
                super(itemView);
                tvName   = itemView.findViewById(R.id.tvName);
                slider   = itemView.findViewById(R.id.rangeSlider);
                rgAudio  = itemView.findViewById(R.id.rgAudio);
            }

            void bind(VideoListAdapter.VideoItem item, VideoPlayBack.PlayBackParams params) {
                tvName.setText(item.name);
                // Milliseconds become fractional seconds, e.g. 90500 ms gives 90.5.
                float durSec = item.duration / 1000f;
                // Drop listeners left over from a previous binding of this recycled holder
                slider.clearOnChangeListeners();
                slider.clearOnSliderTouchListeners();
                slider.setValueFrom(0);
                // The slider needs valueTo above valueFrom: an unknown length of 0 gets a 1 s scale,
                // with both thumbs at 0, which reverses the whole clip
                slider.setValueTo(durSec > 0 ? durSec : 1f);
                // The row shows its own task's range and audio choice (an end of 0 is the whole clip)
                slider.setValues(params.startSec, params.endSec > 0 ? params.endSec : durSec);
                slider.addOnChangeListener((changedSlider, value, fromUser) -> {
                    List<Float> values = changedSlider.getValues();
                    start = values.get(0);
                    end = values.get(1);
                    // Only the label follows the drag. The task is not rebuilt until the touch
                    // ends.
                    tvName.setText(item.name + String.format("  (%.1f-%.1f秒)", start, end));
                });
                slider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
                    @Override public void onStartTrackingTouch(@NonNull RangeSlider s) {}
                    // Releasing the thumb stores both values, so a drag becomes one task update
                    // rather than one per change event.
                    @Override public void onStopTrackingTouch(@NonNull RangeSlider s) { updateTask(); }
                });
                // With the listener removed first, the check() call below restores the saved
                // choice without firing updateTask.
                rgAudio.setOnCheckedChangeListener(null);
                rgAudio.check(params.mute ? R.id.rbMute : params.reverseAudio ? R.id.rbReverseAudio : R.id.rbKeepNormal);
                rgAudio.setOnCheckedChangeListener((group, checkedId) -> updateTask());
            }

            private void updateTask() {
                int pos = getBindingAdapterPosition();
                // A holder that is no longer bound reports a negative position and has no task to
                // update.
                if (pos < 0) return;
                VideoPlayBack.PlayBackParams p = new VideoPlayBack.PlayBackParams();
                p.startSec = slider.getValues().get(0);
                p.endSec   = slider.getValues().get(1);
                int id = rgAudio.getCheckedRadioButtonId();
                // A fresh PlayBackParams has neither flag set, so the rbKeepNormal choice needs no
                // branch of its own.
                if (id == R.id.rbReverseAudio) p.reverseAudio = true;
                else if (id == R.id.rbMute)      p.mute=true;
                // The whole task is replaced at its adapter position, and startBatch later reads
                // these replaced entries.
                tasks.set(pos,new VideoPlayBack.PlayBackTask(
                        new VideoPlayBack.VideoItem(
                                selected.get(pos).id,
                                selected.get(pos).name,
                                selected.get(pos).path
                        ),
                        p
                ));
            }
        }
    }
}
