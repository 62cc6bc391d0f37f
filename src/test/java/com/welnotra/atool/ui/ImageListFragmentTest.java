/*
 * Runs the image list screen through ImageScreen for batch format conversion, images to GIF, AI
 * enhancement with a model download, and the row menu's rename, properties and delete. Each test
 * makes small images with ffmpeg's lavfi sources, drives the screen's dialogs with ImageScreen.ok
 * and choose, and checks outputs with TestMedia.probe. setUp also deletes the appdata folder, so
 * every AI test first meets the no-model path and downloads a model.
 */
package com.welnotra.atool.ui;

import static com.welnotra.atool.TestMedia.probe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.R;
import com.welnotra.atool.AI.SuperResolution.AiModelManager;
import com.welnotra.atool.TestMedia;
import com.welnotra.atool.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageListFragmentTest {

    @Before
    public void setUp() {
        TestMedia.reset();
        TestMedia.delete(new File(Host.STORAGE, "appdata")); // downloaded AI models
    }

    static File png(String name, String colour) {
        // One frame of a 64x48 solid colour.
        return TestMedia.make(name, "-f", "lavfi", "-i", "color=" + colour + ":s=64x48", "-frames:v", "1");
    }

    @Test
    public void convertsTwoPngsToJpgAndWebpInOneBatch() {
        png("a.png", "red");
        png("b.png", "blue");
        ImageScreen s = new ImageScreen(ImageListFragment.MODE_CONVERT, 2);
        s.run("a.png", "b.png");
        // Each pair is the chosen extension and the codec probe should report; JPG is written by
        // the mjpeg encoder.
        for (String[] f : new String[][]{{"jpg", "mjpeg"}, {"webp", "webp"}}) {
            ImageScreen.choose(f[0]);
            s.waitDone();
            File[] out = TestMedia.outputs("." + f[0]);
            assertEquals(2, out.length);
            for (File o : out) {
                assertTrue(o.getName(), o.getName().matches("格式转换_\\d{8}_\\d{6}_[ab]\\." + f[0]));
                // probe joins the entries with commas; the 64x48 size must be kept.
                assertEquals(f[1] + ",64,48", probe(o, "stream=codec_name,width,height"));
            }
            ImageScreen.ok();
            // The list grows as outputs are added: 2 PNGs + 2 JPGs = 4, then + 2 WebPs = 6.
            s.waitImages(f[0].equals("jpg") ? 4 : 6); // the outputs come back into the list
            // Pressing the action button again starts the second batch, on WebP.
            s.list.requireView().findViewById(R.id.btnExtract).performClick(); // the PNGs stay selected
        }
    }

    @Test
    public void threeImagesMakeGifWithTheirOwnDelays() throws Exception {
        png("a.png", "red");
        png("b.png", "green");
        png("c.png", "blue");
        ImageScreen s = new ImageScreen(ImageListFragment.MODE_TO_GIF, 3);
        s.run("a.png", "b.png", "c.png");
        RecyclerView rows = ImageScreen.dialog().findViewById(R.id.recyclerView);
        // Measure and layout at 1000x1000 create the row views; without them
        // findViewHolderForAdapterPosition returns null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 1000);
        // With 10 ms steps, 20, 30 and 50 become 200, 300 and 500 ms per frame.
        int[] steps = {20, 30, 50}; // 10 ms each
        for (int i = 0; i < 3; i++) {
            ((SeekBar) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.seekDuration)).setProgress(steps[i]);
        }
        ((EditText) ImageScreen.dialog().findViewById(R.id.etResolution)).setText("32x24");
        ImageScreen.ok();
        ImageScreen.choose("调色板优化算法");
        s.waitDone();
        File gif = TestMedia.outputs(".gif")[0];
        assertEquals("gif,32,24", probe(gif, "stream=codec_name,width,height"));
        // The per-packet durations match the three bars in row order.
        assertEquals("0.200000\n0.300000\n0.500000", probe(gif, "packet=duration_time"));
        // one palette for the whole GIF still gives each frame its own colour
        byte[] rgb = java.nio.file.Files.readAllBytes(
                TestMedia.make("frames.rgb", "-i", gif.getPath(), "-f", "rawvideo", "-pix_fmt", "rgb24").toPath());
        // the frames follow the selection order: red, green and blue each show in one frame, in any order
        java.util.List<Integer> strong = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            int channels = 0;
            // Each frame of 32*24*3 bytes is read at its first pixel; bit c is set when channel c
            // exceeds 100, so pure red, green and blue give 1, 2 and 4.
            for (int c = 0; c < 3; c++) if ((rgb[i * 32 * 24 * 3 + c] & 0xff) > 100) channels |= 1 << c;
            strong.add(channels);
        }
        java.util.Collections.sort(strong);
        // Sorted, the masks must be 1, 2, 4: each frame shows a different primary.
        assertEquals(java.util.Arrays.asList(1, 2, 4), strong);
    }

    /** No model yet: opens the download dialog and starts the realesr-animevideov3-x2 download. */
    private static void downloadModel() {
        ImageScreen.ok(); // 未找到AI模型 → 下载模型
        ListView models = ImageScreen.dialog().findViewById(R.id.listViewModels);
        // The model list fills later, so the adapter is awaited for up to 20 s.
        ImageScreen.waitFor(() -> models.getAdapter() != null, 20000);
        for (int i = 0; i < models.getAdapter().getCount(); i++) {
            if (((AiModelManager.ModelInfo) models.getAdapter().getItem(i)).name.equals("realesr-animevideov3-x2")) {
                // A fresh row is built for the matching model, and its action button starts that
                // download.
                models.getAdapter().getView(i, null, models).findViewById(R.id.btnAction).performClick();
            }
        }
    }

    @Test
    public void aiEnhanceDoublesImageAfterDownloadingModel() {
        TestMedia.make("small.png", "-f", "lavfi", "-i", "testsrc=size=64x64", "-frames:v", "1");
        ImageScreen s = new ImageScreen(ImageListFragment.MODE_AI_ENHANCE, 1);
        s.run("small.png");
        downloadModel();
        ImageScreen.waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()), 30000);
        ImageScreen.ok(); // 关闭 → the model choice opens again, now with the downloaded model
        ImageScreen.waitFor(() -> ImageScreen.dialog().findViewById(R.id.radioGroupModel) != null, 5000);
        RadioGroup group = ImageScreen.dialog().findViewById(R.id.radioGroupModel);
        // Only the downloaded model is offered.
        assertEquals(1, group.getChildCount());
        ImageScreen.ok(); // 开始修复
        s.waitDone();
        File out = TestMedia.outputs("AI修复_")[0];
        // 64x64 becomes 128x128, written as PNG.
        assertEquals("png,128,128", probe(out, "stream=codec_name,width,height"));
        ImageScreen.waitFor(() -> String.valueOf(((TextView) s.list.progressDialog.findViewById(androidx.appcompat.R.id.alertTitle))
                .getText()).startsWith("AI修复完成 - "), 5000);
        // The list now holds the source and its output.
        s.waitImages(2);
    }

    @Test
    public void modelDownloadAndEnhanceStillFinishWhenTheListIsLeft() {
        // 1200x900 is large enough that a size-limit choice appears before enhancement starts.
        TestMedia.make("big.png", "-f", "lavfi", "-i", "testsrc=size=1200x900", "-frames:v", "1");
        ImageScreen s = new ImageScreen(ImageListFragment.MODE_AI_ENHANCE, 1);
        s.run("big.png");
        downloadModel();
        s.activity.getSupportFragmentManager().popBackStackImmediate(); // the list is left while it downloads
        ImageScreen.waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()), 30000);

        // A second screen, opened after the download, finds the model already present.
        ImageScreen again = new ImageScreen(ImageListFragment.MODE_AI_ENHANCE, 1);
        again.run("big.png");
        ImageScreen.ok(); // 尺寸限制 → 安全处理
        ImageScreen.ok(); // 开始修复, and the list is left at once
        again.activity.getSupportFragmentManager().popBackStackImmediate();
        // successFiles is still counted on the popped list, showing the job ran to the end after
        // the screen was left.
        ImageScreen.waitFor(() -> again.list.successFiles.size() == 1, 30000);
        assertEquals(1, TestMedia.outputs("AI修复_").length);
    }

    /**
     * A long press opens the row's PopupMenu; the chosen item is passed straight to its click
     * listener.
     */
    private void menu(ImageScreen s, String name, int item) {
        s.row(name).performLongClick();
        android.widget.PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
        ImageScreen.waitFor(() -> true, 0);
    }

    @Test
    public void renamePropertiesAndDelete() {
        File a = png("a.png", "red");
        ImageScreen s = new ImageScreen(ImageListFragment.MODE_CONVERT, 1);
        menu(s, "a.png", R.id.menu_rename);
        ((EditText) ImageScreen.dialog().findViewById(R.id.etFileName)).setText("z");
        ImageScreen.ok();
        // The new name takes "z" and keeps the original extension.
        File z = new File(a.getParent(), "z.png");
        assertTrue(z.exists());
        assertFalse(a.exists());
        // The list must show a single row, now named z.png.
        ImageScreen.waitFor(() -> s.adapter().getItemCount() == 1 && s.adapter().getFilteredList().get(0).name.equals("z.png"), 5000);

        menu(s, "z.png", R.id.menu_properties);
        // The properties dialog writes the size with a multiplication sign and spaces.
        assertEquals("64 × 48", ((TextView) ImageScreen.dialog().findViewById(R.id.tvResolution)).getText().toString());
        assertEquals(z.getPath(), ((TextView) ImageScreen.dialog().findViewById(R.id.tvFilePath)).getText().toString());
        ImageScreen.ok();

        menu(s, "z.png", R.id.menu_delete);
        // Confirms the delete dialog; the file is gone and the list empties.
        ImageScreen.ok();
        assertFalse(z.exists());
        s.waitImages(0);
    }
}
