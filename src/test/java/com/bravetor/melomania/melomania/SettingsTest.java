/*
 * Walks Settings through both difficulty states and the progress reset. The toggle and the
 * diffic_declare text both switch the difficulty stored through Core. The label, a reopened
 * Settings screen and the menu's Play button all follow that stored value.
 */
package com.bravetor.melomania.melomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The toggle stores the difficulty that Play follows; progress can be cleared. */
public class SettingsTest extends AppTest {

    @Test
    public void toggleStoresTheDifficultyAndClearWipesProgress() {
        Settings settings = start(Settings.class, null, 0);
        ToggleButton toggle = settings.findViewById(R.id.toggleButton);
        TextView text = settings.findViewById(R.id.diffic_declare);
        // A fresh start is in easy mode, shown as an unchecked toggle with the easy label.
        assertFalse(toggle.isChecked());
        assertEquals(settings.getString(R.string.dif_easy_declare), text.getText().toString());

        // Checking the toggle stores hard mode, which reads back through any level's Core, and
        // Play then opens the hard list.
        toggle.performClick();
        assertFalse(core("rock").is_easy());
        assertEquals(settings.getString(R.string.dif_hard_declare), text.getText().toString());
        MainActivity menu = start(MainActivity.class, null, 0);
        menu.findViewById(R.id.play).performClick();
        assertEquals(levelsList.class, nextScreen(menu));

        // reopened in hard mode, it shows hard mode; tapping the text switches back
        settings = start(Settings.class, null, 0);
        toggle = settings.findViewById(R.id.toggleButton);
        assertTrue(toggle.isChecked());
        // Tapping the label switches back to easy and unchecks the toggle as well.
        settings.findViewById(R.id.diffic_declare).performClick();
        assertTrue(core("rock").is_easy());
        assertFalse(toggle.isChecked());

        core("rock").easy_set_artist_guessed("STONEGARDEN");
        // Clear progress wipes the guess made just before and confirms with a toast.
        settings.findViewById(R.id.clear_progress).performClick();
        assertEquals(0, core("rock").easy_artists_guessed());
        assertEquals(settings.getString(R.string.progress_cleared), ShadowToast.getTextOfLatestToast());

        // Back returns to the main menu.
        settings.onBackPressed();
        assertEquals(MainActivity.class, nextScreen(settings));
    }
}
