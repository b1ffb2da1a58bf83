package com.bravetor.melomania.melomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The main menu opens the level list of the chosen difficulty, Settings and the shop. */
public class MainActivityTest extends AppTest {

    @Test
    public void menuOpensTheChosenListSettingsAndShop() {
        // updater drops the stray "{" key that older versions left behind
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("{", true).commit();
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(menu).contains("{"));

        menu.findViewById(R.id.play).performClick();
        assertEquals(easy_levelsList.class, nextScreen(menu));
        new Core(menu).set_difficulty(false);
        menu.findViewById(R.id.play).performClick();
        assertEquals(levelsList.class, nextScreen(menu));
        menu.findViewById(R.id.settings).performClick();
        assertEquals(Settings.class, nextScreen(menu));
        menu.findViewById(R.id.shop).performClick();
        assertEquals(InApp.class, nextScreen(menu));
    }
}
