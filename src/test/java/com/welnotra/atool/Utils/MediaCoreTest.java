/*
 * Tests AudioConverter and Sort against real media files made by TestMedia. convert looks up the
 * source's MediaStore id by path, runs convertAudio with a callback that collects log lines and
 * output paths, then waits for onComplete plus a short pause so a duplicate completion would be
 * counted. The sort test checks every comparator order and that the saved sort type round-trips
 * through the config file.
 */
package com.welnotra.atool.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import com.welnotra.atool.TestMedia;
import com.welnotra.atool.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MediaCoreTest {

    @Before
    public void setUp() {
        TestMedia.reset();
    }

    /**
     * The converter is given a MediaStore id, so the test queries the _id row matching the
     * absolute path; the assertion fails if the file is not indexed.
     */
    private long idOf(File f) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=?",
                new String[]{f.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    private List<String> convert(File src, String format, List<String> log) {
        List<String> outputs = new ArrayList<>();
        AtomicInteger completes = new AtomicInteger();
        new AudioConverter(RuntimeEnvironment.getApplication(), new AudioConverter.ConversionCallback() {
            @Override public void onLog(String message) { log.add(message); }
            @Override public void onSuccess(String outputPath) { outputs.add(outputPath); }
            @Override public void onComplete() { completes.incrementAndGet(); }
        }).convertAudio(idOf(src), src.getName(), format);
        Host.waitFor(() -> completes.get() > 0, 30000);
        // The extra 200 ms gives a second onComplete time to arrive before the count is asserted
        // to be exactly one.
        try { Thread.sleep(200); } catch (InterruptedException ignored) { }
        assertEquals(1, completes.get());
        return outputs;
    }

    @Test
    public void audioConverterWritesMp3AndAmrIntoProjectFolder() {
        File tone = TestMedia.tone("tone.wav", 440, 2);
        for (String format : new String[]{"mp3", "amr"}) {
            List<String> log = new ArrayList<>();
            List<String> out = convert(tone, format, log);
            assertEquals(log.toString(), 1, out.size());
            File f = new File(out.get(0));
            // Outputs go into the project folder, named with the prefix, timestamp and source base
            // name.
            assertEquals(TestMedia.PROJECT.getAbsolutePath(), f.getParent());
            assertTrue(f.getName().matches("格式转换_\\d{8}_\\d{6}_tone\\." + format));
            // Both formats keep the 2 s length of the source within 0.2 s.
            assertEquals(2.0, TestMedia.duration(f), 0.2);
        }
        // The AMR output is probed at an 8000 Hz sample rate.
        assertEquals("8000", TestMedia.probe(TestMedia.outputs(".amr")[0], "stream=sample_rate"));
    }

    @Test
    public void failedConversionLeavesNoZeroByteFile() {
        // copying PCM into an .mp4 container fails after ffmpeg created the (empty) output
        File tone = TestMedia.tone("tone.wav", 440, 1);
        List<String> log = new ArrayList<>();
        assertTrue(convert(tone, "mp4", log).isEmpty());
        // The second log line reports the failure; the whole log is the assertion message for
        // diagnosis.
        assertTrue(log.toString(), log.get(1).startsWith("失败"));
        // The log records that the empty output left behind was deleted, and the folder check
        // below confirms it.
        assertTrue(log.toString(), log.contains("删除0KB文件: 成功"));
        assertEquals(0, TestMedia.outputs(".mp4").length);
    }

    @Test
    public void sortOrdersAsNamedAndSurvivesReread() {
        // Each row is {name, first long key, second long key}, chosen so every order gives a
        // distinct string; for example, ascending by the second key (10, 20, 30) gives "acb",
        // while ascending by the first key (1, 2, 3) gives "bca".
        String[][] items = {{"b", "1", "30"}, {"a", "3", "10"}, {"c", "2", "20"}};
        String[] expected = {"abc", "cba", "acb", "bca", "bca", "acb"};
        for (int type = 0; type < Sort.getSortOptions().length; type++) {
            List<String[]> list = new ArrayList<>(Arrays.asList(items));
            list.sort(Sort.comparator(type, i -> i[0], i -> Long.parseLong(i[1]), i -> Long.parseLong(i[2])));
            StringBuilder sb = new StringBuilder();
            for (String[] i : list) sb.append(i[0]);
            assertEquals(Sort.getSortOptions()[type], expected[type], sb.toString());
        }
        Sort.saveSortType(Sort.SIZE_ASC);
        // The saved type is read back from the config file named by CONFIG_PATH.
        assertEquals(Sort.SIZE_ASC, Sort.readSortType());
        assertTrue(new File(GetProjectCatalogue.CONFIG_PATH).exists());
        assertFalse(GetProjectCatalogue.readConfig().has("QuickInterface"));
    }
}
