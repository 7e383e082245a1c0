/*
 * Launches the diary as a launcher would, prints its class, its tab titles and its visible texts,
 * and checks the first screen and the back button. shownTexts walks the view tree depth first from
 * the decor view, so the printed texts come in layout order.
 */
package com.selvanex.bodyweightdiary;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app as a launcher does and prints what its first screen shows
 * (the README's start command runs it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launcherOpensTheDiary() {
        LogDiaryActivity activity = App.launch();
        TabLayout tabs = activity.findViewById(R.id.menuBard);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        // The printed lines are for reading the start screen; the assertions below do the
        // checking.
        System.out.println("Started " + activity.getComponentName().getClassName());
        System.out.println("Tabs: " + titles);
        List<String> texts = new ArrayList<>();
        shownTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + texts);

        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("Diary", "Stats", "Analysis", "Weight guess"), titles);
        // The Diary tab is selected at launch, so its containers are shown.
        assertTrue(activity.findViewById(R.id.contDa).isShown());
        assertTrue(activity.findViewById(R.id.ndajr).isShown());
        // Only visibility is checked here; isShown is checked once the Stats tab, index 1, is
        // selected.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ndstz).getVisibility());
        App.tap(tabs.getTabAt(1).view);
        assertTrue(activity.findViewById(R.id.ndstz).isShown());
    }

    @Test
    public void backClosesAnOpenPanelFirstThenLeaves() {
        LogDiaryActivity activity = App.launch();
        // Each back press hides the one open panel; only when no panel is open does back finish
        // the activity.
        App.tap(activity, R.string.addentrc);
        assertTrue(activity.findViewById(R.id.zcona).isShown());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.zcona).getVisibility());
        App.tap(activity, R.string.addcalc);
        assertTrue(activity.findViewById(R.id.zconacal).isShown());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.zconacal).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Collects the non-empty text of every shown TextView, each parent before its children,
     * recursing through ViewGroups.
     */
    private static void shownTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                shownTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
