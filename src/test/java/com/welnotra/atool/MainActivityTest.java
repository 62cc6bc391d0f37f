/*
 * Drives MainActivity under Robolectric through its bottom navigation and the edit tab's encrypt
 * and decrypt buttons. Results are checked by toast text and by the files written beside the
 * input. Each test calls Host.install and then builds a fresh activity. The helpers nav and fill
 * switch tabs through the BottomNavigationView and type into whatever fragment nav_host_fragment
 * then holds, and waitToast waits on the prefix of the latest toast. Encryption writes path +
 * ".num" as a text of digits, and decrypting that file writes the original name + ".dec" in the
 * same folder.
 */
package com.welnotra.atool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.ui.EditFragment;
import com.welnotra.atool.ui.FeaturesFragment;
import com.welnotra.atool.ui.SettingsFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void start() {
        // Host.install is called before the activity is built, so the activity starts against the
        // installed host.
        Host.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the fragment that nav_host_fragment currently holds; it is null until navigation has
     * put one there.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    @Test
    public void startShowsBottomBarAndSwitchesTabs() {
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        assertEquals(3, nav.getMenu().size());
        Host.waitFor(() -> shown() instanceof FeaturesFragment, 2000);
        nav.setSelectedItemId(R.id.nav_edit);
        Host.waitFor(() -> shown() instanceof EditFragment, 2000);
        nav.setSelectedItemId(R.id.nav_settings);
        Host.waitFor(() -> shown() instanceof SettingsFragment, 2000);
    }

    /**
     * Always switches to the edit tab first, so it can follow any other tab, then sets both fields
     * before a single click of the given button.
     */
    private void fill(String path, String password, int button) {
        nav(R.id.nav_edit);
        View root = shown().requireView();
        ((EditText) root.findViewById(R.id.etFilePath)).setText(path);
        ((EditText) root.findViewById(R.id.etPassword)).setText(password);
        root.findViewById(button).performClick();
    }

    private void nav(int id) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(id);
        // The wait also requires a created view, because fill calls requireView right after this,
        // and requireView throws while the view is missing.
        Host.waitFor(() -> shown() != null && shown().getView() != null, 2000);
    }

    private String waitToast(String prefix) {
        // Only the prefix is matched, so toasts that carry extra detail after it still count; the
        // 20000 limit leaves room for the background file job.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix), 20000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void encryptThenDecryptGivesSameBytes() throws Exception {
        byte[] data = new byte[5000];
        // The fixed seed makes the 5000 input bytes the same on every run.
        new Random(7).nextBytes(data);
        File src = tmp.newFile("clip.bin");
        Files.write(src.toPath(), data);

        fill(src.getPath(), "secret", R.id.btnEncrypt);
        waitToast("加密完成");
        File num = new File(src.getPath() + ".num");
        // The encrypted output must consist of decimal digits only, with no other character, not
        // even a newline.
        assertTrue(new String(Files.readAllBytes(num.toPath())).matches("[0-9]+"));

        fill(num.getPath(), "secret", R.id.btnDecrypt);
        waitToast("解密完成");
        // Decrypting clip.bin.num writes clip.bin.dec in the temporary folder, and that file must
        // match the input byte for byte.
        assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "clip.bin.dec").toPath()));

        fill(num.getPath(), "wrong", R.id.btnDecrypt);
        // Decrypting with a wrong password must end in the failure toast, and that toast must name
        // the password as the cause.
        assertTrue(waitToast("解密失败").contains("密码错误"));
    }

    @Test
    public void emptyPathOrPasswordIsRefused() {
        fill("", "pw", R.id.btnEncrypt);
        assertEquals("请输入文件路径", waitToast("请输入"));
        // Both refusals share the same prefix, so the toast record is cleared in between;
        // otherwise the second wait would match the first toast at once.
        ShadowToast.reset();
        fill("/x", "", R.id.btnDecrypt);
        assertEquals("请输入密码", waitToast("请输入"));
        // The refused action must not have created an output file.
        assertFalse(new File("/x.num").exists());
    }

    @Test
    public void encryptAfterViewRebuiltAndLeavingMidJobDoesNotCrash() throws Exception {
        File src = tmp.newFile("big.bin");
        Files.write(src.toPath(), new byte[200_000]);
        nav(R.id.nav_edit);
        Fragment edit = shown();
        // Detaching and then attaching rebuilds the fragment's view, so the click below reaches a
        // fresh view of the same fragment instance.
        activity.getSupportFragmentManager().beginTransaction().detach(edit).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(edit).commitNow();
        View root = edit.requireView();
        ((EditText) root.findViewById(R.id.etFilePath)).setText(src.getPath());
        ((EditText) root.findViewById(R.id.etPassword)).setText("secret");
        root.findViewById(R.id.btnEncrypt).performClick();
        // Leaving for the settings tab while the 200_000-byte job runs removes the edit fragment
        // before the job reports back.
        nav(R.id.nav_settings);
        File num = new File(src.getPath() + ".num");
        // Waits until the output holds three characters per input byte (200_000 × 3 = 600_000),
        // then gives the job's completion time to reach the fragment that has left.
        Host.waitFor(() -> num.length() >= 600_000, 20000);
        Thread.sleep(500);
        Host.waitFor(() -> true, 0);
        // The test passes by getting here without an exception, with the edit fragment still
        // removed.
        assertFalse(edit.isAdded());
    }
}
