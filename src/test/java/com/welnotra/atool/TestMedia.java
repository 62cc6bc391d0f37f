/*
 * Shared file helpers for the Robolectric tests. reset wipes the app folder and the test input
 * folder and then calls Host.install. make and tone create real media in INPUT by running ffmpeg,
 * while probe, duration and outputs read back what the app wrote under PROJECT. All paths hang off
 * Host.STORAGE, and every external command goes through run, which returns the merged stdout and
 * stderr, or null on a non-zero exit.
 */
package com.welnotra.atool;

import com.welnotra.atool.host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

/** Test helpers: a clean app folder, real media made with ffmpeg, and ffprobe readings. */
public final class TestMedia {
    /** Where tests put their input files (inside the device storage root). */
    public static final File INPUT = new File(Host.STORAGE, "AToolTest");
    public static final File APP = new File(Host.STORAGE, "welnotra");
    /**
     * The folder where outputs looks for files the app has produced.
     */
    public static final File PROJECT = new File(APP, "ATool/Project");

    private TestMedia() {}

    /** Empties the app's folders and the test inputs, then installs the host. */
    public static void reset() {
        delete(APP);
        delete(INPUT);
        // The host is installed only after the folders are emptied.
        Host.install();
    }

    public static void delete(File f) {
        if (!f.exists()) return;
        try (Stream<java.nio.file.Path> s = Files.walk(f.toPath())) {
            // Reverse order visits children before their folders, so each folder is already empty
            // when it is deleted; a path that does not exist returns at once.
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Makes a real media file in INPUT, e.g. make("a.wav", "-f", "lavfi", "-i", "sine=frequency=440:duration=2"). */
    public static File make(String name, String... ffmpegArgs) {
        File out = new File(INPUT, name);
        // mkdirs also creates any folder given in name, as in "录屏/skip.mp4".
        out.getParentFile().mkdirs();
        // Four fixed leading words, then the caller's arguments, then the output path; for
        // example, make("a.wav", "-f", "lavfi", "-i", "x") builds nine elements ending with
        // INPUT/a.wav, and -y overwrites an existing file.
        String[] cmd = new String[ffmpegArgs.length + 5];
        cmd[0] = "ffmpeg";
        cmd[1] = "-v";
        cmd[2] = "error";
        cmd[3] = "-y";
        System.arraycopy(ffmpegArgs, 0, cmd, 4, ffmpegArgs.length);
        cmd[cmd.length - 1] = out.getAbsolutePath();
        if (run(cmd) == null) throw new AssertionError("ffmpeg failed for " + out);
        return out;
    }

    /** A tone of the given frequency and length in seconds. */
    public static File tone(String name, int hz, double seconds) {
        return make(name, "-f", "lavfi", "-i", "sine=frequency=" + hz + ":duration=" + seconds);
    }

    /** One ffprobe entry, e.g. probe(f, "format=duration") or probe(f, "stream=sample_rate"). */
    public static String probe(File f, String entries) {
        // csv=p=0 prints only the values, without a section prefix, and trim removes the trailing
        // newline; the result is, for example, "22050,2".
        String out = run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", f.getAbsolutePath());
        return out == null ? null : out.trim();
    }

    public static double duration(File f) {
        return Double.parseDouble(probe(f, "format=duration"));
    }

    /** Output files in the project folder whose name contains the part. */
    public static File[] outputs(String part) {
        File[] files = PROJECT.listFiles((d, n) -> n.contains(part));
        // Returns an empty array when PROJECT does not exist yet.
        return files == null ? new File[0] : files;
    }

    private static String run(String... cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A non-zero exit gives null, which make turns into a test failure and probe passes on
            // to its caller.
            return p.waitFor() == 0 ? out : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
