/*
 * Loads device images from the media store on a background thread and keeps them in two lists:
 * every loaded item, and the subset that matches the search text, sorted by the chosen order. The
 * RecyclerView only sees the filtered list. Each load carries a generation number, and only the
 * newest load may publish its results, which happens on the main thread. Checkbox state lives on
 * each item, is kept across reloads by matching file path, and selection queries only count
 * visible rows. Listeners report when loading starts and ends, when it fails, when a box is ticked
 * and when a row is long-pressed.
 */
package com.welnotra.atool.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.MediaFilter;
import com.welnotra.atool.Utils.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * 图片列表适配器：从媒体库读取图片，搜索、排序、多选、高亮新文件
 */
public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ViewHolder> {

    /** 图片项 */
    public static class ImageItem {
        /**
         * Media store row id, copied from the first projected column.
         */
        public long id;
        public String name;
        public String path;
        public long size;
        /**
         * Converted from the media store's seconds to milliseconds during loading, so it can be
         * formatted and compared directly.
         */
        public long date; // 毫秒
        public int width;
        public int height;
        /**
         * Changed by the row checkbox and by the bulk select methods; during reload it is rebuilt
         * from the previous list by path.
         */
        public boolean isSelected;

        public ImageItem(long id, String name, String path, long size, long date, int width, int height) {
            this.id = id;
            this.name = name;
            this.path = path;
            this.size = size;
            this.date = date;
            this.width = width;
            this.height = height;
        }
    }

    public interface DataLoadListener {
        void onDataLoaded(List<ImageItem> imageList);

        void onLoadFailed(String errorMessage);
    }

    public interface OnImageItemClickListener {
        void onImageCheckedChanged(ImageItem image, boolean isChecked);

        void onImageLongClick(ImageItem image, View anchorView);

        void onRefreshRequested();
    }

    public interface ToolbarStateChangeListener {
        void onToolbarStateChanged(boolean enabled);
    }

    private final List<ImageItem> allImages = new ArrayList<>();
    private final List<ImageItem> filteredImages = new ArrayList<>();
    /**
     * Positions are indexes into filteredImages, not into allImages, so any change to filtering or
     * sorting makes them stale.
     */
    private final Set<Integer> highlightPositions = new HashSet<>();
    /**
     * Background loads post their results here, so every change to the lists and every listener
     * call happens on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 每次加载递增，旧加载的结果被丢弃
    private final AtomicInteger loadGeneration = new AtomicInteger(0);

    private int currentMode;
    private int sortType;
    /**
     * Stored trimmed; an empty string matches every item.
     */
    private String searchQuery = "";
    private DataLoadListener dataLoadListener;
    private OnImageItemClickListener itemClickListener;
    private ToolbarStateChangeListener toolbarStateChangeListener;

    public void setCurrentMode(int mode) {
        this.currentMode = mode;
    }

    public void setLastSortType(int sortType) {
        this.sortType = sortType;
    }

    public void setDataLoadListener(DataLoadListener listener) {
        this.dataLoadListener = listener;
    }

    public void setOnImageItemClickListener(OnImageItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setToolbarStateChangeListener(ToolbarStateChangeListener listener) {
        this.toolbarStateChangeListener = listener;
    }

    /** 在后台线程读取媒体库，选中状态按路径保留 */
    public void loadImages(Context context) {
        // Taking a new generation number first makes any load still running stale, so its posted
        // result will be dropped.
        int generation = loadGeneration.incrementAndGet();
        // The worker thread holds only the application context, so a load that is still running
        // does not keep an Activity alive.
        Context appContext = context.getApplicationContext();
        // Tells the listener the toolbar should be disabled until this load either publishes or
        // fails.
        if (toolbarStateChangeListener != null) toolbarStateChangeListener.onToolbarStateChanged(false);

        new Thread(() -> {
            List<ImageItem> list = new ArrayList<>();
            String error = null;
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT
            };
            // Paths the predicate accepts are excluded from the list below.
            Predicate<String> filtered = MediaFilter.of(MediaFilter.IMAGE);
            // The cursor is closed by try-with-resources even if a row throws; the query asks for
            // no selection and no sort order, so ordering comes only from applyFilterAndSort.
            try (Cursor cursor = appContext.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Column indexes follow the order of the projection array: 0 id, 1 name, 2
                        // data path, 3 size, 4 modified date, 5 width, 6 height.
                        String path = cursor.getString(2);
                        // Rows with no path, or whose file no longer exists on disk, are skipped.
                        if (path == null || !new File(path).exists()) continue;
                        if (filtered.test(path)) continue;
                        // The modified date is multiplied by 1000, so a stored 1700000000 seconds
                        // becomes 1700000000000 milliseconds.
                        list.add(new ImageItem(cursor.getLong(0), cursor.getString(1), path,
                                cursor.getLong(3), cursor.getLong(4) * 1000L,
                                cursor.getInt(5), cursor.getInt(6)));
                    }
                }
            } catch (Exception e) {
                error = e.getMessage();
            }

            // A local copy is needed because the lambda can only capture effectively final
            // variables.
            String finalError = error;
            mainHandler.post(() -> {
                // A newer loadImages or a cancelLoad call raised the counter after this load
                // started, so this result is thrown away without touching the lists or calling
                // listeners.
                if (generation != loadGeneration.get()) return;
                if (finalError != null) {
                    if (toolbarStateChangeListener != null) toolbarStateChangeListener.onToolbarStateChanged(true);
                    if (dataLoadListener != null) dataLoadListener.onLoadFailed(finalError);
                    return;
                }
                // Selections are carried over by path. If a.jpg and b.jpg were ticked and the new
                // scan returns a.jpg and c.jpg, only a.jpg stays ticked.
                Set<String> selectedPaths = new HashSet<>();
                for (ImageItem item : allImages) {
                    if (item.isSelected) selectedPaths.add(item.path);
                }
                for (ImageItem item : list) {
                    item.isSelected = selectedPaths.contains(item.path);
                }
                allImages.clear();
                allImages.addAll(list);
                applyFilterAndSort();
                if (toolbarStateChangeListener != null) toolbarStateChangeListener.onToolbarStateChanged(true);
                // The listener gets a copy, so changing it does not affect the adapter's list.
                if (dataLoadListener != null) dataLoadListener.onDataLoaded(new ArrayList<>(allImages));
            });
        }).start();
    }

    public void cancelLoad() {
        // Only makes results still in flight stale; the worker thread keeps running until its
        // query finishes.
        loadGeneration.incrementAndGet();
    }

    public void cleanup() {
        cancelLoad();
        // Drops results that were already posted but have not run yet, then releases the listeners
        // so the adapter no longer points at its host.
        mainHandler.removeCallbacksAndMessages(null);
        dataLoadListener = null;
        itemClickListener = null;
        toolbarStateChangeListener = null;
    }

    public void performSearch(String query) {
        // A null query clears the filter.
        searchQuery = query == null ? "" : query.trim();
        applyFilterAndSort();
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
        applyFilterAndSort();
    }

    /**
     * Rebuilds the visible list from allImages every time, so searches never build on a previous
     * filter.
     */
    private void applyFilterAndSort() {
        filteredImages.clear();
        // Both the query and each name are lowercased with the default locale, so matching is a
        // case-insensitive substring test: "img" matches "IMG_001.png".
        String q = searchQuery.toLowerCase(Locale.getDefault());
        for (ImageItem item : allImages) {
            if (q.isEmpty() || item.name.toLowerCase(Locale.getDefault()).contains(q)) {
                filteredImages.add(item);
            }
        }
        // The comparator is chosen by sortType and given the name, date and size of each item as
        // keys.
        filteredImages.sort(Sort.comparator(sortType, i -> i.name, i -> i.date, i -> i.size));
        // Filtering or sorting moves rows, so the old highlighted indexes would point at other
        // images and are dropped.
        highlightPositions.clear();
        notifyDataSetChanged();
    }

    public void selectAll(boolean selected) {
        // Only visible items change; items hidden by the search keep their current state.
        for (ImageItem item : filteredImages) {
            item.isSelected = selected;
        }
        notifyDataSetChanged();
    }

    public void clearAllSelections() {
        // Unlike selectAll, this also clears items hidden by the current search.
        for (ImageItem item : allImages) {
            item.isSelected = false;
        }
        notifyDataSetChanged();
    }

    /** 选中的图片（仅当前显示的） */
    public List<ImageItem> getSelectedImages() {
        // Hidden items are left out even when ticked. With three ticked and one hidden by a
        // search, this returns two.
        List<ImageItem> selected = new ArrayList<>();
        for (ImageItem item : filteredImages) {
            if (item.isSelected) selected.add(item);
        }
        return selected;
    }

    public int getSelectedCount() {
        return getSelectedImages().size();
    }

    public List<ImageItem> getFilteredList() {
        // Returns the live list, not a copy; its indexes are the adapter positions.
        return filteredImages;
    }

    public void setHighlightPositions(Set<Integer> positions) {
        highlightPositions.clear();
        // The set is copied, so the caller can reuse or change its own set afterwards.
        highlightPositions.addAll(positions);
        notifyDataSetChanged();
    }

    public void clearHighlightPositions() {
        highlightPositions.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position indexes filteredImages, matching getItemCount.
        ImageItem item = filteredImages.get(position);
        Context context = holder.itemView.getContext();

        holder.tvName.setText(item.name);
        holder.tvInfo.setText(Formatter.formatFileSize(context, item.size) + " | "
                + item.width + "x" + item.height + " | "
                + DateFormat.format("yyyy-MM-dd HH:mm", item.date));
        // Thumbnails are loaded from the file path, with a placeholder shown until decoding
        // finishes.
        Glide.with(context).load(new File(item.path)).centerCrop()
                .placeholder(R.drawable.ic_image).into(holder.ivThumbnail);

        // The old listener is removed before setting the state; otherwise a recycled holder would
        // write this checked state into the item it showed before.
        holder.cbSelect.setOnCheckedChangeListener(null);
        holder.cbSelect.setChecked(item.isSelected);
        holder.cbSelect.setOnCheckedChangeListener((b, checked) -> {
            // The item captured here is the one bound now, and the next bind replaces the
            // listener, so a tick always updates the item on screen.
            item.isSelected = checked;
            if (itemClickListener != null) itemClickListener.onImageCheckedChanged(item, checked);
        });
        // A tap on the row toggles the checkbox, which runs the checkbox listener, so both paths
        // update the item and the host in the same way.
        holder.itemView.setOnClickListener(v -> holder.cbSelect.toggle());
        holder.itemView.setOnLongClickListener(v -> {
            if (itemClickListener != null) itemClickListener.onImageLongClick(item, v);
            // Returning true consumes the long press, so the click listener does not also toggle
            // the checkbox.
            return true;
        });

        // 新文件高亮
        holder.itemView.setBackgroundColor(highlightPositions.contains(position)
                ? Color.argb(64, 255, 193, 7) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return filteredImages.size();
    }

    /**
     * Holds the four child views found once in item_image, so binding does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivThumbnail;
        final TextView tvName;
        final TextView tvInfo;
        final CheckBox cbSelect;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            tvName = itemView.findViewById(R.id.tvName);
            tvInfo = itemView.findViewById(R.id.tvInfo);
            cbSelect = itemView.findViewById(R.id.cbSelect);
        }
    }
}
