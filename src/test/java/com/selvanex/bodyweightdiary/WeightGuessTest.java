/*
 * Walks the weight guess tab through its steps: pick a height, hold the image until its slider
 * ends, answer three questions with the gtan and ltan buttons, then read the final guess. Each
 * step change is followed by App.restarted, and the returned activity replaces the old reference
 * before any view is looked up again. The music switch is checked through Container, the shadow
 * vibrator and the shadow media player.
 */
package com.selvanex.bodyweightdiary;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the weight guess, with music and vibration. */
@RunWith(RobolectricTestRunner.class)
public class WeightGuessTest {

    @Before
    public void soundOn() {
        // Registers the raw music resource with the shadow media player as 1000 ms long, so the
        // player can prepare it in each test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + App.context().getPackageName() + "/" + R.raw.zre_music), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Taps the first tab and then the fourth, so the guess tab is newly selected, and checks that
     * step one, oldeone, is shown.
     */
    private static LogDiaryActivity guessTab(LogDiaryActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.menuBard);
        App.tap(tabs.getTabAt(0).view);
        App.tap(tabs.getTabAt(3).view);
        assertTrue(activity.findViewById(R.id.oldeone).isShown());
        return activity;
    }

    private static String text(LogDiaryActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(LogDiaryActivity activity, int id) {
        // Returns the resource id the shadow records as the drawable's source, for comparing with
        // R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void touch(LogDiaryActivity activity, int action) {
        long t = SystemClock.uptimeMillis();
        // Sends one event at (10, 10) to imageViewr, with the down time equal to the event time.
        activity.findViewById(R.id.imageViewr).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    private static boolean vibrated() {
        return shadowOf((Vibrator) App.context().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** Holds the image until the slider reaches its end: step three opens. */
    private static LogDiaryActivity hold(LogDiaryActivity activity) {
        assertTrue(activity.findViewById(R.id.oldetwo).isShown());
        touch(activity, MotionEvent.ACTION_DOWN);
        // Advancing the main looper by 20 seconds runs the slider's delayed steps to the end.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        activity = App.restarted(activity);
        assertTrue(activity.findViewById(R.id.oldethree).isShown());
        return activity;
    }

    @Test
    public void threeAnswersNarrowTheGuessFor175cm() {
        LogDiaryActivity activity = guessTab(App.launch());
        // The picker index is centimetres minus 40 (0 is 40 cm, 180 is 220 cm), so 135 is 175 cm,
        // which np2 shows now and httx shows at the end.
        App.turn((NumberPicker) activity.findViewById(R.id.npx), 135);
        assertEquals(135, ((NumberPicker) activity.findViewById(R.id.np2)).getValue());
        App.tap(activity, R.string.npat);
        activity = App.restarted(activity);
        assertEquals("1/3", text(activity, R.id.headicou));

        // releasing early stops the music and the slide
        touch(activity, MotionEvent.ACTION_DOWN);
        // Pressing swaps in oldinfob and starts the music and the vibration.
        assertEquals(R.drawable.oldinfob, image(activity, R.id.imageViewr));
        assertTrue(Container.music.sound.isPlaying());
        assertTrue(vibrated());
        App.idle();
        touch(activity, MotionEvent.ACTION_UP);
        App.idle();
        // After release the music stops, imageVier is hidden and the activity stays open.
        assertFalse(Container.music.sound.isPlaying());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageVier).getVisibility());
        assertFalse(activity.isFinishing());

        activity = hold(activity);
        assertEquals("1/3", text(activity, R.id.headiCouar));
        // The first guess, 66.6 kg, is also shown in lb: 66.6 × 2.20462 ≈ 146.83.
        assertEquals("66.6", text(activity, R.id.estr));
        assertEquals("146.83", text(activity, R.id.estr2));
        App.tap(activity, R.string.gtan);
        activity = hold(App.restarted(activity));
        assertEquals("2/3", text(activity, R.id.headiCouar));
        // Each answer moves the guess: 66.6, then 71.58, then 69.09.
        assertEquals("71.58", text(activity, R.id.estr));
        App.tap(activity, R.string.ltan);
        activity = hold(App.restarted(activity));
        assertEquals("69.09", text(activity, R.id.estr));
        App.tap(activity, R.string.gtan);
        // The third answer ends the questions with the infonobn toast and opens step four.
        assertEquals(activity.getString(R.string.infonobn), ShadowToast.getTextOfLatestToast());
        activity = App.restarted(activity);

        assertTrue(activity.findViewById(R.id.oldefour).isShown());
        float kg = Float.parseFloat(text(activity, R.id.kgtx));
        // The final guess lands within 0.4 kg of 70, and its lb value within 0.3 of kg × 2.20462.
        assertTrue(kg >= 69.6f && kg <= 70.4f);
        assertEquals(kg * 2.20462f, Float.parseFloat(text(activity, R.id.lbtx)), 0.3f);
        assertEquals("175", text(activity, R.id.httx));
        assertEquals(R.drawable.oldinfo, image(activity, R.id.panel));
    }

    @Test
    public void theSoundSwitchSilencesMusicAndVibration() {
        LogDiaryActivity activity = guessTab(App.launch());
        App.tap(activity, R.string.npat);
        activity = App.restarted(activity);
        // Tapping musio toggles the switch; its image is music_ok when the sound is on and
        // music_notok when it is off.
        assertEquals(R.drawable.music_ok, image(activity, R.id.musio));
        App.tap(activity.findViewById(R.id.musio));
        activity = App.restarted(activity);
        assertEquals(R.drawable.music_notok, image(activity, R.id.musio));
        // With the switch off, a press neither vibrates nor plays music.
        touch(activity, MotionEvent.ACTION_DOWN);
        assertFalse(vibrated());
        assertFalse(Container.music.sound.isPlaying());
        touch(activity, MotionEvent.ACTION_UP);
        App.tap(activity.findViewById(R.id.musio));
        activity = App.restarted(activity);
        assertEquals(R.drawable.music_ok, image(activity, R.id.musio));
        // Turning the switch back on clears Container.musicOff.
        assertFalse(Container.musicOff);
    }

    @Test
    public void theTableCoversBothEndsOfThePickers() {
        // {unit radio, picker index, guess in kg}: 40 and 220 cm, 15 and 86 in
        Object[][] cases = {{R.id.radcea, 0, 3.48f}, {R.id.radcea, 180, 105.27f},
                {R.id.radina, 0, 3.16f}, {R.id.radina, 71, 103.79f}};
        // One activity reference carries over between cases, so guessTab reselects the guess tab
        // and checks step one before each case.
        LogDiaryActivity activity = App.launch();
        for (Object[] c : cases) {
            activity = guessTab(activity);
            App.tap(activity.findViewById((Integer) c[0]));
            App.turn((NumberPicker) activity.findViewById(R.id.npx), (Integer) c[1]);
            App.tap(activity, R.string.npat);
            activity = App.restarted(activity);
            // The first guess is read from DiaryExt.hudquwhdhew, not from a view, and must match
            // within 0.005 kg.
            assertEquals((Float) c[2], DiaryExt.hudquwhdhew, 0.005f);
        }
    }
}
