/*
 * Lists the device's videos through VideoListAdapter and runs one batch operation on the videos
 * the user selects; the mode argument picks which operation. The adapter loads, filters, sorts and
 * selects items and reports back through listeners, and the fragment then updates the selection
 * count, the toolbar state and the refresh spinner on the UI thread. Audio extraction and trimming
 * are driven from this class, while the other modes pass the selection and the fragment itself to
 * helper classes. A batch run sets progressTotal, resets the shared counter and sets, and opens
 * the progress dialog. Each finished video calls onTaskDone, which ends the run and reloads the
 * list so that the paths in successFiles can be highlighted.
 */
package com.welnotra.atool.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.Sort;
import com.welnotra.atool.ui.VideoFunction.AudioExtraction;
import com.welnotra.atool.ui.VideoFunction.CropVideo;
import com.welnotra.atool.ui.VideoFunction.FrameExtractionUtils;
import com.welnotra.atool.ui.VideoFunction.Utils;
import com.welnotra.atool.ui.VideoFunction.VideoAiEnhanceUtils;
import com.welnotra.atool.ui.VideoFunction.VideoBackgroundSoundUtils;
import com.welnotra.atool.ui.VideoFunction.VideoCompressionUtils;
import com.welnotra.atool.ui.VideoFunction.VideoFormatConversionUtils;
import com.welnotra.atool.ui.VideoFunction.VideoMergeUtils;
import com.welnotra.atool.ui.VideoFunction.VideoPlayBackUtils;
import com.welnotra.atool.ui.VideoFunction.VideoToGifUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements Utils.FileOperationCallback so that rename and delete from the item menu can record a
 * new path for highlighting and ask for a delayed reload.
 */
public class VideoListFragment extends Fragment implements Utils.FileOperationCallback {
    /**
     * Mode values pick the handler the process button runs, and they are also passed to the
     * adapter. newInstance stores one in the arguments, and onCreate reads it back, falling back
     * to MODE_EXTRACT.
     */
    public static final int MODE_EXTRACT = 0;
    public static final int MODE_TRIM = 1;
    public static final int MODE_TO_GIF = 2;
    public static final int MODE_COMPRESS = 3;
    public static final int MODE_CONVERT = 4;
    public static final int MODE_PLAYBACK = 5;
    public static final int MODE_FRAME_EXTRACTION = 6;
    public static final int MODE_AI_ENHANCE = 7;
    public static final int MODE_BACKGROUND_SOUND = 8;
    public static final int MODE_MERGE = 9;
    private static final String TAG = "VideoListFragment";
    private static final String ARG_MODE = "mode";
    private static final String CONFIG_FILE = "/storage/emulated/0/sampleuser/ATool/config_type.json";
    private static final String TARGET_DIR = "/storage/emulated/0/sampleuser/ATool/Project";

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout; // 添加下拉刷新布局
    private VideoListAdapter adapter;
    private TextView tvCount;
    private Button btnProcess;
    private ImageButton btnSearch, btnSort, btnSelectAll, btnUnselectAll;
    private EditText etSearch;

    private int currentMode = MODE_EXTRACT;
    /**
     * Index into Sort.getSortOptions(). onCreate loads it before setupAdapter hands it to the
     * adapter, and the sort dialog rewrites it when a choice is confirmed.
     */
    private int lastSortType = 0;

    /**
     * A new dialog is built on each showProgressDialog call. onTaskDone retitles it and relabels
     * its button, and onDestroy dismisses it if it is still showing.
     */
    public AlertDialog progressDialog;
    public TextView progressTvLog;
    public ScrollView progressScroll;
    /**
     * This is shared batch state. progressTotal and progressCounter decide when the progress
     * dialog may close, processedVideos records completions by path, and successFiles holds output
     * paths to highlight after the next load.
     */
    public final AtomicInteger progressCounter = new AtomicInteger(0);
    public int progressTotal = 0;
    public final Set<String> processedVideos = new HashSet<>();
    public final Set<String> successFiles = new HashSet<>(); // 记录成功创建的文件路径

    // 添加用于刷新的Handler
    private final Handler refreshHandler = new Handler();

    // 音频选择相关变量
    private int audioSelectPosition = -1;
    /**
     * Holds the receiver for a pending audio pick. selectAudioFile sets it, and it is cleared
     * after one delivery or on teardown. Only one pick can be pending, so a second request
     * replaces the first receiver.
     */
    private AudioSelectCallback audioSelectCallback;
    /**
     * Registered in a field initializer because Activity Result launchers must be registered
     * before the fragment is created. On RESULT_OK with data, the picked URI is resolved to a
     * path. If the path or the callback is null, the result is dropped. A cancelled pick leaves
     * the callback set until the next request or teardown.
     */
    private final ActivityResultLauncher<Intent> audioPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri audioUri = result.getData().getData();
                    String audioPath = getRealPathFromUri(audioUri);
                    if (audioPath != null && audioSelectCallback != null) {
                        audioSelectCallback.onAudioSelected(audioPath);
                        audioSelectCallback = null;
                    }
                }
            }
    );

    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // The result holds one entry per requested permission. allGranted starts true, so
                // only an explicit denial blocks the load, and an empty map counts as granted. On
                // success this is what triggers the first loadVideos; on denial the list stays
                // empty and a toast gives the reason.
                boolean allGranted = true;
                for (Boolean granted : result.values()) {
                    if (!granted) allGranted = false;
                }
                if (allGranted) {
                    loadVideos();
                } else {
                    Toast.makeText(getContext(), "需要存储权限才能显示视频", Toast.LENGTH_SHORT).show();
                }
            }
    );

    /**
     * Puts the mode into the arguments bundle so that it survives recreation of the fragment and
     * is read back in onCreate.
     */
    public static VideoListFragment newInstance(int mode) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode must be read here, before onCreateView, because setupAdapter copies currentMode
        // into the adapter.
        if (getArguments() != null) {
            currentMode = getArguments().getInt(ARG_MODE, MODE_EXTRACT);
        }
        readConfig();
    }

    private void readConfig() {
        lastSortType = Sort.readSortType();
    }

    private void saveSortType(int sortType) {
        Sort.saveSortType(sortType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);

        // The order matters. Views must be found before the adapter is attached and the listeners
        // are bound. checkPermission comes last because its result callback calls loadVideos,
        // which needs the adapter.
        initViews(view);
        setupAdapter();
        setupSwipeRefresh(); // 初始化下拉刷新
        setupClickListeners();
        checkPermission();

        return view;
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout); // 获取下拉刷新布局
        tvCount = view.findViewById(R.id.tvCount);
        btnProcess = view.findViewById(R.id.btnExtract);
        btnSearch = view.findViewById(R.id.btnSearch);
        btnSort = view.findViewById(R.id.btnSort);
        btnSelectAll = view.findViewById(R.id.btnSelectAll);
        btnUnselectAll = view.findViewById(R.id.btnUnselectAll);
        etSearch = view.findViewById(R.id.etSearch);
    }

    private void setupAdapter() {
        adapter = new VideoListAdapter();
        // Mode and sort type reach the adapter before any load starts, so even the first load uses
        // them.
        adapter.setCurrentMode(currentMode);
        adapter.setLastSortType(lastSortType);

        // 设置工具栏状态变化监听器
        adapter.setToolbarStateChangeListener(this::setToolbarEnabled);

        // 设置数据加载监听器
        adapter.setDataLoadListener(new VideoListAdapter.DataLoadListener() {
            @Override
            public void onDataLoaded(List<VideoListAdapter.VideoItem> videoList) {
                // Both load handlers post their work to the UI thread themselves, so the adapter
                // can call them from any thread.
                onDataLoadedSuccess(videoList);
            }

            @Override
            public void onLoadFailed(String errorMessage) {
                onDataLoadFailed(errorMessage);
            }
        });

        // 设置视频项点击监听器
        adapter.setOnVideoItemClickListener(new VideoListAdapter.OnVideoItemClickListener() {
            @Override
            public void onVideoCheckedChanged(VideoListAdapter.VideoItem video, boolean isChecked) {
                // Each check toggle recounts the selection, because the count label is not bound
                // to the adapter.
                updateCount();
            }

            @Override
            public void onVideoLongClick(VideoListAdapter.VideoItem video, View anchorView) {
                showVideoItemPopupMenu(video, anchorView);
            }

            @Override
            public void onThumbnailClick(VideoListAdapter.VideoItem video) {
                playVideo(video);
            }

            // Adapter-driven reloads wait 500 ms on refreshHandler, the same delay used after a
            // batch finishes and after file operations. The post is dropped if the view is
            // destroyed first.
            @Override
            public void onRefreshRequested() {
                // 刷新请求，延迟刷新
                refreshHandler.postDelayed(() -> loadVideos(), 500);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // 执行加载视频操作
            loadVideos();

            // 设置延迟，防止刷新动画一直显示
            refreshHandler.postDelayed(() -> {
                // This 1 s timer stops the spinner even if the load has not reported back yet. A
                // finished or failed load also stops it. Whichever comes second finds isRefreshing
                // false and does nothing.
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 1000); // 1秒后自动结束刷新动画
        });

        // 设置下拉刷新的颜色
        swipeRefreshLayout.setColorSchemeColors(
                getThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary),
                getThemeColor(requireContext(), com.google.android.material.R.attr.colorSecondary),
                getThemeColor(requireContext(), com.google.android.material.R.attr.colorTertiary)
        );
    }

    private void setupClickListeners() {
        // The search button has two roles. While the field is visible it runs the search on the
        // current text and hides the keyboard. Otherwise it only opens the field.
        btnSearch.setOnClickListener(v -> {
            if (etSearch.getVisibility() == View.VISIBLE) {
                adapter.performSearch(etSearch.getText().toString());
                hideKeyboard();
            } else {
                toggleSearch();
            }
        });

        // Dispatches on the fixed mode. A value outside 0 to 9 leaves the button without any
        // effect.
        btnProcess.setOnClickListener(v -> {
            if (currentMode == MODE_EXTRACT) {
                onExtract();
            } else if (currentMode == MODE_TRIM) {
                onTrim();
            } else if (currentMode == MODE_TO_GIF) {
                onToGif();
            } else if (currentMode == MODE_COMPRESS) {
                onCompress();
            } else if (currentMode == MODE_CONVERT) {
                onConvert();
            } else if (currentMode == MODE_PLAYBACK) {
                onPlayBack();
            } else if (currentMode == MODE_FRAME_EXTRACTION) {
                onFrameExtraction();
            } else if (currentMode == MODE_AI_ENHANCE) {
                onAiEnhance();
            } else if (currentMode == MODE_BACKGROUND_SOUND) {
                onBackgroundSound();
            } else if (currentMode == MODE_MERGE) {
                onMerge();
            }
        });

        btnSort.setOnClickListener(v -> showSortDialog());
        btnSelectAll.setOnClickListener(v -> {
            // Selecting or unselecting all goes through the adapter, and the label is then
            // recounted by hand.
            adapter.selectAll(true);
            updateCount();
        });
        btnUnselectAll.setOnClickListener(v -> {
            adapter.selectAll(false);
            updateCount();
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke and recounts the selection afterwards. Clearing the
                // field with setText in toggleSearch also fires this watcher, with an empty
                // string.
                adapter.performSearch(s.toString());
                updateCount();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // The IME search action is consumed by returning true. Any other action returns false,
            // so its default handling still applies.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                adapter.performSearch(etSearch.getText().toString());
                hideKeyboard();
                return true;
            }
            return false;
        });
    }

    private void setToolbarEnabled(boolean enabled) {
        // The attachment check runs twice. The first keeps getActivity() from being null when
        // posting. The second is inside the posted task, because the fragment can detach before
        // that task runs. runOnUiThread runs the task at once when called on the UI thread.
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            btnSearch.setEnabled(enabled);
            btnSort.setEnabled(enabled);
            btnSelectAll.setEnabled(enabled);
            btnUnselectAll.setEnabled(enabled);
            etSearch.setEnabled(enabled);

            int colorPrimary = getThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary);
            int colorDisabled = getThemeColor(requireContext(), com.google.android.material.R.attr.colorOnSurface);

            // Enabled controls are tinted with colorPrimary, and disabled ones with
            // colorOnSurface, so the state shows in the colour.
            if (enabled) {
                btnSearch.setColorFilter(colorPrimary);
                btnSort.setColorFilter(colorPrimary);
                btnSelectAll.setColorFilter(colorPrimary);
                btnUnselectAll.setColorFilter(colorPrimary);
                etSearch.setTextColor(colorPrimary);
            } else {
                btnSearch.setColorFilter(colorDisabled);
                btnSort.setColorFilter(colorDisabled);
                btnSelectAll.setColorFilter(colorDisabled);
                btnUnselectAll.setColorFilter(colorDisabled);
                etSearch.setTextColor(colorDisabled);
            }

            // Disabled controls are also faded to half opacity, on top of the tint change.
            float alpha = enabled ? 1.0f : 0.5f;
            btnSearch.setAlpha(alpha);
            btnSort.setAlpha(alpha);
            btnSelectAll.setAlpha(alpha);
            btnUnselectAll.setAlpha(alpha);
            etSearch.setAlpha(alpha);
        });
    }

    private void onDataLoadedSuccess(List<VideoListAdapter.VideoItem> videoList) {
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            // Recounts first, since a reload can change which items exist. highlightNewFiles then
            // uses the paths recorded by the last batch or file operation.
            updateCount();

            // 检查是否需要高亮显示新创建的文件
            highlightNewFiles();

            // 如果有下拉刷新动画正在显示，则停止
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void onDataLoadFailed(String errorMessage) {
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            // The adapter's error text is shown as it is. The spinner is stopped below, just as on
            // success.
            Toast.makeText(requireContext(), "加载失败: " + errorMessage, Toast.LENGTH_SHORT).show();

            // 如果有下拉刷新动画正在显示，则停止
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void loadVideos() {
        // The load needs requireContext(), which throws when the fragment is detached, so a
        // detached fragment only logs and returns. Any earlier load is cancelled through the
        // adapter before the new one starts, so swipe, delayed and permission-driven reloads do
        // not stack up.
        if (getActivity() == null || !isAdded()) {
            Log.w(TAG, "Fragment已detached，取消加载");
            return;
        }

        // 取消之前的加载任务
        adapter.cancelLoad();

        // 开始新的加载
        adapter.loadVideos(requireContext());
    }

    private void hideKeyboard() {
        if (getActivity() == null) return;

        // Uses the window token of whatever view holds focus. With no focused view, nothing is
        // hidden.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private void toggleSearch() {
        // Opening shows and focuses the field and asks for the soft keyboard. Closing hides the
        // field, clears its text and resets the filter with an empty query, so every item shows
        // again.
        if (etSearch.getVisibility() == View.GONE) {
            etSearch.setVisibility(View.VISIBLE);
            etSearch.requestFocus();
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        } else {
            etSearch.setVisibility(View.GONE);
            etSearch.setText("");
            adapter.performSearch("");
            hideKeyboard();
        }
    }

    private int getThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, references are followed to the final value, so data holds the
        // colour int. If the theme lacks the attribute, resolveAttribute returns false and data
        // stays 0, which is a fully transparent colour.
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    private void checkPermission() {
        // From API level TIRAMISU onward, video access is asked through READ_MEDIA_VIDEO; below
        // that level, READ_EXTERNAL_STORAGE is used. The list loads only from the launcher's
        // callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(new String[]{android.Manifest.permission.READ_MEDIA_VIDEO});
        } else {
            permissionLauncher.launch(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE});
        }
    }

    /**
     * 高亮显示新创建的文件
     */
    private void highlightNewFiles() {
        // Returns early when nothing was recorded, so most reloads post no delayed work at all.
        if (successFiles.isEmpty()) {
            return;
        }

        // 延迟一秒后查找新文件
        refreshHandler.postDelayed(() -> {
            // Runs 1 s after the load callback, against the adapter's current filtered list. Each
            // recorded path is matched to item.path as an exact string, and only its first match
            // counts. A path hidden by the search filter, or not listed, finds no position.
            Set<Integer> newPositions = new HashSet<>();
            List<String> filesToRemove = new ArrayList<>();
            List<VideoListAdapter.VideoItem> currentList = adapter.getFilteredList();

            // 查找新文件的位置
            for (String filePath : successFiles) {
                boolean found = false;
                for (int i = 0; i < currentList.size(); i++) {
                    VideoListAdapter.VideoItem item = currentList.get(i);
                    if (filePath.equals(item.path)) {
                        newPositions.add(i);
                        found = true;
                        break;
                    }
                }

                // 文件不在列表中
                if (!found) {
                    filesToRemove.add(filePath);
                }
            }

            // 移除不在列表中的文件
            for (String filePath : filesToRemove) {
                // Paths that found no position are removed here. The whole set is still cleared at
                // the end of the task, so each recorded path gets a single highlight attempt.
                successFiles.remove(filePath);
            }

            // 如果找到新文件，进行高亮
            if (!newPositions.isEmpty()) {
                // 设置高亮
                adapter.setHighlightPositions(newPositions);

                // 滚动到最后一个新文件
                int lastNewPosition = newPositions.stream().max(Integer::compareTo).orElse(-1);
                // Example: outputs at positions 4 and 7 give newPositions {4, 7}. The list scrolls
                // to 7, the toast reports 2 files, and the highlight clears 3 s later.
                if (lastNewPosition >= 0) {
                    recyclerView.smoothScrollToPosition(lastNewPosition);

                    // 显示提示
                    Toast.makeText(requireContext(),
                            "已高亮显示 " + newPositions.size() + " 个新文件",
                            Toast.LENGTH_SHORT).show();
                }

                // 3秒后取消高亮
                refreshHandler.postDelayed(() -> {
                    // This clear is posted on refreshHandler, so destroying the view first cancels
                    // it along with the other pending posts.
                    adapter.clearHighlightPositions();
                }, 3000);
            }

            // 清空已记录的文件
            successFiles.clear();
        }, 1000);
    }

    private void showSortDialog() {
        String[] sortOptions = Sort.getSortOptions();

        // The item listener is null, so tapping a choice only moves the check and the dialog stays
        // open. The initial check is at lastSortType, and the final choice is read from the list
        // on confirm.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("排序方式")
                .setSingleChoiceItems(sortOptions, lastSortType, null)
                .setPositiveButton("确定", (d, w) -> {
                    int selectedWhich = ((AlertDialog) d).getListView().getCheckedItemPosition();
                    // getCheckedItemPosition returns -1 when nothing is checked, and that case is
                    // ignored. Otherwise the choice is saved through Sort, applied by the adapter
                    // and followed by a recount.
                    if (selectedWhich >= 0) {
                        lastSortType = selectedWhich;
                        saveSortType(selectedWhich);
                        adapter.setSortType(selectedWhich);
                        updateCount();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void updateCount() {
        // Counts come from the adapter, so the label stays in line with select all, search and
        // single toggles.
        int selectedCount = adapter.getSelectedCount();
        tvCount.setText("已选择 " + selectedCount + " 个");
    }

    private void onExtract() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        // An empty selection shows a hint and starts nothing, so progressTotal is never set to 0
        // by this path.
        if (selected.isEmpty()) {
            showDialog("提示", "请先选择视频");
            return;
        }

        // The formats are a fixed list. The dialog's index w maps back into the same list, so the
        // chosen string is passed to AudioExtraction unchanged.
        List<String> formats = loadAudioFormats();
        if (formats.isEmpty()) {
            showDialog("提示", "读取格式配置失败");
            return;
        }

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.select_format))
                .setItems(formats.toArray(new String[0]), (d, w) -> {
                    String selectedFormat = formats.get(w);

                    // Batch state is reset before the dialog opens and before any extraction
                    // starts. Callbacks from this run are therefore counted against the new total,
                    // and successFiles holds only this run's outputs.
                    progressTotal = selected.size();
                    progressCounter.set(0);
                    processedVideos.clear();
                    successFiles.clear();

                    showProgressDialog("批量提取中…(共 " + progressTotal + " 个)");

                    // Each video gets its own callback that captures videoItem, so success and
                    // failure both report that video's path to onTaskDone. onExtractionFinished
                    // does nothing, because success or failure has already counted the video.
                    for (VideoListAdapter.VideoItem videoItem : selected) {
                        AudioExtraction.VideoItem audioVideoItem =
                                new AudioExtraction.VideoItem(videoItem.id, videoItem.name, videoItem.path);

                        AudioExtraction.extractAudio(requireContext(), audioVideoItem, selectedFormat,
                                new AudioExtraction.AudioExtractionCallback() {
                                    @Override
                                    public void onExtractionStarted(String videoName) {
                                        appendLog("开始提取: " + videoName);
                                    }

                                    @Override
                                    public void onExtractionSuccess(String videoName, String outputPath) {
                                        // The output path is recorded before onTaskDone. When the
                                        // last task triggers the reload, the path is then already
                                        // in successFiles for highlighting.
                                        successFiles.add(outputPath);
                                        onTaskDone(videoItem.path);
                                    }

                                    @Override
                                    public void onExtractionFailed(String videoName, String error) {
                                        onTaskDone(videoItem.path);
                                    }

                                    @Override
                                    public void onExtractionFinished() {}

                                    @Override
                                    public void onLog(String log) {
                                        appendLog(log);
                                    }
                                });
                    }
                }).show();
    }

    private void onTrim() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("提示", "请先选择视频");
            return;
        }

        showTrimInputDialog(selected);
    }

    /**
     * The modes from here down share one pattern. An empty selection shows a hint; otherwise a
     * helper class receives this fragment and the selection and runs its own dialog.
     */
    private void onToGif() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("提示", "请先选择视频");
            return;
        }
        VideoToGifUtils.showGifDialog(this, selected);
    }

    private void onCompress() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("提示", "请先选择视频");
            return;
        }
        VideoCompressionUtils.showCompressionDialog(this, selected);
    }

    private void onConvert() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("提示", "请先选择视频");
            return;
        }
        VideoFormatConversionUtils.showFormatDialog(this, selected);
    }

    private void onPlayBack() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("提示", "请先选择视频");
            return;
        }
        VideoPlayBackUtils.showPlayBackDialog(this, selected);
    }

    private void onFrameExtraction() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("提示", "请先选择视频");
            return;
        }
        FrameExtractionUtils.showFrameExtractionDialog(this, selected);
    }

    private void onAiEnhance() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("提示", "请先选择视频");
            return;
        }
        VideoAiEnhanceUtils.showModelSelectionDialog(this, selected);
    }

    private void onBackgroundSound() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("提示", "请先选择视频");
            return;
        }
        // The helper asks for audio as (position, callback). The request is forwarded to
        // selectAudioFile with the two arguments swapped to match its order.
        VideoBackgroundSoundUtils.showBackgroundSoundDialog(this, selected,
                (position, callback) -> selectAudioFile(callback, position));
    }

    private void onMerge() {
        List<VideoListAdapter.VideoItem> selected = adapter.getSelectedVideos();
        if (selected.isEmpty()) {
            showDialog("提示", "请先选择视频");
            return;
        }

        // Merging needs at least two inputs, so a single selection is rejected after the empty
        // check.
        if (selected.size() < 2) {
            showDialog("提示", "视频合并需要至少选择2个视频文件");
            return;
        }

        VideoMergeUtils.showMergeDialog(this, selected);
    }

    public void showProgressDialog(String title) {
        // Builds a new selectable log view inside a scroll view on every call and replaces the
        // fields, so appendLog always writes to the newest dialog.
        progressTvLog = new TextView(requireContext());
        progressTvLog.setTextIsSelectable(true);
        progressTvLog.setPadding(48, 32, 48, 32);
        progressTvLog.setTextSize(14);

        progressScroll = new ScrollView(requireContext());
        progressScroll.addView(progressTvLog);

        // The dialog is not cancelable, so back presses and outside taps cannot close it during a
        // run. onTaskDone makes it cancelable once every task has reported.
        progressDialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setView(progressScroll)
                .setCancelable(false)
                .setPositiveButton("请稍候", null)
                .show();

        // 任务全部完成前点击按钮不关闭对话框
        Button okButton = progressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The button's listener is replaced after show(), which overrides AlertDialog's default
        // dismiss on click. The button then closes the dialog and reloads the list only once
        // progressCounter has reached progressTotal.
        okButton.setOnClickListener(v -> {
            if (progressCounter.get() >= progressTotal) {
                progressDialog.dismiss();
                // 刷新列表显示新文件
                loadVideos();
            }
        });
    }

    public void appendLog(String msg) {
        // Callable from any thread, since the append runs on the UI thread. showProgressDialog
        // must have run first, because it creates progressTvLog and progressScroll. fullScroll
        // keeps the newest line in view.
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;
            progressTvLog.append(msg + "\n");
            progressScroll.fullScroll(View.FOCUS_DOWN);
        });
    }

    public void onTaskDone(String videoName) {
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            // Progress is keyed by the video's path (callers pass it), so a video reported more
            // than once, for example success and then failure, advances the counter only once,
            // while videos of the same name in different folders each count.
            if (!processedVideos.contains(videoName)) {
                processedVideos.add(videoName);
                // Example with progressTotal 3: the first two completions give titles (1/3) and
                // (2/3). The third sets the finished title, relabels the button, makes the dialog
                // cancelable and schedules a reload in 500 ms.
                int count = progressCounter.incrementAndGet();

                if (progressDialog != null) {
                    String newTitle = String.format(Locale.getDefault(), "批量处理中…(%d/%d)", count, progressTotal);
                    progressDialog.setTitle(newTitle);
                }

                if (count >= progressTotal) {
                    if (progressDialog != null) {
                        progressDialog.setTitle("全部完成");
                        Button okButton = progressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        // From this point the replaced button listener sees counter >= total. A
                        // tap then dismisses the dialog and reloads again, on top of the delayed
                        // reload posted below.
                        okButton.setText("确认");
                        progressDialog.setCancelable(true);
                    }
                    // 所有任务完成后刷新列表
                    refreshHandler.postDelayed(() -> loadVideos(), 500);
                }
            }
        });
    }

    private List<String> loadAudioFormats() {
        return Arrays.asList("mp3", "flac", "ogg", "aac", "m4a", "amr", "wma", "wav");
    }

    private List<String> loadVideoFormats() {
        // Output formats offered to the trim flow, shown in this order. The picked string is
        // passed to CropVideo unchanged.
        return Arrays.asList("mp4", "mkv", "mov", "avi", "webm");
    }

    public void showDialog(String title, String msg) {
        // Public, and posted to the UI thread, so background callbacks can use it. The detached
        // check keeps requireContext() from throwing.
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton("确定", null)
                    .show();
        });
    }

    private void showVideoItemPopupMenu(VideoListAdapter.VideoItem video, View anchorView) {
        PopupMenu popup = new PopupMenu(requireContext(), anchorView);
        popup.inflate(R.menu.video_item_menu);

        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_rename) {
                // Each action converts the adapter item to Utils.VideoItem. Rename and delete pass
                // this fragment as the callback: a success records the path, and a refresh request
                // reloads the list. Properties takes no callback.
                Utils.VideoItem utilsVideo = new Utils.VideoItem(video.id, video.name, video.size,
                        video.duration, video.date, video.path);
                Utils.renameFile(requireContext(), utilsVideo, this);
                return true;
            } else if (itemId == R.id.menu_delete) {
                Utils.VideoItem utilsVideo = new Utils.VideoItem(video.id, video.name, video.size,
                        video.duration, video.date, video.path);
                Utils.deleteFile(requireContext(), utilsVideo, this);
                return true;
            } else if (itemId == R.id.menu_properties) {
                Utils.VideoItem utilsVideo = new Utils.VideoItem(video.id, video.name, video.size,
                        video.duration, video.date, video.path);
                Utils.showFileProperties(requireContext(), utilsVideo);
                return true;
            }
            // Unknown item ids return false, so the menu reports the click as not handled.
            return false;
        });

        popup.show();
    }

    private void playVideo(VideoListAdapter.VideoItem video) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens a viewer on the MediaStore content URI built from the item id, not on the file
        // path.
        intent.setDataAndType(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.id), "video/*");
        startActivity(intent);
    }

    private void showTrimInputDialog(List<VideoListAdapter.VideoItem> selected) {
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_trim_input, null);

        TextInputLayout tilStart = dialogView.findViewById(R.id.tilStart);
        TextInputLayout tilEnd = dialogView.findViewById(R.id.tilEnd);
        TextInputEditText etStart = dialogView.findViewById(R.id.etStart);
        TextInputEditText etEnd = dialogView.findViewById(R.id.etEnd);

        etStart.addTextChangedListener(new Utils.NumberTextWatcher(etStart));
        etEnd.addTextChangedListener(new Utils.NumberTextWatcher(etEnd));

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("设置裁剪参数")
                .setView(dialogView)
                .setPositiveButton("确定", (dialog, which) -> {
                    String startStr = etStart.getText().toString().trim();
                    String endStr = etEnd.getText().toString().trim();

                    // An empty field counts as 0, and only two empty fields are rejected. Example:
                    // start 5 with end blank passes start=5 and end=0 to CropVideo.
                    if (startStr.isEmpty() && endStr.isEmpty()) {
                        showDialog("提示", "请输入至少一个裁剪参数");
                        return;
                    }

                    float start = startStr.isEmpty() ? 0 : Float.parseFloat(startStr);
                    float end = endStr.isEmpty() ? 0 : Float.parseFloat(endStr);

                    // Negative times are rejected before the format dialog, so CropVideo only ever
                    // receives values of 0 or more.
                    if (start < 0 || end < 0) {
                        showDialog("提示", "裁剪时间不能为负数");
                        return;
                    }

                    // 显示格式选择对话框
                    List<String> formats = loadVideoFormats();
                    // The format dialog opens from the confirm handler, and its lambdas capture
                    // start, end and selected. Batch state is reset only after a format is picked,
                    // so cancelling here leaves the previous run's state untouched.
                    new MaterialAlertDialogBuilder(requireContext())
                            .setTitle("选择输出格式")
                            .setItems(formats.toArray(new String[0]), (d, w) -> {
                                String selectedFormat = formats.get(w);

                                progressTotal = selected.size();
                                progressCounter.set(0);
                                processedVideos.clear();
                                successFiles.clear();

                                showProgressDialog("批量裁剪中…(共 " + progressTotal + " 个)");

                                for (VideoListAdapter.VideoItem videoItem : selected) {
                                    CropVideo.VideoItem cropVideoItem = new CropVideo.VideoItem(
                                            videoItem.id, videoItem.name, videoItem.duration, videoItem.path);

                                    CropVideo.cropVideo(requireContext(), cropVideoItem, start, end, selectedFormat,
                                            new CropVideo.CropVideoCallback() {
                                                @Override
                                                public void onCropStarted(String videoName) {
                                                    appendLog("开始裁剪: " + videoName);
                                                }

                                                @Override
                                                public void onCropSuccess(String videoName, String outputPath) {
                                                    // As in extraction, the output path is recorded
                                                    // before onTaskDone, so the final reload can
                                                    // highlight it.
                                                    successFiles.add(outputPath);
                                                    onTaskDone(videoItem.path);
                                                }

                                                @Override
                                                public void onCropFailed(String videoName, String error) {
                                                    onTaskDone(videoItem.path);
                                                }

                                                // Left empty because success and failure each
                                                // already report the video to onTaskDone.
                                                @Override
                                                public void onCropFinished() {
                                                }

                                                @Override
                                                public void onLog(String log) {
                                                    appendLog(log);
                                                }
                                            });
                                }
                            }).show();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Queries the content resolver for the DATA column of the URI and returns its string. If the
     * cursor is null or has no row, or the query or the column lookup throws, it falls back to
     * uri.getPath(). try-with-resources closes the cursor on every exit.
     */
    private String getRealPathFromUri(Uri uri) {
        try {
            ContentResolver resolver = requireContext().getContentResolver();
            String[] proj = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = resolver.query(uri, proj, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    return cursor.getString(column_index);
                }
            }
        } catch (Exception e) {
            return uri.getPath();
        }
        return uri.getPath();
    }

    /**
     * Receiver for one picked audio path, called at most once per selectAudioFile request.
     */
    public interface AudioSelectCallback {
        void onAudioSelected(String audioPath);
    }

    public void selectAudioFile(AudioSelectCallback callback, int position) {
        // The callback is stored before launching, so it is in place when the result returns
        // through audioPickerLauncher.
        audioSelectCallback = callback;
        audioSelectPosition = position;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        audioPickerLauncher.launch(Intent.createChooser(intent, "选择音频文件"));
    }

    // 实现 FileOperationCallback 接口
    @Override
    public void onOperationSuccess(String filePath) {
        // 记录成功的文件路径以便后续高亮
        successFiles.add(filePath);
    }

    @Override
    public void onOperationFailed() {
        // 操作失败时不需要特殊处理
    }

    /**
     * Uses the same 500 ms delayed reload as the adapter's request. The reload's success path then
     * highlights the paths recorded by onOperationSuccess.
     */
    @Override
    public void onRefreshRequested() {
        // 延迟一段时间执行刷新
        refreshHandler.postDelayed(this::loadVideos, 500);
    }

    @Override
    public void onDestroyView() {
        // removeCallbacksAndMessages(null) drops every pending post on this handler: reloads, the
        // spinner stop, and the highlight with its clear. None of them then runs against a
        // destroyed view. The load is also cancelled, and the audio callback is released.
        super.onDestroyView();
        // 清理Handler中的所有消息
        refreshHandler.removeCallbacksAndMessages(null);
        // 清理回调引用
        audioSelectCallback = null;
        // 取消可能正在进行的加载任务
        if (adapter != null) {
            adapter.cancelLoad();
        }
    }

    @Override
    public void onDestroy() {
        // Repeats the handler and callback cleanup, then releases the adapter and sets it to null.
        // A progress dialog that is still showing is dismissed, so it does not outlive the
        // fragment.
        super.onDestroy();
        // 清理Handler中的所有消息
        refreshHandler.removeCallbacksAndMessages(null);
        // 清理回调引用
        audioSelectCallback = null;
        // 清理适配器资源
        if (adapter != null) {
            adapter.cleanup();
            adapter = null;
        }
        // 清理对话框
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
