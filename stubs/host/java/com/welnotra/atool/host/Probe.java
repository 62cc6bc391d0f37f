package com.welnotra.atool.host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in (not app code): what the phone's media framework measures of a file, here
 * measured with Debian's ffprobe and kept per path and modification time.
 */
public final class Probe {
    public final long durationMs;
    public final int width, height, sampleRate, bitRate, channels;

    private static final Map<String, Probe> CACHE = new ConcurrentHashMap<>();

    private Probe(Map<String, String> v) {
        durationMs = (long) (num(v.get("duration")) * 1000);
        width = (int) num(v.get("width"));
        height = (int) num(v.get("height"));
        sampleRate = (int) num(v.get("sample_rate"));
        bitRate = (int) num(v.containsKey("bit_rate") ? v.get("bit_rate") : null);
        channels = (int) num(v.get("channels"));
    }

    private static double num(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static Probe of(String path) {
        File f = new File(path);
        String key = path + "@" + f.lastModified() + ":" + f.length();
        return CACHE.computeIfAbsent(key, k -> new Probe(run(path)));
    }

    private static Map<String, String> run(String path) {
        Map<String, String> v = new HashMap<>();
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration,bit_rate:stream=width,height,sample_rate,channels",
                    "-of", "default=noprint_wrappers=1", path).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            for (String line : out.split("\n")) {
                int eq = line.indexOf('=');
                if (eq <= 0) continue;
                String k = line.substring(0, eq).trim(), val = line.substring(eq + 1).trim();
                if (!val.equals("N/A") && !v.containsKey(k)) v.put(k, val);
            }
        } catch (Exception ignored) {
        }
        return v;
    }
}
