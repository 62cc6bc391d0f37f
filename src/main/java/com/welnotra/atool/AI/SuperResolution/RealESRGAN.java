/*
 * Loads the welnotra_realesrgan native library once at class initialization and exposes static
 * native entry points that take file paths, a model path, scale, tile and GPU settings.
 */
package com.welnotra.atool.AI.SuperResolution;

public class RealESRGAN {
    static {
        System.loadLibrary("welnotra_realesrgan");
    }

    public static native int process(
            String inputPath, String outputPath,
            String modelPath,
            int scale, int tileSize, int tilePadding, int gpuId);

    public static native int releaseModel(String taskFile);

    public static native int releaseAllModels();

    public static native void cleanup();
}
