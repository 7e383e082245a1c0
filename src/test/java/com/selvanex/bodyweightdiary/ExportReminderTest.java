/*
 * Robolectric tests for the CSV export and the calendar reminder panel. The answer() helper checks
 * which permission the activity asked for and replays the user's reply through
 * onRequestPermissionsResult. The pick() helper sets a date and a time through the panel's
 * dialogs, and inserts() reads every content-resolver insert the shadow recorded. Together they
 * check that a refusal or a bad date writes nothing, and that a granted export writes a
 * semicolon-separated file, oldest entry first. They also check that each reminder becomes a
 * calendar event plus an alert.
 */
package com.selvanex.bodyweightdiary;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.TextView;

import com.opencsv.CSVReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 9: CSV export and the calendar reminder. */
@RunWith(RobolectricTestRunner.class)
public class ExportReminderTest {

    /**
     * The helper asserts the last request was for this permission and grants it in the shadow
     * application only on a grant, so later permission checks agree with the reply. The recorded
     * request code is passed back so the activity can match the reply to its request.
     */
    private static void answer(LogDiaryActivity activity, String permission, int result) {
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        if (result == PERMISSION_GRANTED)
            shadowOf(App.context()).grantPermissions(permission);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{permission}, new int[]{result});
        App.idle();
    }

    @Test
    public void exportWritesTheEntriesOnceStorageIsGranted() throws Exception {
        // There are two entries, and the second has empty tags, to show how an empty field is
        // exported.
        LogDiaryActivity activity = DiaryTest.add(DiaryTest.add(App.launch(), 700, 135, "gym"), 750, 135, "");
        File csv = new File(Environment.getExternalStorageDirectory(), "BWData.csv");

        App.tap(activity, R.string.csvexport);
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_DENIED);
        // A denied request must leave no file behind.
        assertFalse(csv.exists());

        App.tap(activity, R.string.csvexport);
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.csvexporta), ShadowToast.getTextOfLatestToast());
        // The file is read with ';' as the separator.
        List<String[]> rows = new CSVReader(new FileReader(csv), ';').readAll();
        // The file holds a header plus one line per entry.
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("Date-time", "kg", "lb", "BMI", "Tags"), Arrays.asList(rows.get(0)));
        // listRows is newest first, so index 1 is the first entry. Its stored date-time must
        // appear verbatim in the file.
        String[] first = DManage.listRows(DiaryTest.db()).get(1);
        assertEquals(Arrays.asList(first[0], "80.0", "176.4", "26.1", "gym"), Arrays.asList(rows.get(1)));
        // The second entry keeps the first entry's height, so 85.0 kg gives 27.8 here, against
        // 27.7 at 69 in within DiaryTest. Empty tags export as an empty field.
        assertEquals(Arrays.asList("85.0", "187.4", "27.8", ""), Arrays.asList(rows.get(2)).subList(1, 5));
    }

    /**
     * The month is zero-based, as in DatePickerDialog.updateDate. Both dialogs are confirmed
     * through their positive buttons.
     */
    private static void pick(LogDiaryActivity activity, int year, int month, int day, int hour, int minute) {
        App.tap(activity.findViewById(R.id.btn_date));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(BUTTON_POSITIVE).performClick();
        App.tap(activity.findViewById(R.id.btn_time));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /**
     * Calendar writes go through the content resolver, so the recorded inserts show events and
     * alerts without a real calendar.
     */
    private static List<ShadowContentResolver.InsertStatement> inserts() {
        return shadowOf(App.context().getContentResolver()).getInsertStatements();
    }

    @Test
    public void remindersGoToTheCalendarWithTheirAlerts() {
        LogDiaryActivity activity = App.launch();
        App.tap(activity, R.string.addcalc);
        pick(activity, 2027, 0, 5, 7, 30);
        // January 5 is shown as day/one-based month/year, without zero padding.
        assertEquals("5/1/2027", ((TextView) activity.findViewById(R.id.idat)).getText().toString());
        assertEquals("7:30", ((TextView) activity.findViewById(R.id.itim)).getText().toString());
        App.tap(activity, R.string.addcalcc);
        answer(activity, Manifest.permission.WRITE_CALENDAR, PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.opencalyy), ShadowToast.getTextOfLatestToast());
        // A successful add closes the reminder panel.
        assertFalse(activity.findViewById(R.id.zconacal).isShown());

        App.tap(activity, R.string.addcalc);
        pick(activity, 2027, 1, 6, 19, 5);
        // Checking the box makes this reminder repeat daily.
        App.tap(activity.findViewById(R.id.calendareventbox));
        App.tap(activity, R.string.addcalcc);

        List<ShadowContentResolver.InsertStatement> inserts = inserts();
        // Each reminder is expected to make two inserts, an event and then its alert, giving 4 for
        // two reminders.
        assertEquals(4, inserts.size());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(inserts.get(0).getContentValues().getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(Arrays.asList(2027, 0, 5, 7, 30), Arrays.asList(start.get(Calendar.YEAR),
                start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH),
                start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)));
        assertEquals(activity.getString(R.string.opencalx),
                inserts.get(0).getContentValues().getAsString(CalendarContract.Events.TITLE));
        // The first reminder was added with the box unchecked, so its event has no repeat rule.
        assertNull(inserts.get(0).getContentValues().getAsString(CalendarContract.Events.RRULE));
        ContentValues alert = inserts.get(1).getContentValues();
        assertEquals(CalendarContract.Reminders.CONTENT_URI, inserts.get(1).getUri());
        assertTrue(alert.containsKey(CalendarContract.Reminders.EVENT_ID));
        // The alert points at its event by EVENT_ID and fires 0 minutes before the start.
        assertEquals(0, (int) alert.getAsInteger(CalendarContract.Reminders.MINUTES));
        assertEquals("FREQ=DAILY", inserts.get(2).getContentValues().getAsString(CalendarContract.Events.RRULE));

        App.tap(activity, R.string.addcalc);
        App.tap(activity, R.string.opencalc);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Opening the calendar views a time URI rather than inserting anything.
        assertTrue(open.getData().toString().startsWith("content://com.android.calendar/time/"));
        App.tap(activity, R.string.close);
        assertFalse(activity.findViewById(R.id.zconacal).isShown());
    }

    @Test
    public void aBadDateOrARefusalInsertsNothing() {
        LogDiaryActivity activity = App.launch();
        App.tap(activity, R.string.addcalc);
        // Even with no date picked, tapping add asks for the calendar permission first.
        App.tap(activity, R.string.addcalcc);
        answer(activity, Manifest.permission.WRITE_CALENDAR, PERMISSION_DENIED);
        pick(activity, 2027, 0, 5, 7, 30);
        App.tap(activity, R.string.addcalcc);
        answer(activity, Manifest.permission.WRITE_CALENDAR, PERMISSION_DENIED);
        // After the refusals the panel stays open.
        assertTrue(activity.findViewById(R.id.zconacal).isShown());

        // The permission is granted up front so that each tap reaches the date check without a
        // request.
        shadowOf(App.context()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // An empty date, dashes instead of slashes, and a non-numeric month must each be refused
        // with the same toast.
        for (String date : new String[]{"", "5-1-2027", "5/x/2027"}) {
            ((TextView) activity.findViewById(R.id.idat)).setText(date);
            App.tap(activity, R.string.addcalcc);
            assertEquals(activity.getString(R.string.calenahcd), ShadowToast.getTextOfLatestToast());
        }
        // No refusal or bad date may leave any calendar insert.
        assertTrue(inserts().isEmpty());
    }
}
