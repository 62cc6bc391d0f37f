/*
 * Exercises MixAudioFragment's mix, concatenate, add-track and remove-track flows inside
 * MainActivity under Robolectric. setUp makes a 2 s 440 Hz WAV and a 1 s 1000 Hz stereo 48 kHz
 * MP3. open hosts the fragment with a listener that appends output paths to result. run presses a
 * button, then waits for a path and for the fragment to be removed. Outputs are judged by duration
 * and by tone levels from Pcm.
 */
package com.welnotra.atool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.MainActivity;
import com.welnotra.atool.Pcm;
import com.welnotra.atool.R;
import com.welnotra.atool.TestMedia;
import com.welnotra.atool.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MixAudioFragmentTest {
    private MainActivity activity;
    private MixAudioFragment fragment;
    /**
     * Filled by the success listener; run reads only the first entry.
     */
    private final List<String> result = new ArrayList<>();
    private File a, b;

    @Before
    public void setUp() {
        TestMedia.reset();
        a = TestMedia.tone("a.wav", 440, 2);
        // Differs from a in container, sample rate and channel count.
        b = TestMedia.make("b.mp3", "-f", "lavfi", "-i", "sine=frequency=1000:duration=1", "-ar", "48000", "-ac", "2");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the screen as the audio list does for the selected paths. */
    private void open(String... paths) {
        fragment = MixAudioFragment.newInstance(Arrays.asList(paths));
        // Every successful mix or concat path lands in result.
        fragment.setOnMixSuccessListener(result::add);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).addToBackStack(null).commit();
        Host.waitFor(() -> fragment.getView() != null, 5000);
    }

    private RecyclerView rows() {
        return fragment.requireView().findViewById(R.id.recyclerView);
    }

    private File run(int button) {
        fragment.requireView().findViewById(button).performClick();
        // Up to 60 s for the job, then 5 s for the fragment to stop being added after success.
        Host.waitFor(() -> !result.isEmpty(), 60000);
        Host.waitFor(() -> !fragment.isAdded(), 5000);
        return new File(result.get(0));
    }

    @Test
    public void mixLastsLongerTrackPlusOffsetAndHoldsBothTones() {
        open(a.getPath(), b.getPath());
        RecyclerView rv = rows();
        // One row for each path, in the order passed.
        assertEquals(2, rv.getChildCount());
        ((SeekBar) rv.getChildAt(1).findViewById(R.id.positionSeekBar)).setProgress(15);
        // Progress 15 on the second row's position bar is expected to start b at 1.5 s. The mix
        // then lasts 1.5 + 1 = 2.5 s, longer than a's 2 s.
        File out = run(R.id.btnMix);

        // The name is the prefix, an 8-digit date and 6-digit time, and the first track's base
        // name with .mp3.
        assertTrue(out.getName().matches("混音_\\d{8}_\\d{6}_a\\.mp3"));
        assertEquals(2.5, TestMedia.duration(out), 0.1);
        short[] s = Pcm.read(out);
        // Both tones must be present. The 700 Hz check at an unused frequency guards against
        // broadband noise.
        assertTrue(Pcm.level(s, 440) > 0.1);
        assertTrue(Pcm.level(s, 1000) > 0.05);
        assertTrue(Pcm.level(s, 700) < 0.01);
        // the second tone starts at 1.5 s
        assertTrue(Pcm.level(Arrays.copyOfRange(s, 0, Pcm.RATE * 14 / 10), 1000) < 0.01);
    }

    @Test
    public void concatLastsSummedLength() {
        open(a.getPath(), b.getPath());
        // Concatenation sums the lengths: 2 + 1 = 3 s.
        File out = run(R.id.btnConcat);
        assertTrue(out.getName().startsWith("拼接_"));
        assertEquals(3.0, TestMedia.duration(out), 0.1);
    }

    @Test
    public void tracksPickedInTheListAppendRowsAndRemoveDropsOne() {
        open(a.getPath());
        // Add swaps the audio list into the content container. The wait lasts until it shows both
        // generated files as rows.
        fragment.requireView().findViewById(R.id.btnAdd).performClick();
        FragmentManager fm = activity.getSupportFragmentManager();
        AudioListFragmentTest.waitFor(() -> fm.findFragmentById(android.R.id.content) instanceof AudioListFragment
                && fm.findFragmentById(android.R.id.content).getView() != null
                && ((RecyclerView) fm.findFragmentById(android.R.id.content).requireView()
                .findViewById(R.id.recyclerView)).getChildCount() == 2, 30000);
        View list = fm.findFragmentById(android.R.id.content).requireView();
        RecyclerView audios = list.findViewById(R.id.recyclerView);
        for (int i = 0; i < 2; i++) {
            View row = audios.getChildAt(i);
            // Ticks only the row for b.mp3.
            if ("b.mp3".contentEquals(((TextView) row.findViewById(R.id.tvName)).getText())) {
                row.findViewById(R.id.cbSelect).performClick();
            }
        }
        // The action button hands the selection back. The mix screen then shows two rows and a
        // toast counting one added track.
        list.findViewById(R.id.btnAction).performClick();
        Host.waitFor(() -> fragment.getView() != null && rows().getChildCount() == 2, 5000);
        assertEquals("已添加 1 条音轨", ShadowToast.getTextOfLatestToast());
        assertEquals("b.mp3", ((TextView) rows().getChildAt(1).findViewById(R.id.tvName)).getText().toString());

        // Removing row 0 (a.wav) leaves b.mp3, so concatenating gives its 1 s.
        rows().getChildAt(0).findViewById(R.id.btnRemove).performClick();
        Host.waitFor(() -> rows().getChildCount() == 1, 5000);
        assertEquals(1.0, TestMedia.duration(run(R.id.btnConcat)), 0.1);
    }

    @Test
    public void mixWithNoTracksIsRefused() {
        open();
        // With no tracks, mixing only shows a toast and writes no file.
        fragment.requireView().findViewById(R.id.btnMix).performClick();
        assertEquals("请先添加音轨", ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestMedia.outputs("混音_").length);
    }
}
