/*
 * Drives the hard game page through its letter keyboard: type presses one visible key per letter,
 * and keysShown counts the keys still visible, since a pressed key is hidden until delete brings
 * it back. The tests cover a wrong and then a right answer with their sounds, coins, rate points
 * and logged event. They also cover the five hints with their prices, their refusal when coins run
 * short and their persistence across reloads. The last test covers the final artist of a level.
 * The coin sums assume a starting balance of 100.
 */
package com.bravetor.melomania.melomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The hard page, where the player types the artist's name on a letter keyboard. */
public class GamePageTest extends AppTest {

    /**
     * Presses, for each letter in turn, the first visible key showing that letter; a letter with
     * no visible key fails with an AssertionError, so a name with repeated letters needs the
     * keyboard to hold as many keys for them.
     */
    static void type(GamePage page, String letters) {
        for (char letter : letters.toCharArray()) {
            page.keys.stream().filter(key -> shown(key) && key.getText().charAt(0) == letter)
                    .findFirst().orElseThrow(AssertionError::new).performClick();
        }
    }

    /**
     * Counts keys still visible; typed keys and keys taken away by hint 1 are hidden, so this
     * number falls as letters go in.
     */
    static long keysShown(GamePage page) {
        return page.keys.stream().filter(AppTest::shown).count();
    }

    @Test
    public void typingTheRightNameGuessesTheArtist() {
        // Opens level rock at artist 0; word1 has five slots for the first part of the name, and
        // word3 is hidden because this name needs fewer rows.
        GamePage page = start(GamePage.class, "rock", 0);
        assertEquals("Рок", page.level_name.getText().toString());
        assertEquals("_____", page.word1.getText().toString());
        assertFalse(shown(page.word3));
        // All 21 keys of this level come from the English keyboard and hold every letter of
        // STONEGARDEN, repeated E and N included.
        assertEquals(21, page.keys.size());
        for (Button key : page.keys) {
            assertTrue(Core.keyboard_en.indexOf(key.getText().charAt(0)) >= 0);
        }

        page.play1.performClick();
        assertTrue(page.playing);
        // Eleven letters in the wrong order fill every slot, so the answer is judged: word1 shows
        // the first five typed, the artist stays unguessed, playback stops and the mistake sound
        // is loaded.
        type(page, "GARDENSTONE");
        assertEquals("GARDE", page.word1.getText().toString());
        assertFalse(shown(page.correctpage));
        assertFalse(page.core.artist_is_guessed("STONEGARDEN"));
        assertFalse(page.playing);
        assertEquals(R.raw.onemistake, shadowOf(page.SFX).getSourceResId());
        // One delete per typed letter empties the slots and brings all 21 keys back.
        for (int i = 0; i < 11; i++) {
            page.delete_img.performClick();
        }
        assertEquals(21, keysShown(page));

        type(page, "STONEGARDEN");
        assertTrue(shown(page.correctpage));
        assertTrue(page.core.artist_is_guessed("STONEGARDEN"));
        assertEquals(R.raw.correct, shadowOf(page.SFX).getSourceResId());
        assertEquals(100 + Cash.win_level, page.cash.getCoinsCount());
        assertEquals(60, page.core.getRatePoints());
        assertTrue(logged("FirebaseAnalytics", "artist_guessed_STONEGARDEN"));

        page.next_artist.performClick();
        assertEquals(2, page.work_artist.id);
        // With one of the level's five artists guessed, the next artist's page shows 20% progress.
        assertEquals("20%", page.percentage.getText().toString());
        type(page, "NIGHTOWLS");
        // Leaving in the middle of an answer returns to the hard level list.
        page.onBackPressed();
        assertEquals(levelsList.class, nextScreen(page));
    }

    @Test
    public void hintsTakeTheirPricesDoTheirWorkAndAreRefusedWhenShort() {
        GamePage page = start(GamePage.class, "rock", 0);
        // Hint 2 reveals the first letter, and delete cannot remove a revealed letter.
        page.btnHint2.performClick();
        assertEquals("S____", page.word1.getText().toString());
        page.delete_img.performClick();
        assertEquals("S____", page.word1.getText().toString());

        type(page, "T");
        page.btnHint1.performClick();
        assertEquals("S____", page.word1.getText().toString());
        // After T is typed, hint 1 cuts the visible keys to 10 and leaves word1 as it was.
        assertEquals(10, keysShown(page));

        page.btnHint3.performClick();
        assertTrue(page.core.third_track_is_avail("STONEGARDEN"));
        page.play3.performClick();
        assertEquals(3, page.playing_index);
        // Hints 2, 1 and 3, bought in that order, cost 20, 50 and 15, which leaves 15 of the 100
        // coins.
        assertEquals(100 - 20 - 50 - 15, page.cash.getCoinsCount());

        // With 15 coins, hint 5 is refused with the not-enough-coins toast, its page stays hidden
        // and nothing is charged.
        page.btnHint5.performClick();
        assertEquals(page.getString(R.string.notenoughCoins), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(page.texthintpage));
        assertEquals(15, page.cash.getCoinsCount());

        // the bought hints stay when the artist is loaded again
        page = start(GamePage.class, "rock", 0);
        // Reloading the same artist keeps the revealed S, the 10 visible keys and the used
        // third-track hint.
        assertEquals("S____", page.word1.getText().toString());
        assertEquals(10, keysShown(page));
        assertFalse(shown(page.btnHint3));

        // After a top-up to 315 coins, hint 5 shows the text clue and hint 4 completes the name;
        // they cost 40 and 200, and the win reward is added.
        page.cash.addCoins(300);
        page.btnHint5.performClick();
        assertEquals("Группа из пригорода", page.texthint.getText().toString());
        page.btnHint4.performClick();
        assertEquals("STONE", page.word1.getText().toString());
        assertTrue(shown(page.correctpage));
        assertEquals(315 - 40 - 200 + Cash.win_level, page.cash.getCoinsCount());
        // An artist finished by hint 4 earns no rate points.
        assertEquals(0, page.core.getRatePoints());
    }

    @Test
    public void lastArtistOfTheLevelShowsTheCongratulations() {
        // Four of estrada's five artists are marked guessed, so the page opens at index 4, the
        // level's only unguessed artist.
        Core estrada = core("estrada");
        for (String name : new String[]{"ЛУНА", "СЕВЕРВЕТЕР", "ТИХИЙДОМ", "ЯРКИЕОГНИ"}) {
            estrada.set_artist_guessed(name);
        }
        GamePage page = start(GamePage.class, "estrada", 4);
        // This artist shows no second-track button, and its keys come from the Russian keyboard.
        assertFalse(shown(page.play2));
        for (Button key : page.keys) {
            assertTrue(Core.keyboard_ru.indexOf(key.getText().charAt(0)) >= 0);
        }
        type(page, "ГРОЗА");
        assertTrue(shown(page.congratspage));
        assertTrue(page.core.level_is_fully_guessed());
        // Finishing the level shows the congratulations page, with 200 coins and 200 rate points.
        assertEquals(200, page.cash.getCoinsCount());
        assertEquals(200, page.core.getRatePoints());
    }
}
