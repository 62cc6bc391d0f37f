/*
 * Stores the file-list sort choice in the config under SortType and turns it into a Comparator.
 * The index of each entry in OPTIONS equals its constant, so a picker can save the chosen position
 * directly. Any type can be sorted by passing functions that read its name, date and size.
 */
package com.welnotra.atool.Utils;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.ToLongFunction;

/**
 * 文件排序方式，保存在配置文件的 SortType 键
 */
public class Sort {

    public static final int NAME_ASC = 0;
    public static final int NAME_DESC = 1;
    public static final int DATE_DESC = 2;
    public static final int DATE_ASC = 3;
    public static final int SIZE_DESC = 4;
    public static final int SIZE_ASC = 5;

    private static final String KEY = "SortType";
    private static final String[] OPTIONS = {
            "名称 (A→Z)", "名称 (Z→A)", "日期 (新→旧)", "日期 (旧→新)", "大小 (大→小)", "大小 (小→大)"
    };

    public static String[] getSortOptions() {
        // A copy is returned so callers cannot change the shared labels.
        return OPTIONS.clone();
    }

    public static int readSortType() {
        int type = GetProjectCatalogue.readConfig().optInt(KEY, DATE_DESC);
        // A missing or out-of-range stored value falls back to newest first.
        return type >= 0 && type < OPTIONS.length ? type : DATE_DESC;
    }

    public static void saveSortType(int sortType) {
        GetProjectCatalogue.writeConfig(KEY, sortType);
    }

    /** 列表按某种排序方式的比较器 */
    public static <T> Comparator<T> comparator(int sortType, Function<T, String> name,
                                               ToLongFunction<T> date, ToLongFunction<T> size) {
        // The name order ignores case and also breaks ties in every date and size order.
        // reversed() is applied before thenComparing, so ties stay A→Z even in descending orders:
        // two files with the same date sort "a.mp4" before "B.mp4".
        Comparator<T> byName = Comparator.comparing(name, String.CASE_INSENSITIVE_ORDER);
        switch (sortType) {
            case NAME_DESC:
                return byName.reversed();
            case DATE_DESC:
                return Comparator.comparingLong(date).reversed().thenComparing(byName);
            case DATE_ASC:
                return Comparator.comparingLong(date).thenComparing(byName);
            case SIZE_DESC:
                return Comparator.comparingLong(size).reversed().thenComparing(byName);
            case SIZE_ASC:
                return Comparator.comparingLong(size).thenComparing(byName);
            // NAME_ASC and any unknown value both use the plain name order.
            default:
                return byName;
        }
    }
}
