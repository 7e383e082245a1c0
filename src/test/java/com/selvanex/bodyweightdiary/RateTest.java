/*
 * Drives the rate and About actions on the Analysis tab's second panel and checks which dialog
 * shows and which store intent starts. installStore registers an app for the listing Uri with the
 * shadow package manager; before it runs, a rate tap resolves nothing and starts no activity.
 * answerRateDialog has to be the first About tap, because later taps show the info dialog instead.
 */
package com.selvanex.bodyweightdiary;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: rate and info. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {
    /**
     * The listing Uri is both registered for ACTION_VIEW and expected as the data of the started
     * intent.
     */
    private static final Uri LISTING = Uri.parse("market://details?id=com.selvanex.bodyweightdiary");

    /**
     * Launches the diary, opens the third top tab, then the second menuBdc tab.
     */
    private static LogDiaryActivity infoPanel() {
        LogDiaryActivity activity = App.launch();
        App.tap(((TabLayout) activity.findViewById(R.id.menuBard)).getTabAt(2).view);
        App.tap(((TabLayout) activity.findViewById(R.id.menuBdc)).getTabAt(1).view);
        return activity;
    }

    private static void installStore() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Listing";
        shadowOf(App.context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, LISTING), store);
    }

    /**
     * Checks that the latest dialog is a support AlertDialog showing app_info3msg and is open,
     * then dismisses it.
     */
    private static void assertInfoDialog(LogDiaryActivity activity) {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof android.support.v7.app.AlertDialog);
        assertTrue(info.isShowing());
        assertEquals(activity.getString(R.string.app_info3msg),
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        info.dismiss();
    }

    /** The first tap of About shows the rate dialog: answers it with the button, which closes it. */
    private static void answerRateDialog(LogDiaryActivity activity, int button) {
        App.tap(activity, R.string.mksta2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MessageDialogBox);
        dialog.findViewById(button).performClick();
        App.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateOpensTheStoreListingWhereAnAppTakesIt() {
        LogDiaryActivity activity = infoPanel();
        App.tap(activity, R.string.mksta);
        // No app takes the listing yet, so the tap starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installStore();
        App.tap(activity, R.string.mksta);
        assertEquals(LISTING, shadowOf(activity).getNextStartedActivity().getData());

        answerRateDialog(activity, R.id.rate);
        // The dialog's rate button starts the same listing intent.
        assertEquals(LISTING, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void theRateDialogShowsOnceThenTheInfoDialog() {
        installStore();
        LogDiaryActivity activity = infoPanel();
        answerRateDialog(activity, R.id.later);

        // Once the rate dialog has been answered, both About and rate show the info dialog, and
        // rate starts no store activity even though one is installed.
        App.tap(activity, R.string.mksta2);
        assertInfoDialog(activity);
        App.tap(activity, R.string.mksta);
        assertInfoDialog(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A fresh launch still shows the info dialog, so the answered state outlives the activity.
        activity = infoPanel();
        App.tap(activity, R.string.mksta2);
        assertInfoDialog(activity);
    }
}
