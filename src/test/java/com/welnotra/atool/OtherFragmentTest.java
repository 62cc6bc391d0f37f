/*
 * Opens each screen of OtherFragment the way a card click does, then checks what the screen
 * produces using real ffmpeg and ffprobe runs: spoken audio, a watermarked image, noise, and a
 * saved custom command run in CustomActivity. open puts OtherFragment in nav_host_fragment, clicks
 * a card, and then looks for the opened screen in android.R.id.content. startCustom instead
 * follows the started intent into a newly built CustomActivity. Results are read from toasts, from
 * files that TestMedia.outputs finds in the project folder, and from decoded pixels or volume
 * statistics.
 */
package com.welnotra.atool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.welnotra.atool.MinorFeature.NoiseFragment;
import com.welnotra.atool.MinorFeature.TextSpeech;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.model.WatermarkFragment;
import com.welnotra.atool.ui.CustomActivity;
import com.welnotra.atool.ui.OtherFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.github.rosemoe.sora.widget.CodeEditor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The Other page's screens, each opened as OtherFragment opens it. */
@RunWith(RobolectricTestRunner.class)
public class OtherFragmentTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        TestMedia.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The Other page as the Features tab shows it; a card click opens the screen over the content. */
    private View open(int card) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment, new OtherFragment()).commitNow();
        activity.findViewById(card).performClick();
        // The opened screen lands in android.R.id.content rather than in nav_host_fragment, so
        // shown looks there; waiting for its view protects the findViewById calls that follow.
        Host.waitFor(() -> shown() != null && shown().getView() != null, 5000);
        return shown().getView();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String waitToast(String prefix) {
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(prefix), 30000);
        return ShadowToast.getTextOfLatestToast();
    }

    private static byte[] run(String... cmd) throws IOException, InterruptedException {
        // stderr goes to the discard target, so only stdout (the raw decoded data) is returned;
        // any non-zero exit fails the test.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] out = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        return out;
    }

    @Test
    public void speechOfASentenceIsSavedAsRealAudio() throws Exception {
        View v = open(R.id.cardTextToSpeech);
        assertTrue(shown() instanceof TextSpeech);
        v.findViewById(R.id.btnSaveAudio).performClick();
        // With no text entered, saving must be refused before anything is written.
        assertEquals("请输入文字", waitToast("请输入"));

        ((EditText) v.findViewById(R.id.editTextInput)).setText("今天天气很好，我们去公园散步。");
        v.findViewById(R.id.btnSaveAudio).performClick();
        waitToast("已保存");
        File[] out = TestMedia.outputs("语音_");
        assertEquals(1, out.length);
        // More than one second of audio for a single sentence rules out an empty or stub file.
        assertTrue(TestMedia.duration(out[0]) > 1);
        // mean level of the whole file: silence would be -91 dB
        String stats = new String(new ProcessBuilder("ffmpeg", "-hide_banner", "-i", out[0].getPath(), "-af", "volumedetect",
                "-f", "null", "-").redirectErrorStream(true).start().getInputStream().readAllBytes());
        // The regex keeps only the number after mean_volume in ffmpeg's merged output; for
        // example, "mean_volume: -23.4 dB" yields -23.4.
        double mean = Double.parseDouble(stats.replaceAll("(?s).*mean_volume: (-?[0-9.]+) dB.*", "$1"));
        // -40 dB is far above the silence level noted above, so the file must hold audible sound.
        assertTrue("mean " + mean, mean > -40);
    }

    /**
     * Finds the MediaStore row whose _data equals the file's absolute path, and fails unless one
     * exists; the row id is used to build the content URI handed back as the picker's result.
     */
    private long imageId(File f) {
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=?", new String[]{f.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    private static byte[] rgb(File f) throws Exception {
        // rgb24 gives three bytes per pixel, row by row, so a byte offset maps directly to
        // coordinates in the loop below.
        return run("ffmpeg", "-v", "error", "-i", f.getPath(), "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
    }

    @Test
    public void watermarkChangesTheImageInTheTextAreaOnly() throws Exception {
        // A 320x240 frame of one flat colour means every changed byte must come from the
        // watermark.
        File src = TestMedia.make("photo.png", "-f", "lavfi", "-i", "color=c=0x3050a0:s=320x240", "-frames:v", "1");
        View v = open(R.id.cardWatermark);
        assertTrue(shown() instanceof WatermarkFragment);
        v.findViewById(R.id.btnProcess).performClick();
        assertEquals("请先选择图片或视频", waitToast("请"));

        // the system picker, answered as a user picks the photo in the gallery
        v.findViewById(R.id.btnImportFile).performClick();
        // The import button must launch a chooser; its result is then delivered as if the user had
        // picked the photo, as a content URI built from the photo's MediaStore id.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, asked.getAction());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId(src)))));
        Host.waitFor(() -> true, 100);

        // Cleared so the next wait cannot return the earlier toast, which shares the same prefix.
        ShadowToast.reset();
        v.findViewById(R.id.btnProcess).performClick();
        assertEquals("请输入水印文字", waitToast("请"));

        ((EditText) v.findViewById(R.id.editTextInput)).setText("ATool 'wm'");
        ((SeekBar) v.findViewById(R.id.positionSeekBar)).setProgress(0); // 左上
        ((SeekBar) v.findViewById(R.id.seekBar)).setProgress(20);        // 字号 30
        ((SeekBar) v.findViewById(R.id.seekQuality)).setProgress(100);
        v.findViewById(R.id.btnProcess).performClick();
        waitToast("已保存");
        File[] out = TestMedia.outputs("水印_");
        assertEquals(1, out.length);
        // The output name keeps the source file name after an underscore.
        assertTrue(out[0].getName().endsWith("_photo.png"));

        byte[] a = rgb(src), b = rgb(out[0]);
        // An equal byte count shows the output kept the 320x240 size.
        assertEquals(a.length, b.length);
        int changed = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] == b[i]) continue;
            // Byte i belongs to pixel i / 3; for example, i = 9630 gives pixel 3210, so x = 10 and
            // y = 10, the top-left corner of the allowed box.
            int px = i / 3, x = px % 320, y = px / 320;
            // With position 0 (top-left) and the chosen size, every change must fall within x
            // 10..249 and y 10..69.
            assertTrue("change outside the text at " + x + "," + y, x >= 10 && x < 250 && y >= 10 && y < 70);
            changed++;
        }
        // More than 300 changed bytes shows that text was actually drawn.
        assertTrue(changed > 300);
    }

    @Test
    public void pinkNoiseOfTwoSecondsLastsTwoSecondsAndPreviewPlays() {
        View v = open(R.id.cardNoise);
        assertTrue(shown() instanceof NoiseFragment);
        RadioGroup colors = v.findViewById(R.id.rgAudio);
        colors.check(colors.getChildAt(1).getId()); // 粉红噪音
        ((SeekBar) v.findViewById(R.id.seekDuration)).setProgress(1); // 2 秒

        Button play = v.findViewById(R.id.btnPlay);
        play.performClick();
        // The label switches to the stop text once playback has started; the second click must
        // restore the play label at once, with no wait.
        Host.waitFor(() -> play.getText().toString().equals("停止试听"), 20000);
        play.performClick();
        assertEquals("试听", play.getText().toString());

        v.findViewById(R.id.btnSave).performClick();
        waitToast("已生成");
        File[] out = TestMedia.outputs("粉红噪音");
        assertEquals(1, out.length);
        // Choosing 2 seconds must give a duration of 2.0 s within 0.05 s, and the file must
        // contain an audio stream.
        assertEquals(2.0, TestMedia.duration(out[0]), 0.05);
        assertTrue(TestMedia.probe(out[0], "stream=codec_type").contains("audio"));
    }

    private CustomActivity startCustom() {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment, new OtherFragment()).commitNow();
        activity.findViewById(R.id.cardCustom).performClick();
        // The custom card starts an activity rather than a fragment, so the intent is taken from
        // the shadow and used here to build CustomActivity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CustomActivity.class, intent).setup().get();
    }

    private static AlertDialog latestDialog() {
        // Waits for a dialog that is actually showing, so a dialog opened by a posted step is also
        // found.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void savedCommandSurvivesANewActivityAndRunsWithItsLog() throws Exception {
        File clip = TestMedia.tone("clip.wav", 440, 1);
        File out = new File(TestMedia.INPUT, "out.mp3");
        // The command holds ffmpeg arguments without the program name: it reads the clip and
        // writes an mp3 into INPUT.
        String command = "-i " + clip.getPath() + " " + out.getPath();

        CustomActivity first = startCustom();
        first.findViewById(R.id.btnAddDefault).performClick();
        AlertDialog add = latestDialog();
        ((EditText) add.findViewById(R.id.etCommand)).setText(command);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true, 100);
        // Finishing the first activity and clearing the dialog record means the second activity
        // can only see the command through what the app stored.
        first.finish();
        ShadowDialog.reset();

        CustomActivity second = startCustom();
        second.findViewById(R.id.btnAddDefault).performClick();
        AlertDialog list = latestDialog();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        Host.waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null, 5000);
        // Exactly one saved command must appear, with the same text that was typed before.
        assertEquals(1, rv.getAdapter().getItemCount());
        View item = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(command, ((TextView) item.findViewById(R.id.tvCommand)).getText().toString());
        item.performClick();

        View logView = second.findViewById(R.id.logView);
        // The run counts as finished when the log view shows; at that point the default view and
        // the loading overlay must both be gone.
        Host.waitFor(() -> logView.getVisibility() == View.VISIBLE, 30000);
        assertEquals(View.GONE, second.findViewById(R.id.defaultView).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.loadingOverlay).getVisibility());
        String log = ((CodeEditor) second.findViewById(R.id.tvLog)).getText().toString();
        // The log must contain ffmpeg's output section for the mp3 and the app's return-code line
        // with 0.
        assertTrue(log, log.contains("Output #0, mp3") && log.contains("返回码: 0"));
        assertEquals(1.0, TestMedia.duration(out), 0.1);

        second.findViewById(R.id.btnSaveLog).performClick();
        // The toast ends with the path of the saved log, and that file is read back as UTF-8.
        String saved = waitToast("日志已保存: ").substring("日志已保存: ".length());
        assertTrue(new String(Files.readAllBytes(Paths.get(saved)), StandardCharsets.UTF_8).contains("返回码: 0"));
        second.findViewById(R.id.btnCloseLog).performClick();
        assertEquals(View.VISIBLE, second.findViewById(R.id.defaultView).getVisibility());
        second.findViewById(R.id.btnHelp).performClick();
        assertEquals(View.VISIBLE, logView.getVisibility());
        // The help button reuses the log view to show the help text.
        assertTrue(((CodeEditor) second.findViewById(R.id.tvLog)).getText().toString().startsWith("ATool 自定义 FFmpeg 指令"));
    }
}
