package com.welnotra.atool.Preferences;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welnotra.atool.MainActivity;
import com.welnotra.atool.R;
import com.welnotra.atool.TestMedia;
import com.welnotra.atool.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
        Host.waitFor(() -> f.getDialog() != null && f.getDialog().isShowing(), 2000);
        return f;
    }

    static int primary(Activity a) {
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, v, true);
        return v.data;
    }

    @Test
    public void themeChosenIsTheThemeTheAppStartsWith() {
        MainActivity first = controller.get();
        assertEquals(ContextCompat.getColor(first, R.color.theme_indigo), primary(first));
        open().getDialog().findViewById(R.id.card_change_theme).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.theme_recycler) != null, 2000);
        RecyclerView rv = ShadowDialog.getLatestDialog().findViewById(R.id.theme_recycler);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        assertEquals(24, rv.getAdapter().getItemCount());
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView name = rv.getChildAt(i).findViewById(R.id.color_name);
            if ("Teal".contentEquals(name.getText())) rv.getChildAt(i).performClick();
        }
        Host.waitFor(() -> controller.get() != first, 2000);
        int teal = ContextCompat.getColor(first, R.color.theme_teal);
        assertEquals(teal, primary(controller.get()));
        assertEquals(teal, primary(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
}
