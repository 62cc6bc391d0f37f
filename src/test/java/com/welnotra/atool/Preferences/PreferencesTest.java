/*
 * Checks that each setting in PreferencesDialogFragment changes what the app does afterwards: the
 * theme of new activities, the folder and media scan of AudioConverter output, the floating memory
 * panel, which clips VideoListAdapter lists, and whether MainActivity's sections start collapsed.
 * open shows the dialog fragment on the controller's activity. enter clicks a card, types into the
 * input dialog that opens, and confirms it. Several tests build a fresh activity afterwards, to
 * prove the choice was stored and not just displayed.
 */
package com.welnotra.atool.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.MainActivity;
import com.welnotra.atool.R;
import com.welnotra.atool.TestMedia;
import com.welnotra.atool.Utils.AudioConverter;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.ui.CustomActivity;
import com.welnotra.atool.ui.VideoListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestMedia.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Opens the dialog as SettingsFragment does and returns its binding's root dialog. */
    private PreferencesDialogFragment open() {
        PreferencesDialogFragment f = new PreferencesDialogFragment();
        f.show(controller.get().getSupportFragmentManager(), "preferences_dialog");
        // Returns only once the dialog is showing, so later findViewById calls on it find the
        // inflated cards.
        Host.waitFor(() -> f.getDialog() != null && f.getDialog().isShowing(), 2000);
        return f;
    }

    /**
     * Reads colorPrimary as the activity's theme resolves it; v.data holds the colour value the
     * attribute resolves to.
     */
    static int primary(Activity a) {
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, v, true);
        return v.data;
    }

    @Test
    public void themeChosenIsTheThemeTheAppStartsWith() {
        MainActivity first = controller.get();
        // Before any choice, the app starts in the indigo colour.
        assertEquals(ContextCompat.getColor(first, R.color.theme_indigo), primary(first));
        open().getDialog().findViewById(R.id.card_change_theme).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.theme_recycler) != null, 2000);
        RecyclerView rv = ShadowDialog.getLatestDialog().findViewById(R.id.theme_recycler);
        // The RecyclerView creates rows only after measure and layout; the tall 1000x4000 area
        // lets enough rows become children for Teal to be found among them.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        assertEquals(24, rv.getAdapter().getItemCount());
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.color_name);
            // Clicks the row whose colour name is Teal; only rows that the layout created are
            // visited.
            if ("Teal".contentEquals(name.getText())) rv.getChildAt(i).performClick();
        }
        // Picking a theme recreates the activity, so the wait ends when the controller holds a new
        // instance.
        Host.waitFor(() -> controller.get() != first, 2000);
        int teal = ContextCompat.getColor(first, R.color.theme_teal);
        assertEquals(teal, primary(controller.get()));
        // A newly built MainActivity and CustomActivity must both start in teal, which shows the
        // choice is stored and shared.
        assertEquals(teal, primary(Robolectric.buildActivity(MainActivity.class).setup().get()));
        assertEquals(teal, primary(Robolectric.buildActivity(CustomActivity.class).setup().get()));
    }

    private static EditText findEdit(View v) {
        // Searches the view tree depth-first and returns the first EditText found, or null when
        // there is none.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = findEdit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Clicks a card of the dialog, types into the input dialog it opens and confirms. */
    private void enter(Dialog prefs, int card, String text) {
        prefs.findViewById(card).performClick();
        // The input dialog is recognised only by being a different dialog from the preferences
        // dialog.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != prefs, 2000);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(input.getWindow().getDecorView()).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the input dialog to close, which happens both when the entry is accepted and
        // when it is refused with a toast.
        Host.waitFor(() -> !input.isShowing(), 2000);
    }

    /**
     * Converts src to mp3 by its MediaStore id, as the app's converter does, and returns the
     * single output path that onSuccess reports.
     */
    private File convert(File src) {
        long id;
        try (Cursor c = controller.get().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=?", new String[]{src.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
        }
        List<String> out = new ArrayList<>();
        // A one-element array lets the anonymous callback set the flag that the wait reads.
        boolean[] done = {false};
        new AudioConverter(controller.get(), new AudioConverter.ConversionCallback() {
            @Override public void onLog(String message) { }
            @Override public void onSuccess(String outputPath) { out.add(outputPath); }
            @Override public void onComplete() { done[0] = true; }
        }).convertAudio(id, src.getName(), "mp3");
        Host.waitFor(() -> done[0], 30000);
        // Each conversion must report exactly one successful output.
        assertEquals(1, out.size());
        return new File(out.get(0));
    }

    @Test
    public void outputFolderAndNotifySwitchRuleTheNextConversion() {
        File tone = TestMedia.tone("tone.wav", 440, 1);
        Dialog prefs = open().getDialog();
        enter(prefs, R.id.card_media_output, "  ");
        // A blank folder name must be refused.
        assertEquals("目录不能为空", ShadowToast.getTextOfLatestToast());
        enter(prefs, R.id.card_media_output, "/proc/atool");
        // An unwritable folder must be refused, and the project directory must stay at its
        // default.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("目录不可写"));
        assertEquals(GetProjectCatalogue.DEFAULT_PROJECT_DIR, GetProjectCatalogue.getProjectDirectory());

        File chosen = new File(TestMedia.APP, "我的输出");
        enter(prefs, R.id.card_media_output, chosen.getPath());
        assertEquals(chosen.getPath(), ((TextView) prefs.findViewById(R.id.tv_media_output_path)).getText().toString());
        File out = convert(tone);
        assertEquals(chosen, out.getParentFile());
        assertTrue(TestMedia.duration(out) > 0.9);
        // With notification on, exactly this output is passed to the media scanner.
        assertEquals(java.util.Set.of(out.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());

        prefs.findViewById(R.id.switch_auto_notify).performClick();
        convert(tone);
        // The click turns notification off; the scanned paths still hold only the first file, so
        // the second output was not scanned.
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
    }

    @Test
    public void memoryFloatAppearsAndGoes() {
        Dialog prefs = open().getDialog();
        ViewGroup decor = (ViewGroup) controller.get().getWindow().getDecorView();
        prefs.findViewById(R.id.switch_memory_monitor).performClick();
        // The panel is added to the activity's decor view, so it is searched for there.
        Host.waitFor(() -> decor.findViewById(R.id.memory_float_container) != null, 2000);
        TextView total = decor.findViewById(R.id.tv_total_memory);
        // The total line must show a decimal number followed by MB.
        assertTrue(total.getText().toString().matches("总计: [0-9.]+ MB"));
        // on at the next start too
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get()
                .getWindow().getDecorView().findViewById(R.id.memory_float_container));
        prefs.findViewById(R.id.switch_memory_monitor).performClick();
        // Switching off must remove the panel at once and detach its views from the window.
        assertNull(decor.findViewById(R.id.memory_float_container));
        assertFalse(total.isAttachedToWindow());
    }

    private List<String> videoList() {
        // Uses a fresh adapter on each call and gathers names from onDataLoaded; a load failure
        // also ends the wait, but leaves the list empty.
        VideoListAdapter adapter = new VideoListAdapter();
        List<String> names = new ArrayList<>();
        boolean[] done = {false};
        adapter.setDataLoadListener(new VideoListAdapter.DataLoadListener() {
            @Override public void onDataLoaded(List<VideoListAdapter.VideoItem> list) {
                for (VideoListAdapter.VideoItem v : list) names.add(v.name);
                done[0] = true;
            }
            @Override public void onLoadFailed(String errorMessage) { done[0] = true; }
        });
        adapter.loadVideos(controller.get());
        Host.waitFor(() -> done[0], 10000);
        // Sorted so that the comparisons do not depend on the order in which files load.
        java.util.Collections.sort(names);
        return names;
    }

    private static File clip(String name) {
        // Makes a 0.4-second, 64x48 test-pattern clip in INPUT; a name with a folder part creates
        // that folder.
        return TestMedia.make(name, "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5:duration=0.4", "-pix_fmt", "yuv420p");
    }

    @Test
    public void filterKeywordsAndDataFilterHideClipsFromTheVideoList() {
        clip("keep.mp4");
        clip("录屏/skip.mp4");
        // A clip under Android/data of the storage root, which only the data filter is expected to
        // hide.
        File data = new File(Host.STORAGE, "Android/data/com.example/cache.mp4");
        data.getParentFile().mkdirs();
        try {
            clip("cache.mp4").renameTo(data);
            // With the default settings, all three clips are listed.
            assertEquals(List.of("cache.mp4", "keep.mp4", "skip.mp4"), videoList());
            Dialog prefs = open().getDialog();
            enter(prefs, R.id.btn_edit_video_filter, "录屏\n\n");
            // The keyword alone changes nothing while the video filter switch is still off.
            assertEquals(List.of("cache.mp4", "keep.mp4", "skip.mp4"), videoList());
            prefs.findViewById(R.id.switch_video_filter).performClick();
            // With the switch on, the keyword hides skip.mp4, whose folder name matches it.
            assertEquals(List.of("cache.mp4", "keep.mp4"), videoList());
            prefs.findViewById(R.id.switch_data_filter).performClick();
            // The data filter then hides the clip under Android/data.
            assertEquals(List.of("keep.mp4"), videoList());
        } finally {
            // TestMedia.reset clears only the app and input folders, so the Android folder is
            // removed here, even when the test fails.
            TestMedia.delete(new File(Host.STORAGE, "Android"));
        }
    }

    @Test
    public void quickInterfaceCollapsedGivesCollapsedSections() {
        Dialog prefs = open().getDialog();
        prefs.findViewById(R.id.card_quick_interface).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != prefs, 2000);
        android.widget.ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the second choice, item 1, which the preferences dialog then labels as collapsed.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        assertEquals("折叠", ((TextView) prefs.findViewById(R.id.tv_quick_interface)).getText().toString());
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the new activity has inflated its sections.
        Host.waitFor(() -> next.findViewById(R.id.audio_section) != null, 2000);
        for (int s : new int[]{R.id.video_section, R.id.audio_section, R.id.image_section}) {
            // Each section must start hidden.
            assertEquals(View.GONE, next.findViewById(s).getVisibility());
        }
    }
}
