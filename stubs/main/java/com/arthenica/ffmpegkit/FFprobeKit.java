/*
 * Stand-in for FFmpegKit's FFprobeKit: runs Debian's ffprobe with the command's arguments.
 */
package com.arthenica.ffmpegkit;

public class FFprobeKit {

    public static FFprobeSession execute(String command) {
        FFprobeSession session = new FFprobeSession(FFmpegSession.parseArguments(command));
        session.run(null);
        return session;
    }
}
