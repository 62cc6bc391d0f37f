/*
 * Stand-in for FFmpegKit's LogCallback: called with each output line as it comes.
 */
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
