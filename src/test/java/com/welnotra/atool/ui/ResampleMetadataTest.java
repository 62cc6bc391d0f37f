/*
 * Covers the resample and audio-metadata screens as the audio list opens them. Each test builds
 * the fragment for a generated file and registers a listener that stores the output path. It hosts
 * the fragment in MainActivity, sets the controls, and presses process or save followed by the
 * confirm dialog. waitResult waits up to 30 s for the path and asserts the file sits directly in
 * TestMedia.PROJECT. The file is then checked through TestMedia.probe and TestMedia.duration.
 */
package com.welnotra.atool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.welnotra.atool.MainActivity;
import com.welnotra.atool.MinorFeature.AudioMetaDataFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.TestMedia;
import com.welnotra.atool.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Resample and metadata screens, opened as AudioListFragment opens them. */
@RunWith(RobolectricTestRunner.class)
public class ResampleMetadataTest {
    private MainActivity activity;
    /**
     * A one-element array, so the listener lambdas can set it.
     */
    private final String[] result = new String[1];

    @Before
    public void setUp() {
        TestMedia.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void open(Fragment f) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, f).addToBackStack(null).commit();
        Host.waitFor(() -> f.getView() != null, 5000);
    }

    private File waitResult() {
        Host.waitFor(() -> result[0] != null, 30000);
        File out = new File(result[0]);
        // Outputs must land directly in the project folder, not in a subfolder.
        assertEquals(TestMedia.PROJECT.getAbsolutePath(), out.getParent());
        return out;
    }

    @Test
    public void resampleTo8000HzWithBitDepthAndDither() {
        ResampleFragment f = ResampleFragment.newInstance(TestMedia.tone("tone.wav", 440, 2));
        f.setOnResampleSuccessListener(path -> result[0] = path);
        open(f);
        TextView current = f.requireView().findViewById(R.id.tvCurrentSampleRate);
        // The current-rate label must show 44100 Hz before the spinners are changed.
        Host.waitFor(() -> current.getText().toString().equals("44100 Hz"), 10000);
        ((Spinner) f.requireView().findViewById(R.id.spSampleRate)).setSelection(0);   // 8000 Hz
        ((Spinner) f.requireView().findViewById(R.id.spBitDepth)).setSelection(1);     // 24 位
        ((Spinner) f.requireView().findViewById(R.id.spinnerDither)).setSelection(2);  // triangular
        // Processing asks for confirmation, which AudioScreensTest.confirm accepts.
        f.requireView().findViewById(R.id.btnProcess).performClick();
        AudioScreensTest.confirm();

        File out = waitResult();
        assertTrue(out.getName(), out.getName().matches("重采样_\\d{8}_\\d{6}_tone\\.wav"));
        // Expects 24-bit little-endian PCM at 8000 Hz, with the 2 s length kept to within 0.05 s.
        assertEquals("pcm_s24le,8000", TestMedia.probe(out, "stream=codec_name,sample_rate"));
        assertEquals(2.0, TestMedia.duration(out), 0.05);
    }

    @Test
    public void metadataTagsAndCoverAreWrittenAndReadBack() {
        // The source already carries a title, so the screen must load existing tags.
        File song = TestMedia.make("song.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-metadata", "title=旧标题");
        File cover = TestMedia.make("cover.png", "-f", "lavfi", "-i", "color=c=red:s=64x64", "-frames:v", "1");
        AudioMetaDataFragment f = AudioMetaDataFragment.newInstance(song);
        f.setOnMetadataSuccessListener(path -> result[0] = path);
        open(f);
        // Save is enabled once loading finishes. The old title is checked before all six fields
        // are overwritten.
        Host.waitFor(() -> f.requireView().findViewById(R.id.btnSave).isEnabled(), 10000);

        // The ids and values line up by index. The year field is read back later under the date
        // key.
        int[] ids = {R.id.tilTitle, R.id.tilArtist, R.id.tilAlbum, R.id.tilYear, R.id.tilGenre, R.id.tilComment};
        String[] values = {"新标题", "歌手", "专辑", "2024", "流行", "备注"};
        assertEquals("旧标题", ((TextInputLayout) f.requireView().findViewById(ids[0])).getEditText().getText().toString());
        for (int i = 0; i < ids.length; i++) {
            ((TextInputLayout) f.requireView().findViewById(ids[i])).getEditText().setText(values[i]);
        }

        // the user picks an image in the system picker
        f.requireView().findViewById(R.id.btnSelectCover).performClick();
        // Robolectric records the picker started for result. Returning RESULT_OK with the cover's
        // file URI delivers it to the screen as the chosen image.
        ShadowActivity shadow = shadowOf((Activity) activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
        assertEquals("已选择新封面", ((TextView) f.requireView().findViewById(R.id.tvCoverInfo)).getText().toString());

        f.requireView().findViewById(R.id.btnSave).performClick();
        AudioScreensTest.confirm();

        File out = waitResult();
        assertTrue(out.getName(), out.getName().matches("元数据_\\d{8}_\\d{6}_song\\.mp3"));
        // Each written value must come back under the matching format tag.
        String[] keys = {"title", "artist", "album", "date", "genre", "comment"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(values[i], TestMedia.probe(out, "format_tags=" + keys[i]));
        }
        // The probe output is split into lines, and the second line must read png,1: a PNG stream
        // marked as attached picture.
        assertEquals("png,1", TestMedia.probe(out, "stream=codec_name:stream_disposition=attached_pic").split("\n")[1]);
        assertEquals(2.0, TestMedia.duration(out), 0.1);
    }
}
