package com.selvanex.bodyweightdiary;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as a user does: launched from the launcher, then tapped and typed into. */
final class App {
    private App() {
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as a launcher does, as in a new process. */
    static LogDiaryActivity launch() {
        LogDiaryActivity.guessStep = 0;
        Container.musicOff = false;
        Container.music = null;
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertNotNull("no launcher activity", intent);
        return start(intent);
    }

    static LogDiaryActivity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return (LogDiaryActivity) activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity restarts itself (finish, then its own intent): start what it asked for. */
    static LogDiaryActivity restarted(Activity old) {
        assertTrue("the activity did not restart", old.isFinishing());
        Intent next = shadowOf(old).getNextStartedActivity();
        assertNotNull("the activity did not restart", next);
        return start(next);
    }

    /** Stores an entry as aenta does: date-time, kg, lb, BMI, id, tags, day, month, year, hour. */
    static void seed(String... entry) {
        DManage.addEntry(new DManage(context()).getWritableDatabase(), entry);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void tap(View view) {
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    /** Taps the shown view that reads the string. */
    static void tap(Activity activity, int text) {
        tap(byText(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    static View byText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Turns the picker's wheel to the value, as a swipe does: its listener is told. */
    static void turn(NumberPicker picker, int value) {
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }
}
