package com.selvanex.bodyweightdiary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The diary's database: one table of entries holding the ten fields that
 * LogDiaryActivity.aenta builds, in that order.
 */
public class DManage extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bodyweightdiary.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "entries";
    private static final String[] COLUMNS = {"datetime", "kg", "lb", "bmi", "id", "tags",
            "day", "month", "year", "hour"};

    public DManage(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (datetime TEXT, kg TEXT, lb TEXT, bmi TEXT,"
                + " id INTEGER, tags TEXT, day INTEGER, month INTEGER, year INTEGER, hour INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Stores an entry: date-time, kg, lb, BMI, id, tags, day, zero-based month, year, hour
    public static void addEntry(SQLiteDatabase db, String[] data) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++)
            values.put(COLUMNS[i], data[i]);
        db.insert(TABLE, null, values);
    }

    // Highest id in use, 0 when the diary is empty
    public static int maxId(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT MAX(id) FROM " + TABLE, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public static void deleteEntry(SQLiteDatabase db, String id) {
        db.delete(TABLE, "id = ?", new String[]{id});
    }

    // List rows {date-time, kg, lb, BMI, id, tags}, newest first
    public static ArrayList<String[]> listRows(SQLiteDatabase db) {
        return rows(db, "SELECT datetime, kg, lb, bmi, id, tags FROM " + TABLE
                + " ORDER BY id DESC", null);
    }

    // Distinct trimmed tags of all entries, most used first
    public static ArrayList<String> tagslist(SQLiteDatabase db) {
        final Map<String, Integer> counts = new LinkedHashMap<>();
        for (String[] row : rows(db, "SELECT tags FROM " + TABLE + " ORDER BY id DESC", null)) {
            for (String tag : row[0].split(",")) {
                tag = tag.trim();
                if (!tag.equals("")) {
                    Integer count = counts.get(tag);
                    counts.put(tag, count == null ? 1 : count + 1);
                }
            }
        }
        ArrayList<String> tags = new ArrayList<>(counts.keySet());
        Collections.sort(tags, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return counts.get(b) - counts.get(a);
            }
        });
        return tags;
    }

    // Graph rows {date-time, kg, lb, BMI, hour} of one day, in entry order
    public static ArrayList<String[]> dayRows(SQLiteDatabase db, int day, int month, int year) {
        return rows(db, "SELECT datetime, kg, lb, bmi, hour FROM " + TABLE
                        + " WHERE day = ? AND month = ? AND year = ? ORDER BY id",
                new String[]{String.valueOf(day), String.valueOf(month), String.valueOf(year)});
    }

    // Graph rows {date-time, kg, lb, BMI, day} of one month, in entry order
    public static ArrayList<String[]> monthRows(SQLiteDatabase db, int month, int year) {
        return rows(db, "SELECT datetime, kg, lb, bmi, day FROM " + TABLE
                        + " WHERE month = ? AND year = ? ORDER BY id",
                new String[]{String.valueOf(month), String.valueOf(year)});
    }

    // Graph rows {date-time, kg, lb, BMI, month} of one year, in entry order
    public static ArrayList<String[]> yearRows(SQLiteDatabase db, int year) {
        return rows(db, "SELECT datetime, kg, lb, bmi, month FROM " + TABLE
                + " WHERE year = ? ORDER BY id", new String[]{String.valueOf(year)});
    }

    // Graph rows {date-time, kg, lb, BMI, whole date} of every entry, in entry order
    public static ArrayList<String[]> allRows(SQLiteDatabase db) {
        return rows(db, "SELECT datetime, kg, lb, bmi, day || '/' || month || '/' || year FROM "
                + TABLE + " ORDER BY id", null);
    }

    // Averages of kg, lb and BMI; an empty array when there are no entries
    public static float[] averages(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*), AVG(kg), AVG(lb), AVG(bmi) FROM " + TABLE, null);
        try {
            if (!cursor.moveToFirst() || cursor.getInt(0) == 0)
                return new float[0];
            return new float[]{cursor.getFloat(1), cursor.getFloat(2), cursor.getFloat(3)};
        } finally {
            cursor.close();
        }
    }

    // Rows for the CSV export: a header, then each entry
    public static ArrayList<String[]> csvData(SQLiteDatabase db) {
        ArrayList<String[]> data = new ArrayList<>();
        data.add(new String[]{"Date-time", "kg", "lb", "BMI", "Tags"});
        data.addAll(rows(db, "SELECT datetime, kg, lb, bmi, tags FROM " + TABLE + " ORDER BY id", null));
        return data;
    }

    private static ArrayList<String[]> rows(SQLiteDatabase db, String sql, String[] args) {
        ArrayList<String[]> rows = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++)
                    row[i] = cursor.getString(i);
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
