package com.welnotra.atool.ui;

/**
 * 图片列表的数据项（列表适配器本身由图片列表页提供）
 */
public class ImageListAdapter {

    public static class ImageItem {
        public long id;
        public String name;
        public String path;
        public long size;
        public long date; // 毫秒
        public int width;
        public int height;
        public boolean isSelected;

        public ImageItem(long id, String name, String path, long size, long date, int width, int height) {
            this.id = id;
            this.name = name;
            this.path = path;
            this.size = size;
            this.date = date;
            this.width = width;
            this.height = height;
        }
    }
}
