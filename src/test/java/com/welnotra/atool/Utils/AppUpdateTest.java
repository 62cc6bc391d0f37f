/*
 * Drives the app's update check end to end under Robolectric. Each test writes the AppUpdate
 * switch into the app config, fills WebServer.CONFIG with a version, update notes and an address,
 * then builds MainActivity, whose start runs the check. The check finishes asynchronously, so
 * helpers poll through Host.waitFor for the latest showing dialog, matched by the start of its
 * visible text, or for a toast matched by prefix. Button clicks idle the main looper so the dialog
 * handlers have run before the test reads started activities or toasts. WebServer.CONFIG is
 * cleared before every test so one test's values never reach the next.
 */
package com.welnotra.atool.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welnotra.atool.MainActivity;
import com.welnotra.atool.TestMedia;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.host.WebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The updater as the app's start runs it, against the web config of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Set by start; installPermission and the repeated AppUpdate.checkForUpdate calls reuse this
     * same activity.
     */
    private MainActivity activity;

    @Before
    public void reset() {
        TestMedia.reset();
        WebServer.CONFIG.clear();
    }

    /**
     * The config must be written before the activity is built, because setup() runs the start
     * sequence that reads it; appUpdate 1 lets that start check, 0 keeps it silent, as the
     * switched-off test shows.
     */
    private void start(int appUpdate, String version, String address) {
        GetProjectCatalogue.writeConfig("AppUpdate", appUpdate);
        WebServer.CONFIG.put("版本", version);
        WebServer.CONFIG.put("更新内容", "修复了若干问题\n新增AI修复");
        WebServer.CONFIG.put("更新地址", address);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Flattens a view tree depth first, each TextView's text followed by a newline, so a dialog's
     * title comes first and waitDialog can match it with startsWith.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /**
     * Returns null both when no dialog was ever shown and when the latest one has been dismissed,
     * so waiting for a non-null result waits for a fresh dialog.
     */
    private static Dialog showing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static AlertDialog waitDialog(String title) {
        // The wait is capped at 20000 ms; the cast after it assumes the latest dialog is the
        // update AlertDialog.
        Host.waitFor(() -> showing() != null && texts(showing().getWindow().getDecorView()).startsWith(title), 20000);
        return (AlertDialog) showing();
    }

    private static String waitToast(String prefix) {
        // The prefix match lets callers ignore the variable tail of a message, such as an error
        // detail.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix), 20000);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks a dialog button; its handler runs through the main looper. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling, the click handler's posted work would not have run when the caller
        // asserts on the next started activity or toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void installPermission(boolean granted) {
        // The negative-button path branches on this shadowed canRequestPackageInstalls value.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(granted);
    }

    @Test
    public void newerVersionOffersUpdateAndTheSignatureCheckRefusesAForeignFile() {
        // Any downloadable file that is not this app's signed apk serves for the signature refusal
        // checked at the end.
        String address = "http://models.example/apimodel/ai/realesrgan-x4plus.zip";
        start(1, "1.1", address);
        AlertDialog dialog = waitDialog("发现新版本");
        // The current version 1.0 is the installed versionName, and the notes appear exactly as
        // put into WebServer.CONFIG, newline included.
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("新版本: 1.1\n当前版本: 1.0\n\n更新内容:\n修复了若干问题\n新增AI修复"));
        // The neutral button hands the address to another activity, so the started intent's data
        // string is the address itself.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(address, shadowOf(activity).getNextStartedActivity().getDataString());

        // 在线 without the install permission sends the user to the settings
        installPermission(false);
        AppUpdate.checkForUpdate(activity);
        click(waitDialog("发现新版本"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(waitToast("请先开启安装未知来源应用权限").length() > 0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        // with it, the file is downloaded and refused: it is not this app's signed apk
        installPermission(true);
        AppUpdate.checkForUpdate(activity);
        click(waitDialog("发现新版本"), DialogInterface.BUTTON_NEGATIVE);
        waitToast("安装失败: APK签名校验未通过");
        // A refused download starts no installer activity, so the queue of started activities is
        // empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lanzouLinkThatDoesNotResolveEndsInParseFailure() {
        // For a link on this host the updater first resolves a direct address; that lookup fails
        // here, so a parse-failure dialog follows the click instead of a download.
        start(1, "1.1", "https://wwx.lanzoux.com/iAbC123def");
        installPermission(true);
        click(waitDialog("发现新版本"), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog failed = waitDialog("解析失败");
        assertTrue(texts(failed.getWindow().getDecorView()).contains("解析失败: [错误]"));
    }

    @Test
    public void equalVersionIsLatestAndSwitchedOffFetchesNothing() throws Exception {
        start(1, "1.0", "");
        waitToast("当前已是最新版本");
        // Reset so that the null-toast check in the switched-off half cannot see the first half's
        // toast.
        ShadowToast.reset();

        // With the switch at 0, even a far higher server version such as 9.9 brings no toast and
        // no dialog.
        start(0, "9.9", "");
        long end = System.currentTimeMillis() + 1500;
        // Used as a plain 1.5 s pause: the condition only turns true once the deadline passes,
        // well inside the 3000 ms cap.
        Host.waitFor(() -> System.currentTimeMillis() > end, 3000);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(showing());
    }

    @Test
    public void versionPartsCompareAsNumbers() {
        // Starting with the switch off keeps the launch quiet; enabling it afterwards lets each
        // explicit checkForUpdate call decide.
        start(0, "", "");
        GetProjectCatalogue.writeConfig("AppUpdate", 1);
        // Each case is {server version, installed version, expected}; parts compare as numbers, so
        // 1.10 beats 1.9 because 10 > 9, and 1.2.1 beats 1.2 because the extra part counts.
        String[][] cases = {{"1.10", "1.9", "new"}, {"1.9", "1.10", "latest"}, {"1.2.1", "1.2", "new"}, {"1.2", "1.2.1", "latest"}};
        for (String[] c : cases) {
            WebServer.CONFIG.put("版本", c[0]);
            // The updater reads the installed versionName from package info, which Robolectric
            // lets the test change in place.
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = c[1];
            ShadowToast.reset();
            AppUpdate.checkForUpdate(activity);
            // A dialog means a newer version was found and a toast means already latest; waiting
            // for either covers both expectations.
            Host.waitFor(() -> showing() != null || ShadowToast.getTextOfLatestToast() != null, 20000);
            assertEquals(c[0] + " vs " + c[1], c[2], showing() != null ? "new" : "latest");
            // Dismissed so the next case's showing() does not pick up this case's dialog.
            if (showing() != null) showing().dismiss();
        }
        assertFalse(showing() != null);
    }
}
