/*
 * Lists the device's audio files from the media store, lets the user select rows, preview one
 * track in a mini player and run one of eight operations chosen by the mode argument.
 * AudioListManagement owns the list, selection, search, sorting and permission flow. The fragment
 * listens to it and shows its filtered list through the inner adapter. Each operation turns the
 * selected item IDs into file paths through the media store's DATA column. It then either opens a
 * full-screen child fragment, shows a processing dialog, or runs converters behind a shared
 * progress dialog. Outputs are recorded with addSuccessFile, then the list reloads after a short
 * delay on refreshHandler.
 */
package com.welnotra.atool.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.MinorFeature.AudioMetaDataFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.AudioConverter;
import com.welnotra.atool.Utils.Sort;
import com.welnotra.atool.ui.AudioFunction.AudioPlayBackDialog;
import com.welnotra.atool.ui.AudioFunction.SurroundSoundDialog;
import com.welnotra.atool.ui.AudioFunction.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the manager's three listener interfaces and the four child-fragment success
 * interfaces, so both the data layer and the operation screens report back through this one
 * object.
 */
public class AudioListFragment extends Fragment implements
        AudioListManagement.OnAudioListUpdateListener,
        AudioListManagement.OnToolbarStateChangeListener,
        AudioListManagement.OnPermissionCheckListener,
        CropAudioDialogFragment.OnCropSuccessListener,
        PitchSpeedFragment.OnPitchSpeedSuccessListener,
        ResampleFragment.OnResampleSuccessListener,
        MixAudioFragment.OnMixSuccessListener {

    private static final String TAG = "AudioListFragment";
    /**
     * Argument key for the operation mode; onCreate falls back to MODE_CONVERT when the key is
     * absent.
     */
    private static final String ARG_MODE = "mode";
    /**
     * When this flag is true, onMix hands the resolved paths back as a fragment result instead of
     * opening the mixer.
     */
    public static final String ARG_IS_ADDING_TRACK = "is_adding_track";

    /**
     * Mode values select the branch in the action button's switch; CROP, PITCH_SPEED, RESAMPLE and
     * METADATA are the single-file modes listed in isSingleFileOperation.
     */
    public static final int MODE_CONVERT = 0;
    public static final int MODE_CROP = 1;
    public static final int MODE_PITCH_SPEED = 2;
    public static final int MODE_RESAMPLE = 3;
    public static final int MODE_MIX = 4;
    public static final int MODE_AUDIO_PLAYBACK = 5;
    public static final int MODE_SURROUND_SOUND = 6;
    public static final int MODE_METADATA = 7;

    /**
     * Read once from the arguments in onCreate and also handed to AudioListManagement when it is
     * constructed.
     */
    private int currentMode = MODE_CONVERT;

    private RecyclerView recyclerView;
    private AudioAdapter adapter;
    private TextView tvCount;
    private Button btnAction;
    private ImageButton btnSearch, btnSort, btnSelectAll, btnUnselectAll;
    private EditText etSearch;

    private FrameLayout playerContainer;
    private View playerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageButton btnPlay, btnClose;
    private SeekBar seekBar;
    private TextView tvPlayerTitle;

    private MediaPlayer mediaPlayer;
    /**
     * Set only once preparation finishes and cleared by releasePlayer, so while a track is still
     * loading it is null; it is passed to Utils.deleteFile in the long-press menu.
     */
    private AudioListManagement.AudioItem currentPlayingItem;

    private AudioListManagement audioListManagement;
    /**
     * Translucent copy of the theme's primary colour, used as the card background of highlighted
     * rows.
     */
    private int highlightColor;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; it drives the once-a-second seek bar refresh.
     */
    private final Handler progressHandler = new Handler();
    /**
     * Reposts itself while playing; kept in a field so stopProgressUpdate can remove the pending
     * post.
     */
    private Runnable progressRunnable;

    /**
     * Registered in onCreate because result launchers must be registered before the fragment is
     * started; the manager uses it in checkPermissions.
     */
    private ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * The following fields belong to the batch conversion dialog; showProgressDialog creates them
     * and appendLog and onTaskDone update them.
     */
    private AlertDialog progressDialog;
    private TextView progressTvLog;
    private ScrollView progressScroll;
    /**
     * Atomic because converter callbacks increment it through onTaskDone, which hops to the UI
     * thread itself and so does not assume it is already there.
     */
    private final AtomicInteger progressCounter = new AtomicInteger(0);
    /**
     * Number of conversions started in the current batch; the dialog counts as finished once
     * progressCounter reaches it.
     */
    private int progressTotal = 0;

    /**
     * Carries every delayed reload and scroll; onDestroy removes all of its pending posts.
     */
    private final Handler refreshHandler = new Handler();
    private boolean isAddingTrack = false;
    /**
     * Recreated by showEmptyState on each empty load and removed at the start of the next loaded
     * callback.
     */
    private TextView tvEmpty;

    /**
     * Convenience factory for the normal, non-adding-track mode.
     */
    public static AudioListFragment newInstance(int mode) {
        return newInstance(mode, false);
    }

    /**
     * Values go into the arguments bundle, which the framework restores when it recreates the
     * fragment, rather than into fields.
     */
    public static AudioListFragment newInstance(int mode, boolean isAddingTrack) {
        AudioListFragment fragment = new AudioListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putBoolean(ARG_IS_ADDING_TRACK, isAddingTrack);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentMode = getArguments().getInt(ARG_MODE, MODE_CONVERT);
            isAddingTrack = getArguments().getBoolean(ARG_IS_ADDING_TRACK, false);
        }

        // Resolves colorPrimary with references followed and keeps its RGB with alpha 80 of 255.
        // For example, a primary of 0xFF3366CC becomes 0x503366CC, about 31% opaque.
        TypedValue typedValue = new TypedValue();
        requireContext().getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        highlightColor = Color.argb(80, Color.red(typedValue.data),
                Color.green(typedValue.data), Color.blue(typedValue.data));

        // The result maps each permission to its grant state; allGranted stays true only if no
        // entry is false, and an empty map also counts as granted.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    boolean allGranted = true;
                    for (boolean granted : result.values()) {
                        if (!granted) {
                            allGranted = false;
                            break;
                        }
                    }
                    // The manager is created in onCreateView, so a result arriving before the view
                    // exists is dropped.
                    if (audioListManagement != null) {
                        audioListManagement.onPermissionsResult(allGranted);
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Views are set up before the manager, because checkPermissions can lead straight to
        // loadAudios, whose callbacks touch progressBar and the list.
        View root = inflater.inflate(R.layout.fragment_audio_list, container, false);
        initViews(root);
        initAudioListManagement();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume called");
        // Reloads every time the fragment resumes, for example when Back returns from an operation
        // screen, but not before the manager is initialized or while a load is already running.
        if (audioListManagement != null && audioListManagement.isInitialized()) {
            if (!audioListManagement.isLoading()) {
                audioListManagement.loadAudios();
            }
        }
    }

    private void initViews(View root) {
        swipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        recyclerView = root.findViewById(R.id.recyclerView);
        tvCount = root.findViewById(R.id.tvCount);
        btnAction = root.findViewById(R.id.btnAction);
        btnSearch = root.findViewById(R.id.btnSearch);
        btnSort = root.findViewById(R.id.btnSort);
        btnSelectAll = root.findViewById(R.id.btnSelectAll);
        btnUnselectAll = root.findViewById(R.id.btnUnselectAll);
        etSearch = root.findViewById(R.id.etSearch);
        playerContainer = root.findViewById(R.id.playerContainer);
        progressBar = root.findViewById(R.id.progressBar);

        // The swipe indicator is cleared at once because loading is shown by the separate
        // progressBar, which onAudioListLoadStart reveals.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (audioListManagement != null && !audioListManagement.isLoading()) {
                audioListManagement.loadAudios();
            }
            swipeRefreshLayout.setRefreshing(false);
        });

        initPlayerUI();
        adapter = new AudioAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        setupButtonListeners();
        setupSearchListeners();
    }

    private void initPlayerUI() {
        // Inflated without attaching so it can be added explicitly; the container's visibility
        // then controls whether the bar shows.
        playerView = LayoutInflater.from(getContext()).inflate(R.layout.player_mini, playerContainer, false);
        playerContainer.addView(playerView);

        btnPlay = playerView.findViewById(R.id.btnPlay);
        btnClose = playerView.findViewById(R.id.btnClose);
        seekBar = playerView.findViewById(R.id.seekBar);
        tvPlayerTitle = playerView.findViewById(R.id.tvPlayerTitle);

        btnPlay.setOnClickListener(v -> togglePlayback());
        btnClose.setOnClickListener(v -> closePlayer());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player; the progress runnable's own setProgress calls
                // arrive with fromUser false, so they do not loop back into seekTo.
                if (fromUser && mediaPlayer != null) mediaPlayer.seekTo(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void setupButtonListeners() {
        // With the field open, the button only submits and hides the keyboard; with the field
        // closed, it opens it through toggleSearch.
        btnSearch.setOnClickListener(v -> {
            if (etSearch.getVisibility() == View.VISIBLE) {
                // The adapter is not refreshed here because the text watcher already applied the
                // filtered list on each keystroke.
                if (audioListManagement != null)
                    audioListManagement.performSearch(etSearch.getText().toString());
                hideKeyboard();
            } else {
                toggleSearch();
            }
        });

        btnAction.setOnClickListener(v -> {
            // Each mode maps to one handler; a mode value outside 0 to 7 makes the button do
            // nothing.
            switch (currentMode) {
                case MODE_CONVERT:
                    onConvert();
                    break;
                case MODE_CROP:
                    onCrop();
                    break;
                case MODE_PITCH_SPEED:
                    onPitchSpeed();
                    break;
                case MODE_RESAMPLE:
                    onResample();
                    break;
                case MODE_MIX:
                    onMix();
                    break;
                case MODE_AUDIO_PLAYBACK:
                    onAudioPlayBack();
                    break;
                case MODE_SURROUND_SOUND:
                    onSurroundSound();
                    break;
                case MODE_METADATA:
                    onEditMetadata();
                    break;
            }
        });

        btnSort.setOnClickListener(v -> showSortDialog());

        // Every row is rebound after the bulk change so the checkboxes show the new flags, then
        // the selected count is refreshed.
        btnSelectAll.setOnClickListener(v -> {
            if (audioListManagement != null) {
                audioListManagement.selectAll(true);
                adapter.notifyDataSetChanged();
                updateCount();
            }
        });

        btnUnselectAll.setOnClickListener(v -> {
            if (audioListManagement != null) {
                audioListManagement.selectAll(false);
                adapter.notifyDataSetChanged();
                updateCount();
            }
        });
    }

    private void setupSearchListeners() {
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Filters on every keystroke and gives the adapter the manager's new filtered list.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (audioListManagement != null) {
                    audioListManagement.performSearch(s.toString());
                    adapter.setAudioList(audioListManagement.getFilteredList());
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Returning true consumes the keyboard's search action; other actions fall through to
        // default handling.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                if (audioListManagement != null)
                    audioListManagement.performSearch(etSearch.getText().toString());
                hideKeyboard();
                return true;
            }
            return false;
        });
    }

    private void initAudioListManagement() {
        // A new manager is built for each view creation. Permission checking both registers this
        // fragment for the outcome and may start the first load through onPermissionsGranted.
        audioListManagement = new AudioListManagement(requireContext(), currentMode);
        audioListManagement.setOnAudioListUpdateListener(this);
        audioListManagement.setOnToolbarStateChangeListener(this);
        audioListManagement.checkPermissions(permissionLauncher, this);
    }

    @Override
    public void onAudioListLoadStart() {
        // Every manager callback is wrapped in runOnUiThread, so it works whichever thread the
        // manager calls from; requireActivity throws if the fragment is detached.
        requireActivity().runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.GONE);
        });
    }

    @Override
    public void onAudioListLoaded() {
        requireActivity().runOnUiThread(() -> {
            // The adapter always takes the manager's filtered list, not the full list, and the
            // count is recomputed from the new selection state.
            adapter.setAudioList(audioListManagement.getFilteredList());
            updateCount();
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            // The empty-state text of the previous load is removed, and added again only when
            // this load is empty.
            ((ViewGroup) recyclerView.getParent()).removeView(tvEmpty);
            if (audioListManagement.getFilteredList().isEmpty()) showEmptyState();
        });
    }

    @Override
    public void onAudioListSorted() {
        // Sorting only swaps in the reordered list; visibility is left as it is.
        requireActivity().runOnUiThread(() -> {
            adapter.setAudioList(audioListManagement.getFilteredList());
            updateCount();
        });
    }

    @Override
    public void onAudioSelectionChanged() {
        // Selection changes only affect the counter text, so no rows are rebound.
        requireActivity().runOnUiThread(this::updateCount);
    }

    @Override
    public void onAudioListLoadError(String error) {
        // Hides the spinner and shows the manager's message as a toast.
        requireActivity().runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onToolbarStateChanged(boolean enabled) {
        // One flag enables or disables the whole toolbar and the action button, so no control
        // stays usable while the others are off.
        requireActivity().runOnUiThread(() -> {
            btnSearch.setEnabled(enabled);
            btnSort.setEnabled(enabled);
            btnSelectAll.setEnabled(enabled);
            btnUnselectAll.setEnabled(enabled);
            etSearch.setEnabled(enabled);
            btnAction.setEnabled(enabled);

            // Enabled controls are tinted with the theme's primary colour and disabled ones with
            // the secondary text colour; both are resolved again on every call.
            int colorPrimary = getThemeColor(requireContext(), android.R.attr.colorPrimary);
            int colorDisabled = getThemeColor(requireContext(), android.R.attr.textColorSecondary);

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

            // Dimming to half opacity also applies to btnAction, which gets no colour filter.
            float alpha = enabled ? 1.0f : 0.5f;
            btnSearch.setAlpha(alpha);
            btnSort.setAlpha(alpha);
            btnSelectAll.setAlpha(alpha);
            btnUnselectAll.setAlpha(alpha);
            etSearch.setAlpha(alpha);
            btnAction.setAlpha(alpha);
        });
    }

    @Override
    public void onPermissionsGranted() {
        // Called by the manager once permission is confirmed; this is where the first load
        // normally starts.
        audioListManagement.loadAudios();
    }

    @Override
    public void onPermissionsDenied() {
        // The spinner is hidden so the screen does not keep showing a load that will never run.
        Toast.makeText(requireContext(), "需要权限才能访问音频文件", Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCropSuccess(String outputPath) {
        // The output is recorded before the reload so it is already in the success set when the
        // list comes back. The reload and toast run 500 ms later, on refreshHandler.
        audioListManagement.addSuccessFile(outputPath);

        refreshHandler.postDelayed(() -> {
            audioListManagement.loadAudios();
            Toast.makeText(requireContext(), "裁剪完成: " + new File(outputPath).getName(), Toast.LENGTH_SHORT).show();
        }, 500);
    }

    @Override
    public void onPitchSpeedSuccess(String outputPath) {
        // Same flow as crop: record the output, then reload and show a toast after 500 ms.
        audioListManagement.addSuccessFile(outputPath);

        refreshHandler.postDelayed(() -> {
            audioListManagement.loadAudios();
            Toast.makeText(requireContext(), "变速变调完成: " + new File(outputPath).getName(), Toast.LENGTH_SHORT).show();
        }, 500);
    }

    @Override
    public void onResampleSuccess(String outputPath) {
        // Same flow as crop, with the resample completion toast.
        audioListManagement.addSuccessFile(outputPath);

        refreshHandler.postDelayed(() -> {
            audioListManagement.loadAudios();
            Toast.makeText(requireContext(), "采样规格转换完成: " + new File(outputPath).getName(), Toast.LENGTH_SHORT).show();
        }, 500);
    }

    @Override
    public void onMixSuccess(String outputPath) {
        // Like the other success handlers, with one more step: a second post 1000 ms after the
        // reload scrolls to the output, so the scroll runs about 1.5 s after success.
        audioListManagement.addSuccessFile(outputPath);

        refreshHandler.postDelayed(() -> {
            audioListManagement.loadAudios();
            Toast.makeText(requireContext(), "混音完成: " + new File(outputPath).getName(), Toast.LENGTH_SHORT).show();

            // 延迟滚动到新文件
            refreshHandler.postDelayed(this::scrollToNewFile, 1000);
        }, 500);
    }

    /**
     * Shows the manager's selected count in the current locale, or a fixed zero when there is no
     * manager yet.
     */
    private void updateCount() {
        if (audioListManagement != null) {
            tvCount.setText(String.format(Locale.getDefault(), "已选择 %d 个", audioListManagement.getSelectedCount()));
        } else {
            tvCount.setText("已选择 0 个");
        }
    }

    /**
     * Builds a fresh centred label and appends it to the recycler view's parent, so it appears
     * next to the list inside whatever layout that parent uses.
     */
    private void showEmptyState() {
        tvEmpty = new TextView(getContext());
        tvEmpty.setText("没有找到音频文件");
        tvEmpty.setTextSize(18);
        tvEmpty.setGravity(Gravity.CENTER);
        ((ViewGroup) recyclerView.getParent()).addView(tvEmpty);
    }

    /**
     * Hides the soft keyboard from the window of whatever view has focus; nothing happens without
     * an activity or a focused view.
     */
    private void hideKeyboard() {
        if (getActivity() == null) return;
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opening shows the field and asks for the keyboard. Closing clears the text, resets the
     * search to an empty query and restores the full filtered list.
     */
    private void toggleSearch() {
        if (etSearch.getVisibility() == View.GONE) {
            etSearch.setVisibility(View.VISIBLE);
            etSearch.requestFocus();
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            etSearch.setVisibility(View.GONE);
            etSearch.setText("");
            if (audioListManagement != null) {
                audioListManagement.performSearch("");
                adapter.setAudioList(audioListManagement.getFilteredList());
            }
            hideKeyboard();
        }
    }

    /**
     * Shows the sort options with the saved index pre-checked. The item listener is null, so a
     * choice takes effect only when the positive button is pressed.
     */
    private void showSortDialog() {
        if (audioListManagement == null) return;
        String[] options = Sort.getSortOptions();
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("排序方式")
                .setSingleChoiceItems(options, audioListManagement.getLastSortType(), null)
                .setPositiveButton("确定", (d, which) -> {
                    // The position is read from the dialog's list when the positive button is
                    // pressed; it is -1 when nothing is checked, and then nothing changes.
                    int selected = ((AlertDialog) d).getListView().getCheckedItemPosition();
                    if (selected >= 0) {
                        // The index is stored in memory, persisted, then applied, so the manager's
                        // later loads and this dialog both see the same choice.
                        audioListManagement.setLastSortType(selected);
                        audioListManagement.saveSortType(selected);
                        audioListManagement.applyLastSortType();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The selection is taken before the format dialog opens, so the batch uses the items that were
     * selected when the button was pressed.
     */
    private void onConvert() {
        if (!validateSelection()) return;
        List<AudioListManagement.AudioItem> selected = audioListManagement.getSelectedAudios();

        // The format list is fixed; the dialog's which index picks the extension directly, so 0
        // means mp3 and 7 means wav.
        List<String> formats = Arrays.asList("mp3", "flac", "ogg", "aac", "m4a", "amr", "wma", "wav");

        if (formats.isEmpty()) {
            showDialog("提示", "读取格式配置失败");
            return;
        }

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.select_format))
                .setItems(formats.toArray(new String[0]), (d, which) -> {
                    String ext = formats.get(which);
                    // The total and counter are reset before the dialog is built, because the
                    // dialog title shows the total and onTaskDone compares against it.
                    progressTotal = selected.size();
                    progressCounter.set(0);
                    showProgressDialog();
                    // All conversions start together, one converter per item. Completion is
                    // counted only through each converter's onComplete callback.
                    for (AudioListManagement.AudioItem item : selected) convertAudio(item, ext);
                })
                .show();
    }

    private void onEditMetadata() {
        if (!validateSelection()) return;
        List<AudioListManagement.AudioItem> selected = audioListManagement.getSelectedAudios();
        // validateSelection guarantees exactly one selected item in this mode, so index 0 is that
        // item.
        AudioListManagement.AudioItem selectedItem = selected.get(0);
        String path = getRealPathFromUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectedItem.id));
        if (path == null) {
            showDialog("错误", "无法获取文件路径");
            return;
        }
        AudioMetaDataFragment fragment = AudioMetaDataFragment.newInstance(new File(path));

        fragment.setOnMetadataSuccessListener(new AudioMetaDataFragment.OnMetadataSuccessListener() {
            public void onMetadataSuccess(String outputPath) {

                // A null or empty output path is ignored: nothing is recorded, no reload runs and
                // no toast is shown.
                if (outputPath != null && !outputPath.isEmpty()) {
                    audioListManagement.addSuccessFile(outputPath);
                    // 通知媒体库更新
                    Notice.notifyNewAudio(requireContext(),new File(outputPath));
                    refreshHandler.postDelayed(() -> {
                        audioListManagement.loadAudios();
                        Toast.makeText(requireContext(), "元数据修改完成", Toast.LENGTH_SHORT).show();
                    }, 500);
                }
            }
        });
        // The editor replaces the activity's content container and goes on the back stack, so Back
        // returns to the list and onResume reloads it.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Single-file flow shared with pitch/speed and resample: validate, resolve the one path, open
     * the tool full screen and listen for its success callback.
     */
    private void onCrop() {
        if (!validateSelection()) return;
        List<AudioListManagement.AudioItem> selected = audioListManagement.getSelectedAudios();
        String path = getRealPathFromUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selected.get(0).id));
        if (path == null) {
            showDialog("错误", "无法获取文件路径");
            return;
        }
        CropAudioDialogFragment fragment = CropAudioDialogFragment.newInstance(new File(path));
        // This fragment is the listener, so onCropSuccess records the output and schedules the
        // reload.
        fragment.setOnCropSuccessListener(this);
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Same flow as onCrop, with the pitch and speed screen.
     */
    private void onPitchSpeed() {
        if (!validateSelection()) return;
        List<AudioListManagement.AudioItem> selected = audioListManagement.getSelectedAudios();
        String path = getRealPathFromUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selected.get(0).id));
        if (path == null) {
            showDialog("错误", "无法获取文件路径");
            return;
        }
        PitchSpeedFragment fragment = PitchSpeedFragment.newInstance(new File(path));
        fragment.setOnPitchSpeedSuccessListener(this);
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Same flow as onCrop, with the resample screen.
     */
    private void onResample() {
        if (!validateSelection()) return;
        List<AudioListManagement.AudioItem> selected = audioListManagement.getSelectedAudios();
        String path = getRealPathFromUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selected.get(0).id));
        if (path == null) {
            showDialog("错误", "无法获取文件路径");
            return;
        }
        ResampleFragment fragment = ResampleFragment.newInstance(new File(path));
        fragment.setOnResampleSuccessListener(this);
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Mixing accepts any number of selected files. Rows whose path lookup fails are skipped; for
     * example, three selected with one unresolved sends two paths, and the error appears only when
     * none resolve.
     */
    private void onMix() {
        if (audioListManagement == null) {
            showDialog("错误", "数据管理器未初始化");
            return;
        }
        List<AudioListManagement.AudioItem> selected = audioListManagement.getSelectedAudios();
        if (selected.isEmpty()) {
            showDialog("提示", "请至少选择一个音频文件");
            return;
        }
        List<String> paths = new ArrayList<>();
        for (AudioListManagement.AudioItem item : selected) {
            String path = getRealPathFromUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id));
            if (path != null) paths.add(path);
        }
        if (paths.isEmpty()) {
            showDialog("错误", "无法获取文件路径");
            return;
        }

        if (isAddingTrack) {
            // 添加音轨模式：把选中的路径作为结果返回
            String trackType = "concat";
            if (getArguments() != null) {
                trackType = getArguments().getString("track_type", "concat");
            }
            Bundle result = new Bundle();
            result.putStringArrayList("selected_paths", new ArrayList<>(paths));
            result.putString("track_type", trackType);
            // The result bundle is delivered through the parent fragment manager under the request
            // key, and this screen is then popped so the caller is shown again.
            getParentFragmentManager().setFragmentResult("add_tracks_request", result);
            requireActivity().getSupportFragmentManager().popBackStack();
        } else {
            // 普通混音模式：跳转到 MixAudioFragment
            MixAudioFragment fragment = MixAudioFragment.newInstance(paths);
            fragment.setOnMixSuccessListener(this);
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Same selection and path rules as onMix, but the files go to a dialog instead of a new
     * screen.
     */
    private void onAudioPlayBack() {
        if (audioListManagement == null) {
            showDialog("错误", "数据管理器未初始化");
            return;
        }
        List<AudioListManagement.AudioItem> selected = audioListManagement.getSelectedAudios();
        if (selected.isEmpty()) {
            showDialog("提示", "请至少选择一个音频文件");
            return;
        }
        List<String> paths = new ArrayList<>();
        for (AudioListManagement.AudioItem item : selected) {
            String path = getRealPathFromUri(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id));
            if (path != null) paths.add(path);
        }
        if (paths.isEmpty()) {
            showDialog("错误", "无法获取文件路径");
            return;
        }

        AudioPlayBackDialog dialog = new AudioPlayBackDialog(requireContext(), paths);
        dialog.setOnPlayBackCompleteListener(new AudioPlayBackDialog.OnPlayBackCompleteListener() {
            @Override
            public void onPlayBackComplete(List<String> successPaths) {
                // Each returned path is recorded, then the list reloads at once, without the 500
                // ms delay the fragment callbacks use.
                if (successPaths != null && !successPaths.isEmpty()) {
                    for (String path : successPaths) {
                        audioListManagement.addSuccessFile(path);
                    }
                    audioListManagement.loadAudios();
                    Toast.makeText(requireContext(),
                            "音频倒放完成，共生成 " + successPaths.size() + " 个文件",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), "音频倒放处理完成，但未检测到新生成的文件", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Same selection and path rules as onAudioPlayBack, with the surround sound dialog.
     */
    private void onSurroundSound() {
        if (audioListManagement == null) {
            showDialog("错误", "数据管理器未初始化");
            return;
        }
        List<AudioListManagement.AudioItem> selected = audioListManagement.getSelectedAudios();
        if (selected.isEmpty()) {
            showDialog("提示", "请至少选择一个音频文件");
            return;
        }
        List<String> paths = new ArrayList<>();
        for (AudioListManagement.AudioItem item : selected) {
            String path = getRealPathFromUri(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id));
            if (path != null) paths.add(path);
        }
        if (paths.isEmpty()) {
            showDialog("错误", "无法获取文件路径");
            return;
        }

        SurroundSoundDialog dialog = new SurroundSoundDialog(requireContext(), paths);
        dialog.setOnSurroundSoundCompleteListener(new SurroundSoundDialog.OnSurroundSoundCompleteListener() {
            @Override
            public void onSurroundSoundComplete(List<String> successPaths) {
                // Handles the result like the playback dialog: record each path and reload at
                // once, or report that no files came back.
                if (successPaths != null && !successPaths.isEmpty()) {
                    for (String path : successPaths) {
                        audioListManagement.addSuccessFile(path);
                    }
                    audioListManagement.loadAudios();
                    Toast.makeText(requireContext(),
                            "立体环绕处理完成，共生成 " + successPaths.size() + " 个文件",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), "立体环绕处理完成，但未检测到新生成的文件", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns false without any message when there is no manager. For example, MODE_CROP with two
     * selected is rejected, while MODE_CONVERT with two selected passes.
     */
    private boolean validateSelection() {
        if (audioListManagement == null) return false;
        int selectedCount = audioListManagement.getSelectedCount();
        if (selectedCount == 0) {
            showDialog("提示", "请先选择音频文件");
            return false;
        }
        if (isSingleFileOperation() && selectedCount > 1) {
            showDialog("提示", "此操作只能选择一个音频文件");
            return false;
        }
        return true;
    }

    /**
     * The modes whose handlers work on only the first selected item; both the selection check and
     * the checkbox listener consult it.
     */
    private boolean isSingleFileOperation() {
        return currentMode == MODE_CROP || currentMode == MODE_PITCH_SPEED ||
                currentMode == MODE_RESAMPLE || currentMode == MODE_METADATA;
    }

    /**
     * Scrolls to the first row, in list order, whose path is in the success set; that row is not
     * necessarily the newest output.
     */
    private void scrollToNewFile() {
        Set<String> successFiles = audioListManagement.getSuccessFiles();
        if (successFiles.isEmpty()) return;

        List<AudioListManagement.AudioItem> list = audioListManagement.getFilteredList();
        for (int i = 0; i < list.size(); i++) {
            AudioListManagement.AudioItem item = list.get(i);
            if (successFiles.contains(item.path)) {
                recyclerView.smoothScrollToPosition(i);
                break;
            }
        }
    }

    /**
     * The log is a selectable text view inside a scroll view, so long conversion logs stay
     * readable and can be copied.
     */
    private void showProgressDialog() {
        progressTvLog = new TextView(requireContext());
        progressTvLog.setTextIsSelectable(true);
        progressTvLog.setPadding(48, 32, 48, 32);
        progressTvLog.setTextSize(14);
        progressScroll = new ScrollView(requireContext());
        progressScroll.addView(progressTvLog);

        progressDialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(String.format(Locale.getDefault(), "批量转换中…(共 %d 个)", progressTotal))
                .setView(progressScroll)
                .setCancelable(false)
                .setPositiveButton("请稍候", null)
                .show();
        // The button closes the dialog only once every file is done.
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (progressCounter.get() >= progressTotal) progressDialog.dismiss();
        });
        // Both this and the non-cancelable builder setting keep the dialog up until onTaskDone
        // makes it cancelable again.
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Lines can come from converter callbacks, so appending and scrolling to the bottom happen on
     * the UI thread.
     */
    private void appendLog(String line) {
        requireActivity().runOnUiThread(() -> {
            progressTvLog.append(line + "\n");
            progressScroll.fullScroll(View.FOCUS_DOWN);
        });
    }

    /**
     * Only the call that brings the count up to the total updates the dialog. For example, with a
     * total of 3 the third completion switches the title and button and schedules the reload.
     */
    private void onTaskDone() {
        int done = progressCounter.incrementAndGet();
        if (done >= progressTotal) {
            requireActivity().runOnUiThread(() -> {
                progressDialog.setTitle("全部完成");
                progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("关闭");
                progressDialog.setCancelable(true);
                refreshHandler.postDelayed(() -> audioListManagement.loadAudios(), 500);
            });
        }
    }

    /**
     * Each item gets its own converter. Successful outputs are added to the success set, and every
     * completion, successful or not, is counted.
     */
    private void convertAudio(AudioListManagement.AudioItem item, String ext) {
        AudioConverter converter = new AudioConverter(requireContext(), new AudioConverter.ConversionCallback() {
            public void onLog(String message) {
                appendLog(message);
            }

            public void onComplete() {
                onTaskDone();
            }

            public void onSuccess(String outputPath) {
                audioListManagement.addSuccessFile(outputPath);
            }
        });

        converter.convertAudio(item.id, item.name, ext);
    }

    /**
     * Reads the media store's DATA column for one content URI. It returns null when the row is
     * missing or the query throws, and the try-with-resources block closes the cursor in either
     * case.
     */
    @SuppressWarnings("ConstantConditions")
    private String getRealPathFromUri(Uri uri) {
        String result = null;
        String[] proj = {MediaStore.Audio.Media.DATA};
        try (Cursor cursor = requireContext().getContentResolver().query(uri, proj, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                result = cursor.getString(idx);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取真实路径错误", e);
        }
        return result;
    }

    /**
     * Posted to the UI thread so any caller can use it; the dialog has only an acknowledge button.
     */
    private void showDialog(String title, String message) {
        requireActivity().runOnUiThread(() -> new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show());
    }

    /**
     * Any previous player is released first, so only one preview plays at a time. prepareAsync
     * returns at once, and playback starts in the prepared listener.
     */
    private void playAudio(AudioListManagement.AudioItem item) {
        try {
            releasePlayer();
            mediaPlayer = new MediaPlayer();
            Uri audioUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, item.id);
            mediaPlayer.setDataSource(requireContext(), audioUri);
            mediaPlayer.prepareAsync();

            playerContainer.setVisibility(View.VISIBLE);
            btnPlay.setImageResource(R.drawable.ic_play);
            // The play button stays disabled until preparation succeeds or fails, so
            // togglePlayback cannot act on an unprepared player.
            btnPlay.setEnabled(false);
            tvPlayerTitle.setText("加载中: " + item.name);

            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
                btnPlay.setImageResource(R.drawable.ic_pause);
                btnPlay.setEnabled(true);
                currentPlayingItem = item;
                tvPlayerTitle.setText(item.name);
                // The seek bar range is the track duration in milliseconds, matching the positions
                // the progress runnable writes.
                seekBar.setMax(mp.getDuration());
                startProgressUpdate();
            });

            mediaPlayer.setOnCompletionListener(mp -> {
                btnPlay.setImageResource(R.drawable.ic_play);
                stopProgressUpdate();
            });

            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "播放错误: " + what + ", " + extra);
                Toast.makeText(getContext(), "播放失败", Toast.LENGTH_SHORT).show();
                btnPlay.setEnabled(true);
                return true;
            });

        } catch (IOException e) {
            Log.e(TAG, "播放音频失败", e);
            Toast.makeText(getContext(), "播放失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            btnPlay.setEnabled(true);
        }
    }

    /**
     * Pause or resume based on the player's own state; the progress loop is stopped or restarted
     * with it.
     */
    private void togglePlayback() {
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            btnPlay.setImageResource(R.drawable.ic_play);
            stopProgressUpdate();
        } else {
            mediaPlayer.start();
            btnPlay.setImageResource(R.drawable.ic_pause);
            startProgressUpdate();
        }
    }

    /**
     * Any earlier loop is removed before a new one is posted, so two loops never run at once. The
     * loop ends by itself once the player stops playing.
     */
    private void startProgressUpdate() {
        stopProgressUpdate();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    progressHandler.postDelayed(this, 1000);
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    private void stopProgressUpdate() {
        progressHandler.removeCallbacks(progressRunnable);
    }

    /**
     * Releasing and hiding the bar together returns the screen to its state before any preview.
     */
    private void closePlayer() {
        releasePlayer();
        playerContainer.setVisibility(View.GONE);
    }

    /**
     * The current item is cleared even when there is no player, so a closed preview never keeps
     * pointing at a row.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            stopProgressUpdate();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentPlayingItem = null;
    }

    /**
     * Resolves a theme attribute with references followed and returns the raw data of the resolved
     * value.
     */
    private int getThemeColor(@androidx.annotation.NonNull android.content.Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player bar goes with the view, so the preview stops with it.
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        // Pending posts on refreshHandler are dropped so no delayed reload, toast or scroll runs
        // after destruction, and the manager is then given its cleanup call.
        super.onDestroy();
        releasePlayer();
        refreshHandler.removeCallbacksAndMessages(null);
        if (audioListManagement != null) {
            audioListManagement.cleanup();
        }
    }

    /**
     * Holds the list last handed over by the fragment, plus a set of adapter positions whose cards
     * are drawn with highlightColor.
     */
    private class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.Holder> {
        private List<AudioListManagement.AudioItem> audioList = new ArrayList<>();
        private final Set<Integer> highlightPositions = new HashSet<>();

        /**
         * A null list is replaced with an empty one, and every row is rebound.
         */
        public void setAudioList(List<AudioListManagement.AudioItem> list) {
            audioList = (list != null) ? list : new ArrayList<>();
            notifyDataSetChanged();
        }

        /**
         * Only replaces the set; rows take the new colours the next time they are bound.
         */
        public void setHighlightPositions(Set<Integer> positions) {
            highlightPositions.clear();
            highlightPositions.addAll(positions);
        }

        public void clearHighlightPositions() {
            highlightPositions.clear();
        }

        @androidx.annotation.NonNull
        public Holder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio, parent, false));
        }

        public void onBindViewHolder(@androidx.annotation.NonNull Holder holder, int pos) {
            // Guards against binding a position beyond the current list, which returns without
            // touching the holder.
            if (pos >= audioList.size()) return;

            AudioListManagement.AudioItem item = audioList.get(pos);

            String displayName = item.name;
            // Names are cut to their first 56 characters before display. For example, a
            // 70-character name shows only the first 56, and the two-line limit set below can
            // shorten it further.
            if (displayName.length() > 56) {
                displayName = displayName.substring(0, 56);
            }
            holder.tvName.setText(displayName);
            holder.tvName.setSingleLine(false);
            holder.tvName.setMaxLines(2);

            String format = "";
            // The badge is the text after the last dot, uppercased: song.mp3 shows MP3, while a
            // name with no dot or only a leading dot shows nothing.
            int dotIndex = item.name.lastIndexOf('.');
            if (dotIndex > 0) format = item.name.substring(dotIndex + 1).toUpperCase();
            holder.tvFormat.setText(format);

            // Duration is stored in milliseconds and shown as elapsed seconds; for example, 185000
            // ms becomes 3:05.
            holder.tvDuration.setText(DateUtils.formatElapsedTime(item.duration / 1000));
            holder.tvSize.setText(Formatter.formatFileSize(getContext(), item.size));
            holder.tvDate.setText(DateUtils.getRelativeTimeSpanString(item.date));

            // Every bind sets the background explicitly, so a recycled card never keeps a
            // highlight from another position.
            if (highlightPositions.contains(pos)) {
                holder.cardView.setCardBackgroundColor(highlightColor);
            } else {
                int backgroundColor = getThemeColor(holder.itemView.getContext(), android.R.attr.colorBackground);
                holder.cardView.setCardBackgroundColor(backgroundColor);
            }

            holder.cb.setVisibility(View.VISIBLE);
            // The old listener is removed before setChecked, so restoring the state of a recycled
            // holder does not fire the previous item's listener.
            holder.cb.setOnCheckedChangeListener(null);
            holder.cb.setChecked(item.checked);
            holder.cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // In single-file modes, checking one row unchecks every other checked row and
                // rebinds it, so at most one stays selected.
                if (isSingleFileOperation() && isChecked) {
                    for (AudioListManagement.AudioItem other : audioList) {
                        if (other.id != item.id && other.checked) {
                            other.checked = false;
                            notifyItemChanged(findItemPosition(other));
                        }
                    }
                }
                item.checked = isChecked;
                updateCount();
            });

            // Stroke colour and width are reset on each bind, so a recycled card shows no border.
            holder.cardView.setStrokeColor(0);
            holder.cardView.setStrokeWidth(0);

            holder.ivIcon.setImageResource(R.drawable.ic_audio);

            holder.itemView.setOnClickListener(v -> {
                // A positive duration is treated as ready to play; zero or less shows a wait
                // message instead of starting a preview.
                if (item.duration > 0) playAudio(item);
                else Toast.makeText(getContext(), "音频加载中，请稍候...", Toast.LENGTH_SHORT).show();
            });

            // The long-press menu offers rename, delete and properties. The delete path receives
            // the current preview item and a callback that stops and hides the player.
            holder.itemView.setOnLongClickListener(v -> {
                PopupMenu popupMenu = new PopupMenu(requireContext(), v);
                popupMenu.inflate(R.menu.audio_item_menu);

                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    int itemId = menuItem.getItemId();

                    if (itemId == R.id.menu_rename) {
                        Utils.renameFile(item, requireContext(),
                                LayoutInflater.from(requireContext()), audioListManagement, refreshHandler,
                                audioListManagement.getSuccessFiles());
                        return true;
                    } else if (itemId == R.id.menu_delete) {
                        Utils.deleteFile(item, requireContext(), audioListManagement,
                                currentPlayingItem, () -> {
                                    releasePlayer();
                                    playerContainer.setVisibility(View.GONE);
                                });
                        return true;
                    } else if (itemId == R.id.menu_properties) {
                        Utils.showFileProperties(item, requireContext(),
                                LayoutInflater.from(requireContext()));
                        return true;
                    }
                    return false;
                });

                popupMenu.show();
                return true;
            });
        }

        /**
         * Linear search by media ID; returns -1 when the item is not in the current list.
         */
        private int findItemPosition(AudioListManagement.AudioItem item) {
            for (int i = 0; i < audioList.size(); i++) {
                if (audioList.get(i).id == item.id) return i;
            }
            return -1;
        }

        public int getItemCount() {
            return audioList.size();
        }

        /**
         * Caches the row's views once per inflation; the name is limited to two lines ending with
         * an ellipsis.
         */
        class Holder extends RecyclerView.ViewHolder {
            ImageView ivIcon;
            TextView tvName, tvDuration, tvSize, tvDate, tvFormat;
            CheckBox cb;
            MaterialCardView cardView;

            Holder(View v) {
                super(v);
                cardView = v.findViewById(R.id.itemLayout);
                ivIcon = v.findViewById(R.id.ivIcon);
                tvName = v.findViewById(R.id.tvName);
                tvDuration = v.findViewById(R.id.tvDuration);
                tvSize = v.findViewById(R.id.tvSize);
                tvDate = v.findViewById(R.id.tvDate);
                tvFormat = v.findViewById(R.id.tvFormat);
                cb = v.findViewById(R.id.cbSelect);

                tvName.setMaxLines(2);
                tvName.setEllipsize(android.text.TextUtils.TruncateAt.END);
            }
        }
    }
}
