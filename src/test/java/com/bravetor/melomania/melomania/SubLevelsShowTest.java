/*
 * Checks the rock level's artists screen in easy and hard modes through one routine, check, after
 * marking the artist at index 3 as guessed. Rows appear in artist order. A guessed row opens that
 * artist's details on the same screen, and an unguessed row opens the game at its own index.
 */
package com.bravetor.melomania.melomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

/** A level's artists, guessed ones by name with their details, others to be played. */
public class SubLevelsShowTest extends AppTest {

    void check(Activity artists, Class<?> game, Class<?> list) {
        assertEquals("Рок", ((TextView) artists.findViewById(R.id.sublevelsshow_level_name)).getText().toString());
        LinearLayout rows = artists.findViewById(R.id.sublevels_list);
        // Rock has five artists with one row each, so a row's index equals its artist id.
        assertEquals(5, rows.getChildCount());
        Button guessed = (Button) rows.getChildAt(3);
        // The guessed row shows the name with spaces, while the key marked guessed, REDANVILCREW,
        // has none.
        assertEquals("RED ANVIL CREW", guessed.getText().toString());
        // An unguessed row shows a placeholder text instead of the name.
        assertEquals(artists.getString(R.string.isnot_guessed), ((Button) rows.getChildAt(1)).getText().toString());

        // Tapping the guessed row shows its details page here, with its song titles and a button
        // naming another game.
        guessed.performClick();
        assertTrue(shown(artists.findViewById(R.id.sub_correctpage)));
        assertEquals("Sparks", ((Button) artists.findViewById(R.id.sub_song2)).getText().toString());
        assertTrue(((TextView) artists.findViewById(R.id.sub_ownGameBtn)).getText().toString().contains("Меломания: Кино"));

        // Tapping row 1 opens the game with artist_id 1.
        rows.getChildAt(1).performClick();
        Intent opened = next(artists);
        assertEquals(game, shadowOf(opened).getIntentClass());
        assertEquals(1, opened.getIntExtra("artist_id", -1));
        // Back returns to the level list of the same mode.
        artists.onBackPressed();
        assertEquals(list, nextScreen(artists));
    }

    @Test
    public void easyArtistsOfALevel() {
        // Marks the artist in the easy set only.
        core("rock").easy_set_artist_guessed("REDANVILCREW");
        check(start(easy_SubLevelsShow.class, "rock", 0), easy_GamePage.class, easy_levelsList.class);
    }

    @Test
    public void hardArtistsOfALevel() {
        // Marks the artist in the hard set only.
        core("rock").set_artist_guessed("REDANVILCREW");
        check(start(SubLevelsShow.class, "rock", 0), GamePage.class, levelsList.class);
    }
}
