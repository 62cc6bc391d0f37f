/*
 * Stand-in for FFmpegKit's FFprobeSession: an ffprobe run with its exit code and output.
 */
package com.arthenica.ffmpegkit;

public class FFprobeSession extends FFmpegSession {

    FFprobeSession(String[] arguments) {
        super("ffprobe", arguments);
    }
}
