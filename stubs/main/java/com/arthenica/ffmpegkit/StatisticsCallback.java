/*
 * Stand-in for FFmpegKit's StatisticsCallback (the app passes one that does nothing; ffmpeg's
 * progress reaches it through the log lines instead).
 */
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
