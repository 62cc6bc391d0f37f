/*
 * Lets the user build a list of audio tracks, set each one's volume and start offset, and render
 * them with FFmpegKit into one MP3 in the project directory, either overlaid (mix) or joined end
 * to end (concat). Tracks come from the fragment arguments and from the add_tracks_request result
 * sent back by the audio list that openTrackPicker opens. The tracks list is shared state: TrackVH
 * writes the seek bar values straight into the Track objects, and buildArguments reads them when a
 * button is pressed. FFmpeg runs on a single background executor, and the result is posted back to
 * the main thread, where success notifies the listener and pops this screen.
 */
package com.welnotra.atool.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MediaStore.ZeroKBFileHandler;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.databinding.FragmentMixAudioBinding;
import com.welnotra.atool.databinding.ItemMixAudioBinding;
import com.welnotra.atool.ui.AudioFunction.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 混音 / 拼接：每条音轨一行，可调音量和起始位置（混音时生效），
 * 混音把所有音轨叠加，拼接把音轨首尾相连，输出 项目目录/混音_时间_首轨名称.mp3 或 拼接_….mp3。
 */
public class MixAudioFragment extends Fragment {

    private static final String TAG = "MixAudioFragment";
    private static final String ARG_PATHS = "paths";

    private FragmentMixAudioBinding binding;
    /**
     * Order matters: index i is both the row position and the FFmpeg input index, and the first
     * entry names the output file.
     */
    private final List<Track> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private OnMixSuccessListener listener;
    /**
     * Main-thread handler that carries FFmpeg results back to the UI; its pending posts are
     * dropped in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so FFmpeg jobs from this screen run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * One input track. Its duration is read once when the track is added and is used for the list
     * text and the offset bar range; volume and offsetMs are edited by the row's seek bars.
     */
    private static class Track {
        final String path;
        final long durationMs;
        /**
         * Seek bar range is 0 to 200, which becomes an FFmpeg gain of 0.00 to 2.00.
         */
        int volume = 100;     // 百分比
        /**
         * Milliseconds, always a multiple of 100 because it is set as progress × 100; it is only
         * applied when mixing.
         */
        int offsetMs = 0;     // 起始位置

        Track(String path, long durationMs) {
            this.path = path;
            this.durationMs = durationMs;
        }
    }

    /**
     * Called on the main thread with the absolute output path after a successful mix or concat,
     * just before the screen is popped.
     */
    public interface OnMixSuccessListener {
        void onMixSuccess(String outputPath);
    }

    /**
     * The paths are copied into an ArrayList because Bundle stores string lists as ArrayList;
     * onCreate reads them back.
     */
    public static MixAudioFragment newInstance(List<String> paths) {
        MixAudioFragment fragment = new MixAudioFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PATHS, new ArrayList<>(paths));
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnMixSuccessListener(OnMixSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initial tracks come from the arguments, and each duration is probed here on the main
        // thread.
        if (getArguments() != null && getArguments().getStringArrayList(ARG_PATHS) != null) {
            addTracks(getArguments().getStringArrayList(ARG_PATHS));
        }
        // 添加音轨：音频列表以 add_tracks_request 返回所选路径，回到本页（STARTED）时送达
        getParentFragmentManager().setFragmentResultListener("add_tracks_request", this, (key, result) -> {
            List<String> paths = result.getStringArrayList("selected_paths");
            if (paths != null) {
                addTracks(paths);
                Toast.makeText(requireContext(), "已添加 " + paths.size() + " 条音轨", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentMixAudioBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.recyclerView.setAdapter(adapter);
        binding.btnAdd.setOnClickListener(v -> openTrackPicker());
        binding.btnMix.setOnClickListener(v -> start(true));
        binding.btnConcat.setOnClickListener(v -> start(false));
        // Starts with the progress layout hidden and all three buttons enabled.
        showProgress(false, null);
    }

    /**
     * Appends the paths in the given order and reads each file's duration up front. A full rebind
     * follows because every row's offset bar range depends on the longest track.
     */
    private void addTracks(List<String> paths) {
        for (String path : paths) {
            tracks.add(new Track(path, Utils.getDurationMs(path)));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 打开音频列表的添加音轨模式，选好后由 add_tracks_request 结果带回
     */
    private void openTrackPicker() {
        // The list screen replaces the whole activity content and goes on the back stack, so going
        // back returns here.
        AudioListFragment fragment = AudioListFragment.newInstance(AudioListFragment.MODE_MIX, true);
        // Extra flag written into the Bundle that newInstance created, before the commit hands the
        // fragment over.
        fragment.getArguments().putString("track_type", "mix");
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Checks the input and builds the output name and command on the main thread, then runs FFmpeg
     * on the executor. The buttons stay disabled until the posted result arrives, so a second run
     * cannot start meanwhile.
     */
    private void start(boolean mix) {
        if (tracks.isEmpty()) {
            Toast.makeText(requireContext(), "请先添加音轨", Toast.LENGTH_SHORT).show();
            return;
        }
        String action = mix ? "混音" : "拼接";
        File outDir = new File(GetProjectCatalogue.getProjectDirectory());
        if (!outDir.exists() && !outDir.mkdirs()) {
            Toast.makeText(requireContext(), "无法创建输出目录", Toast.LENGTH_SHORT).show();
            return;
        }
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String firstName = new File(tracks.get(0).path).getName();
        int dot = firstName.lastIndexOf('.');
        // Example: a first track named voice.take.m4a gives the base name voice.take; a name with
        // no dot, or with only a leading dot, is used whole.
        String baseName = dot > 0 ? firstName.substring(0, dot) : firstName;
        // The output is always MP3, whatever the inputs. The per-second timestamp separates
        // repeated runs, and -y overwrites if two runs share a name.
        File outFile = new File(outDir, action + "_" + time + "_" + baseName + ".mp3");
        List<String> args = buildArguments(mix, outFile.getAbsolutePath());
        Log.d(TAG, action + "命令: " + String.join(" ", args));

        showProgress(true, "正在" + action + "（" + tracks.size() + " 条音轨）...");
        executor.execute(() -> {
            FFmpegSession session = FFmpegKit.executeWithArguments(args.toArray(new String[0]));
            // Success needs a zero return code and a non-empty file; a zero exit with a missing or
            // empty file still counts as failure.
            boolean ok = ReturnCode.isSuccess(session.getReturnCode()) && outFile.exists() && outFile.length() > 0;
            handler.post(() -> {
                // The fragment may have been removed while FFmpeg ran; without this check
                // requireContext would throw.
                if (!isAdded()) return;
                showProgress(false, null);
                if (ok) {
                    Notice.notifyNewAudio(requireContext(), outFile);
                    if (listener != null) {
                        listener.onMixSuccess(outFile.getAbsolutePath());
                    }
                    // Pops this screen only after the listener has received the path.
                    requireActivity().onBackPressed();
                } else {
                    // Removes an empty leftover output, then writes every FFmpeg log line to
                    // logcat so the cause can be found.
                    ZeroKBFileHandler.checkAndDeleteZeroKBFile(requireContext(), outFile, null);
                    for (com.arthenica.ffmpegkit.Log log : session.getLogs()) {
                        Log.e(TAG, log.getMessage());
                    }
                    Toast.makeText(requireContext(), action + "失败", Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * 每条音轨先调音量（混音时再按起始位置延后），再用 amix 叠加或 concat 首尾相连
     */
    private List<String> buildArguments(boolean mix, String outputPath) {
        List<String> args = new ArrayList<>();
        args.add("-y");
        StringBuilder filter = new StringBuilder();
        StringBuilder labels = new StringBuilder();
        // Inputs and filter chains are added in the same loop, so [i:a] always refers to the i-th
        // -i.
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            args.add("-i");
            args.add(track.path);
            // Example: volume 150 gives [0:a]volume=1.50. Locale.US keeps the decimal separator a
            // dot in every locale.
            filter.append(String.format(Locale.US, "[%d:a]volume=%.2f", i, track.volume / 100f));
            // Offsets apply only to mixing, because in concat each track simply follows the
            // previous one. all=1 delays every channel by the same number of milliseconds.
            if (mix && track.offsetMs > 0) {
                filter.append(",adelay=delays=").append(track.offsetMs).append(":all=1");
            }
            filter.append("[a").append(i).append("];");
            labels.append("[a").append(i).append("]");
        }
        filter.append(labels);
        // Example with two tracks mixed, the second at 50% and 1.5 s:
        // [0:a]volume=1.00[a0];[1:a]volume=0.50,adelay=delays=1500:all=1[a1];[a0][a1]amix=inputs=2:duration=longest[out].
        // With longest, the output lasts until the latest-ending delayed track.
        if (mix) {
            filter.append("amix=inputs=").append(tracks.size()).append(":duration=longest[out]");
        } else {
            // concat with v=0:a=1 joins audio-only segments in list order.
            filter.append("concat=n=").append(tracks.size()).append(":v=0:a=1[out]");
        }
        args.add("-filter_complex");
        args.add(filter.toString());
        // Maps only the filter's [out] pad, so no input stream is copied to the output directly.
        args.add("-map");
        args.add("[out]");
        args.add(outputPath);
        return args;
    }

    /**
     * Does nothing after the view is destroyed. A null text keeps the current label, and the three
     * buttons are disabled while a job runs.
     */
    private void showProgress(boolean show, String text) {
        if (binding == null) return;
        binding.progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (text != null) binding.tvProgress.setText(text);
        binding.btnAdd.setEnabled(!show);
        binding.btnMix.setEnabled(!show);
        binding.btnConcat.setEnabled(!show);
    }

    /**
     * Example: 125,400 ms becomes 125 s, shown as 02:05. Minutes are not wrapped into hours, so
     * 3,700 s shows 61:40.
     */
    private static String formatTime(long ms) {
        long s = ms / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", s / 60, s % 60);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding so the view can be freed; showProgress checks for null after this.
        binding = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Discards result posts still in the queue; an FFmpeg job already running keeps going on
        // the executor.
        handler.removeCallbacksAndMessages(null);
    }

    /* ----- 音轨列表 ----- */
    private class TrackAdapter extends RecyclerView.Adapter<TrackVH> {
        @NonNull
        @Override
        public TrackVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TrackVH(ItemMixAudioBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TrackVH holder, int position) {
            // The position is passed so the row label can show 1-based numbering.
            holder.bind(tracks.get(position), position);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private class TrackVH extends RecyclerView.ViewHolder {
        private final ItemMixAudioBinding itemBinding;

        TrackVH(ItemMixAudioBinding itemBinding) {
            super(itemBinding.getRoot());
            this.itemBinding = itemBinding;
        }

        void bind(Track track, int position) {
            itemBinding.tvTrack.setText("音轨 " + (position + 1));
            itemBinding.tvName.setText(new File(track.path).getName());
            itemBinding.tvDuration.setText(formatTime(track.durationMs));

            // 回收的行先去掉旧监听，再设置本行的值
            itemBinding.volumeSeekBar.setOnSeekBarChangeListener(null);
            itemBinding.positionSeekBar.setOnSeekBarChangeListener(null);
            itemBinding.volumeSeekBar.setMax(200);
            itemBinding.volumeSeekBar.setProgress(track.volume);
            itemBinding.tvVolume.setText(track.volume + "%");
            // 起始位置以 0.1 秒为单位，最远到最长音轨的结尾
            long longest = 0;
            for (Track t : tracks) longest = Math.max(longest, t.durationMs);
            // Example: a longest track of 65,000 ms gives a max of 650 steps. The floor of 1 keeps
            // the bar from having a zero range when every track has zero length.
            itemBinding.positionSeekBar.setMax((int) Math.max(longest / 100, 1));
            // Integer division would drop any sub-100 ms part, but offsetMs never has one.
            itemBinding.positionSeekBar.setProgress(track.offsetMs / 100);
            itemBinding.tvPositionValue.setText(String.format(Locale.getDefault(), "%.1f 秒", track.offsetMs / 1000f));

            itemBinding.volumeSeekBar.setOnSeekBarChangeListener(new SeekListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Writes straight into the shared Track, so buildArguments sees the change
                    // without any save step.
                    track.volume = progress;
                    itemBinding.tvVolume.setText(progress + "%");
                }
            });
            itemBinding.positionSeekBar.setOnSeekBarChangeListener(new SeekListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Example: progress 25 becomes 2500 ms and is shown as 2.5 秒.
                    track.offsetMs = progress * 100;
                    itemBinding.tvPositionValue.setText(String.format(Locale.getDefault(), "%.1f 秒", progress / 10f));
                }
            });
            itemBinding.btnRemove.setOnClickListener(v -> {
                // Uses the holder's current position rather than the bound one, which can be stale
                // after earlier removals. A negative value means the row is already leaving the
                // list.
                int pos = getBindingAdapterPosition();
                if (pos < 0) return;
                tracks.remove(pos);
                // A full refresh renumbers the remaining rows and recomputes every offset bar's
                // range.
                adapter.notifyDataSetChanged();
            });
        }
    }

    /**
     * Empty touch callbacks, so the row listeners only need to override onProgressChanged.
     */
    private abstract static class SeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
