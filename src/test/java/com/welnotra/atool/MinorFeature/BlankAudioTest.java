/*
 * Opens the blank-audio dialog through BlankAudio.showGenerateDialog, fills it in, and checks the
 * file written into the project folder with ffprobe and with decoded samples. open types the
 * number of seconds and returns the dialog that Pcm.dialog finds. Pcm.clickWhen then presses the
 * positive button once it reads the expected label.
 */
package com.welnotra.atool.MinorFeature;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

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

@RunWith(RobolectricTestRunner.class)
public class BlankAudioTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // TestMedia.reset empties the project folder, so outputs lists only this test's file.
        TestMedia.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private AlertDialog open(String seconds) {
        BlankAudio.showGenerateDialog(activity);
        AlertDialog d = Pcm.dialog();
        ((EditText) d.findViewById(R.id.editTextInput)).setText(seconds);
        return d;
    }

    @Test
    public void threeSecondsOfStereoWavLastThreeSeconds() {
        AlertDialog d = open("3");
        d.findViewById(R.id.radioStereo).performClick();
        ((Spinner) d.findViewById(R.id.spSampleRate)).setSelection(2);
        ((Spinner) d.findViewById(R.id.spFormat)).setSelection(1);
        Pcm.clickWhen("生成", 0);
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("空白音频已生成"), 30000);

        File out = TestMedia.outputs("空白音频_")[0];
        assertEquals(3.0, TestMedia.duration(out), 0.01);
        assertEquals("22050,2", TestMedia.probe(out, "stream=sample_rate,channels"));
        // The delta is 0, so this passes only when the decoded samples carry no energy, which is
        // the case where level returns exactly 0.
        assertEquals(0.0, Pcm.level(Pcm.read(out), 440), 0.0);
    }

    @Test
    public void emptyDurationIsRefused() {
        open("");
        // An empty duration must be refused with a toast at the click, and no file may be left
        // behind.
        Pcm.clickWhen("生成", 0);
        assertEquals("请输入有效的时长（秒）", ShadowToast.getTextOfLatestToast());
        assertEquals(0, TestMedia.outputs("空白音频_").length);
    }
}
