/*
 * Robolectric tests for model downloading and for AI enlargement of images and videos. Each test
 * starts from reset state with the app data folder removed. Downloads are driven through the
 * adapter's row views, and their outcome is read from the listener and from the rows' status text.
 * Enhancement runs through a reflective proxy callback that records either the output path or the
 * error. The output size is then checked with TestMedia.probe.
 */
package com.welnotra.atool.AI.SuperResolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotra.atool.MainActivity;
import com.welnotra.atool.R;
import com.welnotra.atool.TestMedia;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.ui.ImageFunction.AiImageEnhance;
import com.welnotra.atool.ui.ImageListAdapter.ImageItem;
import com.welnotra.atool.ui.VideoFunction.VideoAiEnhance;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AiSuperResolutionTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Clears TestMedia and deletes the app data folder so files left by earlier tests do not carry
     * over.
     */
    @Before
    public void reset() {
        TestMedia.reset();
        TestMedia.delete(new File(Host.STORAGE, "appdata"));
    }

    /** The model's row in the download list, as the download dialog shows it. */
    private static View row(AiModelDownloadAdapter adapter, String name, ListView parent) {
        // Finds the model by name and builds a fresh row for it with no reused view. A missing
        // model fails the test.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).name.equals(name)) return adapter.getView(i, null, parent);
        }
        throw new AssertionError(name + " not listed");
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.tvModelStatus)).getText().toString();
    }

    @Test
    public void servedModelsAreListedDownloadedAndChecked() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = new ListView(activity);
        AiModelDownloadAdapter adapter = new AiModelDownloadAdapter(activity, AiModelManager.getAvailableModels(app));
        // The model list offers exactly three models.
        assertEquals(3, adapter.getCount());
        AtomicReference<String> result = new AtomicReference<>();
        adapter.setDownloadListener(new AiModelManager.DownloadListener() {
            public void onSuccess() { result.set("ok"); }
            public void onError(String error) { result.set(error); }
            public void onProgress(int percentage) {}
            public void onLog(String log) {}
        });

        View x2 = row(adapter, "realesr-animevideov3-x2", list);
        assertEquals("未下载", status(x2));
        x2.findViewById(R.id.btnAction).performClick();
        // Blocks until the download listener has recorded either success or an error message.
        Host.waitFor(() -> result.get() != null, 20000);
        assertEquals("ok", result.get());
        assertEquals("下载完成", status(x2));

        // the x3 zip lacks the .param file; while it downloads, its row is reused for another model
        result.set(null);
        View x3 = row(adapter, "realesr-animevideov3-x3", list);
        x3.findViewById(R.id.btnAction).performClick();
        // Rebinds the x3 row to realesrgan-x4plus while x3 is still downloading. The enabled
        // button and later "未下载" status show that the reused row follows its new model, not the
        // download in progress.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).name.equals("realesrgan-x4plus")) adapter.getView(i, x3, list);
        }
        assertTrue(x3.findViewById(R.id.btnAction).isEnabled());
        Host.waitFor(() -> result.get() != null, 20000);
        assertEquals("模型文件不完整", result.get());
        assertEquals("未下载", status(x3));

        // A new adapter re-reads each model's state from disk: x2 downloaded, x3 left incomplete,
        // x4plus untouched.
        adapter = new AiModelDownloadAdapter(activity, AiModelManager.getAvailableModels(app));
        assertEquals("已下载", status(row(adapter, "realesr-animevideov3-x2", list)));
        assertEquals("文件不完整", status(row(adapter, "realesr-animevideov3-x3", list)));
        assertEquals("未下载", status(row(adapter, "realesrgan-x4plus", list)));
    }

    /**
     * Model info holding only a name. This is enough for the enhancement calls below.
     */
    private static AiModelManager.ModelInfo model(String name) throws Exception {
        return new AiModelManager.ModelInfo(new JSONObject().put("name", name));
    }

    /** A callback of the given interface that records success (the output path) or failure. */
    @SuppressWarnings("unchecked")
    private static <T> T callback(Class<T> type, AtomicReference<String> out, AtomicReference<String> error) {
        // The proxy implements any callback interface by method name. It stores the first argument
        // of onEnhancementSuccess or onEnhancementFailed and returns null for every call.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            if (m.getName().equals("onEnhancementSuccess")) out.set((String) args[0]);
            if (m.getName().equals("onEnhancementFailed")) error.set(String.valueOf(args[0]));
            return null;
        });
    }

    private File enhance(File png, int w, int h, String modelName) throws Exception {
        AtomicReference<String> out = new AtomicReference<>(), error = new AtomicReference<>();
        // Builds the item from the file and the given size, which the enhancement reads as the
        // input dimensions.
        ImageItem item = new ImageItem(1, png.getName(), png.getPath(), png.length(), 0, w, h);
        AiImageEnhance.enhanceImage(app, item, model(modelName), 128, 5, 2,
                callback(AiImageEnhance.AiEnhancementCallback.class, out, error));
        Host.waitFor(() -> out.get() != null || error.get() != null, 20000);
        // The recorded error text is the assertion message, so a failed enhancement shows why it
        // failed.
        assertNotNull(error.get(), out.get());
        return new File(out.get());
    }

    @Test
    public void imageIsEnlargedByTheModelsScale() throws Exception {
        File png = TestMedia.make("p.png", "-f", "lavfi", "-i", "testsrc=size=64x48", "-frames:v", "1");
        File out = enhance(png, 64, 48, "realesr-animevideov3-x2");
        // Output goes to the project folder and is named with a prefix, an eight-digit date, a
        // six-digit time and the source file name.
        assertEquals(TestMedia.PROJECT, out.getParentFile());
        assertTrue(out.getName().matches("AI修复_\\d{8}_\\d{6}_p\\.png"));
        // With the x2 model, 64x48 becomes 128x96.
        assertEquals("128,96", TestMedia.probe(out, "stream=width,height"));

        // above 512 the image is first brought down to fit 512x512, then enlarged
        File big = TestMedia.make("big.png", "-f", "lavfi", "-i", "testsrc=size=800x400", "-frames:v", "1");
        // 800x400 is first fitted into 512x512 as 512x256, and the x4 model then enlarges it to
        // 2048x1024.
        assertEquals("2048,1024", TestMedia.probe(enhance(big, 800, 400, "realesrgan-x4plus"), "stream=width,height"));
    }

    @Test
    public void videoIsEnlargedTwiceWithItsAudioKept() throws Exception {
        File clip = TestMedia.make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=96x64:rate=10:duration=1",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        AtomicReference<String> out = new AtomicReference<>(), error = new AtomicReference<>();
        VideoAiEnhance.enhanceVideo(app, clip, model("realesr-animevideov3-x2"), 128, 5, 2,
                callback(VideoAiEnhance.VideoEnhancementCallback.class, out, error));
        Host.waitFor(() -> out.get() != null || error.get() != null, 60000);
        assertNotNull(error.get(), out.get());
        String streams = TestMedia.probe(new File(out.get()), "stream=codec_type,width,height");
        // With the x2 model, the 96x64 clip must come out as 192x128 video and still contain an
        // audio stream.
        assertTrue(streams, streams.startsWith("video,192,128") && streams.contains("audio"));
    }
}
