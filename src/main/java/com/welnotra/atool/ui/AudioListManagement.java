/*
 * Keeps the device audio list for a screen. It checks the read permission for the current API
 * level and loads MediaStore rows on a worker thread, sorting them there and swapping them in on
 * the main thread. audioList is the full sorted list, and filteredList is a name-filtered view
 * rebuilt from it after every load, search or re-sort. Both lists share the same AudioItem
 * objects, so checked flags survive re-filtering. Selection counts only look at filteredList, and
 * cleanup must be called when the page goes away so that late load results reach no listener.
 */
package com.welnotra.atool.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.welnotra.atool.Utils.MediaFilter;
import com.welnotra.atool.Utils.Sort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * 音频列表的数据管理：权限、从媒体库加载、搜索、排序、选择和成功文件记录
 */
public class AudioListManagement {
    private static final String TAG = "AudioListManagement";

    /**
     * Mutable row shared by both lists. The checked field is the only per-item UI state, and it is
     * kept across searches because filtering copies references, not items.
     */
    public static class AudioItem {
        public long id;
        public String name;
        public String path;
        public long size;
        public long duration; // 毫秒
        public long date;     // 毫秒
        public boolean checked;
    }

    public interface OnAudioListUpdateListener {
        void onAudioListLoadStart();

        void onAudioListLoaded();

        void onAudioListSorted();

        void onAudioSelectionChanged();

        void onAudioListLoadError(String error);
    }

    public interface OnToolbarStateChangeListener {
        void onToolbarStateChanged(boolean enabled);
    }

    public interface OnPermissionCheckListener {
        void onPermissionsGranted();

        void onPermissionsDenied();
    }

    private final Context context;
    /**
     * Stored at construction and not read by any of the methods here.
     */
    private final int mode;
    /**
     * Every load result is posted through this handler, which makes the list swap and the listener
     * calls happen on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private List<AudioItem> audioList = new ArrayList<>();
    private List<AudioItem> filteredList = new ArrayList<>();
    /**
     * A set, so recording the same output path twice keeps one entry.
     */
    private final Set<String> successFiles = new HashSet<>();
    private String searchQuery = "";
    /**
     * Loaded from the persisted value when the object is built, so the first load sorts the same
     * way as the previous session.
     */
    private int lastSortType;
    /**
     * True from the start of loadAudios until its result is posted back. It is written on both
     * threads, hence volatile for isLoading readers.
     */
    private volatile boolean loading = false;
    /**
     * Becomes true only after the first successful load. A failed load leaves it, and the previous
     * lists, unchanged.
     */
    private boolean initialized = false;

    private OnAudioListUpdateListener updateListener;
    private OnToolbarStateChangeListener toolbarListener;
    private OnPermissionCheckListener permissionListener;

    public AudioListManagement(Context context, int mode) {
        this.context = context;
        this.mode = mode;
        lastSortType = Sort.readSortType();
    }

    public void setOnAudioListUpdateListener(OnAudioListUpdateListener listener) {
        updateListener = listener;
    }

    public void setOnToolbarStateChangeListener(OnToolbarStateChangeListener listener) {
        toolbarListener = listener;
    }

    /** API 33 起读音频用 READ_MEDIA_AUDIO，之前用 READ_EXTERNAL_STORAGE；已授权直接回调，否则请求 */
    public void checkPermissions(ActivityResultLauncher<String[]> launcher, OnPermissionCheckListener listener) {
        // The listener is kept so that onPermissionsResult can route the launcher's later answer
        // to it. That only works if checkPermissions was called first.
        permissionListener = listener;
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionsGranted();
        } else {
            launcher.launch(new String[]{permission});
        }
    }

    public void onPermissionsResult(boolean granted) {
        // A result that arrives with no listener, for example after cleanup, is ignored.
        if (permissionListener == null) return;
        if (granted) permissionListener.onPermissionsGranted();
        else permissionListener.onPermissionsDenied();
    }

    /** 在工作线程读取媒体库，加载期间工具栏不可用，结果在主线程交回 */
    public void loadAudios() {
        loading = true;
        if (updateListener != null) updateListener.onAudioListLoadStart();
        // The toolbar is disabled before the thread starts and is re-enabled in the posted block
        // on both success and error.
        if (toolbarListener != null) toolbarListener.onToolbarStateChanged(false);

        new Thread(() -> {
            List<AudioItem> items = new ArrayList<>();
            String error = null;
            // The cursor reads below use column indexes 0 to 5, so this order must not change
            // without updating them.
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATE_ADDED
            };
            Predicate<String> filtered = MediaFilter.of(MediaFilter.AUDIO);
            try (Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        AudioItem item = new AudioItem();
                        item.id = cursor.getLong(0);
                        item.name = cursor.getString(1);
                        item.path = cursor.getString(2);
                        item.size = cursor.getLong(3);
                        item.duration = cursor.getLong(4);
                        item.date = cursor.getLong(5) * 1000; // 秒 -> 毫秒
                        // Rows whose path the MediaFilter predicate accepts are skipped, so the
                        // predicate names what to exclude, not what to keep.
                        if (filtered.test(item.path)) continue;
                        items.add(item);
                    }
                }
                // Sorting happens here, off the main thread, so the posted block only swaps
                // references.
                items.sort(comparator(lastSortType));
            } catch (Exception e) {
                Log.e(TAG, "加载音频失败", e);
                error = "加载音频失败: " + e.getMessage();
            }

            String finalError = error;
            // Items gathered before an exception are thrown away, since audioList is replaced only
            // when finalError is null.
            mainHandler.post(() -> {
                loading = false;
                if (finalError == null) {
                    audioList = items;
                    // The current search text is applied again so that a reload keeps the user's
                    // filter.
                    filteredList = filter(items, searchQuery);
                    initialized = true;
                    if (updateListener != null) updateListener.onAudioListLoaded();
                } else if (updateListener != null) {
                    updateListener.onAudioListLoadError(finalError);
                }
                if (toolbarListener != null) toolbarListener.onToolbarStateChanged(true);
            });
        }).start();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** 按文件名过滤（不区分大小写），空字符串显示全部 */
    public void performSearch(String query) {
        // For example, "  Song " becomes "Song" and then matches "MySong.mp3" in filter. Null is
        // treated like empty, which shows every item.
        searchQuery = query == null ? "" : query.trim();
        filteredList = filter(audioList, searchQuery);
    }

    private static List<AudioItem> filter(List<AudioItem> items, String query) {
        // Both sides are lowercased with the default locale, which makes the match
        // case-insensitive. An empty query copies every item into a new list.
        String q = query.toLowerCase(Locale.getDefault());
        List<AudioItem> out = new ArrayList<>();
        for (AudioItem item : items) {
            if (q.isEmpty() || item.name.toLowerCase(Locale.getDefault()).contains(q)) out.add(item);
        }
        return out;
    }

    public List<AudioItem> getFilteredList() {
        return filteredList;
    }

    /** 全选 / 全不选当前显示的条目 */
    public void selectAll(boolean checked) {
        // Only items that pass the current search are changed; hidden items keep their own checked
        // flags.
        for (AudioItem item : filteredList) item.checked = checked;
        if (updateListener != null) updateListener.onAudioSelectionChanged();
    }

    public int getSelectedCount() {
        // Builds a new list on every call, so the count is O(n) and, like getSelectedAudios,
        // ignores checked items hidden by the search.
        return getSelectedAudios().size();
    }

    public List<AudioItem> getSelectedAudios() {
        List<AudioItem> selected = new ArrayList<>();
        for (AudioItem item : filteredList) {
            if (item.checked) selected.add(item);
        }
        return selected;
    }

    public void addSuccessFile(String path) {
        successFiles.add(path);
    }

    public Set<String> getSuccessFiles() {
        // Returns the field itself, so callers see later additions and can change it directly.
        return successFiles;
    }

    public int getLastSortType() {
        return lastSortType;
    }

    public void setLastSortType(int sortType) {
        // Changes only the in-memory value; saveSortType persists separately, and
        // applyLastSortType must be called to re-sort.
        lastSortType = sortType;
    }

    public void saveSortType(int sortType) {
        Sort.saveSortType(sortType);
    }

    public void applyLastSortType() {
        // Sorts the full list in place and then rebuilds the filtered view, so the visible order
        // follows the new sort without reloading.
        audioList.sort(comparator(lastSortType));
        filteredList = filter(audioList, searchQuery);
        if (updateListener != null) updateListener.onAudioListSorted();
    }

    private static java.util.Comparator<AudioItem> comparator(int sortType) {
        // Sort.comparator receives name, date and size extractors, so the sort codes it
        // understands decide which field is compared.
        return Sort.comparator(sortType, item -> item.name, item -> item.date, item -> item.size);
    }

    /** 页面销毁时调用：不再回调 */
    public void cleanup() {
        // Drops a load result that is still queued, so a worker thread finishing after destroy
        // never reaches the nulled listeners. The worker itself keeps running until its query
        // ends.
        mainHandler.removeCallbacksAndMessages(null);
        updateListener = null;
        toolbarListener = null;
        permissionListener = null;
    }
}
