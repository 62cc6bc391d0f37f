/*
 * Merges the selected videos into a single file. The dialog reads metadata for each video, states
 * whether the fast copy-stream mode is possible, and lets the user drag rows to set the order. The
 * videos list is the one shared order: the adapter displays it, the drag callback reorders it, and
 * a copy of it goes to VideoMerge.mergeVideos. A second dialog chooses between copy-stream and
 * re-encode, and startMerge then runs the whole merge as a single batch task.
 */
package com.welnotra.atool.ui.VideoFunction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.VideoListAdapter;
import com.welnotra.atool.ui.VideoListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 视频合并：拖动调整顺序、选择输出格式和合并方式，然后调用 VideoMerge
 */
public final class VideoMergeUtils {

    /**
     * Used as the onTaskDone key, because a merge has no single input path to report.
     */
    private static final String TASK_NAME = "视频合并";

    public static void showMergeDialog(VideoListFragment fragment, List<VideoListAdapter.VideoItem> selected) {
        Context ctx = fragment.requireContext();
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_video_merge_config, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        Spinner spOutputFormat = view.findViewById(R.id.spOutputFormat);
        TextView tvInfo = view.findViewById(R.id.tvInfo);

        // 读取每个视频的宽高、旋转和帧率，用于显示和一致性检查
        List<VideoMerge.VideoItem> videos = new ArrayList<>();
        for (VideoListAdapter.VideoItem item : selected) {
            videos.add(VideoMerge.getVideoInfo(ctx, new VideoMerge.VideoItem(item.id, item.name, item.path)));
        }
        // This check only sets the hint text; the merge mode is still chosen by the user in the
        // next dialog.
        tvInfo.setText(VideoMerge.checkVideoParametersConsistent(videos)
                ? "视频参数一致，可以快速合并"
                : "视频分辨率或帧率不一致，快速合并将自动改为兼容合并");

        MergeAdapter adapter = new MergeAdapter(videos);
        recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        recyclerView.setAdapter(adapter);
        // Dragging is allowed up and down only, and swiping is disabled by the zero swipe flags.
        // onMove swaps the two entries in the backing list before notifying, so the merge order
        // follows the visible order. For example, dragging the last row of [A, B, C] up one place
        // calls swap(2, 1) and gives [A, C, B].
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
                int f = from.getBindingAdapterPosition(), t = to.getBindingAdapterPosition();
                Collections.swap(videos, f, t);
                adapter.notifyItemMoved(f, t);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {}
        }).attachToRecyclerView(recyclerView);

        String[] formats = VideoMerge.getSupportedOutputFormats();
        ArrayAdapter<String> formatAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, formats);
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spOutputFormat.setAdapter(formatAdapter);

        new MaterialAlertDialogBuilder(ctx)
                .setTitle("视频合并设置（拖动调整顺序）")
                .setView(view)
                .setPositiveButton("下一步", (d, w) -> {
                    // The displayed format name is mapped to the file extension that mergeVideos
                    // expects.
                    String fmt = VideoMerge.getFormatExtension(formats[spOutputFormat.getSelectedItemPosition()]);
                    String[] modes = {"快速合并（复制流）", "兼容合并（重新编码）"};
                    new MaterialAlertDialogBuilder(ctx)
                            .setTitle("选择合并方式")
                            .setItems(modes, (d2, which) -> startMerge(fragment, videos, fmt, which == 1))
                            .setNegativeButton("取消", null)
                            .show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void startMerge(VideoListFragment fragment, List<VideoMerge.VideoItem> videos, String fmt, boolean reencode) {
        // 所有视频合并为一个文件，所以只算一个任务
        fragment.progressTotal = 1;
        fragment.progressCounter.set(0);
        fragment.processedVideos.clear();
        fragment.successFiles.clear();
        fragment.showProgressDialog("合并 " + videos.size() + " 个视频中…");

        // A copy of the list is passed, so mergeVideos gets its own list, separate from the one
        // the adapter holds.
        VideoMerge.mergeVideos(fragment.requireContext(), new ArrayList<>(videos), fmt, reencode,
                new VideoMerge.VideoMergeCallback() {
                    @Override public void onMergeStarted(String mode) { fragment.appendLog("开始合并: " + mode); }
                    @Override public void onLog(String msg) { fragment.appendLog(msg); }
                    @Override public void onMergeSuccess(String path) {
                        fragment.successFiles.add(path);
                        fragment.onTaskDone(TASK_NAME);
                    }
                    // Success and failure both report the same key, so the single task is always
                    // counted.
                    @Override public void onMergeFailed(String error) { fragment.onTaskDone(TASK_NAME); }
                    @Override public void onMergeFinished() {}
                });
    }

    /**
     * Holds the same list instance as the dialog, not a copy, which is why the swap in onMove is
     * reflected on the next bind.
     */
    private static final class MergeAdapter extends RecyclerView.Adapter<MergeAdapter.VH> {
        private final List<VideoMerge.VideoItem> videos;

        MergeAdapter(List<VideoMerge.VideoItem> videos) {
            this.videos = videos;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_merge, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            VideoMerge.VideoItem v = videos.get(position);
            h.tvVideoName.setText(v.name);
            // Duration is stored in microseconds. For example, 12_500_000 displays as 12.5
            // seconds.
            h.tvVideoInfo.setText(String.format(Locale.getDefault(), "%dx%d  %.1f秒  %.2f fps",
                    v.width, v.height, v.durationUs / 1_000_000.0, v.frameRate));
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        static final class VH extends RecyclerView.ViewHolder {
            final TextView tvVideoName, tvVideoInfo;

            VH(View v) {
                super(v);
                tvVideoName = v.findViewById(R.id.tvVideoName);
                tvVideoInfo = v.findViewById(R.id.tvVideoInfo);
            }
        }
    }
}
