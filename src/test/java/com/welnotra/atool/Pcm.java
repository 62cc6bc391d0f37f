/*
 * Helpers shared by the audio tests. read decodes any file with ffmpeg into mono 16-bit samples at
 * RATE, while crossings and level measure the pitch, and the strength of one frequency, in those
 * samples. dialog and clickWhen reach the AlertDialog shown last through ShadowDialog, so a test
 * can find a dialog's fields and press its positive button.
 */
package com.welnotra.atool;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.host.Host;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;

/** Test helpers for the audio screens: decoded samples of a real file and the app's dialogs. */
public final class Pcm {
    /**
     * Every array from read is sampled at this rate, so level's angle, and any count of samples
     * per second, depend on it.
     */
    public static final int RATE = 8000;

    private Pcm() {}

    /** The file decoded by ffmpeg to mono 16-bit samples at RATE. */
    public static short[] read(File f) {
        try {
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", f.getAbsolutePath(), "-ac", "1",
                    "-ar", String.valueOf(RATE), "-f", "s16le", "-").start();
            byte[] b;
            try (InputStream in = p.getInputStream()) {
                b = in.readAllBytes();
            }
            p.waitFor();
            short[] s = new short[b.length / 2];
            // The data is little-endian s16le. The low byte is masked so its sign does not spread,
            // and the high byte keeps its sign. For example, 0x34 then 0x12 gives 4660, and 0x00
            // then 0xFF gives -256. An odd trailing byte is dropped by the halved length.
            for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
            return s;
        } catch (Exception e) {
            // Any decode failure becomes an AssertionError, so callers fail the test without
            // declaring checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Zero crossings between two sample indexes (twice the mean frequency times the span). */
    public static int crossings(short[] s, int from, int to) {
        int n = 0;
        // Zero counts as positive, so a run of zeros adds no crossings; a 440 Hz tone over 8000
        // samples (one second) gives about 880.
        for (int i = from + 1; i < to; i++) if ((s[i - 1] < 0) != (s[i] < 0)) n++;
        return n;
    }

    /** Relative strength (0..1) of one frequency in the samples (Goertzel over the whole span). */
    public static double level(short[] s, double hz) {
        // c is the Goertzel coefficient 2·cos(2π·hz/RATE), and s1 and s2 hold the filter's last
        // two states.
        double w = 2 * Math.PI * hz / RATE, c = 2 * Math.cos(w), s1 = 0, s2 = 0, energy = 0;
        for (short v : s) {
            double s0 = v + c * s1 - s2;
            s2 = s1;
            s1 = s0;
            energy += (double) v * v;
        }
        double power = s1 * s1 + s2 * s2 - c * s1 * s2;
        // For a pure tone at hz, power is about (N·A/2)² and energy about N·A²/2, so the ratio
        // comes out near 1; silent input returns 0 instead of dividing by zero.
        return energy == 0 ? 0 : 2 * power / (s.length * energy);
    }

    /** The dialog shown last, after the main looper has run. */
    public static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return (AlertDialog) d;
    }

    /** Waits until the latest dialog's positive button reads the text, then clicks it. */
    public static void clickWhen(String text, long ms) {
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && text.contentEquals(dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()), ms);
        // The click comes only after the label has matched, so it presses the button of the
        // intended dialog.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true, 0);
    }
}
