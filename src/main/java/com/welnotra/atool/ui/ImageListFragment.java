/*
 * Screen that lists device images and runs one image tool on the selected ones; the tool is fixed
 * by a mode number passed in the arguments. It asks for media-read permission whenever its view is
 * created, loads through the adapter once the permission is granted, and offers search, sort,
 * select all, rename, delete and properties on top of the list. Depending on the mode, the process
 * button either hands the whole selection to a batch dialog, or requires exactly one image and
 * opens a dialog or an editor screen. Batch helpers report back through the public progress fields
 * and the showProgressDialog, appendLog and onTaskDone methods. Output paths collected in
 * successFiles are highlighted after the next successful load.
 */
package com.welnotra.atool.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.Sort;
import com.welnotra.atool.ui.ImageFunction.AiEraseObjectFragment;
import com.welnotra.atool.ui.ImageFunction.AiImageEnhanceUtils;
import com.welnotra.atool.ui.ImageFunction.AiPhotoFragment;
import com.welnotra.atool.ui.ImageFunction.GeometricTransformationFragment;
import com.welnotra.atool.ui.ImageFunction.GifFrameExtraction;
import com.welnotra.atool.ui.ImageFunction.ImageFormatConversionUtils;
import com.welnotra.atool.ui.ImageFunction.ImageToGifUtils;
import com.welnotra.atool.ui.ImageFunction.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 图片列表（VideoListFragment 的图片版）：按模式对选中的图片执行格式转换、转GIF等功能
 */
public class ImageListFragment extends Fragment {
    /**
     * Mode values compared in the process button handler; any other value makes the button do
     * nothing.
     */
    public static final int MODE_CONVERT = 0;
    public static final int MODE_GEOMETRIC = 100;
    public static final int MODE_TO_GIF = 101;
    public static final int MODE_GIF_FRAME_EXTRACTION = 102;
    public static final int MODE_AI_ENHANCE = 103;
    public static final int MODE_AI_ERASE_OBJECT = 104;
    public static final int MODE_AI_PHOTO_EDIT = 105;
    /** 子页面（几何变换、AI消除、AI抠图）把输出路径以此键交回列表 */
    public static final String RESULT_KEY = "image_result";
    private static final String TAG = "ImageListFragment";
    /**
     * Key under which newInstance stores the mode and onCreate reads it back.
     */
    private static final String ARG_MODE = "mode";

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageListAdapter adapter;
    private TextView tvCount;
    private Button btnProcess;
    private ImageButton btnSearch, btnSort, btnSelectAll, btnUnselectAll;
    private EditText etSearch;

    private int currentMode = MODE_CONVERT;
    /**
     * Index into Sort.getSortOptions; it is both the preselected choice in the sort dialog and the
     * value stored by Sort.saveSortType.
     */
    private int lastSortType = 0;

    public AlertDialog progressDialog;
    public TextView progressTvLog;
    public ScrollView progressScroll;
    /**
     * Counts distinct finished tasks; showProgressDialog and onTaskDone compare it with
     * progressTotal to decide whether the batch is complete.
     */
    public final AtomicInteger progressCounter = new AtomicInteger(0);
    /**
     * Must hold the number of tasks in the batch before they start reporting; at 0 the progress
     * button closes the dialog at once.
     */
    public int progressTotal = 0;
    /**
     * Names already counted by onTaskDone, so a second report for the same name does not advance
     * the counter.
     */
    public final Set<String> processedImages = new HashSet<>();
    /**
     * Paths to highlight after the next successful load; filled by child screen results and by
     * rename, and emptied by highlightNewFiles.
     */
    public final Set<String> successFiles = new HashSet<>(); // 记录成功创建的文件路径

    /**
     * The no-argument constructor binds to the looper of the thread that builds the fragment;
     * every delayed reload and highlight step is posted here, so one removeCallbacksAndMessages
     * call cancels them all.
     */
    public final Handler refreshHandler = new Handler();

    /**
     * The launcher is registered in a field initializer because the fragment must register it
     * before it is created.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // Loading starts only if every requested permission was granted; an empty result
                // map also counts as granted, since the loop never clears the flag.
                boolean allGranted = true;
                for (Boolean granted : result.values()) {
                    if (!granted) allGranted = false;
                }
                if (allGranted) {
                    loadImages();
                } else {
                    Toast.makeText(getContext(), "需要存储权限才能显示图片", Toast.LENGTH_SHORT).show();
                }
            }
    );

    /**
     * The mode travels in the argument bundle so the framework can pass it back when it recreates
     * the fragment.
     */
    public static ImageListFragment newInstance(int mode) {
        ImageListFragment fragment = new ImageListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentMode = getArguments().getInt(ARG_MODE, MODE_CONVERT);
        }
        // Restores the saved sort choice so the adapter and the sort dialog start from it.
        lastSortType = Sort.readSortType();
        // 子页面的输出在返回列表后高亮
        getParentFragmentManager().setFragmentResultListener(RESULT_KEY, this,
                (key, result) -> successFiles.add(result.getString("path")));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_list, container, false);

        initViews(view);
        setupAdapter();
        setupSwipeRefresh();
        setupClickListeners();
        // Loading does not start here; it starts in the permission callback, and this runs each
        // time a new view is created.
        checkPermission();

        return view;
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        tvCount = view.findViewById(R.id.tvCount);
        // The process button uses the btnExtract view id.
        btnProcess = view.findViewById(R.id.btnExtract);
        btnSearch = view.findViewById(R.id.btnSearch);
        btnSort = view.findViewById(R.id.btnSort);
        btnSelectAll = view.findViewById(R.id.btnSelectAll);
        btnUnselectAll = view.findViewById(R.id.btnUnselectAll);
        etSearch = view.findViewById(R.id.etSearch);
    }

    private void setupAdapter() {
        adapter = new ImageListAdapter();
        // Sort type and toolbar listener are set before any load, so the first filter pass already
        // uses the saved order.
        adapter.setCurrentMode(currentMode);
        adapter.setLastSortType(lastSortType);
        adapter.setToolbarStateChangeListener(this::setToolbarEnabled);

        adapter.setDataLoadListener(new ImageListAdapter.DataLoadListener() {
            @Override
            public void onDataLoaded(List<ImageListAdapter.ImageItem> imageList) {
                // The adapter has already updated its lists at this point, so the list passed in
                // is not used.
                onDataLoadedSuccess();
            }

            @Override
            public void onLoadFailed(String errorMessage) {
                onDataLoadFailed(errorMessage);
            }
        });

        adapter.setOnImageItemClickListener(new ImageListAdapter.OnImageItemClickListener() {
            @Override
            public void onImageCheckedChanged(ImageListAdapter.ImageItem image, boolean isChecked) {
                updateCount();
            }

            @Override
            public void onImageLongClick(ImageListAdapter.ImageItem image, View anchorView) {
                showImageItemPopupMenu(image, anchorView);
            }

            @Override
            public void onRefreshRequested() {
                // The reload is delayed by 500 ms and runs on refreshHandler, so onDestroyView can
                // cancel it.
                refreshHandler.postDelayed(() -> loadImages(), 500);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void setupSwipeRefresh() {
        // The spinner stops either when the load reports success or failure, or after one second,
        // whichever comes first.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            loadImages();
            refreshHandler.postDelayed(() -> {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 1000); // 1秒后自动结束刷新动画
        });

        swipeRefreshLayout.setColorSchemeColors(
                getThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary),
                getThemeColor(requireContext(), com.google.android.material.R.attr.colorSecondary),
                getThemeColor(requireContext(), com.google.android.material.R.attr.colorTertiary)
        );
    }

    private void setupClickListeners() {
        btnSearch.setOnClickListener(v -> {
            // While the search field is open this button applies the typed query and hides the
            // keyboard; when the field is closed it only opens it.
            if (etSearch.getVisibility() == View.VISIBLE) {
                adapter.performSearch(etSearch.getText().toString());
                hideKeyboard();
            } else {
                toggleSearch();
            }
        });

        btnProcess.setOnClickListener(v -> {
            // The batch modes accept any number of selected images; every other mode goes through
            // getSingleSelectedOrWarn and stops when that returns null.
            if (currentMode == MODE_CONVERT) {
                onConvert();
            } else if (currentMode == MODE_TO_GIF) {
                onToGif();
            } else if (currentMode == MODE_GEOMETRIC) {
                ImageListAdapter.ImageItem image = getSingleSelectedOrWarn();
                if (image != null) openEditor(GeometricTransformationFragment.newInstance(image));
            } else if (currentMode == MODE_AI_ENHANCE) {
                ImageListAdapter.ImageItem image = getSingleSelectedOrWarn();
                if (image != null) AiImageEnhanceUtils.showModelSelectionDialog(this, image);
            } else if (currentMode == MODE_GIF_FRAME_EXTRACTION) {
                ImageListAdapter.ImageItem image = getSingleSelectedOrWarn();
                if (image != null) GifFrameExtraction.showExtractDialog(this, image);
            } else if (currentMode == MODE_AI_ERASE_OBJECT) {
                ImageListAdapter.ImageItem image = getSingleSelectedOrWarn();
                if (image != null) openEditor(AiEraseObjectFragment.newInstance(image));
            } else if (currentMode == MODE_AI_PHOTO_EDIT) {
                ImageListAdapter.ImageItem image = getSingleSelectedOrWarn();
                if (image != null) openEditor(AiPhotoFragment.newInstance(image));
            }
        });

        btnSort.setOnClickListener(v -> showSortDialog());
        btnSelectAll.setOnClickListener(v -> {
            // Only images visible under the current search are ticked or unticked, and the count
            // is refreshed because bulk changes do not trigger the checkbox callback.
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
                // The list is filtered on every keystroke, and the count follows because it
                // includes only visible selected images.
                adapter.performSearch(s.toString());
                updateCount();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The keyboard's search action gives the same result as the search button.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                adapter.performSearch(etSearch.getText().toString());
                hideKeyboard();
                return true;
            }
            return false;
        });
    }

    private void setToolbarEnabled(boolean enabled) {
        // Checked once before posting and again inside, because the fragment can be detached
        // between posting and running.
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            // Enabled controls use colorPrimary at full opacity; disabled ones use colorOnSurface
            // at half opacity.
            int color = getThemeColor(requireContext(), enabled
                    ? com.google.android.material.R.attr.colorPrimary
                    : com.google.android.material.R.attr.colorOnSurface);
            float alpha = enabled ? 1.0f : 0.5f;
            for (ImageButton b : new ImageButton[]{btnSearch, btnSort, btnSelectAll, btnUnselectAll}) {
                b.setEnabled(enabled);
                b.setColorFilter(color);
                b.setAlpha(alpha);
            }
            etSearch.setEnabled(enabled);
            etSearch.setTextColor(color);
            etSearch.setAlpha(alpha);
        });
    }

    private void onDataLoadedSuccess() {
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;
            updateCount();
            // Highlighting runs only after a successful load, because it needs the new list to
            // turn file paths into positions.
            highlightNewFiles();
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void onDataLoadFailed(String errorMessage) {
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;
            // The failure message comes from the loading exception and is shown as it is.
            Toast.makeText(requireContext(), "加载失败: " + errorMessage, Toast.LENGTH_SHORT).show();
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void loadImages() {
        // The adapter is null after onDestroy, so late callbacks such as delayed reloads stop
        // here.
        if (getActivity() == null || !isAdded() || adapter == null) {
            Log.w(TAG, "Fragment已detached，取消加载");
            return;
        }
        // The adapter's loadImages also starts a new generation; this call additionally makes sure
        // a load already in flight cannot publish.
        adapter.cancelLoad();
        adapter.loadImages(requireContext());
    }

    public void clearAllSelections() {
        // Clears selections hidden by the search as well, then refreshes the count.
        if (adapter == null) return;
        adapter.clearAllSelections();
        updateCount();
    }

    private void hideKeyboard() {
        if (getActivity() == null) return;

        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Closing the field also clears the text and the filter, so a hidden query never keeps rows
     * out of view.
     */
    private void toggleSearch() {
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

    /**
     * Resolves a theme attribute to a color; the third argument resolves references, so data holds
     * the final color value.
     */
    private int getThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    private void checkPermission() {
        // From API 33 on, images need READ_MEDIA_IMAGES; older versions use READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch(new String[]{android.Manifest.permission.READ_MEDIA_IMAGES});
        } else {
            permissionLauncher.launch(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE});
        }
    }

    /**
     * 高亮显示新创建的文件
     */
    private void highlightNewFiles() {
        // Without pending paths nothing is scheduled, so a plain refresh never shows the toast.
        if (successFiles.isEmpty()) {
            return;
        }

        // 延迟一秒后查找新文件
        refreshHandler.postDelayed(() -> {
            if (adapter == null) return;
            Set<Integer> newPositions = new HashSet<>();
            List<ImageListAdapter.ImageItem> currentList = adapter.getFilteredList();
            // Each path is mapped to its first matching index. With successFiles holding a.png at
            // index 2 and b.png at index 7, the positions are {2, 7}, the list scrolls to 7, and
            // the toast reports 2 files.
            for (String filePath : successFiles) {
                for (int i = 0; i < currentList.size(); i++) {
                    if (filePath.equals(currentList.get(i).path)) {
                        newPositions.add(i);
                        break;
                    }
                }
            }

            if (!newPositions.isEmpty()) {
                adapter.setHighlightPositions(newPositions);
                int lastNewPosition = newPositions.stream().max(Integer::compareTo).orElse(-1);
                recyclerView.smoothScrollToPosition(lastNewPosition);
                Toast.makeText(requireContext(),
                        "已高亮显示 " + newPositions.size() + " 个新文件",
                        Toast.LENGTH_SHORT).show();

                // 3秒后取消高亮
                refreshHandler.postDelayed(() -> {
                    // Highlights are cleared three seconds later, unless a filter or sort change
                    // has already cleared them.
                    if (adapter != null) adapter.clearHighlightPositions();
                }, 3000);
            }

            // The queue is emptied even when no path was found in the list, for example because
            // the current search hides it, so those files are not highlighted later.
            successFiles.clear();
        }, 1000);
    }

    private void showSortDialog() {
        String[] sortOptions = Sort.getSortOptions();

        // No item listener is passed, so choosing a row only moves the check; the choice is read
        // from the list view when OK is pressed, and Cancel leaves everything as it was.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("排序方式")
                .setSingleChoiceItems(sortOptions, lastSortType, null)
                .setPositiveButton("确定", (d, w) -> {
                    int selectedWhich = ((AlertDialog) d).getListView().getCheckedItemPosition();
                    // A position of -1 means nothing is checked, in which case the saved sort type
                    // stays unchanged.
                    if (selectedWhich >= 0) {
                        lastSortType = selectedWhich;
                        Sort.saveSortType(selectedWhich);
                        adapter.setSortType(selectedWhich);
                        updateCount();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void updateCount() {
        // The count covers only images visible under the current search.
        tvCount.setText("已选择 " + adapter.getSelectedCount() + " 个");
    }

    /**
     * Returns null rather than an empty list, so callers know a warning has already been shown.
     */
    private List<ImageListAdapter.ImageItem> getSelectedOrWarn() {
        List<ImageListAdapter.ImageItem> selected = adapter.getSelectedImages();
        if (selected.isEmpty()) {
            showDialog("提示", "请先选择图片");
            return null;
        }
        return selected;
    }

    /** 只处理一张图片的模式 */
    private ImageListAdapter.ImageItem getSingleSelectedOrWarn() {
        // Zero selected images shows the select-first warning, two or more show the one-image
        // warning, and only exactly one is returned.
        List<ImageListAdapter.ImageItem> selected = getSelectedOrWarn();
        if (selected == null) return null;
        if (selected.size() > 1) {
            showDialog("提示", "该功能一次只能处理一张图片，请只选择一张");
            return null;
        }
        return selected.get(0);
    }

    private void onConvert() {
        List<ImageListAdapter.ImageItem> selected = getSelectedOrWarn();
        if (selected == null) return;
        ImageFormatConversionUtils.showFormatDialog(this, selected);
    }

    private void onToGif() {
        List<ImageListAdapter.ImageItem> selected = getSelectedOrWarn();
        if (selected == null) return;
        ImageToGifUtils.showGifConfigDialog(this, selected);
    }

    /** 单图编辑页盖在列表上打开，返回后列表重新加载并高亮输出 */
    private void openEditor(Fragment editor) {
        // The editor replaces whatever is in the activity's content view, and adding it to the
        // back stack lets Back return to this list.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, editor)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The log is a selectable TextView inside a ScrollView, so long logs can be scrolled and
     * copied; the dialog cannot be cancelled until onTaskDone makes it cancelable.
     */
    public void showProgressDialog(String title) {
        progressTvLog = new TextView(requireContext());
        progressTvLog.setTextIsSelectable(true);
        progressTvLog.setPadding(48, 32, 48, 32);
        progressTvLog.setTextSize(14);

        progressScroll = new ScrollView(requireContext());
        progressScroll.addView(progressTvLog);

        progressDialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setView(progressScroll)
                .setCancelable(false)
                .setPositiveButton("请稍候", null)
                .show();

        // 任务全部完成前点击按钮不关闭对话框
        Button okButton = progressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The button exists only after show(). Replacing its click listener bypasses the dialog's
        // automatic dismiss, so clicks do nothing until every task is done; the last click then
        // closes the dialog and reloads the list.
        okButton.setOnClickListener(v -> {
            if (progressCounter.get() >= progressTotal) {
                progressDialog.dismiss();
                loadImages();
            }
        });
    }

    /**
     * Can be called from any thread; the text is appended on the UI thread and the scroll view is
     * moved to the end so the newest line stays in view.
     */
    public void appendLog(String msg) {
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded() || progressTvLog == null) return;
            progressTvLog.append(msg + "\n");
            progressScroll.fullScroll(View.FOCUS_DOWN);
        });
    }

    /**
     * Counts each distinct image name once. With progressTotal 3, the title shows 1/3 and 2/3, and
     * on the third new name it shows the finished title, the button reads confirm, and a reload is
     * scheduled for 500 ms later.
     */
    public void onTaskDone(String imageName) {
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            if (getActivity() == null || !isAdded()) return;

            if (!processedImages.contains(imageName)) {
                processedImages.add(imageName);
                int count = progressCounter.incrementAndGet();

                if (progressDialog != null) {
                    progressDialog.setTitle(String.format(Locale.getDefault(), "批量处理中…(%d/%d)", count, progressTotal));
                }

                if (count >= progressTotal) {
                    if (progressDialog != null) {
                        progressDialog.setTitle("全部完成");
                        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("确认");
                        progressDialog.setCancelable(true);
                    }
                    // 所有任务完成后刷新列表
                    refreshHandler.postDelayed(() -> loadImages(), 500);
                }
            }
        });
    }

    /**
     * Can be called from worker threads; the dialog is built on the UI thread and skipped if the
     * fragment is no longer attached.
     */
    public void showDialog(String title, String msg) {
        if (getActivity() == null || !isAdded()) return;

        getActivity().runOnUiThread(() -> new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show());
    }

    private void showImageItemPopupMenu(ImageListAdapter.ImageItem image, View anchorView) {
        PopupMenu popup = new PopupMenu(requireContext(), anchorView);
        popup.inflate(R.menu.image_item_menu);

        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_rename) {
                // After a rename the new path is queued, so the reload 500 ms later highlights the
                // renamed image; a null path from Utils is treated as failure.
                Utils.showRenameDialog(requireContext(), image, (imageItem, newName) -> {
                    String newPath = Utils.renameImageFile(requireContext(), imageItem, newName);
                    if (newPath != null) {
                        successFiles.add(newPath);
                        Toast.makeText(requireContext(), "重命名成功", Toast.LENGTH_SHORT).show();
                        refreshHandler.postDelayed(this::loadImages, 500);
                    } else {
                        Utils.showDialog(requireContext(), "错误", "重命名失败，文件名可能已存在");
                    }
                });
                return true;
            } else if (itemId == R.id.menu_delete) {
                Utils.showDeleteDialog(requireContext(), image, imageItem -> {
                    // The reload is scheduled only when the delete reports success; on failure the
                    // list is left unchanged.
                    if (Utils.deleteImageFile(requireContext(), imageItem)) {
                        Toast.makeText(requireContext(), "删除成功", Toast.LENGTH_SHORT).show();
                        refreshHandler.postDelayed(this::loadImages, 500);
                    } else {
                        Utils.showDialog(requireContext(), "错误", "删除失败");
                    }
                });
                return true;
            } else if (itemId == R.id.menu_properties) {
                Utils.showPropertiesDialog(requireContext(), image);
                return true;
            }
            return false;
        });

        popup.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending reloads, highlights and spinner stops are cancelled, and the current load is
        // made stale, so nothing touches views that are being torn down.
        refreshHandler.removeCallbacksAndMessages(null);
        if (adapter != null) {
            adapter.cancelLoad();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        refreshHandler.removeCallbacksAndMessages(null);
        if (adapter != null) {
            // cleanup detaches the adapter's listeners and drops results it has already posted;
            // setting the field to null makes later loadImages and clearAllSelections calls return
            // early.
            adapter.cleanup();
            adapter = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
