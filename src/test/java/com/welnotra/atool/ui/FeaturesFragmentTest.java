/*
 * Checks the main feature grid: each card on both pager pages opens its list screen with the
 * expected mode argument over android.R.id.content. The blank-audio card shows a dialog and the
 * custom card starts CustomActivity. A stored QuickInterface setting starts every section
 * collapsed. The activity is built in start rather than in setUp, so a test can write config first
 * and have it read at startup.
 */
package com.welnotra.atool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.welnotra.atool.MainActivity;
import com.welnotra.atool.MinorFeature.NoiseFragment;
import com.welnotra.atool.MinorFeature.TextSpeech;
import com.welnotra.atool.R;
import com.welnotra.atool.TestMedia;
import com.welnotra.atool.Utils.GetProjectCatalogue;
import com.welnotra.atool.host.Host;
import com.welnotra.atool.model.WatermarkFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FeaturesFragmentTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // The activity is not built here; see start.
        TestMedia.reset();
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 5 s for the first page's cards, which appear after the activity is set up.
        Host.waitFor(() -> activity.findViewById(R.id.cardConvert) != null, 5000);
    }

    private Fragment over() {
        // A card's screen is placed over android.R.id.content, not inside the nav host, so it is
        // looked up there.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(int id) {
        View card = activity.findViewById(id);
        assertNotNull(card);
        card.performClick();
        Host.waitFor(() -> true, 0);
    }

    private void opens(int card, Class<?> type, int mode) {
        click(card);
        Fragment f = over();
        // The card's resource name is the assert message, so a failure names the card.
        assertEquals(activity.getResources().getResourceEntryName(card), type, f.getClass());
        assertEquals(activity.getResources().getResourceEntryName(card), mode,
                f.getArguments() == null ? 0 : f.getArguments().getInt("mode"));
        // Popping returns to the grid before the next card is clicked.
        activity.getSupportFragmentManager().popBackStackImmediate();
    }

    @Test
    public void startShowsBothPagesAndEveryCardOpensItsScreen() {
        start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof FeaturesFragment);
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals("快捷", tabs.getTabAt(0).getText());
        assertEquals("其他", tabs.getTabAt(1).getText());

        // Each pair is a card id and its expected mode; image modes after convert start at 100,
        // not 1.
        int[][] audio = {{R.id.cardConvert, 0}, {R.id.cardCrop, 1}, {R.id.cardSpeedPitch, 2}, {R.id.cardResample, 3},
                {R.id.cardMix, 4}, {R.id.cardAudioPlayBack, 5}, {R.id.cardSurroundSound, 6}, {R.id.cardMetaData, 7}};
        int[][] video = {{R.id.cardExtract, 0}, {R.id.cardTrim, 1}, {R.id.cardToGif, 2}, {R.id.cardCompress, 3},
                {R.id.cardVideoConvert, 4}, {R.id.cardPlayBack, 5}, {R.id.cardFrameExtraction, 6},
                {R.id.cardVideoAiEnhance, 7}, {R.id.cardVideoAudio, 8}, {R.id.cardVideoMerge, 9}};
        int[][] image = {{R.id.cardImageConvert, 0}, {R.id.cardGeometric, 100}, {R.id.cardImageToGifVideo, 101},
                {R.id.cardGifFrameExtraction, 102}, {R.id.cardAiImageEnhance, 103}, {R.id.cardAiEraseObject, 104},
                {R.id.cardAiPhotoEdit, 105}};
        for (int[] c : audio) opens(c[0], AudioListFragment.class, c[1]);
        for (int[] c : video) opens(c[0], VideoListFragment.class, c[1]);
        for (int[] c : image) opens(c[0], ImageListFragment.class, c[1]);
        // This card shows a dialog instead of a screen; it is dismissed so the pager can be used.
        click(R.id.cardBlankAudio);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        ((ViewPager2) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        Host.waitFor(() -> activity.findViewById(R.id.cardCustom) != null, 5000);
        opens(R.id.cardTextToSpeech, TextSpeech.class, 0);
        opens(R.id.cardWatermark, WatermarkFragment.class, 0);
        opens(R.id.cardNoise, NoiseFragment.class, 0);
        click(R.id.cardCustom);
        // The custom card starts an activity, read from the shadow's queue of started intents.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void quickInterfaceSettingCollapsesSections() {
        // Written before start so the features screen reads it while being built.
        GetProjectCatalogue.writeConfig("QuickInterface", 1);
        start();
        int[] sections = {R.id.video_section, R.id.audio_section, R.id.image_section};
        for (int s : sections) assertEquals(View.GONE, activity.findViewById(s).getVisibility());
        // Tapping one header opens only its own section; the others stay GONE.
        click(R.id.audio_header);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_section).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_section).getVisibility());
    }
}
