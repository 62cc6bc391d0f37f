package com.welnotra.atool.Preferences;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welnotra.atool.R;
import com.welnotra.atool.databinding.FragmentPreferencesBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle("偏好设置")
                .setView(binding.getRoot())
                .setPositiveButton("关闭", null)
                .create();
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
