/*
 * Runs SurroundSoundDialog on two 2-second files with different settings per row: 5.1 at the 384
 * bitrate option for the first, and mono at 22050 Hz for the second. After starting, the test
 * presses the progress dialog's wait button and requires the dialog to stay open, then closes it
 * and probes both outputs through TestMedia.probe.
 */
package com.welnotra.atool.ui.AudioFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SurroundSoundTest {

    @Before
    public void setUp() {
        TestMedia.reset();
    }

    @Test
    public void fiveOneGivesSixChannelsAndMonoOne() {
        File a = TestMedia.tone("a.wav", 440, 2);
        File b = TestMedia.make("b.mp3", "-f", "lavfi", "-i", "sine=frequency=660:duration=2", "-ac", "2");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> result = new ArrayList<>();
        SurroundSoundDialog dialog = new SurroundSoundDialog(activity, Arrays.asList(a.getPath(), b.getPath()));
        dialog.setOnSurroundSoundCompleteListener(result::addAll);
        dialog.show();

        ViewGroup rows = Pcm.dialog().findViewById(R.id.containerLayout);
        // Children 0 and 2 are the rows of the first and second file, matching the order of the
        // results.
        View first = rows.getChildAt(0), second = rows.getChildAt(2);
        first.findViewById(R.id.radio5_1).performClick();
        first.findViewById(R.id.radioBitrate384).performClick();
        second.findViewById(R.id.radioMono).performClick();
        second.findViewById(R.id.radioSampleRate22050).performClick();
        Pcm.clickWhen("开始处理", 0);
        Pcm.clickWhen("请稍候", 5000);
        assertTrue("the wait button closed the progress dialog", Pcm.dialog().isShowing());
        Pcm.clickWhen("关闭", 60000);

        assertEquals(2, result.size());
        File six = new File(result.get(0)), one = new File(result.get(1));
        // The output is m4a even for a wav source, named with the prefix, timestamp and source
        // base name.
        assertTrue(six.getName().matches("立体环绕_\\d{8}_\\d{6}_a\\.m4a"));
        // The probe returns the channel count and layout, comma separated.
        assertEquals("6,5.1", TestMedia.probe(six, "stream=channels,channel_layout"));
        assertEquals(2.0, TestMedia.duration(six), 0.1);
        // The second file's row settings give a 22050 Hz mono output.
        assertEquals("22050,1", TestMedia.probe(one, "stream=sample_rate,channels"));
    }
}
