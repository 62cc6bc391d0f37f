/*
 * libwelnotra_crashhandler: CrashLogger.installSignalHandler(String bugDir).
 * Fatal signals (SIGSEGV, SIGABRT, SIGBUS, SIGFPE, SIGILL) write <yyyyMMdd_HHmmss>_native.log
 * naming the signal into bugDir, then go on to the handler that was there before.
 */
#include <jni.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

static const int SIGNALS[] = {SIGSEGV, SIGABRT, SIGBUS, SIGFPE, SIGILL};
#define SIGNAL_COUNT (int) (sizeof(SIGNALS) / sizeof(SIGNALS[0]))

static char bug_dir[1024];
static struct sigaction old_actions[SIGNAL_COUNT];
static int installed;

static const char *signal_name(int sig) {
    switch (sig) {
        case SIGSEGV: return "SIGSEGV";
        case SIGABRT: return "SIGABRT";
        case SIGBUS: return "SIGBUS";
        case SIGFPE: return "SIGFPE";
        case SIGILL: return "SIGILL";
        default: return "UNKNOWN";
    }
}

static void write_log(int sig, siginfo_t *info) {
    char time_text[32], path[1200], text[512];
    time_t now = time(NULL);
    struct tm tm;
    localtime_r(&now, &tm);
    strftime(time_text, sizeof(time_text), "%Y%m%d_%H%M%S", &tm);
    snprintf(path, sizeof(path), "%s/%s_native.log", bug_dir, time_text);
    // 同一秒内的多个信号追加到同一个文件
    int fd = open(path, O_WRONLY | O_CREAT | O_APPEND, 0644);
    if (fd < 0) return;
    int n = snprintf(text, sizeof(text),
                     "CrashType: Native\nCrashTime: %s\nSignal: %s (%d)\nCode: %d\nAddress: %p\nProcess: %d\n"
                     "========================================================\n",
                     time_text, signal_name(sig), sig, info ? info->si_code : 0,
                     info ? info->si_addr : NULL, (int) getpid());
    if (n > 0) write(fd, text, n < (int) sizeof(text) ? n : (int) sizeof(text) - 1);
    close(fd);
}

static void on_signal(int sig, siginfo_t *info, void *context) {
    write_log(sig, info);
    for (int i = 0; i < SIGNAL_COUNT; i++) {
        if (SIGNALS[i] != sig) continue;
        struct sigaction *old = &old_actions[i];
        // 交给原来的处理器
        if (old->sa_flags & SA_SIGINFO) {
            if (old->sa_sigaction) old->sa_sigaction(sig, info, context);
        } else if (old->sa_handler == SIG_DFL) {
            sigaction(sig, old, NULL);
            raise(sig);
        } else if (old->sa_handler != SIG_IGN) {
            old->sa_handler(sig);
        }
        return;
    }
}

JNIEXPORT void JNICALL
Java_com_welnotra_atool_Utils_CrashLogger_installSignalHandler(JNIEnv *env, jclass clazz, jstring dir) {
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    if (path == NULL) return;
    snprintf(bug_dir, sizeof(bug_dir), "%s", path);
    (*env)->ReleaseStringUTFChars(env, dir, path);
    // 只安装一次，再次调用只更新目录（否则原处理器会变成自己）
    if (installed) return;
    installed = 1;
    struct sigaction action;
    memset(&action, 0, sizeof(action));
    sigemptyset(&action.sa_mask);
    action.sa_sigaction = on_signal;
    action.sa_flags = SA_SIGINFO | SA_ONSTACK;
    for (int i = 0; i < SIGNAL_COUNT; i++) {
        sigaction(SIGNALS[i], &action, &old_actions[i]);
    }
}
