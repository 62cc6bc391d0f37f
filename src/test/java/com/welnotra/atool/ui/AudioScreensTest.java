/*
 * Drives the crop-and-fade, speed/pitch and fade screens end to end in a fresh MainActivity under
 * Robolectric. Each test opens a screen, sets its sliders or bars, presses the action button and
 * confirms the latest dialog. It then waits for the success listener to store the output path in
 * result. The written file is checked with external tools: TestMedia.duration for length, an
 * ffmpeg volumedetect run on slices for fades, and zero-crossing counts over Pcm samples for
 * pitch. drag and confirm are static so other screen tests can reuse them.
 */
package com.welnotra.atool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.slider.RangeSlider;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Crop + fade, speed / pitch and fade screens, opened as AudioListFragment opens them. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    private MainActivity activity;
    /**
     * One-element array so the success-listener lambdas can write the output path; waitResult
     * polls it until it stops being null.
     */
    private final String[] result = new String[1];

    @Before
    public void setUp() {
        TestMedia.reset();
        // A new activity per test, built only after TestMedia.reset so each screen starts against
        // the reset media.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the screen over the app like AudioListFragment does and waits until its player is ready. */
    private Fragment open(Fragment f, int readyButton) {
        // The screen is placed over android.R.id.content on the back stack, so
        // popBackStackImmediate later removes it the way Back would.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, f).addToBackStack(null).commit();
        // getView is checked first because requireView throws while the view does not exist yet;
        // the wait gives up after 10 s.
        Host.waitFor(() -> f.getView() != null && f.requireView().findViewById(readyButton).isEnabled(), 10000);
        return f;
    }

    /** A user drag of both thumbs: the values move and the listeners hear it as from the user. */
    @SuppressWarnings("unchecked")
    static void drag(RangeSlider s, float from, float to) throws Exception {
        // setValues moves both thumbs but reports the change as programmatic, so the loop below
        // calls every listener again with fromUser true.
        s.setValues(from, to);
        // The listener list is a private field declared on RangeSlider's superclass, hence
        // getSuperclass and setAccessible.
        Field f = s.getClass().getSuperclass().getDeclaredField("changeListeners");
        f.setAccessible(true);
        for (RangeSlider.OnChangeListener l : (List<RangeSlider.OnChangeListener>) f.get(s)) {
            // Listeners get only the upper value: drag(s, 2000, 8000) leaves the values at [2000,
            // 8000] and calls each listener with 8000.
            l.onValueChange(s, to, true);
        }
    }

    /** Presses the positive button of the latest dialog (the name / confirm dialog). */
    static void confirm() {
        // The cast assumes the latest dialog is an androidx AlertDialog; any other dialog type
        // fails here with ClassCastException.
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void click(Fragment f, int id) {
        f.requireView().findViewById(id).performClick();
    }

    private File waitResult() {
        // Waits up to 30 s. The assert then requires the output to sit directly in the project
        // folder, not in a subfolder.
        Host.waitFor(() -> result[0] != null, 30000);
        File out = new File(result[0]);
        assertEquals(TestMedia.PROJECT.getAbsolutePath(), out.getParent());
        return out;
    }

    /** Mean volume in dB of [start, start + length) seconds of the file. */
    static double meanVolume(File f, double start, double length) throws Exception {
        // -ss and -t placed before -i limit the input to the slice; volumedetect prints its stats
        // to stderr, which redirectErrorStream merges into stdout.
        Process p = new ProcessBuilder("ffmpeg", "-hide_banner", "-ss", String.valueOf(start), "-t", String.valueOf(length),
                "-i", f.getAbsolutePath(), "-af", "volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        // The whole output is read before waitFor, so ffmpeg cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        Matcher m = Pattern.compile("mean_volume: (-?[\\d.]+|-inf) dB").matcher(out);
        assertTrue(out, m.find());
        // A silent slice reports -inf; mapping it to -200 dB keeps the comparisons in assertFades
        // numeric.
        return m.group(1).equals("-inf") ? -200 : Double.parseDouble(m.group(1));
    }

    /** Quiet at both ends, full volume in the middle. */
    static void assertFades(File f, double length) throws Exception {
        // For a 6 s file the middle slice is 3.0–3.2 s and the end slices are 0–0.1 s and 5.9–6.0
        // s; each end must be more than 10 dB quieter.
        double middle = meanVolume(f, length / 2, 0.2);
        assertTrue(meanVolume(f, 0, 0.1) < middle - 10);
        assertTrue(meanVolume(f, length - 0.1, 0.1) < middle - 10);
    }

    @Test
    public void cropAndFadeWritesCroppedLengthWithFades() throws Exception {
        CropAudioDialogFragment f = CropAudioDialogFragment.newInstance(TestMedia.tone("tone.wav", 440, 10));
        f.setOnCropSuccessListener(path -> result[0] = path);
        open(f, R.id.btnProcess);

        // Slider values are milliseconds: the crop keeps 2–8 s, the fade thumbs sit at 3 s and 7
        // s.
        drag(f.requireView().findViewById(R.id.rangeSliderCrop), 2000, 8000);
        drag(f.requireView().findViewById(R.id.rangeSliderFade), 3000, 7000);
        // The fade-in length is the lower fade thumb minus the crop start: 3000 − 2000 = 1000 ms.
        assertEquals("00:01.000", ((TextView) f.requireView().findViewById(R.id.tvFadeInDuration)).getText().toString());
        click(f, R.id.btnProcess);
        confirm();

        File out = waitResult();
        // The name is a fixed prefix, an 8-digit date and 6-digit time, then the source's base
        // name and its own extension.
        assertTrue(out.getName(), out.getName().matches("裁剪淡出淡入_\\d{8}_\\d{6}_tone\\.wav"));
        // 8000 − 2000 ms of crop gives a 6.0 s file, within 0.05 s.
        assertEquals(6.0, TestMedia.duration(out), 0.05);
        assertFades(out, 6.0);
    }

    @Test
    public void cropShorterThanTenMsIsRefused() throws Exception {
        CropAudioDialogFragment f = CropAudioDialogFragment.newInstance(TestMedia.tone("tone.wav", 440, 2));
        open(f, R.id.btnProcess);
        // 1005 − 1000 = 5 ms, under the 10 ms minimum the screen enforces.
        drag(f.requireView().findViewById(R.id.rangeSliderCrop), 1000, 1005);
        // The dialog count is taken before the click, so the equal count below shows no name
        // dialog was opened.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(f, R.id.btnProcess);
        assertEquals("裁剪时长太短，请至少选择10毫秒", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void fadesOnSourceOutsideCodecListAreEncoded() throws Exception {
        CropAudioDialogFragment f = CropAudioDialogFragment.newInstance(TestMedia.tone("tone.aiff", 440, 4));
        f.setOnCropSuccessListener(path -> result[0] = path);
        open(f, R.id.btnProcess);
        // On the 4 s AIFF source the thumbs at 1 s and 3 s give 1 s fades at each end, with no
        // crop.
        drag(f.requireView().findViewById(R.id.rangeSliderFade), 1000, 3000);
        click(f, R.id.btnProcess);
        confirm();
        File out = waitResult();
        assertEquals(4.0, TestMedia.duration(out), 0.05);
        assertFades(out, 4.0);
    }

    @Test
    public void cropHandlesBothAtZeroKeepAFadeRange() throws Exception {
        CropAudioDialogFragment f = CropAudioDialogFragment.newInstance(TestMedia.tone("tone.wav", 440, 2));
        open(f, R.id.btnProcess);
        RangeSlider crop = f.requireView().findViewById(R.id.rangeSliderCrop);
        drag(crop, 0, 0);
        // Drawing the fade slider runs Material's configuration check, which throws if its lower
        // bound is not below its upper bound.
        f.requireView().findViewById(R.id.rangeSliderFade).draw(new Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888)));
        // Both crop thumbs at 0 are pushed back to a 1000 ms range.
        assertEquals(List.of(0f, 1000f), crop.getValues());
    }

    /** Starts the screen's job as it stands and leaves before the job ends. */
    private void leaveWhileRunning(Fragment f, int button) {
        open(f, button);
        click(f, button);
        confirm();
        activity.getSupportFragmentManager().popBackStackImmediate();
        // One output whose name contains "_tone." means the job finished after the screen was
        // popped.
        Host.waitFor(() -> TestMedia.outputs("_tone.").length == 1, 30000);
        long end = System.currentTimeMillis() + 2000;
        // A further 2 s passes before the test ends, so anything posted when the job finished runs
        // with the screen gone; the 5 s timeout leaves room for it.
        Host.waitFor(() -> System.currentTimeMillis() > end, 5000);
    }

    @Test
    public void leavingWhileCropRunsDoesNotCrash() {
        // The 20 s MP3 keeps the crop job running long enough for the screen to be left mid-job.
        leaveWhileRunning(CropAudioDialogFragment.newInstance(TestMedia.tone("tone.mp3", 440, 20)), R.id.btnProcess);
    }

    @Test
    public void leavingWhileFadeRunsDoesNotCrash() {
        leaveWhileRunning(FadeAudioFragment.newInstance(TestMedia.tone("tone.wav", 440, 20)), R.id.btnSave);
    }

    /** One whole-file job through the screen with the bars at the given positions. */
    private File pitchSpeed(File in, int speed, int pitch) {
        // Cleared because one test calls this several times, and a stale path would end waitResult
        // at once.
        result[0] = null;
        PitchSpeedFragment f = PitchSpeedFragment.newInstance(in);
        f.setOnPitchSpeedSuccessListener(path -> result[0] = path);
        // Speed progress is percent of normal (100 = 1x, 200 = 2x, 25 = 0.25x); pitch progress is
        // semitones with 12 as unchanged, as the callers below use them.
        open(f, R.id.btnSave);
        ((SeekBar) f.requireView().findViewById(R.id.speedSeekBar)).setProgress(speed);
        ((SeekBar) f.requireView().findViewById(R.id.pitchSeekBar)).setProgress(pitch);
        click(f, R.id.btnSave);
        confirm();
        return waitResult();
    }

    /** Mean frequency of a tone between two sample indexes, from its zero crossings. */
    private static double hz(short[] s, int from, int to) {
        // Two zero crossings make one cycle: 880 crossings over Pcm.RATE samples give 440 cycles
        // per second.
        return Pcm.crossings(s, from, to) / 2.0 / (to - from) * Pcm.RATE;
    }

    @Test
    public void wholeFileSpeedKeepsToneAndPitchKeepsLength() {
        // 2x on a 48 kHz mp3: half the length, same tone
        File out = pitchSpeed(TestMedia.make("tone.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=4:sample_rate=48000"), 200, 12);
        assertTrue(out.getName(), out.getName().matches("变速变调_\\d{8}_\\d{6}_tone\\.mp3"));
        // 4 s at 2x gives 2 s.
        assertEquals(2.0, TestMedia.duration(out), 0.06);
        short[] s = Pcm.read(out);
        // Measured over the whole decode, the tone stays at 440 Hz within 10.
        assertEquals(440, hz(s, 0, s.length), 10);
        // +12 semitones at 1x on AMR: same length, an octave up
        out = pitchSpeed(TestMedia.make("tone.amr", "-f", "lavfi", "-i", "sine=frequency=440:duration=4:sample_rate=8000"), 100, 24);
        s = Pcm.read(out);
        assertEquals(4.0, s.length / (double) Pcm.RATE, 0.06);   // ffprobe only estimates AMR
        // 24 on the pitch bar is +12 semitones, which doubles 440 to 880 Hz.
        assertEquals(880, hz(s, 0, s.length), 20);
        // 0.25x, below what one atempo takes
        assertEquals(16.0, TestMedia.duration(pitchSpeed(TestMedia.tone("tone.wav", 440, 4), 25, 12)), 0.06);
    }

    @Test
    public void regionsGiveSummedLengthAndOverlapIsRefused() throws Exception {
        PitchSpeedFragment f = PitchSpeedFragment.newInstance(
                TestMedia.make("tone.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=10:sample_rate=48000"));
        f.setOnPitchSpeedSuccessListener(path -> result[0] = path);
        open(f, R.id.btnSave);
        // The region slider counts tenths of a second: drag(region, 0, 20) marks 0–2 s.
        RangeSlider region = f.requireView().findViewById(R.id.rangeSlider);
        SeekBar speed = f.requireView().findViewById(R.id.speedSeekBar);

        // 0-2 s at 0.25x
        speed.setProgress(25);
        drag(region, 0, 20);
        click(f, R.id.btnAddRegion);
        // 1-6 s overlaps it
        drag(region, 10, 60);
        click(f, R.id.btnAddRegion);
        // The overlapping region is refused with a toast and is not added.
        assertEquals("区域重叠，请调整时间范围", ShadowToast.getTextOfLatestToast());
        // 6-8 s at 1.5x, an octave down
        speed.setProgress(150);
        ((SeekBar) f.requireView().findViewById(R.id.pitchSeekBar)).setProgress(0);
        drag(region, 60, 80);
        click(f, R.id.btnAddRegion);
        click(f, R.id.btnSave);
        confirm();

        // 2 s / 0.25 + 4 s + 2 s / 1.5 + 2 s; the region's tone is 220 Hz
        File out = waitResult();
        // 8 + 4 + 1.33 + 2 = 15.33 s within 0.1: the regions are stretched and the gaps keep their
        // length.
        assertEquals(8 + 4 + 2 / 1.5 + 2, TestMedia.duration(out), 0.1);
        short[] s = Pcm.read(out);
        // The third region plays from 12 s to about 13.33 s of the output; skipping 800 samples
        // past 12 s keeps the region boundary out of the count.
        assertEquals(220, hz(s, 12 * Pcm.RATE + 800, 13 * Pcm.RATE), 10);
    }

    @Test
    public void fadeWritesChosenFormatWithTwoSecondFades() throws Exception {
        // The fade bars count whole seconds, so 2 on each gives two-second fades on this 6 s file.
        FadeAudioFragment f = FadeAudioFragment.newInstance(TestMedia.tone("tone.wav", 440, 6));
        f.setOnFadeSuccessListener(path -> result[0] = path);
        open(f, R.id.btnSave);
        ((SeekBar) f.requireView().findViewById(R.id.fadeInSeekBar)).setProgress(2);
        ((SeekBar) f.requireView().findViewById(R.id.fadeOutSeekBar)).setProgress(2);
        Spinner format = f.requireView().findViewById(R.id.spFormat);
        format.setSelection(2);
        // The Spinner can report its new item later, so the test waits until index 2 reads "flac"
        // before saving.
        Host.waitFor(() -> "flac".equals(format.getSelectedItem()), 2000);
        click(f, R.id.btnSave);
        confirm();

        File out = waitResult();
        assertTrue(out.getName(), out.getName().matches("淡出淡入_\\d{8}_\\d{6}_tone\\.flac"));
        assertEquals("flac", TestMedia.probe(out, "stream=codec_name"));
        assertEquals(6.0, TestMedia.duration(out), 0.05);
        assertFades(out, 6.0);
        // 2 s into the file the fade-in is over
        assertTrue(meanVolume(out, 2.2, 0.2) > meanVolume(out, 1.0, 0.2) + 3);
    }

    @Test
    public void fadesLongerThanFileAreRefused() {
        FadeAudioFragment f = FadeAudioFragment.newInstance(TestMedia.tone("tone.wav", 440, 3));
        open(f, R.id.btnSave);
        ((SeekBar) f.requireView().findViewById(R.id.fadeInSeekBar)).setProgress(2);
        ((SeekBar) f.requireView().findViewById(R.id.fadeOutSeekBar)).setProgress(2);
        click(f, R.id.btnSave);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The message starts with the summed fades (2 + 2 = 4 s) and the file length (3 s).
        assertTrue(message.getText().toString().startsWith("淡入淡出总时长(4秒)超过音频时长(3秒)"));
        // The refusal happens before any job, so no file with the fade prefix is written.
        assertEquals(0, TestMedia.outputs("淡出淡入").length);
    }

    @Test
    public void playAfterPauseGoesOnFromThePausePoint() {
        PitchSpeedFragment f = PitchSpeedFragment.newInstance(TestMedia.tone("tone.wav", 440, 10));
        open(f, R.id.btnSave);
        click(f, R.id.btnPlay);
        // Idling the main looper for 2000 ms advances playback by 2 s before the pause.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        click(f, R.id.btnPlay); // pause
        click(f, R.id.btnPlay); // play
        Host.waitFor(() -> true, 0);
        // The position bar counts milliseconds, so after pause and resume it sits near 2000.
        assertEquals(2000, ((SeekBar) f.requireView().findViewById(R.id.positionSeekBar)).getProgress(), 100);
    }

    @Test
    public void leavingWhileSavingKeepsTheAppUp() {
        PitchSpeedFragment f = PitchSpeedFragment.newInstance(TestMedia.tone("tone.wav", 440, 4));
        open(f, R.id.btnSave);
        click(f, R.id.btnSave);
        confirm();
        activity.getSupportFragmentManager().popBackStackImmediate();
        // the run goes on and ends after the screen is gone; its posted result must not throw
        Host.waitFor(() -> TestMedia.outputs("变速变调_").length == 1
                && System.currentTimeMillis() - TestMedia.outputs("变速变调_")[0].lastModified() > 1000, 30000);
        // The bars are left as they open, and 4 s in gives 4 s out.
        assertEquals(4.0, TestMedia.duration(TestMedia.outputs("变速变调_")[0]), 0.06);
    }
}
