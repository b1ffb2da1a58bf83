/*
 * Checks both level lists through one routine, check, which reads the rows, follows taps and the
 * back key, and receives the game and artists screens that the list under test should open. Each
 * test first marks one of rock's five artists and all five of estrada's as guessed, in its own
 * mode only.
 */
package com.bravetor.melomania.melomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

/** A row per level of res/raw/declare with its progress, opening the game or its artists. */
public class LevelsListTest extends AppTest {

    /**
     * Reads the TextView at the given position of a level row: position 0 holds the level name and
     * position 1 its percentage.
     */
    static String text(LinearLayout row, int child) {
        return ((TextView) row.getChildAt(child)).getText().toString();
    }

    void check(Activity list, Class<?> game, Class<?> artists) {
        LinearLayout rows = list.findViewById(R.id.levels_list);
        LinearLayout rock = (LinearLayout) rows.getChildAt(0);
        LinearLayout estrada = (LinearLayout) rows.getChildAt(1);
        assertEquals("Рок", text(rock, 0));
        // One of rock's five artists guessed gives 20%.
        assertEquals("20%", text(rock, 1));
        assertEquals("Эстрада", text(estrada, 0));
        // A fully guessed level shows an image in place of the percentage text.
        assertTrue(estrada.getChildAt(1) instanceof ImageView);
        // Overall progress counts both levels together: six of ten artists is 60%.
        assertEquals("60%", ((TextView) list.findViewById(R.id.perc)).getText().toString());

        // A level with a guessed artist opens its artists screen.
        rock.performClick();
        assertEquals(artists, nextScreen(list));
        // Restarting the list after estrada is cleared rebuilds its rows; estrada now has no
        // guessed artist, so its row opens the game directly at artist 0 with its level id.
        core("estrada").clearProgress();
        list = start(list.getClass(), null, 0);
        ((LinearLayout) list.findViewById(R.id.levels_list)).getChildAt(1).performClick();
        Intent opened = next(list);
        assertEquals(game, shadowOf(opened).getIntentClass());
        assertEquals("estrada", opened.getStringExtra("level_id"));
        assertEquals(0, opened.getIntExtra("artist_id", -1));

        list.onBackPressed();
        assertEquals(MainActivity.class, nextScreen(list));
    }

    @Test
    public void easyListShowsProgressAndOpensTheGameOrTheArtists() {
        // The easy setters are used so that this progress shows on the easy list.
        core("rock").easy_set_artist_guessed("STONEGARDEN");
        Core estrada = core("estrada");
        for (String name : new String[]{"ЛУНА", "СЕВЕРВЕТЕР", "ТИХИЙДОМ", "ЯРКИЕОГНИ", "ГРОЗА"}) {
            estrada.easy_set_artist_guessed(name);
        }
        check(start(easy_levelsList.class, null, 0), easy_GamePage.class, easy_SubLevelsShow.class);
    }

    @Test
    public void hardListShowsProgressAndOpensTheGameOrTheArtists() {
        // The hard setters are used so that this progress shows on the hard list.
        core("rock").set_artist_guessed("STONEGARDEN");
        Core estrada = core("estrada");
        for (String name : new String[]{"ЛУНА", "СЕВЕРВЕТЕР", "ТИХИЙДОМ", "ЯРКИЕОГНИ", "ГРОЗА"}) {
            estrada.set_artist_guessed(name);
        }
        check(start(levelsList.class, null, 0), GamePage.class, SubLevelsShow.class);
    }
}
