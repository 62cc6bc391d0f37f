/*
 * Builds per-list path filters from the config that GetProjectCatalogue reads, and loads and saves
 * the keyword arrays for the keyword editor. Callers take one predicate from of() per list load
 * and test each path with it, so keyword or switch changes only show up on the next load. Keywords
 * are stored as a JSON array under the type key plus "Keywords".
 */
package com.welnotra.atool.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * 媒体过滤（偏好设置中的音频 / 图片 / 视频 / Android/data 过滤），保存在配置文件中；
 * 三个列表每次加载取一次 of(类型)，对每个文件判断，返回 true 的不显示
 */
public class MediaFilter {

    /** 过滤类型，对应配置文件中的开关键；关键词列表键为 类型 + "Keywords" */
    public static final String AUDIO = "AudioFilter";
    public static final String IMAGE = "ImageFilter";
    public static final String VIDEO = "VideoFilter";
    /** Android/data 过滤开关键 */
    public static final String DATA = "DataFilter";

    /**
     * 某类列表的过滤条件：读一次配置，对每个文件返回 true 的不显示（开启的该类关键词出现在路径中，
     * 或开启 Android/data 过滤且文件在其下）
     */
    public static Predicate<String> of(String type) {
        JSONObject config = GetProjectCatalogue.readConfig();
        boolean data = config.optInt(DATA, 0) == 1;
        List<String> words = new ArrayList<>();
        // The keyword array is read only when this type's switch is 1; otherwise words stays empty
        // and only the data rule can hide files.
        JSONArray keywords = config.optInt(type, 0) == 1 ? config.optJSONArray(type + "Keywords") : null;
        for (int i = 0; keywords != null && i < keywords.length(); i++) {
            // Keywords and paths are both lowercased with Locale.ROOT, so matching is a
            // case-insensitive substring test: keyword "Cache" hides "/sdcard/x/cache/a.mp3".
            String k = keywords.optString(i).trim().toLowerCase(Locale.ROOT);
            if (!k.isEmpty()) words.add(k);
        }
        return path -> {
            // A null path is never hidden.
            if (path == null) return false;
            String lower = path.toLowerCase(Locale.ROOT);
            if (data && lower.contains("/android/data/")) return true;
            for (String k : words) {
                if (lower.contains(k)) return true;
            }
            return false;
        };
    }

    /** 关键词（每行一个），供编辑对话框显示 */
    public static String readKeywords(String type) {
        JSONArray keywords = GetProjectCatalogue.readConfig().optJSONArray(type + "Keywords");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; keywords != null && i < keywords.length(); i++) {
            // A newline goes only between entries, so a missing or empty array yields "".
            if (sb.length() > 0) sb.append('\n');
            sb.append(keywords.optString(i));
        }
        return sb.toString();
    }

    /** 保存关键词：每行一个，忽略空行 */
    public static void saveKeywords(String type, String text) {
        JSONArray keywords = new JSONArray();
        for (String line : text.split("\n")) {
            // Each line is trimmed before it is stored, and blank lines are dropped, so empty text
            // stores an empty array.
            if (!line.trim().isEmpty()) keywords.put(line.trim());
        }
        GetProjectCatalogue.writeConfig(type + "Keywords", keywords);
    }
}
