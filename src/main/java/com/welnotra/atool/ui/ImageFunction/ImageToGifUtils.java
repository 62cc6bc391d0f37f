/*
 * Builds a two-dialog flow that turns the selected images into one GIF. The first dialog sets
 * frame rate, loop count, output resolution, and a reorderable list that gives each image its own
 * display time. The second dialog picks between the palette and fast algorithms. The flow then
 * calls ImageToGif.generateGifFromImages with a callback that logs into the host ImageListFragment
 * and marks the single task finished. ImageDurationAdapter keeps its own list of
 * ImageDurationItem: drag moves reorder that list, seek bars change durations in place, and a copy
 * of the list is taken when the positive button is pressed. The whole batch yields one file, so
 * progress is tracked as a total of 1.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.welnotra.atool.R;
import com.welnotra.atool.ui.ImageListAdapter;
import com.welnotra.atool.ui.ImageListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 图片转GIF功能实现类 - 支持多种生成算法
 */
public class ImageToGifUtils {

    /**
     * 图片项数据类（带播放时间）
     */
    public static class ImageDurationItem {
        /**
         * This is the same object the adapter rows edit, so a seek bar change shows up in any list
         * that holds the item.
         */
        public ImageListAdapter.ImageItem imageItem;
        /**
         * Set in 10 ms steps by the row seek bar and starts at 100. Nothing in this class clamps
         * it.
         */
        public int duration; // 毫秒

        public ImageDurationItem(ImageListAdapter.ImageItem imageItem, int duration) {
            this.imageItem = imageItem;
            this.duration = duration;
        }
    }

    /**
     * 显示GIF生成配置对话框
     */
    public static void showGifConfigDialog(Fragment host, List<ImageListAdapter.ImageItem> selectedImages) {
        Context context = host.requireContext();

        // 创建自定义对话框视图
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_image_to_gif_config, null);
        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);
        Slider sliderFps = dialogView.findViewById(R.id.sliderFps);
        TextInputEditText etLoopCount = dialogView.findViewById(R.id.etLoopCount);
        TextInputEditText etResolution = dialogView.findViewById(R.id.etResolution);
        TextView tvFpsValue = dialogView.findViewById(R.id.tvFpsValue);

        // 获取第一张图片的尺寸作为默认分辨率
        String defaultResolution = "640x480"; // 默认值
        // Reads only the image header (inJustDecodeBounds) of the first image to fill in the
        // resolution, so no pixels are loaded. A 1920×1080 file gives "1920x1080". If decoding
        // fails or reports non-positive sizes, the fallback "640x480" is kept.
        if (!selectedImages.isEmpty()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(selectedImages.get(0).path, options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    defaultResolution = options.outWidth + "x" + options.outHeight;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 设置默认值
        sliderFps.setValue(10);
        etLoopCount.setText("0"); // 默认无限循环
        etResolution.setText(defaultResolution);
        tvFpsValue.setText("10 FPS");

        // 帧率滑块监听器
        sliderFps.addOnChangeListener((s, value, fromUser) -> {
            // "%.0f" rounds the slider value to whole frames: 12.0 shows as "12 FPS".
            tvFpsValue.setText(String.format("%.0f FPS", value));
        });

        // 创建适配器
        ImageDurationAdapter adapter = new ImageDurationAdapter(selectedImages, context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // 添加拖动功能
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Both positions are read at the moment of each drag step, so moveItem always
                // receives the current indices, even after earlier moves.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                adapter.moveItem(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // 不支持滑动删除
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        new MaterialAlertDialogBuilder(context)
                .setTitle("GIF生成设置")
                .setView(dialogView)
                .setPositiveButton("生成GIF", (dialog, which) -> {
                    // 获取配置参数
                    float fps = sliderFps.getValue();
                    // Stays 0 when the text is not a whole number. The start log treats 0 as
                    // infinite. Negative or other numbers are passed on as they are.
                    int loopCount = 0;
                    try {
                        loopCount = Integer.parseInt(etLoopCount.getText().toString());
                    } catch (NumberFormatException e) {
                        // 使用默认值
                    }
                    String resolution = etResolution.getText().toString().trim();

                    // 验证分辨率格式
                    if (!resolution.matches("\\d+x\\d+")) {
                        Toast.makeText(context, "分辨率格式错误，请使用 宽x高 格式", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A copy of the adapter's list in its current order, so later row changes do
                    // not reorder it. The ImageDurationItem objects inside are shared with the
                    // rows.
                    List<ImageDurationItem> durationItems = adapter.getDurationItems();

                    // Row deletion never removes the last item, so this list can only be empty
                    // when the original selection was empty.
                    if (durationItems.isEmpty()) {
                        Toast.makeText(context, "请至少选择一张图片", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 显示算法选择对话框
                    showAlgorithmSelectionDialog(host, durationItems, fps, loopCount, resolution);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 算法选择对话框
     */
    private static void showAlgorithmSelectionDialog(Fragment host, List<ImageDurationItem> durationItems,
                                                     float fps, int loopCount, String resolution) {
        Context context = host.requireContext();

        // 算法选项
        String[] algorithms = {"调色板优化算法", "快速生成算法"};

        new MaterialAlertDialogBuilder(context)
                .setTitle("选择生成算法")
                .setItems(algorithms, (dialog, which) -> {
                    // The order of the algorithms array sets the flag: index 0 (palette) gives
                    // true and index 1 (fast) gives false.
                    boolean usePalette = (which == 0);
                    startGifGeneration(host, durationItems, fps, loopCount, resolution, usePalette);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 开始GIF生成过程
     */
    private static void startGifGeneration(Fragment host, List<ImageDurationItem> durationItems,
                                           float fps, int loopCount, String resolution, boolean usePalette) {
        // Progress is reported only through ImageListFragment fields, so any other host returns
        // here without generating anything, even after both dialogs.
        if (!(host instanceof ImageListFragment)) return;

        ImageListFragment fragment = (ImageListFragment) host;

        // 初始化进度相关全局变量
        fragment.progressTotal = 1;
        fragment.progressCounter.set(0);
        fragment.processedImages.clear();
        fragment.successFiles.clear();

        // 显示进度对话框
        String algorithmName = usePalette ? "调色板优化算法" : "快速生成算法";
        fragment.showProgressDialog("使用" + algorithmName + "生成GIF中…");

        // 执行GIF生成
        ImageToGif.generateGifFromImages(
                fragment.requireContext(),
                durationItems,
                fps,
                loopCount,
                resolution,
                usePalette, // 传递算法选择
                new ImageToGif.GifGenerationCallback() {
                    @Override
                    public void onGifGenerationStarted() {
                        fragment.appendLog("开始生成GIF动画");
                        fragment.appendLog("目标分辨率: " + resolution);
                        fragment.appendLog("帧率: " + fps + " FPS");
                        fragment.appendLog("循环次数: " + (loopCount == 0 ? "无限" : loopCount));
                        fragment.appendLog("使用算法: " + algorithmName);
                        fragment.appendLog("每张图片显示时间由SeekBar控制");
                    }

                    @Override
                    public void onImageProcessed(String imageName, int current, int total) {
                        fragment.appendLog("处理图片: " + imageName + " (" + current + "/" + total + ")");
                    }

                    @Override
                    public void onGifGenerationSuccess(String outputPath) {
                        // The output path is recorded first, then the counter is set to the total
                        // so the progress dialog can be confirmed and closed.
                        fragment.successFiles.add(outputPath);
                        fragment.appendLog("GIF生成成功: " + outputPath);
                        // 唯一的任务已结束，确认按钮可关闭对话框
                        fragment.progressCounter.set(fragment.progressTotal);

                        // The dialog is checked before posting. Title, button text and
                        // cancelability are then changed on the UI thread, because this callback
                        // may not run on it.
                        if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                            fragment.getActivity().runOnUiThread(() -> {
                                fragment.progressDialog.setTitle("GIF生成完成");
                                if (fragment.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                                    fragment.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("确认");
                                }
                                fragment.progressDialog.setCancelable(true);
                            });
                        }

                        // Only the success path reloads the fragment's images, one second later
                        // through the fragment's handler.
                        fragment.refreshHandler.postDelayed(() -> fragment.loadImages(), 1000);
                    }

                    @Override
                    public void onGifGenerationFailed(String error) {
                        fragment.appendLog("GIF生成失败: " + error);
                        // Failure also fills the counter so the user can close the dialog. No
                        // reload is scheduled.
                        fragment.progressCounter.set(fragment.progressTotal);

                        if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                            fragment.getActivity().runOnUiThread(() -> {
                                fragment.progressDialog.setTitle("GIF生成失败");
                                if (fragment.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                                    fragment.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText("确认");
                                }
                                fragment.progressDialog.setCancelable(true);
                            });
                        }
                    }

                    @Override
                    public void onLog(String message) {
                        fragment.appendLog(message);
                    }

                    @Override
                    public void onTaskComplete() {
                        // 可选实现
                    }
                }
        );
    }

    /**
     * 图片时长适配器
     */
    static class ImageDurationAdapter extends RecyclerView.Adapter<ImageDurationAdapter.ViewHolder> {
        private final Context context; // 用于提示和切换到主线程
        private final List<ImageDurationItem> durationItems;

        /**
         * Keeps the selection order, and each image starts with a 100 ms display time, which shows
         * as progress 10 on its seek bar.
         */
        public ImageDurationAdapter(List<ImageListAdapter.ImageItem> imageItems, Context context) {
            this.context = context; // 保存Context引用
            this.durationItems = new ArrayList<>();
            for (int i = 0; i < imageItems.size(); i++) {
                ImageListAdapter.ImageItem originalItem = imageItems.get(i);
                // 默认每张图片显示100ms
                durationItems.add(new ImageDurationItem(originalItem, 100));
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_image_duration, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ImageDurationItem item = durationItems.get(position);
            holder.bind(item, position);
        }

        @Override
        public int getItemCount() {
            return durationItems.size();
        }

        /**
         * Returns a new list so the caller's order stays fixed when the user drags rows later.
         */
        public List<ImageDurationItem> getDurationItems() {
            return new ArrayList<>(durationItems);
        }

        /**
         * Moves an item by swapping neighbours one step at a time. Moving from 0 to 3 swaps (0,1),
         * (1,2), (2,3): the item ends at 3 and items 1 to 3 each shift up one. That matches what
         * notifyItemMoved tells the RecyclerView.
         */
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(durationItems, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(durationItems, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Out-of-range positions are ignored. The range refresh rebinds the rows from the removed
         * position onward, so their stored positions and drag-handle visibility update.
         */
        public void removeItem(int position) {
            if (position >= 0 && position < durationItems.size()) {
                durationItems.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, durationItems.size());
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivThumbnail;
            private final SeekBar seekDuration;
            private final TextView tvDurationValue;
            private final ImageButton btnDelete;
            private final ImageView ivDragHandle;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
                seekDuration = itemView.findViewById(R.id.seekDuration);
                tvDurationValue = itemView.findViewById(R.id.tvDurationValue);
                btnDelete = itemView.findViewById(R.id.btnDelete);
                ivDragHandle = itemView.findViewById(R.id.ivDragHandle);
            }

            /**
             * RecyclerView reuses rows, so every view state and listener is set again here for the
             * item being shown.
             */
            public void bind(ImageDurationItem item, int position) {
                // 加载缩略图
                loadThumbnail(item.imageItem.path, ivThumbnail);

                // 先移除复用视图上的旧监听器，避免改动上一个条目的时长
                seekDuration.setOnSeekBarChangeListener(null);
                // 设置SeekBar进度 (将毫秒转换为10ms为单位的值)
                seekDuration.setProgress(item.duration / 10);
                tvDurationValue.setText(item.duration + "ms");

                // SeekBar监听器
                seekDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // 将进度转换为毫秒值 (10ms为单位)
                        int duration = progress * 10;
                        item.duration = duration;
                        tvDurationValue.setText(duration + "ms");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // 删除按钮
                btnDelete.setOnClickListener(v -> {
                    // Uses the holder's position at click time, not the bound position, because
                    // that value can be stale after moves or deletions.
                    int currentPosition = getAdapterPosition();
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        if (durationItems.size() > 1) { // 保证至少有一张图片
                            removeItem(currentPosition);
                        } else {
                            // The stored constructor context is used because the toast is shown
                            // from inside a click handler on a row.
                            Toast.makeText(context, "至少需要保留一张图片", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // 更新拖动手柄可见性（当只有一张图片时隐藏拖动手柄）
                if (ivDragHandle != null) {
                    // Visibility is computed only at bind time, from the list size at that moment.
                    ivDragHandle.setVisibility(durationItems.size() > 1 ? View.VISIBLE : View.GONE);
                }
            }

            /**
             * The context is cast to Activity to post results back to the UI thread, so the
             * adapter must be built with an Activity context.
             */
            private void loadThumbnail(String imagePath, ImageView imageView) {
                // 记下这个视图现在要显示的图片，复用后旧线程的结果不再设置上去
                imageView.setTag(imagePath);
                // 使用线程加载缩略图
                new Thread(() -> {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes at one quarter of the width and height: a 4000×3000 image
                        // becomes about 1000×750.
                        options.inSampleSize = 4; // 缩放1/4大小以提高性能

                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                        if (bitmap != null) {
                            // 在主线程中更新UI
                            ((Activity) context).runOnUiThread(() -> {
                                if (imagePath.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                            });
                        } else {
                            // 使用默认图标
                            ((Activity) context).runOnUiThread(() -> {
                                // A null bitmap, for example from an unreadable path, falls back
                                // to the default icon, but only if the view still shows the same
                                // path.
                                if (imagePath.equals(imageView.getTag())) imageView.setImageResource(R.drawable.ic_image);
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // 使用默认图标
                        ((Activity) context).runOnUiThread(() -> {
                            if (imagePath.equals(imageView.getTag())) imageView.setImageResource(R.drawable.ic_image);
                        });
                    }
                }).start();
            }
        }
    }
}
