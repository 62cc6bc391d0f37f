/*
 * Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit): the mobile AAR is not served and its native
 * code can't load on a JVM. Only the members the app calls; each call runs Debian's ffmpeg with
 * the same arguments and returns its real exit code and output.
 */
package com.arthenica.ffmpegkit;

public class FFmpegKit {

    public static FFmpegSession execute(String command) {
        return executeWithArguments(FFmpegSession.parseArguments(command));
    }

    public static FFmpegSession executeWithArguments(String[] arguments) {
        FFmpegSession session = new FFmpegSession("ffmpeg", arguments);
        session.run(null);
        return session;
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments,
                                                         FFmpegSessionCompleteCallback completeCallback,
                                                         LogCallback logCallback,
                                                         StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession("ffmpeg", arguments);
        Thread thread = new Thread(() -> {
            session.run(logCallback);
            if (completeCallback != null) completeCallback.apply(session);
        }, "ffmpegkit-async");
        thread.start();
        return session;
    }
}
