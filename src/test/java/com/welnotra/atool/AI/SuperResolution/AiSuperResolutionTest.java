package com.welnotra.atool.AI.SuperResolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welnotra.atool.TestMedia;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.ui.ImageFunction.AiImageEnhance;
import com.welnotra.atool.ui.ImageListAdapter.ImageItem;
import com.welnotra.atool.ui.VideoFunction.VideoAiEnhance;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AiSuperResolutionTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        TestMedia.reset();
        TestMedia.delete(new File(Host.STORAGE, "appdata"));
    }

    private static AiModelManager.ModelInfo find(List<AiModelManager.ModelInfo> models, String name) {
        for (AiModelManager.ModelInfo m : models) if (m.name.equals(name)) return m;
        throw new AssertionError(name + " not listed");
    }

    /** Downloads the model and returns the listener's outcome: "ok" or the error. */
    private String download(AiModelManager.ModelInfo model) {
        AtomicReference<String> result = new AtomicReference<>();
        AiModelManager.downloadModel(app, model, new AiModelManager.DownloadListener() {
            public void onSuccess() { result.set("ok"); }
            public void onError(String error) { result.set(error); }
            public void onProgress(int percentage) {}
            public void onLog(String log) {}
        });
        Host.waitFor(() -> result.get() != null, 20000);
        return result.get();
    }

    @Test
    public void servedModelsAreListedDownloadedAndChecked() {
        List<AiModelManager.ModelInfo> models = AiModelManager.getAvailableModels(app);
        assertEquals(3, models.size());
        AiModelManager.ModelInfo x2 = find(models, "realesr-animevideov3-x2");
        assertFalse(x2.isDownloaded);
        assertEquals("ok", download(x2));
        assertEquals("模型文件不完整", download(find(models, "realesr-animevideov3-x3")));

        models = AiModelManager.getAvailableModels(app);
        assertTrue(find(models, "realesr-animevideov3-x2").isComplete);
        AiModelManager.ModelInfo x3 = find(models, "realesr-animevideov3-x3");
        assertTrue(x3.isDownloaded);
        assertFalse(x3.isComplete);
        assertFalse(find(models, "realesrgan-x4plus").isDownloaded);
    }

    private static AiModelManager.ModelInfo model(String name) throws Exception {
        return new AiModelManager.ModelInfo(new JSONObject().put("name", name));
    }

    /** A callback of the given interface that records success (the output path) or failure. */
    @SuppressWarnings("unchecked")
    private static <T> T callback(Class<T> type, AtomicReference<String> out, AtomicReference<String> error) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            if (m.getName().equals("onEnhancementSuccess")) out.set((String) args[0]);
            if (m.getName().equals("onEnhancementFailed")) error.set(String.valueOf(args[0]));
            return null;
        });
    }

    private File enhance(File png, int w, int h, String modelName) throws Exception {
        AtomicReference<String> out = new AtomicReference<>(), error = new AtomicReference<>();
        ImageItem item = new ImageItem(1, png.getName(), png.getPath(), png.length(), 0, w, h);
        AiImageEnhance.enhanceImage(app, item, model(modelName), 128, 5, 2,
                callback(AiImageEnhance.AiEnhancementCallback.class, out, error));
        Host.waitFor(() -> out.get() != null || error.get() != null, 20000);
        assertNotNull(error.get(), out.get());
        return new File(out.get());
    }

    @Test
    public void imageIsEnlargedByTheModelsScale() throws Exception {
        File png = TestMedia.make("p.png", "-f", "lavfi", "-i", "testsrc=size=64x48", "-frames:v", "1");
        File out = enhance(png, 64, 48, "realesr-animevideov3-x2");
        assertEquals(TestMedia.PROJECT, out.getParentFile());
        assertTrue(out.getName().matches("AI修复_\\d{8}_\\d{6}_p\\.png"));
        assertEquals("128,96", TestMedia.probe(out, "stream=width,height"));

        // above 512 the image is first brought down to fit 512x512, then enlarged
        File big = TestMedia.make("big.png", "-f", "lavfi", "-i", "testsrc=size=800x400", "-frames:v", "1");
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
        assertTrue(streams, streams.startsWith("video,192,128") && streams.contains("audio"));
    }
}
