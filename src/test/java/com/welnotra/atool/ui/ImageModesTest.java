/*
 * Runs the image list's editing modes end to end under Robolectric. Each test makes a small image
 * with ffmpeg lavfi filters and opens the list in one mode through ImageScreen. It then works that
 * mode's editor controls and waits for the output file to appear. Results are checked by probing
 * their size, or by decoding them to raw RGBA bytes and sampling pixels. TestMedia.reset runs
 * before every test, and the exact output counts that result waits for depend on it.
 */
package com.welnotra.atool.ui;

import static com.welnotra.atool.TestMedia.probe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.welnotra.atool.R;
import com.welnotra.atool.TestMedia;
import com.welnotra.atool.ui.ImageFunction.AiEraseObjectFragment;
import com.welnotra.atool.ui.ImageFunction.AiPhotoFragment;
import com.welnotra.atool.ui.ImageFunction.GeometricTransformationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageModesTest {

    @Before
    public void setUp() {
        TestMedia.reset();
    }

    /**
     * Limits the generated lavfi source to a single frame, so the output is one still image rather
     * than a stream.
     */
    private static File image(String name, String filter) {
        return TestMedia.make(name, "-f", "lavfi", "-i", filter, "-frames:v", "1");
    }

    /** Opens the mode's editor for the one image and waits for its screen. */
    private static View editor(ImageScreen s, String name, Class<?> type) {
        // Selects the one image and presses the list's action button, which opens the mode's
        // editor.
        s.run(name);
        // The editor must be the content fragment of the expected type and have a nonzero laid-out
        // width before touches and clicks are sent to it; the wait gives up after 10 s.
        ImageScreen.waitFor(() -> type.isInstance(s.shown()) && s.shown().getView() != null
                && s.shown().getView().getWidth() > 0, 10000);
        return s.shown().requireView();
    }

    /**
     * Waits up to 30 s for exactly count files matching action, sorts them by path and returns the
     * last one, so with count 1 it is the single output.
     */
    private static File result(String action, int count) {
        ImageScreen.waitFor(() -> TestMedia.outputs(action).length == count, 30000);
        File[] out = TestMedia.outputs(action);
        Arrays.sort(out);
        return out[count - 1];
    }

    private static int[] px(byte[] rgba, int width, int x, int y) {
        // Rows are tightly packed at 4 bytes per pixel. For example, x 63, y 31 in a 64-wide image
        // gives (31*64+63)*4 = 8188. Masking with 255 turns Java's signed bytes into 0..255.
        int i = (y * width + x) * 4;
        return new int[]{rgba[i] & 255, rgba[i + 1] & 255, rgba[i + 2] & 255, rgba[i + 3] & 255};
    }

    @Test
    public void geometricRotateSwapsSidesAndFlipMirrors() {
        // The canvas is 64x32 with a red left half and a blue right half. A rotation then shows as
        // swapped sides, and a horizontal flip moves the blue to the left.
        image("two.png", "color=red:s=64x32,drawbox=x=32:y=0:w=32:h=32:color=blue:t=fill");
        ImageScreen s = new ImageScreen(ImageListFragment.MODE_GEOMETRIC, 1);
        View v = editor(s, "two.png", GeometricTransformationFragment.class);

        // Picks the 90° option and JPEG output. A 64x32 source should probe as 32,64 after the
        // quarter turn.
        ImageScreen.withText(v, "90°").performClick();
        v.findViewById(R.id.rbJpg).performClick();
        v.findViewById(R.id.btnProcess).performClick();
        assertEquals("32,64", probe(result(".jpg", 1), "stream=width,height"));

        // Reset clears the rotation so only the flip applies. The output is then expected as .png,
        // not the earlier .jpg.
        v.findViewById(R.id.btnReset).performClick();
        ImageScreen.withText(v, "水平翻转").performClick();
        v.findViewById(R.id.btnProcess).performClick();
        byte[] flipped = ImageScreen.rgba(result(".png", 1));
        // 64*32*4 = 8192 bytes shows the flip kept the size. After the flip, top-left must be blue
        // (blue above 200, red below 50) and bottom-right must be red.
        assertEquals(64 * 32 * 4, flipped.length);
        assertTrue(Arrays.toString(px(flipped, 64, 0, 0)), px(flipped, 64, 0, 0)[2] > 200 && px(flipped, 64, 0, 0)[0] < 50);
        assertTrue(px(flipped, 64, 63, 31)[0] > 200 && px(flipped, 64, 63, 31)[2] < 50);

        // back in the list, both outputs are listed
        s.activity.getSupportFragmentManager().popBackStack();
        // The one source plus the two outputs makes three rows.
        s.waitImages(3);
    }

    @Test
    public void gifFramesBecomeNumberedPngsAndTwoImagesAreRefused() {
        // A 32x32 test pattern at 2 fps for 1.5 s, which the later assertion expects as exactly
        // three frames.
        TestMedia.make("anim.gif", "-f", "lavfi", "-i", "testsrc=s=32x32:r=2:d=1.5");
        image("b.png", "color=red:s=8x8");
        // This mode lists both images. Selecting both must bring up the one-image-only dialog
        // instead of starting work.
        ImageScreen s = new ImageScreen(ImageListFragment.MODE_GIF_FRAME_EXTRACTION, 2);
        s.run("anim.gif", "b.png");
        assertTrue(ImageScreen.dialog().findViewById(android.R.id.message) != null);
        assertEquals("该功能一次只能处理一张图片，请只选择一张",
                ((android.widget.TextView) ImageScreen.dialog().findViewById(android.R.id.message)).getText().toString());
        ImageScreen.ok();

        s.row("b.png").performClick(); // unselect
        s.list.requireView().findViewById(R.id.btnExtract).performClick();
        ImageScreen.ok(); // no time range: every frame
        // Polls the progress dialog until it reports the job finished; only then is the output
        // folder read.
        s.waitDone();
        // Extraction writes one directory named with this prefix. It holds zero-padded
        // frame_NNN.png files, and the third one is probed for codec and size.
        File[] dirs = TestMedia.outputs("GIF解帧_");
        assertEquals(1, dirs.length);
        String[] frames = dirs[0].list();
        Arrays.sort(frames);
        assertEquals("[frame_001.png, frame_002.png, frame_003.png]", Arrays.toString(frames));
        assertEquals("png,32,32", probe(new File(dirs[0], frames[2]), "stream=codec_name,width,height"));
    }

    @Test
    public void erasingPaintedSquareRemovesItsColour() {
        // A blue 64x64 image with a red 16x16 square at 24..40 in both axes, around the centre.
        image("sq.png", "color=blue:s=64x64,drawbox=x=24:y=24:w=16:h=16:color=red:t=fill");
        ImageScreen s = new ImageScreen(ImageListFragment.MODE_AI_ERASE_OBJECT, 1);
        View v = editor(s, "sq.png", AiEraseObjectFragment.class);
        ((SeekBar) v.findViewById(R.id.brushSizeSeekBar)).setProgress(200);
        // A single down/up tap at the centre of the erase view, with the brush at progress 200, is
        // expected to cover the whole square.
        View erase = v.findViewById(R.id.eraseView);
        float x = erase.getWidth() / 2f, y = erase.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The MotionEvent.obtain arguments are downTime, eventTime, action, x, y and metaState.
        // The up event is stamped 10 ms later at the same point.
        erase.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        erase.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        v.findViewById(R.id.btnProcess).performClick();

        byte[] out = ImageScreen.rgba(result("AI消除_", 1));
        assertEquals(64 * 64 * 4, out.length);
        // Every pixel must end up bluish, with red below 100 and blue above 150. A leftover of the
        // square, or damage outside it, fails with its coordinates and colour.
        for (int py = 0; py < 64; py++) {
            for (int pxl = 0; pxl < 64; pxl++) {
                int[] c = px(out, 64, pxl, py);
                assertTrue(pxl + "," + py + " " + Arrays.toString(c), c[0] < 100 && c[2] > 150);
            }
        }
    }

    @Test
    public void colourThresholdMakesChosenBackgroundTransparent() {
        // A pure green background around a red 16x16 square at 24..40.
        image("obj.png", "color=0x00FF00:s=64x64,drawbox=x=24:y=24:w=16:h=16:color=red:t=fill");
        ImageScreen s = new ImageScreen(ImageListFragment.MODE_AI_PHOTO_EDIT, 1);
        View v = editor(s, "obj.png", AiPhotoFragment.class);
        ((EditText) v.findViewById(R.id.etColorHex)).setText("#00FF00");
        ((SeekBar) v.findViewById(R.id.colorThresholdSeekBar)).setProgress(30);
        // Saves with the colour key set to the background green and the threshold at progress 30.
        v.findViewById(R.id.btnSave).performClick();

        File out = result("AI抠图_", 1);
        byte[] rgba = ImageScreen.rgba(out);
        // Both corners must be fully transparent (alpha 0). The centre at 32,32 lies inside the
        // square and must stay opaque red.
        assertEquals(0, px(rgba, 64, 0, 0)[3]);
        assertEquals(0, px(rgba, 64, 63, 63)[3]);
        int[] centre = px(rgba, 64, 32, 32);
        assertEquals(255, centre[3]);
        assertTrue(centre[0] > 200 && centre[1] < 50);
    }
}
