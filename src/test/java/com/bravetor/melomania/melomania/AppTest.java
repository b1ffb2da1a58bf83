/*
 * Shared base for the screen tests, run under Robolectric. Before each test the media shadow
 * reports every data source as one second long and instantly prepared, so screens can play sounds.
 * Static helpers start a screen with an optional level, build a Core for a level, read the intents
 * a screen starts, check visibility and logs, and wait for work posted to the main looper.
 */
package com.bravetor.melomania.melomania;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/** What the screen tests share: the host's media, starting screens, following their intents. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void hostMedia() {
        // MediaInfo(1000, 0) is a duration of 1000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static <T extends Activity> T start(Class<T> screen, String levelId, int artistId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // A null level id starts the screen without extras, as the level lists are opened.
        if (levelId != null) {
            intent.putExtra("level_id", levelId).putExtra("artist_id", artistId);
        }
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Core on a level, as the screens set it up. */
    static Core core(String levelId) {
        Core core = new Core(RuntimeEnvironment.getApplication());
        core.delimiter = "_ru";
        core.setLevelIdent(levelId);
        return core;
    }

    static Intent next(Activity from) {
        // Each call consumes one recorded intent and returns null once none are left.
        return shadowOf(from).getNextStartedActivity();
    }

    static Class<?> nextScreen(Activity from) {
        Intent intent = next(from);
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    static boolean logged(String tag, String start) {
        // Matches by prefix, so a message only has to begin with start.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(start));
    }

    /** Runs the main looper until the condition holds, as the app's threads post back to it. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test after 10 seconds rather than looping forever; the sleep gives
            // background threads time to post.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
