/*
 * Checks CrashLogger's Java and native crash logs. setUp swaps in a default uncaught handler that
 * records throwables before MainActivity's start installs the logger, so a crashed worker thread
 * is logged and then handed on into handedOn; tearDown restores the previous handler. Java logs
 * land in the internal bug folder and move to Buglog under Host.STORAGE on the next activity
 * start. The native case runs CrashChild in a child JVM and inspects the folder it wrote.
 */
package com.welnotra.atool.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welnotra.atool.MainActivity;
import com.welnotra.atool.TestMedia;
import com.welnotra.atool.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The folder that the next start moves internal logs into, and that getExternalBugDir reports
     * afterwards.
     */
    private final File buglog = new File(Host.STORAGE, "welnotra/ATool/Buglog");
    private Thread.UncaughtExceptionHandler before;
    private final List<Throwable> handedOn = new ArrayList<>();

    @Before
    public void setUp() {
        TestMedia.reset();
        before = Thread.getDefaultUncaughtExceptionHandler();
        // This must happen before the activity is built, so that the logger's handler has this
        // recorder to hand exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    private File[] logs(String dir) {
        File[] files = new File(dir).listFiles();
        // listFiles returns null for a missing folder, for example when nothing was ever logged,
        // so it counts as empty.
        return files == null ? new File[0] : files;
    }

    private void crashThread() throws InterruptedException {
        Thread t = new Thread(() -> { throw new IllegalStateException("boom in worker"); }, "worker");
        t.start();
        // join waits until the thread has died, which is after the uncaught handler has written
        // its log, so assertions can read the file.
        t.join();
    }

    @Test
    public void uncaughtExceptionWritesJavaLogAndHandsOn() throws Exception {
        crashThread();
        File[] logs = logs(CrashLogger.getInternalBugDir());
        assertEquals(1, logs.length);
        // The name is an eight-digit date and six-digit time followed by the java suffix.
        assertTrue(logs[0].getName().matches("\\d{8}_\\d{6}_java\\.log"));
        String text = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(text.contains("Thread: worker") && text.contains("IllegalStateException: boom in worker"));
        assertEquals(1, handedOn.size());
        assertEquals("boom in worker", handedOn.get(0).getMessage());
    }

    @Test
    public void nextStartMigratesLogsToBuglog() throws Exception {
        crashThread();
        String name = logs(CrashLogger.getInternalBugDir())[0].getName();
        // The second start performs the migration, leaving the internal folder empty.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, logs(CrashLogger.getInternalBugDir()).length);
        assertEquals(buglog.getPath(), CrashLogger.getExternalBugDir());
        assertTrue(new File(buglog, name).isFile());
    }

    @Test
    public void clearEmptiesBothFolders() throws Exception {
        crashThread();
        // The first crash's log is moved by this start; the second crash stays internal, so both
        // folders hold a file.
        Robolectric.buildActivity(MainActivity.class).setup();
        crashThread();
        assertTrue(logs(CrashLogger.getInternalBugDir()).length > 0 && logs(buglog.getPath()).length > 0);
        assertTrue(CrashLogger.clearInternalLogs() && CrashLogger.clearExternalLogs());
        assertEquals(0, logs(CrashLogger.getInternalBugDir()).length + logs(buglog.getPath()).length);
    }

    @Test
    public void nativeSignalInChildWritesNativeLog() throws Exception {
        File dir = tmp.newFolder("crash");
        String java = System.getProperty("java.home") + "/bin/java";
        // The JVM's own crash report and core dump are kept out of the crash folder, so it holds
        // only the logger's file.
        ProcessBuilder pb = new ProcessBuilder(java, "-XX:-CreateCoredumpOnCrash",
                "-XX:ErrorFile=" + tmp.getRoot() + "/hs_err_%p.log",
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), CrashChild.class.getName(), dir.getPath());
        // libjsig chains signal handlers, so the logger's SIGSEGV handler can coexist with the
        // JVM's own.
        pb.environment().put("LD_PRELOAD", System.getProperty("java.home") + "/lib/libjsig.so");
        pb.redirectErrorStream(true).redirectOutput(tmp.newFile("child.out"));
        Process child = pb.start();
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        // The child dies from the signal, so its exit value is non-zero.
        assertNotEquals(0, child.exitValue());
        File[] logs = logs(dir.getPath());
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("\\d{8}_\\d{6}_native\\.log"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("Signal: SIGSEGV (11)"));
    }
}
