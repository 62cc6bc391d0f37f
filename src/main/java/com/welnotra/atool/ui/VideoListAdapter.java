/*
 * Loads device videos from the media store on a background thread and shows them as selectable
 * cards. loadVideos queries the media store, skips rows the video MediaFilter predicate flags, and
 * posts the result to the main thread. The result replaces allVideos, and applyFilterAndSort then
 * rebuilds filteredVideos, the only list the RecyclerView methods read. Searching, sorting,
 * selection and highlight changes all act on filteredVideos and then call notifyDataSetChanged. A
 * volatile generation counter lets cancelLoad, cleanup or a newer load discard a load that is
 * still running.
 */
package com.welnotra.atool.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.MediaFilter;
import com.welnotra.atool.Utils.Sort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * 视频列表适配器：从媒体库加载视频，负责搜索、排序、选择和高亮
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.Holder> {

    /**
     * One media-store row. Both lists hold the same instances, so the checked flag survives
     * re-filtering and re-sorting. Checked items hidden by a search are still remembered but not
     * reported.
     */
    public static class VideoItem {
        public long id;
        public String name;
        public String path;
        public long size;
        public long duration; // 毫秒
        public long date;     // 毫秒
        public int width;
        public int height;
        public boolean checked;

        public VideoItem(long id, String name, String path, long size, long duration, long date, int width, int height) {
            this.id = id;
            this.name = name;
            this.path = path;
            this.size = size;
            this.duration = duration;
            this.date = date;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Both callbacks run on the main thread. onDataLoaded receives the live filteredVideos list,
     * not a copy, so later searches and sorts change the list the listener holds.
     */
    public interface DataLoadListener {
        void onDataLoaded(List<VideoItem> videoList);
        void onLoadFailed(String errorMessage);
    }

    /**
     * Callbacks from a bound row. Each receives the VideoItem it was bound to, not an adapter
     * position.
     */
    public interface OnVideoItemClickListener {
        void onVideoCheckedChanged(VideoItem video, boolean isChecked);
        void onVideoLongClick(VideoItem video, View anchorView);
        void onThumbnailClick(VideoItem video);
        void onRefreshRequested();
    }

    public interface ToolbarStateChangeListener {
        void onToolbarStateChanged(boolean enabled);
    }

    /**
     * allVideos is the full result of the last successful load and is only replaced there.
     * filteredVideos is derived from it and is the list every adapter method indexes.
     */
    private final List<VideoItem> allVideos = new ArrayList<>();
    private final List<VideoItem> filteredVideos = new ArrayList<>();
    /**
     * Adapter positions into filteredVideos. They are cleared on every rebuild because a new
     * filter or order moves items to other positions.
     */
    private final Set<Integer> highlightPositions = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DataLoadListener dataLoadListener;
    private OnVideoItemClickListener itemClickListener;
    private ToolbarStateChangeListener toolbarListener;
    private int currentMode = 0;
    private int sortType = 0;
    private String searchText = "";
    // 每次加载一个新编号，取消或新的加载使旧结果作废
    private volatile int loadGeneration = 0;

    public void setDataLoadListener(DataLoadListener listener) {
        this.dataLoadListener = listener;
    }

    public void setOnVideoItemClickListener(OnVideoItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setToolbarStateChangeListener(ToolbarStateChangeListener listener) {
        this.toolbarListener = listener;
    }

    public void setCurrentMode(int mode) {
        this.currentMode = mode;
    }

    /**
     * Stores the sort key without re-sorting, unlike setSortType. It takes effect at the next
     * rebuild, from a load finishing or a search.
     */
    public void setLastSortType(int sortType) {
        this.sortType = sortType;
    }

    /** 在后台线程读取媒体库中的视频 */
    public void loadVideos(Context context) {
        // Each load takes a new number. For example, if load A takes 1 and load B takes 2, A's
        // thread sees 2 and stops, and A's posted result is dropped.
        final int generation = ++loadGeneration;
        // The worker thread keeps only the application context, so it does not hold the calling
        // Activity while it runs.
        final Context appContext = context.getApplicationContext();
        // The toolbar stays disabled until the posted result or failure re-enables it.
        if (toolbarListener != null) toolbarListener.onToolbarStateChanged(false);

        new Thread(() -> {
            List<VideoItem> list = new ArrayList<>();
            String error = null;
            String[] projection = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_ADDED,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT
            };
            // Rows for which this predicate returns true are excluded from the list.
            Predicate<String> filtered = MediaFilter.of(MediaFilter.VIDEO);
            try (Cursor c = appContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, null)) {
                if (c != null) {
                    while (c.moveToNext()) {
                        // Checked on every row so that a superseded load stops early. The return
                        // leaves the thread without posting anything.
                        if (generation != loadGeneration) return;
                        if (filtered.test(c.getString(2))) continue;
                        // Column indices follow the projection order. DATE_ADDED is in seconds and
                        // is scaled to milliseconds to match the date field used by DateUtils.
                        list.add(new VideoItem(c.getLong(0), c.getString(1), c.getString(2), c.getLong(3),
                                c.getLong(4), c.getLong(5) * 1000, c.getInt(6), c.getInt(7)));
                    }
                }
            } catch (Exception e) {
                error = e.getMessage();
            }

            final String failed = error;
            // The lists and notifyDataSetChanged are touched only on the main thread, so the
            // result is handed over by a post.
            mainHandler.post(() -> {
                // This second check drops a result whose load was cancelled or replaced while the
                // post was waiting in the queue.
                if (generation != loadGeneration) return;
                if (failed != null) {
                    if (toolbarListener != null) toolbarListener.onToolbarStateChanged(true);
                    if (dataLoadListener != null) dataLoadListener.onLoadFailed(failed);
                    return;
                }
                allVideos.clear();
                allVideos.addAll(list);
                // Reapplies the current search text and sort to the fresh data, which also clears
                // highlights.
                applyFilterAndSort();
                if (toolbarListener != null) toolbarListener.onToolbarStateChanged(true);
                if (dataLoadListener != null) dataLoadListener.onDataLoaded(filteredVideos);
            });
        }).start();
    }

    /**
     * Bumping the counter invalidates the running load without stopping its thread directly. The
     * thread notices at its next row.
     */
    public void cancelLoad() {
        loadGeneration++;
    }

    /**
     * Cancels first so a load still in flight cannot match. It then drops already queued results
     * and the listener references.
     */
    public void cleanup() {
        cancelLoad();
        mainHandler.removeCallbacksAndMessages(null);
        dataLoadListener = null;
        itemClickListener = null;
        toolbarListener = null;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
        applyFilterAndSort();
    }

    public void performSearch(String text) {
        // Null becomes empty, which means show everything. Surrounding spaces are ignored.
        searchText = text == null ? "" : text.trim();
        applyFilterAndSort();
    }

    /**
     * Filters by a case-insensitive substring of the name, using the default locale. For example,
     * "Cat " becomes the key "cat", which matches "MyCat.mp4". An empty key keeps every item.
     */
    private void applyFilterAndSort() {
        filteredVideos.clear();
        String key = searchText.toLowerCase(Locale.getDefault());
        for (VideoItem v : allVideos) {
            if (key.isEmpty() || v.name.toLowerCase(Locale.getDefault()).contains(key)) filteredVideos.add(v);
        }
        // Sort.comparator chooses by sortType among the name, date and size keys. The sort runs
        // after filtering, so only visible items are ordered.
        filteredVideos.sort(Sort.comparator(sortType, v -> v.name, v -> v.date, v -> v.size));
        highlightPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so it changes on the next search, sort or load.
     */
    public List<VideoItem> getFilteredList() {
        return filteredVideos;
    }

    /** 全选 / 取消全选当前显示的视频 */
    public void selectAll(boolean checked) {
        // Only visible items change. Items hidden by the search keep their checked state.
        for (VideoItem v : filteredVideos) v.checked = checked;
        notifyDataSetChanged();
    }

    /**
     * Counts by rescanning the visible list on each call, so it always matches getSelectedVideos.
     */
    public int getSelectedCount() {
        return getSelectedVideos().size();
    }

    /** 当前显示并勾选的视频，按显示顺序 */
    public List<VideoItem> getSelectedVideos() {
        List<VideoItem> selected = new ArrayList<>();
        for (VideoItem v : filteredVideos) {
            if (v.checked) selected.add(v);
        }
        return selected;
    }

    /**
     * Copies the given positions, so later changes to the caller's set have no effect.
     */
    public void setHighlightPositions(Set<Integer> positions) {
        highlightPositions.clear();
        highlightPositions.addAll(positions);
        notifyDataSetChanged();
    }

    public void clearHighlightPositions() {
        highlightPositions.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        VideoItem v = filteredVideos.get(position);
        Context ctx = h.itemView.getContext();

        h.tvName.setText(v.name);
        // duration is in milliseconds, while formatElapsedTime takes seconds. For example, 90500
        // ms becomes 90 s and is shown as "01:30".
        h.tvDuration.setText(DateUtils.formatElapsedTime(v.duration / 1000));
        h.tvSize.setText(Formatter.formatFileSize(ctx, v.size));
        h.tvDate.setText(DateUtils.getRelativeTimeSpanString(v.date));
        // A width of 0 means the media store gave no resolution, so the field is left blank.
        h.tvResolution.setText(v.width > 0 ? v.width + "×" + v.height : "");

        // Loads the thumbnail from the item's content URI, built from its id. The video icon shows
        // while it loads and if it fails.
        Glide.with(ctx)
                .load(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v.id))
                .placeholder(R.drawable.ic_video)
                .error(R.drawable.ic_video)
                .centerCrop()
                .into(h.ivThumbnail);

        // Picks the theme color by highlight state, colorPrimaryContainer when highlighted and
        // colorSurface otherwise. resolveRefs is true so that tv.data holds the final color value.
        TypedValue tv = new TypedValue();
        ctx.getTheme().resolveAttribute(highlightPositions.contains(position)
                ? com.google.android.material.R.attr.colorPrimaryContainer
                : com.google.android.material.R.attr.colorSurface, tv, true);
        h.cardView.setCardBackgroundColor(tv.data);

        // 复用的行先去掉旧监听器再设置勾选状态
        h.cbSelect.setOnCheckedChangeListener(null);
        h.cbSelect.setChecked(v.checked);
        // The new listener captures this bind's item and writes the box's state back into it
        // before notifying.
        h.cbSelect.setOnCheckedChangeListener((b, isChecked) -> {
            v.checked = isChecked;
            if (itemClickListener != null) itemClickListener.onVideoCheckedChanged(v, isChecked);
        });

        // A tap on the card toggles the checkbox. This fires the listener above, so a card tap and
        // a box tap take the same path.
        h.itemView.setOnClickListener(view -> h.cbSelect.toggle());
        h.itemView.setOnLongClickListener(view -> {
            if (itemClickListener != null) itemClickListener.onVideoLongClick(v, view);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
        h.ivThumbnail.setOnClickListener(view -> {
            if (itemClickListener == null) return;
            // 文件已被外部删除时刷新列表而不是播放
            if (new java.io.File(v.path).exists()) itemClickListener.onThumbnailClick(v);
            else itemClickListener.onRefreshRequested();
        });
    }

    @Override
    public int getItemCount() {
        return filteredVideos.size();
    }

    /**
     * Looks up each row's views once, so binding does no view searches.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final MaterialCardView cardView;
        final ImageView ivThumbnail;
        final TextView tvName, tvDuration, tvSize, tvDate, tvResolution;
        final CheckBox cbSelect;

        Holder(View v) {
            super(v);
            cardView = v.findViewById(R.id.itemLayout);
            ivThumbnail = v.findViewById(R.id.ivThumbnail);
            tvName = v.findViewById(R.id.tvName);
            tvDuration = v.findViewById(R.id.tvDuration);
            tvSize = v.findViewById(R.id.tvSize);
            tvDate = v.findViewById(R.id.tvDate);
            tvResolution = v.findViewById(R.id.tvResolution);
            cbSelect = v.findViewById(R.id.cbSelect);
        }
    }
}
