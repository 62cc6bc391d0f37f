/*
 * Tests the settings tab of MainActivity. It covers the remote quote, the avatar and contact
 * intents built from WebServer.CONFIG or fallback numbers, the preferences dialog, and about and
 * privacy linking to each other. It also covers the clear-data dialog that sizes and deletes app
 * folders. setUp clears media, deletes the update and model folders under Host.STORAGE, empties
 * CONFIG and builds a new activity; tearDown starts WebServer again. Helpers find the fragment in
 * the nav host, walk view trees for text views or check boxes, and click dialog buttons, returning
 * whichever dialog is latest afterwards.
 */
package com.welnotra.atool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welnotra.atool.MainActivity;
import com.welnotra.atool.Preferences.PreferencesDialogFragment;
import com.welnotra.atool.R;
import com.welnotra.atool.TestMedia;
import com.welnotra.atool.Utils.CrashLogger;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.host.WebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Folders the clear-data dialog reports as update packages and AI models. They are deleted
     * before each test so their sizes are exact.
     */
    private static final File UPDATES = new File(Host.STORAGE, "weixiao");
    private static final File MODELS = new File(Host.STORAGE, "appdata");
    private MainActivity activity;

    @Before
    public void setUp() {
        TestMedia.reset();
        TestMedia.delete(UPDATES);
        TestMedia.delete(MODELS);
        // Entries put by one test must not reach the next.
        WebServer.CONFIG.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Runs after every test, including the one that breaks web access by changing the HTTP
        // proxy port.
        WebServer.start();
    }

    private SettingsFragment openTab() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_settings);
        // The nav host must hold a SettingsFragment with a view within 2 s.
        Host.waitFor(() -> settings() != null && settings().getView() != null, 2000);
        return settings();
    }

    private SettingsFragment settings() {
        Object f = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return f instanceof SettingsFragment ? (SettingsFragment) f : null;
    }

    private View view(int id) {
        return settings().requireView().findViewById(id);
    }

    /**
     * A new Glide target on the avatar view reads back the request Glide keeps on that view,
     * showing which URL was loaded.
     */
    private Request avatarRequest() {
        return new DrawableImageViewTarget((android.widget.ImageView) view(R.id.iv_avatar)).getRequest();
    }

    private String startedUri() {
        // The next started activity must be a VIEW intent; its data URI is returned for
        // comparison.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        // Collects matches depth first, including v itself, into out and returns out.
        if (type.isInstance(v)) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            find(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    private AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the latest dialog after the click. If the click opened nothing, that is the same
     * dialog again.
     */
    private AlertDialog click(Dialog current, int button) {
        ((AlertDialog) current).getButton(button).performClick();
        Host.waitFor(() -> true, 0);
        return latest();
    }

    /**
     * Joins every TextView's text in the dialog, one per line.
     */
    private String dialogText(Dialog d) {
        StringBuilder sb = new StringBuilder();
        for (TextView tv : find(d.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            sb.append(tv.getText()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void quoteFallsBackOfflineAndAvatarUsesConfigQQ() throws Exception {
        // The configured number should appear in the avatar request URL, with size 640.
        WebServer.CONFIG.put("QQ", "24681357");
        SettingsFragment f = openTab();
        Host.waitFor(() -> avatarRequest() != null, 10000);
        assertTrue(avatarRequest().toString(), avatarRequest().toString().contains("nk=24681357&s=640"));
        // Reads the private hitokotoThread through reflection and joins it for up to 20 s so the
        // quote fetch has ended. The following wait then runs the posted UI update.
        Field thread = SettingsFragment.class.getDeclaredField("hitokotoThread");
        thread.setAccessible(true);
        ((Thread) thread.get(f)).join(20000);
        Host.waitFor(() -> true, 0);
        // With no quote service reachable, the title shows the built-in quote.
        assertEquals("即使她的生命短暂，即使结束的哪一天会立刻降临。", ((TextView) view(R.id.iv_title)).getText().toString());
    }

    @Test
    public void qqIntentsUseConfigNumbersOrTheFallbacks() throws Exception {
        WebServer.CONFIG.put("QQ", "24681357");
        WebServer.CONFIG.put("QQ群", "97531");
        openTab();
        Host.waitFor(() -> avatarRequest() != null, 10000);
        view(R.id.iv_avatar).performClick();
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=24681357", startedUri());
        view(R.id.btn_about).performClick();
        // About's neutral button opens the group card for the configured group number.
        click(latest(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(startedUri().endsWith("card_type=group&uin=97531"));

        // web config unreachable: the fallback numbers
        int dead;
        // Binding port 0 gives a free port. Once closed, nothing listens there, so pointing
        // http.proxyPort at it is expected to make the config fetch fail.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(dead));
        // Clears old log entries so only the new fetch's error can end the wait.
        ShadowLog.clear();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_edit);
        // Leaving and reopening the tab builds a new settings screen, which fetches the config
        // again.
        openTab();
        Host.waitFor(() -> ShadowLog.getLogsForTag("SettingsFragment").stream()
                .anyMatch(l -> l.msg.equals("Error fetching web content")), 10000);
        view(R.id.iv_avatar).performClick();
        // With the fetch failed, the chat and group intents fall back to fixed numbers.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10000001", startedUri());
        view(R.id.btn_about).performClick();
        click(latest(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(startedUri().endsWith("card_type=group&uin=10000002"));
    }

    @Test
    public void preferencesCardOpensThePreferencesDialog() {
        openTab();
        view(R.id.btn_preferences).performClick();
        // The dialog fragment is looked up by the tag the card shows it under.
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("preferences_dialog") != null, 2000);
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("preferences_dialog");
        assertTrue(d instanceof PreferencesDialogFragment);
        assertTrue(d.getDialog().isShowing());
        assertNotNull(d.getDialog().findViewById(R.id.card_change_theme));
    }

    @Test
    public void aboutAndPrivacyOpenEachOther() {
        openTab();
        view(R.id.btn_about).performClick();
        AlertDialog about = latest();
        // Picks the About text view that starts with the version line.
        TextView text = find(about.getWindow().getDecorView(), TextView.class, new ArrayList<>()).stream()
                .filter(t -> t.getText().toString().startsWith("ATool 版本: 1.0")).findFirst().get();
        Spanned spanned = (Spanned) text.getText();
        // Exactly two red spans are expected; the first covers the backup warning line.
        ForegroundColorSpan[] red = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        assertEquals(2, red.length);
        assertEquals(ContextCompat.getColor(activity, R.color.red), red[0].getForegroundColor());
        String line = spanned.subSequence(spanned.getSpanStart(red[0]), spanned.getSpanEnd(red[0])).toString();
        assertEquals("处理前请备份重要文件，覆盖或删除的文件无法恢复。", line);
        // No # characters may remain in the shown text.
        assertFalse(spanned.toString().contains("#"));

        // About's negative button opens privacy, and privacy's negative button reopens about.
        AlertDialog privacy = click(about, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialogText(privacy).contains("二、网络请求"));
        AlertDialog again = click(privacy, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialogText(again).contains("ATool 版本: 1.0"));
    }

    /**
     * Creates dir if needed and writes size zero bytes.
     */
    private File file(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    private List<CheckBox> openClearData() {
        view(R.id.btn_clear_data).performClick();
        AlertDialog d = latest();
        List<CheckBox> boxes = find(d.getWindow().getDecorView(), CheckBox.class, new ArrayList<>());
        // Sizes are filled in later, so the wait lasts until five labels contain " - ". The list
        // returned includes the select-all box.
        Host.waitFor(() -> boxes.stream().filter(b -> b.getText().toString().contains(" - ")).count() == 5, 5000);
        return boxes;
    }

    @Test
    public void clearDataListsSizesAndClearsWhatIsTicked() throws Exception {
        // Byte sizes map to the labels below. 3000 B shows as 2.93 KB (3000/1024 ≈ 2.93), and
        // 2*1048576 B shows as 2.00 MB. The output file in PROJECT is not a category and must
        // survive.
        File crash = file(new File(CrashLogger.getInternalBugDir()), "a_java.log", 1000);
        File buglog = file(new File(CrashLogger.getExternalBugDir()), "b_java.log", 10);
        File apk = file(new File(UPDATES, "ATool/updates"), "ATool_Update_2.0.apk", 3000);
        File model = file(new File(MODELS, "ATool/Userfile/LocalAI/realesrgan-x4plus"), "m.bin", 2 * 1048576);
        File temp = file(new File(TestMedia.APP, "ATool/video_temp_1"), "frame_000001.png", 500);
        File output = file(TestMedia.PROJECT, "格式转换_20260101_000000_a.mp3", 100);
        openTab();
        List<CheckBox> boxes = openClearData();
        List<String> labels = new ArrayList<>();
        boxes.forEach(b -> labels.add(b.getText().toString()));
        // Five categories in fixed order, then select-all.
        assertEquals(List.of("崩溃日志（内部） - 1000 B", "崩溃日志（外部） - 10 B", "更新安装包 - 2.93 KB",
                "AI 模型 - 2.00 MB", "临时文件 - 500 B", "全选"), labels);

        // Ticks internal crash logs, update packages and temporary files.
        boxes.get(0).setChecked(true);
        boxes.get(2).setChecked(true);
        boxes.get(4).setChecked(true);
        // The positive button opens a confirmation that counts three ticked items.
        AlertDialog confirm = click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogText(confirm).contains("确定要清除选中的 3 项数据吗？"));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> "成功清除 3 项数据".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The ticked files are gone and the temp folder is removed entirely. The internal bug
        // directory itself stays.
        assertFalse(crash.exists() || apk.exists() || temp.getParentFile().exists());
        assertTrue(crash.getParentFile().isDirectory());
        // Unticked categories and the project output are untouched.
        assertTrue(buglog.exists() && model.exists() && output.exists());
    }

    @Test
    public void nothingTickedClearsNothing() throws Exception {
        File crash = file(new File(CrashLogger.getInternalBugDir()), "a_java.log", 1000);
        File apk = file(new File(UPDATES, "ATool/updates"), "ATool_Update_2.0.apk", 3000);
        openTab();
        view(R.id.btn_clear_data).performClick();
        AlertDialog d = latest();
        // Only four boxes appear when just these two files exist, against six when all five
        // categories hold data.
        assertEquals(4, find(d.getWindow().getDecorView(), CheckBox.class, new ArrayList<>()).size());
        // With nothing ticked, no confirmation opens; the same dialog stays latest, a toast asks
        // for a choice, and both files remain.
        assertTrue(click(d, DialogInterface.BUTTON_POSITIVE) == d);
        assertEquals("请选择要清除的数据", ShadowToast.getTextOfLatestToast());
        assertTrue(crash.exists() && apk.exists());
    }
}
