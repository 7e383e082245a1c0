/*
 * Robolectric tests that drive the diary as a user would, through its add panel, list, long-press
 * delete and search bar, and check the results against the database through a fresh DManage. The
 * add() helper fills the pickers and tags and taps add. Because the activity then restarts, every
 * later step must use the instance that add() returns. The row() helper reads one list row as kg,
 * lb, BMI, its tag chips joined by commas, and whether the row is shown.
 */
package com.selvanex.bodyweightdiary;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Jobs 2 to 5: add an entry, the list, delete, search by tag. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

    /** Adds an entry through the add panel: kg picker index, height picker index, tags. */
    static LogDiaryActivity add(LogDiaryActivity activity, int kg, int height, String tags) {
        // The add panel must be opened first, since the pickers it holds are not shown before.
        App.tap(activity, R.string.addentrc);
        // The turn() helper notifies the picker's listener as a swipe would, so the activity
        // reacts just as it does to a user.
        App.turn((NumberPicker) activity.findViewById(R.id.np), kg);
        App.turn((NumberPicker) activity.findViewById(R.id.np2), height);
        ((EditText) activity.findViewById(R.id.editags)).setText(tags);
        App.tap(activity, R.string.aenta);
        // The toast confirms the entry was stored before the restart is checked.
        assertEquals(activity.getString(R.string.addedA), ShadowToast.getTextOfLatestToast());
        // Adding finishes the activity and starts it again. The old instance is finishing, so
        // callers continue with this one.
        return App.restarted(activity);
    }

    /**
     * The sysVal, diaVal and pulVal views hold kg, lb and BMI, in that order, as the asserts below
     * show. Index 0 is the newest entry.
     */
    static String[] row(LogDiaryActivity activity, int index) {
        View row = ((LinearLayout) activity.findViewById(R.id.table)).getChildAt(index);
        ViewGroup tags = row.findViewById(R.id.tagcontentpart);
        StringBuilder chips = new StringBuilder();
        for (int i = 0; i < tags.getChildCount(); i++)
            chips.append(i > 0 ? "," : "").append(((TextView) tags.getChildAt(i)).getText());
        return new String[]{text(row, R.id.sysVal), text(row, R.id.diaVal), text(row, R.id.pulVal),
                chips.toString(), row.isShown() ? "shown" : "hidden"};
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int rows(LogDiaryActivity activity) {
        return ((LinearLayout) activity.findViewById(R.id.table)).getChildCount();
    }

    @Test
    public void addedEntriesShowInTheListAndThePickersReopenWhereLeft() {
        LogDiaryActivity activity = App.launch();
        App.tap(activity, R.string.addentrc);
        NumberPicker kg = activity.findViewById(R.id.np);
        // Turning the kg picker to 700 is expected to move np1 to the same value, which means the
        // two are kept linked.
        App.turn(kg, 700);
        assertEquals(700, ((NumberPicker) activity.findViewById(R.id.np1)).getValue());
        activity = add(activity, 700, 135, " gym, morning ");

        assertEquals(1, rows(activity));
        // Picker index 700 gives 80.0 kg, and 80.0 × 2.2046 ≈ 176.4 lb. The tags " gym, morning "
        // come back as two trimmed chips.
        assertEquals(Arrays.asList("80.0", "176.4", "26.1", "gym,morning", "shown"),
                Arrays.asList(row(activity, 0)));
        // The stored date-time splits on spaces into date, time and AM/PM. The row shows the date
        // in one view and the time with AM/PM in another.
        String[] dateTime = DManage.listRows(db()).get(0)[0].split(" ");
        View first = ((LinearLayout) activity.findViewById(R.id.table)).getChildAt(0);
        assertEquals(dateTime[0], text(first, R.id.time));
        assertEquals(dateTime[1] + " " + dateTime[2], text(first, R.id.timexv));

        App.tap(activity, R.string.addentrc);
        // The pickers reopen at the values from the last entry rather than at their defaults.
        assertEquals(700, ((NumberPicker) activity.findViewById(R.id.np)).getValue());
        assertEquals(135, ((NumberPicker) activity.findViewById(R.id.np2)).getValue());
        // 69 in is 175.26 cm: 85.0 kg gives BMI 27.7; the suggested tag is appended
        App.tap(activity.findViewById(R.id.radin));
        assertEquals(activity.getString(R.string.htta),
                ((TextView) activity.findViewById(R.id.rowunita)).getText().toString());
        // With the unit switched to inches, the height picker takes a new index. 69 in is the
        // height the next comment relies on.
        App.turn((NumberPicker) activity.findViewById(R.id.np2), 54);
        // Moving 50 index steps changes the weight by 5.0 kg, from 80.0 at index 700 to 85.0 at
        // 750.
        App.turn((NumberPicker) activity.findViewById(R.id.np), 750);
        ViewGroup suggests = activity.findViewById(R.id.tagsuggests);
        // gym and morning each occur once. The stable sort in tagslist keeps gym, which was seen
        // first, ahead. The row then expects only gym, so the tag field starts empty after the
        // restart.
        App.tap(suggests.getChildAt(0));
        App.tap(activity, R.string.aenta);
        activity = App.restarted(activity);

        assertEquals(2, rows(activity));
        // The entry is newest, so it sits at row 0 (listRows orders by id descending). 85.0 ×
        // 2.2046 ≈ 187.4 lb.
        assertEquals(Arrays.asList("85.0", "187.4", "27.7", "gym", "shown"), Arrays.asList(row(activity, 0)));
        assertEquals("80.0", row(activity, 1)[0]);
    }

    @Test
    public void longPressDeletesARowOnlyWhenConfirmed() {
        // Two entries are added. The newer one, 85.0 kg with tag b, is row 0.
        LogDiaryActivity activity = add(add(App.launch(), 700, 135, "a"), 750, 135, "b");
        LinearLayout table = activity.findViewById(R.id.table);

        table.getChildAt(0).performLongClick();
        // Declining the confirmation leaves both rows and the database unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
        App.idle();
        assertEquals(2, rows(activity));

        table.getChildAt(0).performLongClick();
        // Confirming deletes row 0 (the b entry), leaving the 80.0 entry in both the list and the
        // table.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(1, rows(activity));
        assertEquals("80.0", row(activity, 0)[0]);
        assertEquals(1, DManage.listRows(db()).size());
        assertEquals("80.0", DManage.listRows(db()).get(0)[1]);

        // the next entry reuses the deleted id: the deleted entry's tag does not find it
        activity = add(activity, 750, 135, "c");
        ((SearchView) activity.findViewById(R.id.searchbar)).setQuery("b", false);
        // After the delete the highest id is 1, so c takes id 2, the id b had. A search for b must
        // still match no row.
        assertEquals(Arrays.asList("hidden", "hidden"), shown(activity));
    }

    @Test
    public void searchShowsOnlyRowsWithAMatchingTag() {
        LogDiaryActivity activity = App.launch();
        // Each add puts its entry on top, so the list reads g1…g5, gymnastics, swim, gym,run from
        // row 0.
        for (String tags : new String[]{"gym,run", "swim", "gymnastics", "g1,g2,g3,g4,g5"})
            activity = add(activity, 700, 135, tags);
        SearchView search = activity.findViewById(R.id.searchbar);
        TableLayout suggestions = activity.findViewById(R.id.suggesttable);

        search.setQuery("gym", false);
        // gym matches the tags gym and gymnastics, so there are two suggestions. Rows 1 and 3
        // carry those tags.
        assertEquals(2, suggestions.getChildCount());
        assertEquals(Arrays.asList("hidden", "shown", "hidden", "shown"), shown(activity));

        search.setQuery("g", false);
        // g matches seven distinct tags, yet five suggestions are expected, so the list is capped
        // at five.
        assertEquals(5, suggestions.getChildCount());

        // Tapping a suggestion copies its text into the search query.
        App.tap(suggestions.getChildAt(0));
        String suggested = ((TextView) suggestions.getChildAt(0).findViewById(R.id.searchtext)).getText().toString();
        assertEquals(suggested, search.getQuery().toString());

        // An empty query shows every row again.
        search.setQuery("", false);
        assertEquals(Arrays.asList("shown", "shown", "shown", "shown"), shown(activity));

        // a tag chip in a row searches for its tag
        ViewGroup chips = ((LinearLayout) activity.findViewById(R.id.table)).getChildAt(2).findViewById(R.id.tagcontentpart);
        // Row 2 is the swim entry, and its single chip reads swim.
        App.tap(chips.getChildAt(0));
        assertEquals("swim", search.getQuery().toString());
        assertEquals(Arrays.asList("hidden", "hidden", "shown", "hidden"), shown(activity));
    }

    @Test
    public void anEntryTakesTheIdAfterTheHighest() {
        // An empty table gives 0, so a first entry would get id 1.
        assertEquals(0, DManage.maxId(db()));
        App.seed("01/01/2025 08:00:00 AM", "80.0", "176.4", "26.1", "7", "", "1", "0", "2025", "8");
        App.seed("02/01/2025 08:00:00 AM", "80.0", "176.4", "26.1", "3", "", "2", "0", "2025", "8");
        // The seeded ids are 7 and 3, inserted out of order. The new entry must get 8, the highest
        // id plus one, not the row count plus one (3) or the last id plus one (4).
        add(App.launch(), 700, 135, "");
        assertEquals(8, DManage.maxId(db()));
    }

    @Test
    public void bmiIsColouredByItsBandAndEmptyTagsShowNoChips() {
        // The values sit on each side of the band edges 30, 25 and 18.5. 30.0 is red-band
        // (colorht), 29.9 and 25.0 are yellow, 24.9 and 18.5 are colorkg, and 18.4 is blue.
        String[] bmis = {"30.0", "29.9", "25.0", "24.9", "18.5", "18.4"};
        int[] colours = {R.color.colorht, R.color.colorYelloww, R.color.colorYelloww,
                R.color.colorkg, R.color.colorkg, R.color.colorBlueA};
        for (int i = 0; i < bmis.length; i++)
            App.seed("01/01/2025 08:00:00 AM", "80.0", "176.4", bmis[i], String.valueOf(6 - i),
                    i == 0 ? " , " : "", "1", "0", "2025", "8");
        LogDiaryActivity activity = App.launch();
        LinearLayout table = activity.findViewById(R.id.table);
        for (int i = 0; i < bmis.length; i++) {
            Spanned bmi = (Spanned) ((TextView) table.getChildAt(i).findViewById(R.id.pulVal)).getText();
            assertEquals(bmis[i], bmi.toString());
            assertEquals(activity.getResources().getColor(colours[i]),
                    bmi.getSpans(0, bmi.length(), ForegroundColorSpan.class)[0].getForegroundColor());
            assertEquals(View.GONE, table.getChildAt(i).findViewById(R.id.tagcontent).getVisibility());
        }
    }

    @Test
    public void tagsAreSuggestedMostUsedFirst() {
        // After trimming, the counts are gym 3, swim 2 and run 1. Empty pieces from leading or
        // trailing commas are dropped.
        String[] tags = {"run, gym", "swim", " gym ,swim", ",gym,"};
        for (int i = 0; i < tags.length; i++)
            App.seed("01/01/2025 08:00:00 AM", "80.0", "176.4", "26.1", String.valueOf(i + 1), tags[i],
                    "1", "0", "2025", "8");
        assertEquals(Arrays.asList("gym", "swim", "run"), DManage.tagslist(db()));
        ViewGroup suggests = App.launch().findViewById(R.id.tagsuggests);
        // Only two suggestion chips are expected at launch, with the second-most-used tag second.
        assertEquals(2, suggests.getChildCount());
        assertEquals("swim", ((TextView) suggests.getChildAt(1)).getText().toString());
    }

    private static List<String> shown(LogDiaryActivity activity) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows(activity); i++)
            shown.add(row(activity, i)[4]);
        return shown;
    }

    /**
     * Each call opens a new helper on the same database file that the activity writes.
     */
    static SQLiteDatabase db() {
        return new DManage(App.context()).getWritableDatabase();
    }
}
