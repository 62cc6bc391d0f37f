/*
 * Stand-in for libwelnotra_realesrgan, the Real-ESRGAN neural renderer behind
 * com.welnotra.atool.AI.SuperResolution.RealESRGAN (the renderer is not rebuilt here).
 * process() enlarges the input image `scale` times with Debian's ffmpeg (lanczos) and returns
 * ffmpeg's exit status (0 = success); the model, tile, padding and GPU arguments are not read.
 * The release functions have nothing to free.
 */
#include <jni.h>
#include <spawn.h>
#include <stdio.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_com_welnotra_atool_AI_SuperResolution_RealESRGAN_process(
        JNIEnv *env, jclass cls, jstring input, jstring output, jstring model,
        jint scale, jint tileSize, jint tilePadding, jint gpuId) {
    const char *in = (*env)->GetStringUTFChars(env, input, NULL);
    const char *out = (*env)->GetStringUTFChars(env, output, NULL);
    char filter[64];
    snprintf(filter, sizeof filter, "scale=iw*%d:ih*%d:flags=lanczos", scale, scale);
    char *argv[] = {"ffmpeg", "-nostdin", "-v", "error", "-y", "-i", (char *) in,
                    "-vf", filter, "-frames:v", "1", (char *) out, NULL};
    pid_t pid;
    int status = -1;
    int rc = posix_spawnp(&pid, "ffmpeg", NULL, NULL, argv, environ);
    if (rc == 0 && waitpid(pid, &status, 0) == pid)
        rc = WIFEXITED(status) ? WEXITSTATUS(status) : -1;
    else
        rc = -1;
    (*env)->ReleaseStringUTFChars(env, input, in);
    (*env)->ReleaseStringUTFChars(env, output, out);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_welnotra_atool_AI_SuperResolution_RealESRGAN_releaseModel(
        JNIEnv *env, jclass cls, jstring taskFile) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welnotra_atool_AI_SuperResolution_RealESRGAN_releaseAllModels(
        JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_welnotra_atool_AI_SuperResolution_RealESRGAN_cleanup(JNIEnv *env, jclass cls) {
}
