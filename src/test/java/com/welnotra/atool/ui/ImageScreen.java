/*
 * Test harness that hosts an ImageListFragment in a fresh MainActivity's content container. It
 * gives tests the list's rows, the latest AlertDialog and the fragment currently shown. Every wait
 * goes through waitFor, which advances the paused main looper by 100 ms per poll so posted and
 * delayed work runs. Typical order: construct with a mode and the expected row count, then run to
 * select and press the action. Next, answer dialogs with ok or choose, and finish with waitDone or
 * waitImages. rgba decodes outputs by starting an external ffmpeg process.
 */
package com.welnotra.atool.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.MainActivity;
import com.welnotra.atool.R;
import com.welnotra.atool.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: the image list opened as the quick page opens it, and its dialogs. */
final class ImageScreen {
    /**
     * Each harness builds its own activity through setup, so the transaction below always has a
     * started host.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final ImageListFragment list;

    ImageScreen(int mode, int expectedImages) {
        list = ImageListFragment.newInstance(mode);
        // The back-stack entry lets a test pop from an editor back to this list.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, list).addToBackStack(null).commit();
        // Blocks until the adapter shows the expected number of images.
        waitImages(expectedImages);
    }

    RecyclerView recycler() {
        // Forces a fixed 1080x4000 measure and layout on every call. This makes the RecyclerView
        // bind holders for its rows, and row relies on those holders.
        RecyclerView rv = list.requireView().findViewById(R.id.recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    ImageListAdapter adapter() {
        return (ImageListAdapter) recycler().getAdapter();
    }

    /** Like Host.waitFor, but also moves the main looper's clock, so delayed reloads run. */
    static void waitFor(BooleanSupplier done, long timeoutMs) {
        // Each poll first idles the main looper for 100 ms of simulated time, then checks the
        // condition.
        Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        }, timeoutMs);
    }

    void waitImages(int n) {
        // The list's view may not exist yet right after the commit, so that is checked first; the
        // wait allows 20 s.
        waitFor(() -> list.getView() != null && adapter().getItemCount() == n, 20000);
    }

    View row(String name) {
        RecyclerView rv = recycler();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            // Compares names against the adapter's filtered list by position. The first exact
            // match wins, and a missing name fails with an AssertionError.
            if (adapter().getFilteredList().get(i).name.equals(name)) {
                return rv.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Selects the named images and presses the action button. */
    void run(String... names) {
        for (String n : names) row(n).performClick();
        list.requireView().findViewById(R.id.btnExtract).performClick();
        waitFor(() -> true, 0);
    }

    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails the test if no dialog has been shown. The cast fails if the latest dialog is not
        // an AlertDialog.
        assertNotNull(d);
        return (AlertDialog) d;
    }

    /** Clicks the item with the given label in the latest list dialog. */
    static void choose(String label) {
        ListView lv = dialog().getListView();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Items are compared through String.valueOf. The click is sent with a freshly created
            // row view, using the position as the id.
            if (label.equals(String.valueOf(a.getItem(i)))) {
                lv.performItemClick(a.getView(i, null, lv), i, i);
                waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true, 0);
    }

    /** Waits until the progress dialog says the job is over. */
    void waitDone() {
        // Done means three things: the dialog exists, the counter has reached the total, and the
        // positive button reads the confirm label. The wait allows 60 s.
        waitFor(() -> list.progressDialog != null && list.progressCounter.get() >= list.progressTotal
                && "确认".contentEquals(list.progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()), 60000);
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The first view under root showing the text (a label, radio button, check box). */
    static View withText(View root, String text) {
        // Searches depth first, visiting a view before its children, and returns null if no
        // TextView matches. contentEquals also handles styled text.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The image's pixels as RGBA bytes, decoded by ffmpeg. */
    static byte[] rgba(File f) {
        try {
            // Writes the decoded frame to stdout as raw rgba, with only errors logged. The bytes
            // are read in full before waitFor.
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", f.getPath(), "-f", "rawvideo",
                    "-pix_fmt", "rgba", "-").start();
            byte[] b = p.getInputStream().readAllBytes();
            p.waitFor();
            return b;
        } catch (Exception e) {
            // Any I/O error or interruption becomes a test failure.
            throw new AssertionError(e);
        }
    }
}
