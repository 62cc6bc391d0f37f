/*
 * Runs AudioPlayBackDialog on a frequency sweep and an mp3 copy of it, trims the copy to a range,
 * and checks the reversed outputs. The zero-crossing rate of a sweep grows with its frequency, so
 * rising compares crossings in the two halves; reversing a rising sweep must give a falling one of
 * the same length. The completion listener receives the output paths in the order of the inputs.
 */
package com.welnotra.atool.ui.AudioFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.google.android.material.slider.RangeSlider;
import com.welnotra.atool.MainActivity;
import com.welnotra.atool.Pcm;
import com.welnotra.atool.R;
import com.welnotra.atool.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayBackDialogTest {

    @Before
    public void setUp() {
        TestMedia.reset();
    }

    /** Rising at the start is fewer zero crossings in the first half than in the second. */
    private static boolean rising(File f) {
        short[] s = Pcm.read(f);
        return Pcm.crossings(s, 0, s.length / 2) < Pcm.crossings(s, s.length / 2, s.length);
    }

    @Test
    public void reversingRisingSweepGivesFallingOneOfSameLengthAndRangeIsCut() {
        // 200 Hz rising to 1800 Hz over 2 s
        File sweep = TestMedia.make("sweep.wav", "-f", "lavfi", "-i", "aevalsrc=sin(2*PI*(200*t+400*t*t)):s=44100:d=2");
        File copy = TestMedia.make("part.mp3", "-i", sweep.getPath());
        assertTrue(rising(sweep));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> result = new ArrayList<>();
        AudioPlayBackDialog dialog = new AudioPlayBackDialog(activity, Arrays.asList(sweep.getPath(), copy.getPath()));
        dialog.setOnPlayBackCompleteListener(result::addAll);
        dialog.show();

        ViewGroup rows = Pcm.dialog().findViewById(R.id.containerLayout);
        ((RangeSlider) rows.getChildAt(2).findViewById(R.id.rangeSlider)).setValues(0.5f, 1.5f);
        Pcm.clickWhen("开始倒放", 0);
        Pcm.clickWhen("关闭", 60000);

        assertEquals(2, result.size());
        File whole = new File(result.get(0)), part = new File(result.get(1));
        assertTrue(whole.getName().matches("倒放_\\d{8}_\\d{6}_sweep\\.wav"));
        // The whole reversed file keeps the sweep's duration to within 10 ms.
        assertEquals(TestMedia.duration(sweep), TestMedia.duration(whole), 0.01);
        assertFalse(rising(whole));
        assertTrue(part.getName().endsWith("_part.mp3"));
        // 1.5 - 0.5 = 1.0 s, with 0.1 s allowed for mp3 framing.
        assertEquals(1.0, TestMedia.duration(part), 0.1);
    }
}
