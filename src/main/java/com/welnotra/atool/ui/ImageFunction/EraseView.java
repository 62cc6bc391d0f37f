/*
 * Shows an image fitted and centred in the view, records finger strokes in the image's own pixel
 * coordinates, and turns those strokes into translucent red dots on screen and a grey mask file of
 * the image's size. setImage must run first, because imageWidth and imageHeight drive the scale,
 * the offsets and the mask size. Touches append strokes, undo and redo move whole strokes between
 * the two lists, and writeMask rasterises whatever strokes remain. Points are stored in image
 * coordinates, so resizing the view changes only how they are drawn, not the mask.
 */
package com.welnotra.atool.ui.ImageFunction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * AI消除的涂抹视图：显示图片（居中适配），手指涂抹出要消除的区域（以原图像素坐标记录），支持撤销/重做/清除，
 * 并把涂抹区域写成与原图同尺寸的灰度遮罩（白色为消除区域）
 */
public class EraseView extends View {
    /** 一笔：原图坐标的点与画笔半径 */
    private static class Stroke {
        /**
         * Each entry is an {x, y} pair in image pixels, not view pixels.
         */
        final List<float[]> points = new ArrayList<>();
        float radius;
    }

    private final List<Stroke> strokes = new ArrayList<>();
    /**
     * Strokes removed by undo, newest last; a new touch-down empties it, so redo only replays
     * strokes undone since the last drawing.
     */
    private final List<Stroke> redoStrokes = new ArrayList<>();
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private int imageWidth, imageHeight;
    private float brushSize = 40; // 视图像素
    private Stroke current;

    public EraseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Half-transparent red keeps the image visible under the painted area.
        maskPaint.setColor(Color.argb(128, 255, 0, 0));
    }

    public void setImage(String path, int width, int height) {
        imageWidth = width;
        imageHeight = height;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes a smaller copy for display: a 4096-pixel long side gives 4096 / 2048 = 2, so
        // every second pixel. Drawing and touch mapping still use imageWidth and imageHeight, so
        // strokes stay in full-resolution pixels.
        options.inSampleSize = Math.max(1, Math.max(width, height) / 2048);
        bitmap = BitmapFactory.decodeFile(path, options);
        strokes.clear();
        redoStrokes.clear();
        invalidate();
    }

    public void setBrushSize(float size) {
        brushSize = size;
    }

    public boolean hasMask() {
        return !strokes.isEmpty();
    }

    public void undo() {
        if (!strokes.isEmpty()) redoStrokes.add(strokes.remove(strokes.size() - 1));
        invalidate();
    }

    public void redo() {
        if (!redoStrokes.isEmpty()) strokes.add(redoStrokes.remove(redoStrokes.size() - 1));
        invalidate();
    }

    public void clear() {
        strokes.clear();
        redoStrokes.clear();
        invalidate();
    }

    /** 原图在视图中的缩放比例（居中适配） */
    private float scale() {
        // Falls back to 1 before layout or without an image size, which avoids dividing by zero in
        // the touch mapping.
        if (imageWidth <= 0 || imageHeight <= 0 || getWidth() == 0) return 1;
        // Fit-inside scale: a 1000x2000 image in a 500x500 view gives min(0.5, 0.25) = 0.25.
        return Math.min(getWidth() / (float) imageWidth, getHeight() / (float) imageHeight);
    }

    private float offsetX() {
        // Centres the image; in the example above it is 250 wide, so the offset is (500 - 250) / 2
        // = 125.
        return (getWidth() - imageWidth * scale()) / 2;
    }

    private float offsetY() {
        return (getHeight() - imageHeight * scale()) / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Inverse of the drawing transform. Points outside the image are kept and later clipped by
        // fill.
        float x = (event.getX() - offsetX()) / scale();
        float y = (event.getY() - offsetY()) / scale();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke();
                // brushSize is a diameter in view pixels, so halving it and dividing by the scale
                // gives a radius in image pixels: 40 at scale 0.25 gives 80.
                current.radius = brushSize / 2 / scale();
                current.points.add(new float[]{x, y});
                strokes.add(current);
                redoStrokes.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) current.points.add(new float[]{x, y});
                break;
            case MotionEvent.ACTION_UP:
                current = null;
                // Reports the finished gesture as a click so click listeners and accessibility
                // events fire.
                performClick();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float s = scale(), ox = offsetX(), oy = offsetY();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, new RectF(ox, oy, ox + imageWidth * s, oy + imageHeight * s), null);
        }
        for (Stroke stroke : strokes) {
            for (float[] p : stroke.points) {
                // Each recorded point becomes a separate circle; fast moves can leave gaps on
                // screen, which writeMask closes by interpolation.
                canvas.drawCircle(ox + p[0] * s, oy + p[1] * s, stroke.radius * s, maskPaint);
            }
        }
    }

    /** 写出二进制PGM遮罩：每笔沿线段按半径铺圆 */
    public void writeMask(String file) throws IOException {
        // One byte per image pixel, row by row, all 0 (black) until strokes set 255.
        byte[] mask = new byte[imageWidth * imageHeight];
        for (Stroke stroke : strokes) {
            float[] prev = null;
            for (float[] p : stroke.points) {
                if (prev == null) {
                    fill(mask, p[0], p[1], stroke.radius);
                } else {
                    float dist = (float) Math.hypot(p[0] - prev[0], p[1] - prev[1]);
                    // Places stamps at most half a radius apart, and at least one pixel apart, so
                    // circles overlap: a 50-pixel segment with radius 20 gives 50 / 10 = 5 stamps.
                    int steps = Math.max(1, (int) (dist / Math.max(1, stroke.radius / 2)));
                    for (int i = 1; i <= steps; i++) {
                        // i starts at 1 because the previous point was already stamped.
                        fill(mask, prev[0] + (p[0] - prev[0]) * i / steps, prev[1] + (p[1] - prev[1]) * i / steps, stroke.radius);
                    }
                }
                prev = p;
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Binary PGM header (P5, width and height, maximum grey 255), followed directly by the
            // raw bytes.
            out.write(("P5\n" + imageWidth + " " + imageHeight + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            out.write(mask);
        }
    }

    private void fill(byte[] mask, float cx, float cy, float r) {
        // Scans only the circle's bounding box, clamped to the image so off-image strokes never
        // index outside the array.
        for (int y = Math.max(0, (int) (cy - r)); y <= Math.min(imageHeight - 1, (int) (cy + r)); y++) {
            for (int x = Math.max(0, (int) (cx - r)); x <= Math.min(imageWidth - 1, (int) (cx + r)); x++) {
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) mask[y * imageWidth + x] = (byte) 255;
            }
        }
    }
}
