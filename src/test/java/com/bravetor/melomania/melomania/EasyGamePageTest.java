/*
 * Drives the easy game page on the rock level by clicking its views: picks, next buttons, hints
 * and back. Checks coins, rate points, which page shows, analytics log lines and the intents
 * started. Progress stored through Core lasts across page starts within a test, so a test can
 * prepare guessed artists first or restart the page and read what was kept. pick finds a visible
 * choice whose text does or does not equal the current artist's spaced name.
 */
package com.bravetor.melomania.melomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The easy page, where the player picks the artist's name from five. */
public class EasyGamePageTest extends AppTest {

    /**
     * With right false this returns the first visible wrong choice; it throws when no visible
     * button fits.
     */
    static Button pick(easy_GamePage page, boolean right) {
        String name = page.core.makeArtistWordSpace(page.work_artist);
        for (Button button : new Button[]{page.artist1, page.artist2, page.artist3, page.artist4, page.artist5}) {
            if (shown(button) && button.getText().toString().equals(name) == right) {
                return button;
            }
        }
        throw new AssertionError("no such choice");
    }

    @Test
    public void rightAndWrongPicksShowTheirPagesAndPay() {
        easy_GamePage page = start(easy_GamePage.class, "rock", 0);
        assertEquals("Рок", page.level_name.getText().toString());
        assertEquals("0%", page.percentage.getText().toString());

        pick(page, true).performClick();
        assertTrue(shown(page.correctpage));
        // Coins start at 100, so a right pick here takes them to 105 and rate points to 60.
        assertEquals(105, page.cash.getCoinsCount());
        assertEquals(60, page.core.getRatePoints());
        assertTrue(logged("FirebaseAnalytics", "easy_artist_guessed_STONEGARDEN"));
        page.song1.performClick();
        // The first song opens a search link with its title encoded, the space as %20.
        assertEquals("https://music.yandex.ru/search?text=Gravel%20Road", next(page).getData().toString());

        page.next_artist.performClick();
        // Next hides the correct page; one of the level's five artists guessed gives 20%.
        assertFalse(shown(page.correctpage));
        assertEquals("NIGHT OWLS ", page.core.makeArtistWordSpace(page.work_artist));
        assertEquals("20%", page.percentage.getText().toString());
        page.song1.performClick();
        // This artist's song has its own link instead of a search.
        assertEquals("https://www.games.example/night-owls", next(page).getData().toString());

        pick(page, false).performClick();
        assertTrue(shown(page.wrongpage));
        // A wrong pick loads the wrong sound into SFX and leaves coins at 105.
        assertEquals(R.raw.wrong, shadowOf(page.SFX).getSourceResId());
        assertEquals(105, page.cash.getCoinsCount());
        // next_artist2 is the wrong page's own button to move on.
        page.next_artist2.performClick();
        assertEquals("BLUE KETTLE ", page.core.makeArtistWordSpace(page.work_artist));

        pick(page, true).performClick();
        page.onBackPressed();
        // Back from the page starts the easy level list.
        assertEquals(easy_levelsList.class, nextScreen(page));
    }

    @Test
    public void hintsTakeTheirPricesAndAreRefusedWhenCoinsAreShort() {
        easy_GamePage page = start(easy_GamePage.class, "rock", 0);
        page.play3.performClick();
        // The third track is locked until its hint is bought.
        assertEquals(page.getString(R.string.thistrack_locked), ShadowToast.getTextOfLatestToast());
        page.open_hints.performClick();
        assertTrue(shown(page.hintspage));

        page.btnHint3.performClick();
        assertEquals(100 - Cash.easy_hint_unlock_third_track, page.cash.getCoinsCount());
        page.play3.performClick();
        // Once bought, the third track plays and playing_index becomes 3.
        assertEquals(3, page.playing_index);

        page.btnHint5.performClick();
        assertTrue(shown(page.texthintpage));
        assertEquals("Группа из пригорода", page.texthint.getText().toString());

        page.btnHint6.performClick();
        // This hint removes a wrong choice and leaves 55 coins, so four of the five buttons stay
        // shown, and pick still finds the right one.
        assertEquals(55, page.cash.getCoinsCount());
        int left = 0;
        for (int id : new int[]{R.id.artist1, R.id.artist2, R.id.artist3, R.id.artist4, R.id.artist5}) {
            left += shown(page.findViewById(id)) ? 1 : 0;
        }
        assertEquals(4, left);
        pick(page, true);

        page.btnHint4.performClick();
        assertEquals(page.getString(R.string.notenoughCoins), ShadowToast.getTextOfLatestToast());
        // At 55 coins this hint is refused and nothing is charged.
        assertEquals(55, page.cash.getCoinsCount());

        // loaded again, the artist keeps the bought hints and shows the level's percentage
        page = start(easy_GamePage.class, "rock", 0);
        // Hints already bought are hidden on the reload, and 0% holds because no artist was
        // guessed.
        assertFalse(shown(page.btnHint3));
        assertFalse(shown(page.btnHint5));
        assertEquals("0%", page.percentage.getText().toString());
    }

    @Test
    public void lastArtistOfTheLevelShowsTheCongratulations() {
        Core rock = core("rock");
        // Names are stored without spaces, the form easy_set_artist_guessed takes, so the page's
        // fifth artist, index 4, is the level's last.
        for (String name : new String[]{"STONEGARDEN", "NIGHTOWLS", "BLUEKETTLE", "REDANVILCREW"}) {
            rock.easy_set_artist_guessed(name);
        }
        easy_GamePage page = start(easy_GamePage.class, "rock", 4);
        pick(page, true).performClick();
        assertTrue(shown(page.congratspage));
        assertFalse(shown(page.correctpage));
        assertEquals("Рок", ((TextView) page.findViewById(R.id.cong_level_name)).getText().toString());
        // The last artist of the level brings coins and rate points each to 200 from their start.
        assertEquals(200, page.cash.getCoinsCount());
        assertEquals(200, page.core.getRatePoints());
        assertTrue(logged("FirebaseAnalytics", "easy_full_guessed_rock"));
    }

    /** Also the shop's rule: a purchase that turns ads off (set_ad_disable) stops them. */
    @Test
    public void everyFifthGuessedArtistShowsAnAdUnlessAdsAreOff() {
        // Each pass clears progress, sets the ad flag, then records four guesses on estrada; the
        // pick on rock is then the fifth, and the next click shows one ad only when ads are on.
        for (boolean adsOff : new boolean[]{false, true}) {
            Core estrada = core("estrada");
            estrada.clearProgress();
            estrada.set_ad_disable(adsOff);
            for (String name : new String[]{"ЛУНА", "СЕВЕРВЕТЕР", "ТИХИЙДОМ", "ЯРКИЕОГНИ"}) {
                estrada.easy_set_artist_guessed(name);
            }
            easy_GamePage page = start(easy_GamePage.class, "rock", 0);
            pick(page, true).performClick();
            page.next_artist.performClick();
            assertEquals(adsOff ? 0 : 1, page.mInterstitialAd.timesShown());
        }
    }
}
