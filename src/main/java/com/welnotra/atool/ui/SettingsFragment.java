/*
 * Builds the settings screen: on view creation it reads the app's version name, shows a default
 * quote, wires four click targets, and starts two background fetches. One goes through Tool for a
 * key/value map whose "QQ" entries drive the avatar and the QQ jumps. The other goes to the
 * Hitokoto service, whose quote replaces the title text. Background results reach views only
 * through runOnUiThread, and both the worker and the posted block check isFragmentActive, which
 * the lifecycle callbacks keep in step with whether the view is usable. The remaining actions open
 * dialogs: preferences, a data-clearing picker backed by SettingsUtils, and an about/privacy pair
 * that open each other.
 */
package com.welnotra.atool.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.Preferences.PreferencesDialogFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.Tool;
import com.welnotra.atool.Utils.SettingsUtils;
import com.welnotra.atool.databinding.FragmentSettingsBinding;
import com.welnotra.code.QQTools;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * View-bound state (binding) is valid only from onCreateView to onDestroyView, while webData and
 * hitokotoThread are kept on the instance and outlive a single view.
 */
public class SettingsFragment extends Fragment {
    private FragmentSettingsBinding binding;
    private SharedPreferences sharedPreferences;
    private static final String PREFS_NAME = "theme_prefs";
    private static final String THEME_KEY = "current_theme";
    private static final String DEFAULT_QUOTE = "即使她的生命短暂，即使结束的哪一天会立刻降临。";
    /**
     * Replaced wholesale by the Tool callback. Until then it is empty, so addQQFriend and
     * joinQQGroup fall back to their built-in numbers.
     */
    private Map<String, String> webData = new HashMap<>();
    private String currentAppVersion = "1.0"; // 默认版本号，会在onCreateView中更新

    // 生命周期状态标记
    private final AtomicBoolean isFragmentActive = new AtomicBoolean(false);

    /**
     * Re-enables UI updates after onPause. A fetch that finished while paused was dropped, not
     * queued, and nothing here starts it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        isFragmentActive.set(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        isFragmentActive.set(false);
    }

    /**
     * Order matters here. The binding must exist before the quote is set and before the fetches
     * start, since their callbacks write to it. The flag is set true because onResume has not run
     * yet, and a fast result would otherwise be discarded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentSettingsBinding.inflate(inflater, container, false);
        sharedPreferences = requireActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // 获取应用版本号
        try {
            PackageInfo packageInfo = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0);
            // If the lookup throws, the "1.0" default stays and is what the about dialog shows.
            currentAppVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SettingsFragment", "获取应用版本失败", e);
        }

        // 设置默认文字
        binding.ivTitle.setText(DEFAULT_QUOTE);

        // 设置初始状态为活跃
        isFragmentActive.set(true);

        setupClickListeners();
        fetchWebContent();
        fetchHitokoto();
        return binding.getRoot();
    }

    /**
     * Kept so that a new fetch or onDestroyView can interrupt the previous request thread; only
     * the most recently started thread is tracked.
     */
    private Thread hitokotoThread;

    private void setupClickListeners() {
        binding.btnPreferences.setOnClickListener(v -> navigateToPreferences());
        binding.btnAbout.setOnClickListener(v -> showAboutDialog());
        binding.btnClearData.setOnClickListener(v -> showClearDataDialog());
        binding.ivAvatar.setOnClickListener(v -> addQQFriend());
    }

    private void navigateToPreferences() {
        try {
            PreferencesDialogFragment dialog = new PreferencesDialogFragment();
            dialog.show(getParentFragmentManager(), "preferences_dialog");
        } catch (Exception e) {
            Log.e("SettingsFragment", "Dialog failed", e);
            Toast.makeText(requireContext(), "打开偏好设置失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The callback is not assumed to run on the main thread. The map is stored at once, but the
     * avatar work is posted with runOnUiThread.
     */
    private void fetchWebContent() {
        Tool.fetchWebContent(new Tool.WebContentCallback() {
            @Override
            public void onResult(Map<String, String> data) {
                // 检查Fragment是否还活跃
                if (!isFragmentActive.get() || getContext() == null) {
                    return;
                }

                webData = data;
                requireActivity().runOnUiThread(() -> {
                    // 再次检查Fragment状态和binding
                    if (!isFragmentActive.get()) {
                        return;
                    }

                    // The avatar loads only when a non-empty QQ value exists and the binding is
                    // still set; otherwise the layout's image stays. DiskCacheStrategy.ALL lets
                    // Glide cache both the downloaded image and the circle-cropped result on disk.
                    String qq = data.get("QQ");
                    if (qq != null && !qq.isEmpty() && binding != null) {
                        String avatarUrl = "https://q1.qlogo.cn/g?b=qq&nk=" + qq + "&s=640";
                        Glide.with(getContext())
                                .load(avatarUrl)
                                .apply(new RequestOptions()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .circleCrop())
                                .into(binding.ivAvatar);
                    }
                });
            }

            // Failures only log. webData keeps its earlier contents, so the QQ actions use their
            // fallback numbers.
            @Override
            public void onError(Exception e) {
                Log.e("SettingsFragment", "Error fetching web content", e);
            }
        });
    }

    /**
     * Runs one GET on a new thread with 15-second connect and read timeouts. Only an HTTP 200 body
     * is parsed; any other status leaves the default quote in place.
     */
    private void fetchHitokoto() {
        // 如果已经有线程在运行，先停止它
        if (hitokotoThread != null && hitokotoThread.isAlive()) {
            hitokotoThread.interrupt();
        }

        hitokotoThread = new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://v1.hitokoto.cn/");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    // 先收齐字节再按 UTF-8 解码，跨块的多字节字符不会被拆坏
                    try (InputStream is = connection.getInputStream()) {
                        while ((bytesRead = is.read(buffer)) != -1) {
                            response.write(buffer, 0, bytesRead);
                        }
                    }

                    JSONObject jsonObject = new JSONObject(response.toString("UTF-8"));
                    // getString throws JSONException when the key is missing, which the outer
                    // catch logs.
                    String hitokoto = jsonObject.getString("hitokoto");

                    // 检查Fragment是否还活跃
                    if (!isFragmentActive.get()) {
                        return;
                    }

                    requireActivity().runOnUiThread(() -> {
                        // 再次检查状态和binding
                        if (isFragmentActive.get() && binding != null) {
                            binding.ivTitle.setText(hitokoto);
                        }
                    });
                }
            } catch (Exception e) {
                // 忽略线程中断异常
                if (!(e instanceof InterruptedException)) {
                    Log.e("SettingsFragment", "Error fetching hitokoto", e);
                }
            } finally {
                // Runs on every path, including the early return taken when the fragment has gone
                // inactive.
                if (connection != null) connection.disconnect();
            }
        });

        hitokotoThread.start();
    }

    // ============== 关于内容美化 ==============

    private CharSequence colorizeAbout(String raw) {
        // Strips one leading '#' from each marked line and colors the rest of that line red.
        // Example: "A\n#B\nC" becomes "A\nB\nC"; the cursor moves from 0 to 2 after "A", the span
        // covers [2,3) over "B", then the cursor moves to 4 for "C".
        if (raw == null || raw.isEmpty()) return "";
        StringBuilder cleanText = new StringBuilder();
        // The -1 limit keeps trailing empty lines, so both passes walk the same line list and the
        // cursor stays aligned with the cleaned text.
        String[] lines = raw.split("\\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String ln = lines[i];
            if (ln.startsWith("#")) cleanText.append(ln.substring(1));
            else cleanText.append(ln);
            if (i < lines.length - 1) cleanText.append('\n');
        }
        SpannableString sp = new SpannableString(cleanText.toString());
        int cursor = 0;
        for (String ln : lines) {
            int len = ln.length();
            int displayLen = ln.startsWith("#") ? len - 1 : len;
            if (ln.startsWith("#")) {
                int color = ContextCompat.getColor(requireContext(), R.color.red);
                sp.setSpan(new ForegroundColorSpan(color),
                        cursor, cursor + displayLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The +1 skips the newline. After the last line the cursor runs one past the end, but
            // it is not used again.
            cursor += displayLen + 1;
        }
        return sp;
    }

    /**
     * Uses the fetched "QQ" value, or the fixed fallback when web data has not arrived or lacks
     * the key. Any exception from QQTools becomes a toast.
     */
    private void addQQFriend() {
        try {
            String qq = webData.getOrDefault("QQ", "10000001");
            QQTools.jumpToQQ(requireContext(), qq);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "跳转QQ失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示清除数据对话框
     */
    private void showClearDataDialog() {
        try {
            // An empty option list ends here with a toast, so no dialog is built.
            List<SettingsUtils.ClearDataOption> options = SettingsUtils.getClearDataOptions();
            if (options.isEmpty()) {
                Toast.makeText(requireContext(), "没有可清除的数据", Toast.LENGTH_SHORT).show();
                return;
            }

            // 创建自定义对话框布局
            LinearLayout dialogLayout = new LinearLayout(requireContext());
            dialogLayout.setOrientation(LinearLayout.VERTICAL);
            dialogLayout.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

            // 添加标题
            TextView title = new TextView(requireContext());
            title.setText("选择要清除的数据");
            title.setTextSize(18);
            // The title color is resolved from the current theme's textColorPrimary rather than
            // fixed.
            TypedValue typedValue = new TypedValue();
            requireContext().getTheme().resolveAttribute(
                    android.R.attr.textColorPrimary, typedValue, true);
            title.setTextColor(typedValue.data);
            title.setPadding(0, 0, 0, dpToPx(16));
            dialogLayout.addView(title);

            // 添加复选框列表
            List<CheckBox> checkBoxes = new ArrayList<>();
            for (SettingsUtils.ClearDataOption option : options) {
                CheckBox checkBox = new CheckBox(requireContext());
                checkBox.setText(option.title );
                // The tag carries the option back to the positive-button handler, which rebuilds
                // the selection from the checked boxes.
                checkBox.setTag(option);
                checkBox.setPadding(0, dpToPx(8), 0, dpToPx(8));
                checkBoxes.add(checkBox);
                dialogLayout.addView(checkBox);

                // 异步计算并显示文件大小
                new Thread(() -> {
                    long size = SettingsUtils.calculateDirectorySize(option.path, option.type);
                    String sizeText = SettingsUtils.formatFileSize(size);
                    if (isFragmentActive.get() && getContext() != null) {
                        requireActivity().runOnUiThread(() -> {
                            if (isFragmentActive.get()) {
                                checkBox.setText(option.title + " - " + sizeText);
                            }
                        });
                    }
                }).start();
            }

            // 添加全选选项
            if (!checkBoxes.isEmpty()) {
                CheckBox selectAll = new CheckBox(requireContext());
                selectAll.setText("全选");
                selectAll.setPadding(0, dpToPx(16), 0, dpToPx(8));
                selectAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    for (CheckBox cb : checkBoxes) {
                        cb.setChecked(isChecked);
                    }
                });
                dialogLayout.addView(selectAll);
            }

            // 创建对话框
            NestedScrollView scrollView = new NestedScrollView(requireContext());
            scrollView.addView(dialogLayout);

            // Two-step flow. The first dialog collects the checked options, and an empty choice
            // only shows a toast. Otherwise a second dialog states the count, and only its confirm
            // button calls clearSelectedData.
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("清除数据")
                    .setView(scrollView)
                    .setPositiveButton("清除", (dialog, which) -> {
                        // 获取用户选择的选项
                        List<SettingsUtils.ClearDataOption> selectedOptions = new ArrayList<>();
                        for (CheckBox cb : checkBoxes) {
                            if (cb.isChecked()) {
                                selectedOptions.add((SettingsUtils.ClearDataOption) cb.getTag());
                            }
                        }

                        if (selectedOptions.isEmpty()) {
                            Toast.makeText(requireContext(), "请选择要清除的数据", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 确认清除
                        new MaterialAlertDialogBuilder(requireContext())
                                .setTitle("确认清除")
                                .setMessage("确定要清除选中的 " + selectedOptions.size() + " 项数据吗？此操作不可恢复！")
                                .setPositiveButton("确定", (d, w) -> {
                                    clearSelectedData(selectedOptions);
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    })
                    .setNegativeButton("取消", null)
                    .show();

        } catch (Exception e) {
            Log.e("SettingsFragment", "显示清除数据对话框失败", e);
            Toast.makeText(requireContext(), "显示清除数据对话框失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 清除选中的数据
     */
    private void clearSelectedData(List<SettingsUtils.ClearDataOption> options) {
        // SettingsUtils reports success and failure counts through the listener, and the result
        // shows only if the fragment is still active. The toast is chosen on failCount: 2
        // successes and 0 failures give the plain success text, while 2 and 1 give the mixed text.
        SettingsUtils.clearSelectedData(requireContext(), options, new SettingsUtils.OnClearDataListener() {
            @Override
            public void onClearComplete(int successCount, int failCount) {
                if (!isFragmentActive.get() || getContext() == null) {
                    return;
                }

                requireActivity().runOnUiThread(() -> {
                    if (failCount == 0) {
                        String message = "成功清除 " + successCount + " 项数据";
                        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                    } else {
                        String message = "清除完成: " + successCount + " 项成功, " + failCount + " 项失败";
                        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * 将dp转换为px
     */
    private int dpToPx(int dp) {
        // applyDimension multiplies dp by the display density, and the cast truncates. For
        // example, 16 dp at density 1.33 is 21.28, which becomes 21 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    // ============== 关于对话框：支持状态切换 ==============

    public static final int OPTION_LOG = 0;
    public static final int OPTION_DEFAULT_API = 1;
    public static final int OPTION_MODEL = 2;
    public static final int OPTION_DEFAULT_PROJECT = 3;
    public static final int OPTION_CUSTOM_PROJECT = 4;
    public static final int OPTION_CUSTOM_API = 5;

    private static final int STATE_ABOUT = 0;
    private static final int STATE_PRIVACY = 1;
    private int currentDialogState = STATE_ABOUT;

    /**
     * Assembles "<app name> 版本: <version>", a blank line, then the trimmed about.txt text or a
     * fallback line, and runs it through colorizeAbout so '#'-prefixed asset lines show red.
     * Padding values are raw pixels. The negative button opens the privacy dialog, which offers a
     * button back here.
     */
    private void showAboutDialog() {
        try {
            currentDialogState = STATE_ABOUT;

            String appName = getString(R.string.app_name);
            String aboutMessage = appName + " 版本: " + currentAppVersion;

            String txt = readAboutFileFromAssets();
            if (txt != null && !txt.isEmpty()) {
                aboutMessage += "\n\n" + txt;
            } else {
                aboutMessage += "\n\n暂无更多说明";
            }

            TextView tv = new TextView(requireContext());
            tv.setPadding(48, 24, 48, 24);
            // 美化着色
            tv.setText(colorizeAbout(aboutMessage));
            tv.setLineSpacing(1.2f, 1.0f);

            NestedScrollView scroll = new NestedScrollView(requireContext());
            scroll.addView(tv);

            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("关于")
                    .setView(scroll)
                    .setPositiveButton("确定", null)
                    .setNeutralButton("反馈交流", (d, w) -> {
                        joinQQGroup();
                    })
                    .setNegativeButton("隐私政策", (d, w) -> {
                        showPrivacyDialog();
                    })
                    .show();
        } catch (Exception e) {
            Log.e("SettingsFragment", "showAboutDialog", e);
        }
    }

    // ============== 隐私政策对话框 ==============

    private void showPrivacyDialog() {
        // Shows plain text without colorizing. A null or empty asset read is replaced by a message
        // naming the expected asset file.
        try {
            currentDialogState = STATE_PRIVACY;

            String privacyText = readPrivacyFileFromAssets();
            if (privacyText == null || privacyText.isEmpty()) {
                privacyText = "隐私政策文件加载失败，请确保assets/隐私政策.txt文件存在。";
            }

            TextView tv = new TextView(requireContext());
            tv.setPadding(48, 24, 48, 24);
            tv.setText(privacyText);
            tv.setLineSpacing(1.2f, 1.0f);

            NestedScrollView scroll = new NestedScrollView(requireContext());
            scroll.addView(tv);

            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle("隐私政策")
                    .setView(scroll)
                    .setPositiveButton("确定", null)
                    .setNegativeButton("版本信息", (d, w) -> {
                        showAboutDialog();
                    })
                    .show();
        } catch (Exception e) {
            Log.e("SettingsFragment", "showPrivacyDialog", e);
        }
    }

    /**
     * Same fallback scheme as addQQFriend, keyed on "QQ群".
     */
    private void joinQQGroup() {
        try {
            String qqGroup = webData.getOrDefault("QQ群", "10000002");
            QQTools.jumpToQQGroup(requireContext(), qqGroup);
        } catch (Exception e) {
            Toast.makeText(requireContext(), "跳转QQ群失败", Toast.LENGTH_SHORT).show();
        }
    }

    // 读取 assets/about.txt
    private String readAboutFileFromAssets() {
        // Reads with the default charset, joins lines with '\n' and trims the result, so leading
        // and trailing blank lines vanish. A missing file throws IOException, which is logged and
        // returned as null; the caller replaces null with fallback text.
        try {
            InputStream inputStream = requireContext().getAssets().open("about.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) stringBuilder.append(line).append("\n");
            reader.close();
            inputStream.close();
            return stringBuilder.toString().trim();
        } catch (IOException e) {
            Log.e("SettingsFragment", "Error reading about.txt from assets", e);
            return null;
        }
    }

    // 读取 assets/隐私政策.txt
    private String readPrivacyFileFromAssets() {
        // Same as the about reader, except the decoder is fixed to UTF-8.
        try {
            // 注意文件名必须是"隐私政策.txt"
            InputStream inputStream = requireContext().getAssets().open("隐私政策.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) stringBuilder.append(line).append("\n");
            reader.close();
            inputStream.close();
            return stringBuilder.toString().trim();
        } catch (IOException e) {
            Log.e("SettingsFragment", "Error reading 隐私政策.txt from assets", e);
            return null;
        }
    }

    /**
     * The flag is cleared before the binding is nulled, so threads finishing now see the fragment
     * as inactive first. The posted avatar and quote updates also test binding for null before
     * using it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 标记Fragment不再活跃
        isFragmentActive.set(false);

        // 中断Hitokoto线程
        if (hitokotoThread != null && hitokotoThread.isAlive()) {
            hitokotoThread.interrupt();
        }

        // 清空binding
        binding = null;
    }
}
