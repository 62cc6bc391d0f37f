/*
 * Stand-in for FFmpegKit's Statistics (the type of the statistics callback's argument).
 */
package com.arthenica.ffmpegkit;

public class Statistics {
}
