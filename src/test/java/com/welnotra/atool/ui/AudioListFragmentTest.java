/*
 * Drives AudioListFragment in each of its modes as a user would. open builds MainActivity,
 * replaces its content with a new list fragment and waits for the rows; helpers read row names
 * from the RecyclerView, tick checkboxes, press buttons and choose popup menu items. The local
 * waitFor advances the main looper's clock in 100 ms steps while polling, so posted and delayed
 * work such as reloads and search filtering runs. Single-file modes hand off to a screen and check
 * the output after returning, dialog modes run over the list, and mix mode goes through a second
 * list for adding a track.
 */
package com.welnotra.atool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.MainActivity;
import com.welnotra.atool.MinorFeature.AudioMetaDataFragment;
import com.welnotra.atool.Pcm;
import com.welnotra.atool.R;
import com.welnotra.atool.TestMedia;
import com.welnotra.atool.Utils.Sort;
import com.welnotra.atool.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioListFragmentTest {
    /**
     * Kept so the empty-list test can pause and resume the activity, which reloads the list.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Reassigned in the mix test to the second list instance and back, so every helper reads
     * whichever list is current.
     */
    private AudioListFragment list;

    @Before
    public void setUp() {
        TestMedia.reset();
    }

    /** Runs the main looper (and its clock, for the delayed reloads) until the condition holds. */
    static void waitFor(BooleanSupplier done, long ms) {
        Host.waitFor(() -> {
            // idleFor runs queued tasks and moves the looper clock forward 100 ms, so delayed
            // runnables fire; a real-time wait alone would never reach them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        }, ms);
    }

    /** Opens the list in the given mode as the app does and waits until it shows n rows. */
    private void open(int mode, int n) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = AudioListFragment.newInstance(mode);
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, list).commit();
        // The count must match exactly; with n = 0 this returns as soon as the view exists,
        // because names() is empty while the recycler is hidden.
        waitFor(() -> list.getView() != null && names().size() == n, 30000);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private RecyclerView recycler() {
        return list.requireView().findViewById(R.id.recyclerView);
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        if (list.getView() == null) return out;
        RecyclerView rv = recycler();
        // A hidden recycler counts as having no rows, so waiting for a row count also waits for
        // the list to be shown.
        if (rv.getVisibility() != View.VISIBLE) return out;
        // Only attached children are read, which covers every row for the few files these tests
        // create.
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return out;
    }

    private View row(String name) {
        RecyclerView rv = recycler();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            if (name.equals(((TextView) v.findViewById(R.id.tvName)).getText().toString())) return v;
        }
        // The failure lists the names currently shown, to explain a missing row.
        throw new AssertionError("no row " + name + " in " + names());
    }

    private void check(String name) {
        row(name).findViewById(R.id.cbSelect).performClick();
    }

    private void click(int id) {
        list.requireView().findViewById(id).performClick();
        // An always-true condition makes waitFor run one 100 ms looper step, letting the click's
        // posted work settle.
        waitFor(() -> true, 100);
    }

    private String count() {
        return ((TextView) list.requireView().findViewById(R.id.tvCount)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void pressOk(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void menu(String name, int item) {
        row(name).performLongClick();
        // The popup's click listener is called directly with the item found by id, which is what
        // choosing that item does.
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        waitFor(() -> true, 100);
    }

    @Test
    public void listSearchSortSelectAndPlay() {
        File a = TestMedia.tone("a.wav", 440, 1), b = TestMedia.tone("b.mp3", 440, 2), c = TestMedia.tone("c.flac", 440, 1);
        // The dates make date order (a, c, b) differ from name order, so the first assertion shows
        // the default is date, newest first.
        a.setLastModified(3_000_000L);
        c.setLastModified(2_000_000L);
        b.setLastModified(1_000_000L);
        open(AudioListFragment.MODE_CONVERT, 3);
        assertEquals(Arrays.asList("a.wav", "c.flac", "b.mp3"), names()); // date, newest first

        click(R.id.btnSearch);
        EditText search = list.requireView().findViewById(R.id.etSearch);
        // An upper-case B still finds b.mp3, so the filter ignores case.
        search.setText("B");
        waitFor(() -> names().size() == 1, 2000);
        assertEquals("b.mp3", names().get(0));
        search.setText("");
        waitFor(() -> names().size() == 3, 2000);

        click(R.id.btnSort);
        AlertDialog sort = dialog();
        ListView options = sort.getListView();
        // The sort dialog reads the checked item when OK is pressed, so checking the item comes
        // first.
        options.setItemChecked(Sort.NAME_DESC, true);
        pressOk(sort);
        waitFor(() -> names().get(0).equals("c.flac"), 2000);
        assertEquals(Arrays.asList("c.flac", "b.mp3", "a.wav"), names());
        // The chosen order is also persisted, not only applied.
        assertEquals(Sort.NAME_DESC, Sort.readSortType());

        click(R.id.btnSelectAll);
        assertEquals("已选择 3 个", count());
        click(R.id.btnUnselectAll);
        assertEquals("已选择 0 个", count());

        row("b.mp3").performClick();
        TextView title = list.requireView().findViewById(R.id.tvPlayerTitle);
        waitFor(() -> title.getText().toString().equals("b.mp3"), 5000);
        assertEquals(View.VISIBLE, list.requireView().findViewById(R.id.playerContainer).getVisibility());
        // The seek bar's maximum is in milliseconds: a 2 s file gives 2000, within 100.
        assertEquals(2000, ((android.widget.SeekBar) list.requireView().findViewById(R.id.seekBar)).getMax(), 100);
    }

    @Test
    public void renameKeepsExtensionDeleteRemovesRowPropertiesRead() {
        File a = TestMedia.tone("a.wav", 440, 1), b = TestMedia.tone("b.wav", 440, 1);
        open(AudioListFragment.MODE_CONVERT, 2);

        menu("a.wav", R.id.menu_properties);
        AlertDialog props = dialog();
        assertEquals(a.getAbsolutePath(), ((TextView) props.findViewById(R.id.tvFilePath)).getText().toString());
        assertEquals("44100 Hz", ((TextView) props.findViewById(R.id.tvSampleRate)).getText().toString());
        assertEquals("WAV", ((TextView) props.findViewById(R.id.tvFormat)).getText().toString());
        props.dismiss();

        menu("a.wav", R.id.menu_rename);
        AlertDialog rename = dialog();
        EditText field = rename.findViewById(R.id.etFileName);
        // The field shows only the base name; the .wav extension is added back when the rename is
        // applied.
        assertEquals("a", field.getText().toString());
        field.setText("新名字");
        pressOk(rename);
        waitFor(() -> names().contains("新名字.wav"), 10000);
        assertFalse(a.exists());
        assertTrue(new File(TestMedia.INPUT, "新名字.wav").exists());

        menu("b.wav", R.id.menu_delete);
        pressOk(dialog());
        // Exact list equality proves the deleted row is gone and the renamed one alone remains.
        waitFor(() -> names().equals(List.of("新名字.wav")), 10000);
        assertFalse(b.exists());
    }

    @Test
    public void convertModeMakesTwoMp3InOneBatch() {
        TestMedia.tone("a.wav", 440, 1);
        TestMedia.tone("b.flac", 660, 1);
        open(AudioListFragment.MODE_CONVERT, 2);
        check("a.wav");
        check("b.flac");
        assertEquals("已选择 2 个", count());
        click(R.id.btnAction);
        ListView formats = dialog().getListView();
        assertEquals("mp3", formats.getAdapter().getItem(0).toString());
        // Clicking the first item, mp3, starts the batch at once with no further confirmation.
        formats.performItemClick(formats.getAdapter().getView(0, null, formats), 0, 0);

        AlertDialog progress = dialog();
        // The positive button's text changes to the close label when the whole batch has finished.
        waitFor(() -> progress.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("关闭"), 60000);
        TextView log = findText(progress.getWindow().getDecorView());
        assertTrue(log.getText().toString(), log.getText().toString().contains("a.wav"));
        assertTrue(log.getText().toString(), log.getText().toString().contains("b.flac"));
        // Four rows: the two sources plus one output each.
        waitFor(() -> names().size() == 4, 20000);
        for (String base : new String[]{"a", "b"}) {
            File[] out = TestMedia.outputs("_" + base + ".mp3");
            assertEquals(1, out.length);
            assertTrue(names().contains(out[0].getName()));
            assertEquals("mp3", TestMedia.probe(out[0], "stream=codec_name"));
        }
    }

    /** The progress log: the selectable TextView inside the dialog's ScrollView. */
    private static TextView findText(View v) {
        // The first ScrollView found depth first holds the log, and its first child is taken as
        // the TextView.
        if (v instanceof android.widget.ScrollView) return (TextView) ((android.widget.ScrollView) v).getChildAt(0);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The one output in the project folder, once the list shows it among n rows. */
    private File listedOutput(int n) {
        waitFor(() -> names().size() == n, 20000);
        // Exactly one file is expected in the project folder, which each caller's single run
        // produces.
        File[] out = TestMedia.PROJECT.listFiles();
        assertEquals(1, out.length);
        assertTrue(names() + " lacks " + out[0].getName(), names().contains(out[0].getName()));
        return out[0];
    }

    /**
     * Modes 1, 2, 3, 7: two selected files are refused; one opens the screen, whose default run
     * comes back to the list (toast after the reload) and the list then shows the new file.
     */
    private void singleFileMode(int mode, Class<? extends Fragment> screen, int runButton, String toast, String prefix) {
        TestMedia.tone("a.wav", 440, 2);
        TestMedia.tone("b.wav", 660, 2);
        open(mode, 2);
        check("a.wav");
        check("b.wav"); // checking one unchecks the other here
        assertEquals("已选择 1 个", count());
        // Select all still checks both, which is the case the action must refuse.
        click(R.id.btnSelectAll);
        assertEquals("已选择 2 个", count());
        click(R.id.btnAction);
        assertEquals("此操作只能选择一个音频文件", message(dialog()));
        dialog().dismiss();
        // The refusal keeps the list on screen; no screen was opened.
        assertTrue(shown() instanceof AudioListFragment);

        click(R.id.btnUnselectAll);
        check("a.wav");
        click(R.id.btnAction);
        waitFor(() -> screen.isInstance(shown()) && shown().getView() != null
                && shown().requireView().findViewById(runButton).isEnabled(), 10000);
        shown().requireView().findViewById(runButton).performClick();
        // The run asks for confirmation, and OK is pressed on the latest dialog.
        pressOk(dialog());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(toast), 60000);
        // Popping the back stack returns to this same list instance, whose reload then shows the
        // output.
        activity.getSupportFragmentManager().popBackStack();
        waitFor(() -> shown() == list && list.getView() != null, 5000);
        // Three rows: the two sources and the single output.
        String name = listedOutput(3).getName();
        // Every mode's output keeps the source's base name and the wav extension after its mode
        // prefix.
        assertTrue(name, name.startsWith(prefix) && name.endsWith("_a.wav"));
    }

    @Test
    public void cropMode() {
        singleFileMode(AudioListFragment.MODE_CROP, CropAudioDialogFragment.class, R.id.btnProcess, "裁剪完成: ", "处理_");
    }

    @Test
    public void pitchSpeedMode() {
        singleFileMode(AudioListFragment.MODE_PITCH_SPEED, PitchSpeedFragment.class, R.id.btnSave, "变速变调完成: ", "变速变调_");
    }

    @Test
    public void resampleMode() {
        singleFileMode(AudioListFragment.MODE_RESAMPLE, ResampleFragment.class, R.id.btnProcess, "采样规格转换完成: ", "重采样_");
    }

    @Test
    public void metadataMode() {
        singleFileMode(AudioListFragment.MODE_METADATA, AudioMetaDataFragment.class, R.id.btnSave, "元数据修改完成", "元数据_");
    }

    @Test
    public void mixModeOpensMixWithSelectedPaths() {
        TestMedia.tone("a.wav", 440, 1);
        TestMedia.tone("b.wav", 660, 2);
        open(AudioListFragment.MODE_MIX, 2);
        click(R.id.btnSelectAll);
        click(R.id.btnAction);
        waitFor(() -> shown() instanceof MixAudioFragment && shown().getView() != null, 5000);
        Fragment mix = shown();
        // The mix screen starts with the two selected files as tracks.
        waitFor(() -> tracks(mix) == 2, 5000);

        // its add button reopens the list in adding-track mode, which hands the pick back
        mix.requireView().findViewById(R.id.btnAdd).performClick();
        AudioListFragment first = list;
        // Adding a track opens a different AudioListFragment instance, not the first list.
        waitFor(() -> shown() instanceof AudioListFragment && shown() != first, 5000);
        list = (AudioListFragment) shown();
        waitFor(() -> names().size() == 2, 20000);
        check("a.wav");
        click(R.id.btnAction);
        // Picking a.wav returns to the same mix screen, which now has three tracks.
        waitFor(() -> shown() == mix && mix.getView() != null && tracks(mix) == 3, 5000);

        mix.requireView().findViewById(R.id.btnConcat).performClick();
        // The concatenation returns to the original list, so list is pointed back at it for the
        // helpers.
        list = first;
        waitFor(() -> shown() == list && list.getView() != null, 60000);
        File out = listedOutput(3);
        assertTrue(out.getName().startsWith("拼接_"));
        // Tracks of 1 + 2 + 1 seconds join into 4.0 s.
        assertEquals(4.0, TestMedia.duration(out), 0.1);
    }

    private static int tracks(Fragment mix) {
        // Attached children equal the track count for the few tracks used here.
        return ((RecyclerView) mix.requireView().findViewById(R.id.recyclerView)).getChildCount();
    }

    /** Modes 5, 6: the dialog opens over the list with the selected paths; its run reloads the list. */
    private void dialogMode(int mode, String start, String prefix) {
        TestMedia.tone("a.wav", 440, 1);
        TestMedia.tone("b.wav", 660, 1);
        open(mode, 2);
        click(R.id.btnSelectAll);
        click(R.id.btnAction);
        // The start button's label differs between the two dialogs, so each mode passes its own.
        Pcm.clickWhen(start, 5000);
        Pcm.clickWhen("关闭", 60000);
        waitFor(() -> names().size() == 4, 20000);
        for (String base : new String[]{"a", "b"}) {
            // The "_a." pattern matches any extension, since reversal keeps wav while surround
            // writes m4a.
            File[] out = TestMedia.outputs("_" + base + ".");
            assertEquals(1, out.length);
            assertTrue(out[0].getName().startsWith(prefix));
            assertTrue(names().contains(out[0].getName()));
        }
    }

    @Test
    public void reverseMode() {
        dialogMode(AudioListFragment.MODE_AUDIO_PLAYBACK, "开始倒放", "倒放_");
    }

    @Test
    public void surroundMode() {
        dialogMode(AudioListFragment.MODE_SURROUND_SOUND, "开始处理", "立体环绕_");
    }

    private int emptyNotes() {
        ArrayList<View> out = new ArrayList<>();
        // After two loads of an empty folder exactly one note must be found, so reloading does not
        // add the note a second time.
        list.requireView().findViewsWithText(out, "没有找到音频文件", View.FIND_VIEWS_WITH_TEXT);
        return out.size();
    }

    @Test
    public void emptyNoteShowsOnceAndGoesWithFiles() {
        open(AudioListFragment.MODE_CONVERT, 0);
        waitFor(() -> recycler().getVisibility() == View.VISIBLE, 30000);
        // Pausing and resuming reloads the list.
        controller.pause().resume(); // reloads, still empty
        waitFor(() -> recycler().getVisibility() == View.VISIBLE, 30000);
        assertEquals(1, emptyNotes());
        TestMedia.tone("a.wav", 440, 1);
        controller.pause().resume();
        waitFor(() -> names().size() == 1, 30000);
        assertEquals(0, emptyNotes());
    }

    @Test
    public void previewStopsWhenAScreenReplacesTheList() throws Exception {
        // A 10 s tone keeps the preview playing when the screen replaces the list.
        TestMedia.tone("a.wav", 440, 10);
        open(AudioListFragment.MODE_PITCH_SPEED, 1);
        row("a.wav").performClick();
        TextView title = list.requireView().findViewById(R.id.tvPlayerTitle);
        waitFor(() -> title.getText().toString().equals("a.wav"), 5000);
        // mediaPlayer is private, so it is read by reflection to inspect its state afterwards.
        Field f = AudioListFragment.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        MediaPlayer player = (MediaPlayer) f.get(list);
        check("a.wav");
        click(R.id.btnAction);
        // A null list view means the list's view was destroyed by the replacement.
        waitFor(() -> shown() instanceof PitchSpeedFragment && list.getView() == null, 10000);
        // END means the player was released, not merely paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
