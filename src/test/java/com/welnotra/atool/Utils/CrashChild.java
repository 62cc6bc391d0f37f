/*
 * Runs as a separate JVM so that a real native fault can be raised without killing the test
 * process: it calls CrashLogger's private installSignalHandler with the log directory from
 * args[0], then writes through sun.misc.Unsafe to address 0, which the installed handler should
 * record before the process dies.
 */
package com.welnotra.atool.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Child JVM for CrashLoggerTest: installs the app's signal handler, then faults in native code. */
public class CrashChild {
    public static void main(String[] args) throws Exception {
        Method install = CrashLogger.class.getDeclaredMethod("installSignalHandler", String.class);
        install.setAccessible(true);
        install.invoke(null, args[0]);
        // Unsafe is not a public API, so both the class and its singleton field are reached by
        // reflection.
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field f = unsafeClass.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        // a write to address 0: SIGSEGV
        unsafeClass.getMethod("putAddress", long.class, long.class).invoke(f.get(null), 0L, 0L);
    }
}
