package com.welnotra.atool.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * 媒体过滤（偏好设置中的音频 / 图片 / 视频 / Android/data 过滤），保存在配置文件中；
 * 三个列表加载时对每个文件调用 isFiltered，返回 true 的不显示
 */
public class MediaFilter {

    /** 过滤类型，对应配置文件中的开关键；关键词列表键为 类型 + "Keywords" */
    public static final String AUDIO = "AudioFilter";
    public static final String IMAGE = "ImageFilter";
    public static final String VIDEO = "VideoFilter";
    /** Android/data 过滤开关键 */
    public static final String DATA = "DataFilter";

    /** 列表应当跳过此文件时返回 true：开启的该类关键词出现在路径中，或开启 Android/data 过滤且文件在其下 */
    public static boolean isFiltered(String type, String path) {
        if (path == null) return false;
        JSONObject config = GetProjectCatalogue.readConfig();
        String lower = path.toLowerCase(Locale.ROOT);
        if (config.optInt(DATA, 0) == 1 && lower.contains("/android/data/")) return true;
        if (config.optInt(type, 0) != 1) return false;
        JSONArray keywords = config.optJSONArray(type + "Keywords");
        for (int i = 0; keywords != null && i < keywords.length(); i++) {
            String k = keywords.optString(i).trim().toLowerCase(Locale.ROOT);
            if (!k.isEmpty() && lower.contains(k)) return true;
        }
        return false;
    }

    /** 关键词（每行一个），供编辑对话框显示 */
    public static String readKeywords(String type) {
        JSONArray keywords = GetProjectCatalogue.readConfig().optJSONArray(type + "Keywords");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; keywords != null && i < keywords.length(); i++) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(keywords.optString(i));
        }
        return sb.toString();
    }

    /** 保存关键词：每行一个，忽略空行 */
    public static void saveKeywords(String type, String text) {
        JSONArray keywords = new JSONArray();
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) keywords.put(line.trim());
        }
        GetProjectCatalogue.writeConfig(type + "Keywords", keywords);
    }
}
