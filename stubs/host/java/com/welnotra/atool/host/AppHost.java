/*
 * Starts MainActivity after Host.install(), shows each bottom-navigation tab in turn and saves the
 * window as a PNG with snap, then opens the convert card from the features tab and saves that too.
 */
package com.welnotra.atool.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welnotra.atool.MainActivity;
import com.welnotra.atool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on this host (the phone's replacement, not app code):
 * {@code mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false}.
 * Brings MainActivity up with the host stand-ins, clicks through the bottom navigation and
 * writes a PNG of each tab to target/screen-&lt;n&gt;-&lt;title&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Host.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            nav.setSelectedItemId(menu.getItem(i).getItemId());
            Host.waitFor(() -> true, 0);
            Thread.sleep(300);
            Host.waitFor(() -> true, 0);
            snap(activity.getWindow().getDecorView(), "target/screen-" + i + "-" + menu.getItem(i).getTitle() + ".png");
        }
        // a feature screen opened over the tabs, as the quick page's first audio card opens it
        nav.setSelectedItemId(R.id.nav_features);
        Host.waitFor(() -> activity.findViewById(R.id.cardConvert) != null, 5000);
        activity.findViewById(R.id.cardConvert).performClick();
        Thread.sleep(1000);
        Host.waitFor(() -> true, 0);
        snap(activity.getWindow().getDecorView(), "target/screen-3-audio-list.png");
    }

    static void snap(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + path);
    }
}
