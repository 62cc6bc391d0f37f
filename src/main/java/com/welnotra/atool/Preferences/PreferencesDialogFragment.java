package com.welnotra.atool.Preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.welnotra.atool.MediaStore.Notice;
import com.welnotra.atool.R;
import com.welnotra.atool.Utils.AppUpdate;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.Utils.MediaFilter;
import com.welnotra.atool.Utils.Sort;
import com.welnotra.atool.databinding.FragmentPreferencesBinding;

import java.io.File;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 偏好设置对话框：主题、排序、输出目录、快捷界面、更新、通知、内存监控、API 文件、媒体过滤
 */
public class PreferencesDialogFragment extends DialogFragment {

    public static final String PREFS_NAME = "theme_prefs";
    public static final String THEME_KEY = "current_theme";
    public static final String DEFAULT_THEME = "Indigo";

    // 主题名 -> 样式，顺序即选择器里的顺序
    public static final Map<String, Integer> THEME_MAP;
    // 主题名 -> 选择器里的色块
    private static final Map<String, Integer> THEME_COLORS = new LinkedHashMap<>();

    static {
        Map<String, Integer> m = new LinkedHashMap<>();
        addTheme(m, "Amber", R.style.AppTheme_Amber, R.color.theme_amber);
        addTheme(m, "Black", R.style.AppTheme_Black, R.color.theme_black);
        addTheme(m, "Blue", R.style.AppTheme_Blue, R.color.theme_blue);
        addTheme(m, "BlueGrey", R.style.AppTheme_BlueGrey, R.color.theme_blue_grey);
        addTheme(m, "Brown", R.style.AppTheme_Brown, R.color.theme_brown);
        addTheme(m, "Coral", R.style.AppTheme_Coral, R.color.theme_coral);
        addTheme(m, "Cyan", R.style.AppTheme_Cyan, R.color.theme_cyan);
        addTheme(m, "DeepOrange", R.style.AppTheme_DeepOrange, R.color.theme_deep_orange);
        addTheme(m, "DeepPurple", R.style.AppTheme_DeepPurple, R.color.theme_deep_purple);
        addTheme(m, "Green", R.style.AppTheme_Green, R.color.theme_green);
        addTheme(m, "Grey", R.style.AppTheme_Grey, R.color.theme_grey);
        addTheme(m, "Indigo", R.style.AppTheme_Indigo, R.color.theme_indigo);
        addTheme(m, "Lavender", R.style.AppTheme_Lavender, R.color.theme_lavender);
        addTheme(m, "LightBlue", R.style.AppTheme_LightBlue, R.color.theme_light_blue);
        addTheme(m, "LightGreen", R.style.AppTheme_LightGreen, R.color.theme_light_green);
        addTheme(m, "Lime", R.style.AppTheme_Lime, R.color.theme_lime);
        addTheme(m, "Mint", R.style.AppTheme_Mint, R.color.theme_mint);
        addTheme(m, "Olive", R.style.AppTheme_Olive, R.color.theme_olive);
        addTheme(m, "Orange", R.style.AppTheme_Orange, R.color.theme_orange);
        addTheme(m, "Pink", R.style.AppTheme_Pink, R.color.theme_pink);
        addTheme(m, "Purple", R.style.AppTheme_Purple, R.color.theme_purple);
        addTheme(m, "Red", R.style.AppTheme_Red, R.color.theme_red);
        addTheme(m, "Teal", R.style.AppTheme_Teal, R.color.theme_teal);
        addTheme(m, "Yellow", R.style.AppTheme_Yellow, R.color.theme_yellow);
        THEME_MAP = Collections.unmodifiableMap(m);
    }

    private static void addTheme(Map<String, Integer> m, String name, int style, int color) {
        m.put(name, style);
        THEME_COLORS.put(name, color);
    }

    private FragmentPreferencesBinding binding;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        binding = FragmentPreferencesBinding.inflate(LayoutInflater.from(requireContext()));
        binding.cardChangeTheme.setOnClickListener(v -> showThemePicker());
        setupSortCard();
        setupOutputCard();
        setupQuickInterfaceCard();
        setupApiFileCard();
        // 开关：配置文件中的 1 / 0
        bindSwitch(binding.switchAutoAppUpdate, "AppUpdate", 0);
        binding.cardCheckUpdate.setOnClickListener(v -> AppUpdate.checkForUpdate(requireActivity()));
        bindSwitch(binding.switchAutoNotify, Notice.KEY_AUTO_NOTIFY, 1);
        bindSwitch(binding.switchMemoryMonitor, MemoryFloat.KEY, 0);
        binding.switchMemoryMonitor.setOnClickListener(v -> MemoryFloat.apply(requireActivity()));
        bindSwitch(binding.switchAudioFilter, MediaFilter.AUDIO, 0);
        bindSwitch(binding.switchImageFilter, MediaFilter.IMAGE, 0);
        bindSwitch(binding.switchVideoFilter, MediaFilter.VIDEO, 0);
        bindSwitch(binding.switchDataFilter, MediaFilter.DATA, 0);
        setupFilterEditor(binding.cardEditAudioFilter, binding.btnEditAudioFilter, MediaFilter.AUDIO, "音频过滤关键词");
        setupFilterEditor(binding.cardEditImageFilter, binding.btnEditImageFilter, MediaFilter.IMAGE, "图片过滤关键词");
        setupFilterEditor(binding.cardEditVideoFilter, binding.btnEditVideoFilter, MediaFilter.VIDEO, "视频过滤关键词");
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle("偏好设置")
                .setView(binding.getRoot())
                .setPositiveButton("关闭", null)
                .create();
    }

    private void bindSwitch(MaterialSwitch sw, String key, int def) {
        sw.setChecked(GetProjectCatalogue.readConfig().optInt(key, def) == 1);
        sw.setOnCheckedChangeListener((b, checked) -> GetProjectCatalogue.writeConfig(key, checked ? 1 : 0));
    }

    // 文件排序：列表按此排序打开
    private void setupSortCard() {
        String[] options = Sort.getSortOptions();
        binding.tvSortType.setText(options[Sort.readSortType()]);
        binding.cardFileSort.setOnClickListener(v -> new MaterialAlertDialogBuilder(requireContext())
                .setTitle("文件排序")
                .setSingleChoiceItems(options, Sort.readSortType(), (d, which) -> {
                    Sort.saveSortType(which);
                    binding.tvSortType.setText(options[which]);
                    d.dismiss();
                })
                .show());
    }

    // 媒体输出目录：空目录或不可写的目录不接受
    private void setupOutputCard() {
        binding.tvMediaOutputPath.setText(GetProjectCatalogue.getProjectDirectory());
        binding.cardMediaOutput.setOnClickListener(v -> showInputDialog("媒体输出目录",
                GetProjectCatalogue.getProjectDirectory(), text -> {
                    String path = text.trim();
                    File dir = new File(path);
                    if (path.isEmpty()) {
                        Toast.makeText(requireContext(), "目录不能为空", Toast.LENGTH_SHORT).show();
                    } else if (!(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
                        Toast.makeText(requireContext(), "目录不可写: " + path, Toast.LENGTH_SHORT).show();
                    } else {
                        GetProjectCatalogue.writeConfig(GetProjectCatalogue.KEY_PROJECT_DIR, path);
                        binding.tvMediaOutputPath.setText(path);
                        Toast.makeText(requireContext(), "输出目录已设置", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    // 快捷界面：QuickInterface 为 1 时功能区折叠
    private void setupQuickInterfaceCard() {
        String[] options = {"展开", "折叠"};
        int current = GetProjectCatalogue.readConfig().optInt("QuickInterface", 0) == 1 ? 1 : 0;
        binding.tvQuickInterface.setText(options[current]);
        binding.cardQuickInterface.setOnClickListener(v -> new MaterialAlertDialogBuilder(requireContext())
                .setTitle("快捷界面")
                .setSingleChoiceItems(options, GetProjectCatalogue.readConfig().optInt("QuickInterface", 0) == 1 ? 1 : 0,
                        (d, which) -> {
                            GetProjectCatalogue.writeConfig("QuickInterface", which);
                            binding.tvQuickInterface.setText(options[which]);
                            d.dismiss();
                        })
                .show());
    }

    // API 文件路径：目前只保存
    private void setupApiFileCard() {
        String path = GetProjectCatalogue.readConfig().optString("ApiFilePath", "");
        binding.tvApiFilePath.setText(path.isEmpty() ? "未设置" : path);
        binding.cardApiFile.setOnClickListener(v -> showInputDialog("API 文件路径",
                GetProjectCatalogue.readConfig().optString("ApiFilePath", ""), text -> {
                    GetProjectCatalogue.writeConfig("ApiFilePath", text.trim());
                    binding.tvApiFilePath.setText(text.trim().isEmpty() ? "未设置" : text.trim());
                }));
    }

    // 过滤关键词：每行一个
    private void setupFilterEditor(View card, View button, String type, String title) {
        View.OnClickListener edit = v -> showInputDialog(title + "（每行一个）", MediaFilter.readKeywords(type),
                text -> MediaFilter.saveKeywords(type, text));
        card.setOnClickListener(edit);
        button.setOnClickListener(edit);
    }

    private void showInputDialog(String title, String text, Consumer<String> onOk) {
        EditText input = new EditText(requireContext());
        input.setText(text);
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(title)
                .setView(input)
                .setPositiveButton("确定", (d, w) -> onOk.accept(input.getText().toString()))
                .setNegativeButton("取消", null)
                .show();
    }

    // 主题选择：保存主题名并重建界面
    private void showThemePicker() {
        Context ctx = requireContext();
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_theme_picker, null);
        RecyclerView recycler = view.findViewById(R.id.theme_recycler);
        recycler.setLayoutManager(new GridLayoutManager(ctx, 4));
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String current = sp.getString(THEME_KEY, DEFAULT_THEME);
        AlertDialog dialog = new MaterialAlertDialogBuilder(ctx)
                .setTitle("选择主题（当前：" + current + "）")
                .setView(view)
                .setNegativeButton("取消", null)
                .create();
        List<String> names = new ArrayList<>(THEME_MAP.keySet());
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme_color, parent, false);
                return new RecyclerView.ViewHolder(item) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                String name = names.get(position);
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(ContextCompat.getColor(ctx, THEME_COLORS.get(name)));
                holder.itemView.findViewById(R.id.color_circle).setBackground(circle);
                ((TextView) holder.itemView.findViewById(R.id.color_name)).setText(name);
                holder.itemView.setOnClickListener(v -> {
                    sp.edit().putString(THEME_KEY, name).apply();
                    android.app.Activity activity = requireActivity();
                    dialog.dismiss();
                    dismiss();
                    activity.recreate();
                });
            }

            @Override
            public int getItemCount() {
                return names.size();
            }
        });
        dialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }
}
