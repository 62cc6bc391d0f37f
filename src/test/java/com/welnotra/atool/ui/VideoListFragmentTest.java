/*
 * Runs VideoListFragment in each of its modes inside a real MainActivity under Robolectric. The
 * inputs are clips that TestMedia builds with ffmpeg, and the files the fragment writes are
 * checked with ffprobe. A test makes its clips, calls open(mode), and answers the fragment's
 * dialogs through the small helpers (click, button, item, setText, type). run() then waits until
 * the fragment's progressCounter reaches progressTotal. Results are found by name prefix through
 * only(), which insists on exactly one match. The fields activity and fragment are set by open(),
 * so every helper that reads the screen needs open() first.
 */
package com.welnotra.atool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.AI.SuperResolution.AiModelDownloadAdapter;
import com.welnotra.atool.MainActivity;
import com.welnotra.atool.R;
import com.welnotra.atool.TestMedia;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.ui.VideoFunction.AudioExtraction;
import com.welnotra.atool.ui.VideoFunction.CropVideo;
import com.welnotra.atool.ui.VideoFunction.VideoBackgroundSound;
import com.welnotra.atool.ui.VideoFunction.VideoCompression;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The video list and its modes, opened as FeaturesFragment opens them, on real clips. */
@RunWith(RobolectricTestRunner.class)
public class VideoListFragmentTest {
    /**
     * Replaced on each open(); pickAudio reads the activities it started for a result, so it must
     * be the activity that hosts the current fragment.
     */
    private MainActivity activity;
    private VideoListFragment fragment;

    @Before
    public void setUp() {
        // Each test starts from TestMedia's reset state, because only() and outputs() count every
        // file with a prefix and would see a previous test's files.
        TestMedia.reset();
    }

    /** A clip with a test picture and a tone. */
    private static File clip(String name, double seconds, String size) {
        // Builds a test pattern at 10 frames per second and a 440 Hz sine, both lasting `seconds`,
        // and encodes them as H.264 yuv420p with AAC. -shortest stops at the shorter stream. For
        // example, clip("a.mp4", 1, "160x120") gives ten 160x120 frames with one second of tone.
        return TestMedia.make(name, "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest");
    }

    private void open(int mode) {
        // A fresh activity for every call, so a test that opens twice does not keep the old
        // fragment's state.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = VideoListFragment.newInstance(mode);
        // commitNow makes the fragment's view exist on return, which list() and click() need
        // through requireView().
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commitNow();
        // Returns only once the library scan has put at least one clip in the adapter; every test
        // opens with its clips already made.
        Host.waitFor(() -> list().getAdapter().getItemCount() > 0, 20000);
    }

    private RecyclerView list() {
        return fragment.requireView().findViewById(R.id.recyclerView);
    }

    private void click(int id) {
        fragment.requireView().findViewById(id).performClick();
        Host.waitFor(() -> true, 0);
    }

    private AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails once the latest dialog has been dismissed, so after dismiss() a test can only
        // continue with a new dialog.
        assertTrue("no dialog", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    private void button(int which) {
        dialog().getButton(which).performClick();
        Host.waitFor(() -> true, 0);
    }

    /**
     * Compares String.valueOf of each list entry with `text` exactly, so option labels must match
     * the dialog's wording character for character.
     */
    private void item(String text) {
        AlertDialog d = dialog();
        for (int i = 0; i < d.getListView().getCount(); i++) {
            if (text.equals(String.valueOf(d.getListView().getItemAtPosition(i)))) {
                // A null view is passed; only the position and id reach the dialog's item
                // listener.
                d.getListView().performItemClick(null, i, i);
                Host.waitFor(() -> true, 0);
                return;
            }
        }
        // Failing here, rather than clicking nothing, makes a renamed or missing option fail at
        // the step that needs it.
        throw new AssertionError("no item " + text);
    }

    /** Selects all clips, presses the button and lets the given steps answer the dialogs, then waits for the batch. */
    private void run(Runnable dialogs) {
        click(R.id.btnSelectAll);
        click(R.id.btnExtract);
        dialogs.run();
        // Both conditions are required: progressTotal > 0 proves a batch was started, and the
        // counter reaching it proves every job reported back. A dialog path that starts no work
        // keeps this waiting for the full 90000 timeout.
        Host.waitFor(() -> fragment.progressTotal > 0 && fragment.progressCounter.get() >= fragment.progressTotal, 90000);
    }

    private static File only(String prefix) {
        // Passing Arrays.toString(out) as the message lists the files found when the count is not
        // exactly one.
        File[] out = TestMedia.outputs(prefix);
        assertEquals(Arrays.toString(out), 1, out.length);
        // The prefix is followed by eight digits, an underscore and six digits, then the rest;
        // callers check that rest, such as "_a.mp3" for clip a.mp4. The prefixes used hold no
        // regex metacharacters, so they match as written.
        assertTrue(out[0].getName().matches(prefix + "\\d{8}_\\d{6}.*"));
        return out[0];
    }

    private static String streams(File f) {
        // ffprobe prints one codec_type per line, so a clip with sound becomes "video,audio" and a
        // muted one becomes "video".
        return TestMedia.probe(f, "stream=codec_type").replace("\n", ",");
    }

    private void setText(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    /** Types the characters as key presses, so the field's key listener sees them as a user's. */
    private void type(int id, String chars) {
        // Focus comes first so the key events go to this field as they would from the keyboard.
        EditText et = (EditText) dialog().findViewById(id);
        et.requestFocus();
        // The virtual keyboard map turns each character into its down/up events. Characters the
        // field rejects, such as the minus sign in the trim test, never reach its text.
        for (android.view.KeyEvent e : android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(chars.toCharArray())) {
            et.dispatchKeyEvent(e);
        }
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static String frames(File f) throws Exception {
        // -count_frames decodes the whole stream and nb_read_frames reports the frames actually
        // read. csv=p=0 prints just the number, which works for the single-stream GIFs this is
        // used on.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=nb_read_frames",
                "-of", "csv=p=0", f.getAbsolutePath()).start();
        // readAllBytes reads until ffprobe closes its output, so the count is complete when this
        // returns.
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    @Test
    public void extractAudioAsMp3() {
        clip("a.mp4", 1, "160x120");
        open(VideoListFragment.MODE_EXTRACT);
        run(() -> item("mp3"));
        File out = only("提取_");
        // The output keeps the source's base name: a.mp4 gives "..._a.mp3".
        assertTrue(out.getName().endsWith("_a.mp3"));
        assertEquals("audio", streams(out));
        assertEquals(1.0, TestMedia.duration(out), 0.15);
    }

    @Test
    public void trimCutsHeadAndTailAndRefusesNegativeTimes() {
        clip("a.mp4", 2, "160x120");
        open(VideoListFragment.MODE_TRIM);
        click(R.id.btnSelectAll);
        click(R.id.btnExtract);
        // Confirming with both fields empty must show the error and start nothing, which is
        // checked through progressTotal staying 0.
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("请输入至少一个裁剪参数", message());
        dialog().dismiss();
        assertEquals(0, fragment.progressTotal);

        run(() -> {
            // the fields take no minus sign: "-0.5" is typed as 0.5
            type(R.id.etStart, "-0.5");
            type(R.id.etEnd, "-0.5");
            assertEquals("0.5", ((EditText) dialog().findViewById(R.id.etStart)).getText().toString());
            button(DialogInterface.BUTTON_POSITIVE);
            item("mkv");
        });
        File out = only("裁剪_");
        assertTrue(out.getName().endsWith("_a.mkv"));
        // Half a second is cut from each end of the 2 s clip: 2 − 0.5 − 0.5 = 1.0 s.
        assertEquals(1.0, TestMedia.duration(out), 0.2);
        assertEquals("video,audio", streams(out));
    }

    @Test
    public void toGifUsesRangeFpsAndWidth() throws Exception {
        clip("a.mp4", 2, "160x120");
        open(VideoListFragment.MODE_TO_GIF);
        run(() -> {
            type(R.id.etStart, "0.5");
            type(R.id.etEnd, "1.5");
            button(DialogInterface.BUTTON_POSITIVE);
            setText(R.id.etGifWidth, "80");
            // The range 0.5–1.5 s is 1 s long, and at 10 fps that gives the 10 frames checked
            // below. The height follows the 160x120 ratio: 80 × 120 / 160 = 60.
            button(DialogInterface.BUTTON_POSITIVE);          // 10 fps, height by ratio
        });
        File out = only("转GIF_");
        assertTrue(out.getName().endsWith("_a.gif"));
        assertEquals("gif,80,60", TestMedia.probe(out, "stream=codec_name,width,height"));
        assertEquals("10", frames(out));
    }

    @Test
    public void compressWritesH264Mp4() {
        clip("a.mp4", 1, "320x240");
        open(VideoListFragment.MODE_COMPRESS);
        run(() -> {
            setText(R.id.etWidth, "160");
            setText(R.id.etHeight, "120");
            button(DialogInterface.BUTTON_POSITIVE);
        });
        File out = only("压缩_");
        // Only the first probe line is compared, which is the video stream; the audio stream's
        // line would carry no size.
        assertEquals("h264,160,120", TestMedia.probe(out, "stream=codec_name,width,height").split("\n")[0]);
        assertEquals(1.0, TestMedia.duration(out), 0.15);
    }

    @Test
    public void convertToMkvAnd3gp() {
        clip("a.mp4", 1, "160x120");
        open(VideoListFragment.MODE_CONVERT);
        run(() -> item("mkv"));
        File out = only("转换_");
        assertTrue(out.getName().endsWith("_a.mkv"));
        assertTrue(TestMedia.probe(out, "format=format_name").contains("matroska"));
        assertEquals("video,audio", streams(out));
        // The mkv must go before the 3gp run, or only("转换_") would find two files.
        TestMedia.delete(out);
        run(() -> item("3gp"));
        out = only("转换_");
        assertTrue(out.getName().endsWith("_a.3gp"));
        // 3gp output is re-encoded to H.263 video and AMR-NB audio.
        assertEquals("h263,amr_nb", TestMedia.probe(out, "stream=codec_name").replace("\n", ","));
        assertEquals(1.0, TestMedia.duration(out), 0.2);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1000dp")    // both rows on screen
    public void reverseKeepsWholeClipOrChosenRange() {
        clip("a.mp4", 2.5, "160x120");
        clip("b.mp4", 2.5, "160x120");
        open(VideoListFragment.MODE_PLAYBACK);
        String[] names = new String[2];
        run(() -> {
            RecyclerView rv = dialog().findViewById(R.id.rvTasks);
            // the first row reverses its audio over the untouched range; the second is muted over 0.5-1.5 s
            View first = rv.getChildAt(0), second = rv.getChildAt(1);
            // The names drop ".mp4" so each output can be matched to its row by its "_<name>.mp4"
            // ending. The order of outputs() is not relied on.
            names[0] = ((TextView) first.findViewById(R.id.tvName)).getText().toString().replace(".mp4", "");
            names[1] = ((TextView) second.findViewById(R.id.tvName)).getText().toString().replace(".mp4", "");
            first.findViewById(R.id.rbReverseAudio).performClick();
            ((com.google.android.material.slider.RangeSlider) second.findViewById(R.id.rangeSlider)).setValues(0.5f, 1.5f);
            second.findViewById(R.id.rbMute).performClick();
            button(DialogInterface.BUTTON_POSITIVE);
        });
        File[] out = TestMedia.outputs("倒放_");
        assertEquals(2, out.length);
        File whole = out[0].getName().endsWith("_" + names[0] + ".mp4") ? out[0] : out[1];
        File range = whole == out[0] ? out[1] : out[0];
        // The untouched row keeps the whole 2.5 s with sound. The muted row keeps only 0.5–1.5 s,
        // which is 1.0 s of video with no audio stream.
        assertEquals(2.5, TestMedia.duration(whole), 0.1);
        assertEquals("video,audio", streams(whole));
        assertEquals(1.0, TestMedia.duration(range), 0.15);
        assertEquals("video", streams(range));
    }

    @Test
    public void framesAsPngAndJpgQuality() {
        clip("a.mp4", 1, "160x120");
        open(VideoListFragment.MODE_FRAME_EXTRACTION);
        run(() -> {
            setText(R.id.etFps, "5");
            dialog().findViewById(R.id.rbPng).performClick();
            button(DialogInterface.BUTTON_POSITIVE);
        });
        File dir = only("解帧_a_");
        String[] frames = dir.list();
        Arrays.sort(frames);
        // 5 fps over a 1 s clip gives 5 frames, numbered from frame_000001.
        assertEquals(5, frames.length);
        assertEquals("frame_000001.png", frames[0]);
        assertEquals("png,160,120", TestMedia.probe(new File(dir, frames[0]), "stream=codec_name,width,height"));

        // JPG: the default 95 % is near ffmpeg's best (-q:v 2), and above 10 %
        long best = TestMedia.make("best.jpg", "-i", new File(TestMedia.INPUT, "a.mp4").getPath(), "-frames:v", "1", "-q:v", "2").length();
        long[] size = new long[2];
        for (int i = 0; i < 2; i++) {
            // The previous run's folder is deleted first, so only() finds just this run's folder.
            TestMedia.delete(dir);
            // Declared inside the loop so that the lambda below captures an effectively final
            // value.
            float quality = i == 0 ? 95 : 10;
            run(() -> {
                ((com.google.android.material.slider.Slider) dialog().findViewById(R.id.sliderQuality)).setValue(quality);
                button(DialogInterface.BUTTON_POSITIVE);
            });
            dir = only("解帧_a_");
            size[i] = new File(dir, "frame_000001.jpg").length();
        }
        // At 95 % the frame must be over 80 % of the reference's size, and at 95 % it must be more
        // than twice the size it has at 10 %.
        assertTrue(best + " " + size[0], size[0] > best * 0.8);
        assertTrue(size[0] + " " + size[1], size[0] > size[1] * 2);
    }

    @Test
    public void aiEnhanceDownloadsAModelFirstThenEnlargesTwice() {
        // Removing the app data leaves no downloaded model, so the flow has to begin with the
        // "model not found" dialog.
        TestMedia.delete(new File(Host.STORAGE, "appdata"));
        // 25 fps in; VideoAiEnhance rebuilds the video at 30 frames per second
        TestMedia.make("a.mp4", "-f", "lavfi", "-i", "testsrc=size=96x64:rate=25:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        open(VideoListFragment.MODE_AI_ENHANCE);
        run(() -> {
            assertEquals("未找到AI模型", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            button(DialogInterface.BUTTON_POSITIVE);
            android.widget.ListView models = dialog().findViewById(R.id.listViewModels);
            // The model list fills in asynchronously, so the test waits for its adapter before
            // reading it.
            Host.waitFor(() -> models.getAdapter() != null, 20000);
            AiModelDownloadAdapter adapter = (AiModelDownloadAdapter) models.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).name.equals("realesr-animevideov3-x2")) {
                    // getView with a null convertView builds a fresh row for that model, whose
                    // action button starts the download.
                    adapter.getView(i, null, models).findViewById(R.id.btnAction).performClick();
                }
            }
            Host.waitFor(() -> "下载完成".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 30000);
            button(DialogInterface.BUTTON_POSITIVE);                     // close: the model dialog comes back
            // Exactly one radio button means only the downloaded model is offered.
            assertEquals(1, ((android.widget.RadioGroup) dialog().findViewById(R.id.radioGroupModel)).getChildCount());
            button(DialogInterface.BUTTON_POSITIVE);
        });
        File out = only("AI修复_");
        // The ×2 model doubles 96x64 to 192x128. The 2.0 s duration with a 0.05 s tolerance checks
        // that rebuilding the video at 30 frames per second keeps its length.
        assertEquals("video,192,128", TestMedia.probe(out, "stream=codec_type,width,height").split("\n")[0]);
        assertEquals("video,audio", streams(out));
        assertEquals(2.0, TestMedia.duration(out), 0.05);
    }

    @Test
    public void backgroundSoundAddsPickedAudioToOneAndMutesOther() {
        clip("a.mp4", 1, "160x120");
        clip("b.mp4", 1, "160x120");
        File tone = TestMedia.tone("tone.wav", 880, 3);
        open(VideoListFragment.MODE_BACKGROUND_SOUND);
        String[] first = new String[1];
        run(() -> {
            RecyclerView rv = dialog().findViewById(R.id.rvTasks);
            // the first row adds the picked tone; the other keeps the default, remove the sound
            View row = rv.getChildAt(0);
            first[0] = ((TextView) row.findViewById(R.id.tvFileName)).getText().toString();
            row.findViewById(R.id.rbAdd).performClick();
            row.findViewById(R.id.btnSelectAudio).performClick();
            pickAudio(tone);
            // The time-range layout appears only after the picked audio has been accepted for the
            // row, so the test waits for it before confirming.
            Host.waitFor(() -> row.findViewById(R.id.audioTimeRangeLayout).getVisibility() == View.VISIBLE, 10000);
            button(DialogInterface.BUTTON_POSITIVE);
        });
        // Each row writes under its own prefix: muted clips under 静音_ and clips with added audio
        // under 添加音轨_.
        File muted = only("静音_");
        File added = only("添加音轨_");
        assertTrue(added.getName().endsWith("_" + first[0] + ".mp4"));
        assertEquals("video", streams(muted));
        assertEquals("video,audio", streams(added));
        // The 3 s tone does not lengthen the 1 s clip.
        assertEquals(1.0, TestMedia.duration(added), 0.2);
    }

    /** Shows the dialog's rows one at a time, keeping none off screen (a small screen): rows are rebound to other clips. */
    private static View scrollTo(RecyclerView rv, int position) {
        // With no view cache and a one-pixel-high list, only one row view is attached and the
        // other positions reuse it. Scrolling therefore rebinds the same view to other clips.
        rv.setItemViewCacheSize(0);
        rv.getLayoutParams().height = 1;
        rv.scrollToPosition(position);
        rv.requestLayout();
        // Waits until that single child is the holder at `position`, so the returned view is bound
        // to that clip.
        Host.waitFor(() -> rv.getChildCount() == 1 && rv.findViewHolderForAdapterPosition(position) != null, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private void openThreeClips(int mode) {
        for (String n : new String[]{"a", "b", "c"}) clip(n + ".mp4", 1, "160x120");
        open(mode);
        click(R.id.btnSelectAll);
        // Stops with the task dialog open and unanswered; the calling test works on its rows
        // directly.
        click(R.id.btnExtract);
    }

    @Test
    public void backgroundSoundRowReboundToAnotherClipHasNoAudioForIt() {
        File tone = TestMedia.tone("tone.wav", 880, 3);
        openThreeClips(VideoListFragment.MODE_BACKGROUND_SOUND);
        AlertDialog tasks = dialog();
        RecyclerView rv = tasks.findViewById(R.id.rvTasks);
        View row = scrollTo(rv, 0);
        row.findViewById(R.id.rbAdd).performClick();
        row.findViewById(R.id.btnSelectAudio).performClick();
        pickAudio(tone);
        Host.waitFor(() -> row.findViewById(R.id.audioTimeRangeLayout).getVisibility() == View.VISIBLE, 10000);
        scrollTo(rv, 2);
        // The same View object now shows clip b. This proves the row was rebound rather than newly
        // inflated.
        assertTrue(row == scrollTo(rv, 1));
        row.findViewById(R.id.rbReplace).performClick();
        tasks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true, 0);
        // The audio picked while the view showed clip a must not count for clip b: replacing the
        // sound is refused for lack of a file.
        assertTrue(message().endsWith("需要选择音频文件"));
    }

    @Test
    public void reverseRowsReboundToOtherClipsShowTheirOwnChoices() {
        openThreeClips(VideoListFragment.MODE_PLAYBACK);
        RecyclerView rv = dialog().findViewById(R.id.rvTasks);
        View row = scrollTo(rv, 0);
        ((com.google.android.material.slider.RangeSlider) row.findViewById(R.id.rangeSlider)).setValues(0.2f, 0.8f);
        row.findViewById(R.id.rbMute).performClick();
        scrollTo(rv, 2);
        assertTrue(row == scrollTo(rv, 1));
        // The view rebound to clip b shows b's default choice, not the mute set on a.
        assertTrue(((android.widget.RadioButton) row.findViewById(R.id.rbKeepNormal)).isChecked());
        row = scrollTo(rv, 0);
        assertTrue(((android.widget.RadioButton) row.findViewById(R.id.rbMute)).isChecked());
        // Back on clip a, both its mode and its 0.2–0.8 range are restored.
        assertEquals("[0.2, 0.8]", ((com.google.android.material.slider.RangeSlider) row.findViewById(R.id.rangeSlider)).getValues().toString());
    }

    @Test
    public void reverseTakesAClipOfUnknownLengthWhole() {
        clip("a.mp4", 1, "160x120");
        open(VideoListFragment.MODE_PLAYBACK);
        ((VideoListAdapter) list().getAdapter()).getFilteredList().get(0).duration = 0; // the library knows no length
        run(() -> {
            View row = ((RecyclerView) dialog().findViewById(R.id.rvTasks)).getChildAt(0);
            // Draws the row once with a zero length. The test needs that drawing, and the later
            // processing, to go through without an exception.
            row.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(800, 400, android.graphics.Bitmap.Config.ARGB_8888)));
            row.findViewById(R.id.rbMute).performClick();
            button(DialogInterface.BUTTON_POSITIVE);
        });
        File out = only("倒放_");
        // With no known length the whole 1 s clip is reversed, and the mute leaves only video.
        assertEquals(1.0, TestMedia.duration(out), 0.15);
        assertEquals("video", streams(out));
    }

    @Test
    public void clipsOfOneNameInTwoFoldersAreBothCounted() {
        clip("a.mp4", 1, "160x120");
        // Same file name in a subfolder. The wait for a count of 2 requires that both jobs report
        // to the progress counter.
        clip("b/a.mp4", 1, "160x120");
        open(VideoListFragment.MODE_EXTRACT);
        click(R.id.btnSelectAll);
        click(R.id.btnExtract);
        item("mp3");
        Host.waitFor(() -> fragment.progressCounter.get() == 2, 30000);
    }

    /** Answers the system audio picker as a user would, with the media library's row for the file. */
    private void pickAudio(File audio) {
        // peek only looks at the chooser request and does not remove it, so receiveResult below
        // can answer that same request.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        long id;
        // Looks up the media library's row whose _data is the file's path. The assert fails if the
        // file is not indexed as audio.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=?",
                new String[]{audio.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        Host.waitFor(() -> true, 0);
    }

    @Test
    public void mergeTwoClipsAndRefuseOne() {
        clip("a.mp4", 1, "160x120");
        open(VideoListFragment.MODE_MERGE);
        click(R.id.btnSelectAll);
        click(R.id.btnExtract);
        // One clip is refused before any dialog about the merge method opens.
        assertEquals("视频合并需要至少选择2个视频文件", message());
        dialog().dismiss();

        clip("b.mp4", 2, "160x120");
        // Rescans the library so the new clip shows without reopening the fragment.
        fragment.loadVideos();
        Host.waitFor(() -> list().getAdapter().getItemCount() == 2, 10000);
        run(() -> {
            assertEquals("视频参数一致，可以快速合并", ((TextView) dialog().findViewById(R.id.tvInfo)).getText().toString());
            button(DialogInterface.BUTTON_POSITIVE);
            item("快速合并（复制流）");
        });
        File out = only("快速合并_");
        // Fast merge copies the streams back to back: 1 s + 2 s = 3.0 s.
        assertEquals(3.0, TestMedia.duration(out), 0.25);
        assertEquals("video,audio", streams(out));
    }

    private List<String> names() {
        List<String> names = new java.util.ArrayList<>();
        for (VideoListAdapter.VideoItem v : ((VideoListAdapter) list().getAdapter()).getFilteredList()) names.add(v.name);
        return names;
    }

    private void menu(int row, int itemId) {
        Host.waitFor(() -> list().getChildCount() > row, 2000);
        // The long click opens the row's PopupMenu. Its listener is then called directly with the
        // item instead of tapping the menu.
        list().getChildAt(row).performLongClick();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        Host.waitFor(() -> true, 0);
    }

    /** The list reloads 500 ms after a change: let that time pass on the main looper's clock. */
    private static void pause() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private void sort(String option) {
        click(R.id.btnSort);
        item(option);
        // The sort dialog needs a confirm after the choice, or the list order would not change.
        button(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void listSearchSortSelectRenameDeleteProperties() {
        File alpha = clip("alpha.mp4", 1, "160x120");
        File beta = clip("beta.mp4", 2, "320x240");
        open(VideoListFragment.MODE_EXTRACT);
        TextView count = fragment.requireView().findViewById(R.id.tvCount);

        sort("大小 (大→小)");
        // beta is 320x240 and 2 s long, so it is the larger file and comes first when sorting by
        // size from large to small.
        assertEquals(Arrays.asList("beta.mp4", "alpha.mp4"), names());
        sort("名称 (A→Z)");
        assertEquals(Arrays.asList("alpha.mp4", "beta.mp4"), names());
        // Checks the stored sort type as well as the list order; name A→Z is stored as 0.
        assertEquals(0, com.welnotra.atool.Utils.Sort.readSortType());

        click(R.id.btnSearch);
        ((EditText) fragment.requireView().findViewById(R.id.etSearch)).setText("BET");
        assertEquals(Arrays.asList("beta.mp4"), names());
        click(R.id.btnSelectAll);
        // Select-all acts only on the filtered rows: one selected while the search shows only
        // beta.
        assertEquals("已选择 1 个", count.getText().toString());
        ((EditText) fragment.requireView().findViewById(R.id.etSearch)).setText("");
        assertEquals(2, names().size());
        click(R.id.btnUnselectAll);
        assertEquals("已选择 0 个", count.getText().toString());

        // Row 0 is alpha.mp4 after the name sort.
        menu(0, R.id.menu_properties);
        assertEquals("160 × 120", ((TextView) dialog().findViewById(R.id.tvResolution)).getText().toString());
        assertEquals("MP4", ((TextView) dialog().findViewById(R.id.tvFormat)).getText().toString());
        dialog().dismiss();

        menu(0, R.id.menu_rename);
        setText(R.id.etFileName, "gamma");
        button(DialogInterface.BUTTON_POSITIVE);
        // The old file is gone at once, but the list reloads only after its 500 ms delay, so
        // pause() comes before waiting for the new name.
        assertFalse(alpha.exists());
        pause();
        Host.waitFor(() -> names().contains("gamma.mp4"), 10000);

        // The row is found by name because the rename may have moved beta's position.
        menu(names().indexOf("beta.mp4"), R.id.menu_delete);
        button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(beta.exists());
        pause();
        Host.waitFor(() -> names().equals(Arrays.asList("gamma.mp4")), 10000);
    }

    /** A job callback that counts its calls by kind: Finished, Success, Failed. */
    private static <T> T counter(Class<T> type, List<java.util.Map<String, Integer>> all) {
        java.util.Map<String, Integer> calls = new java.util.concurrent.ConcurrentHashMap<>();
        all.add(calls);
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            // Any method name ending in Finished, Success or Failed is counted under that word;
            // other names are counted under their full name. For example, a name ending in
            // "Finished" adds 1 to "Finished". The ConcurrentHashMap takes calls from the jobs'
            // own threads.
            calls.merge(m.getName().replaceAll(".*(Finished|Success|Failed)$", "$1"), 1, Integer::sum);
            // null suits the callbacks' methods as used here.
            return null;
        }));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "de")    // a decimal comma
    public void jobsReportFinishedOnce() throws Exception {
        // No audio track, which is the case exercised by the muting call below.
        File silent = TestMedia.make("s.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1", "-c:v", "libx264", "-pix_fmt", "yuv420p");
        open(VideoListFragment.MODE_TRIM);
        long id = ((VideoListAdapter) list().getAdapter()).getFilteredList().get(0).id;
        List<java.util.Map<String, Integer>> calls = new java.util.ArrayList<>();
        // a WebM crop (FFmpeg runs asynchronously), then videos without a stored path, muting a clip without audio, replacing with no audio file
        CropVideo.cropVideo(activity, new CropVideo.VideoItem(id, "s.mp4", 1000, silent.getPath()), 0.5f, 0, "webm", counter(CropVideo.CropVideoCallback.class, calls));
        // Three jobs whose items have no path and an id of 99999, so they have no file to work on.
        CropVideo.cropVideo(activity, new CropVideo.VideoItem(99999, "x.mp4", 1000, null), 0, 0, "mp4", counter(CropVideo.CropVideoCallback.class, calls));
        AudioExtraction.extractAudio(activity, new AudioExtraction.VideoItem(99999, "x.mp4", null), "mp3", counter(AudioExtraction.AudioExtractionCallback.class, calls));
        VideoCompression.compressVideo(activity, new VideoCompression.VideoItem(99999, "x.mp4", 1000, null), new VideoCompression.CompressionParams(),
                counter(VideoCompression.VideoCompressionCallback.class, calls));
        VideoBackgroundSound.VideoItem video = new VideoBackgroundSound.VideoItem(id, "s.mp4", silent.getPath(), 1000);
        // Default params on the silent clip mute a clip that has no audio; the next call replaces
        // the sound without any audio file.
        VideoBackgroundSound.processVideoAudio(activity, video, new VideoBackgroundSound.BackgroundSoundParams(), counter(VideoBackgroundSound.BackgroundSoundCallback.class, calls));
        VideoBackgroundSound.BackgroundSoundParams replace = new VideoBackgroundSound.BackgroundSoundParams();
        replace.action = VideoBackgroundSound.BackgroundSoundParams.ACTION_REPLACE;
        VideoBackgroundSound.processVideoAudio(activity, video, replace, counter(VideoBackgroundSound.BackgroundSoundCallback.class, calls));
        // Waits until every job has given a result.
        Host.waitFor(() -> calls.stream().allMatch(c -> c.containsKey("Success") || c.containsKey("Failed")), 60000);
        // The extra half second lets any second Finished arrive before the counts are checked.
        Thread.sleep(500);
        // Every job, whether it succeeded or failed, must report Finished exactly once.
        for (java.util.Map<String, Integer> c : calls) assertEquals(calls.indexOf(c) + " " + c, Integer.valueOf(1), c.get("Finished"));
        assertEquals(Integer.valueOf(1), calls.get(0).get("Success"));
        // Cutting 0.5 s from the start of the 1 s clip leaves 0.5 s.
        assertEquals(0.5, TestMedia.duration(only("裁剪_")), 0.1);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "de")    // a decimal comma
    public void mergeReencodesClipsOfOtherSizeWithoutAudioOrWithQuote() {
        // The apostrophe in the name has to survive the re-encoding merge.
        clip("it's.mp4", 1, "160x120");
        // 176 pixels wide and with no audio, so neither size nor streams match the first clip.
        TestMedia.make("b.mp4", "-f", "lavfi", "-i", "testsrc=size=176x120:rate=10:duration=1", "-c:v", "libx264", "-pix_fmt", "yuv420p");
        open(VideoListFragment.MODE_MERGE);
        run(() -> {
            assertEquals("视频分辨率或帧率不一致，快速合并将自动改为兼容合并", ((TextView) dialog().findViewById(R.id.tvInfo)).getText().toString());
            button(DialogInterface.BUTTON_POSITIVE);
            item("兼容合并（重新编码）");
        });
        File out = only("兼容合并_");
        // The merged video takes 176x120, the second clip's size. It still has an audio stream
        // although b.mp4 has none. Its length is 1 s + 1 s = 2.0 s.
        assertEquals("video,176,120", TestMedia.probe(out, "stream=codec_type,width,height").split("\n")[0]);
        assertEquals("video,audio", streams(out));
        assertEquals(2.0, TestMedia.duration(out), 0.2);
    }
}
