/*
 * Runs the hard-mode round for one artist at a time. onCreate reads the level's JSON from assets
 * with Gson, wires every button and loads the first artist; load_level then builds empty slots and
 * a shuffled letter keyboard and applies again any hints already bought. Letter keys, the delete
 * button and the hint buttons all edit the shared slots, slot_keys and moves, and a full set of
 * slots goes to check_answer, which on a match calls run_correct to pay coins and rating points
 * and show the correct or congratulations page. Guessed artists and bought hints are recorded in
 * Core under the answer word wrd, and coins are kept in Cash.
 */
package com.bravetor.melomania.melomania;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Hard-mode screen. It plays up to three clips of an artist; the player types the artist's name
 * on a keyboard of letter buttons and buys hints for coins. The level comes from a JSON file in
 * assets, chosen by the "level_id" extra.
 */
public class GamePage extends AppCompatActivity {
    /** An empty letter slot, as the word views show it. */
    static final char EMPTY = '_';
    /** Keys in one keyboard row. */
    static final int KEYS_IN_ROW = 7;

    /**
     * The parsed level. Its artists list and tracks_count drive the whole screen.
     */
    Level lvl;
    /**
     * The current artist's answer as Core builds it. It is the key under which Core stores the
     * guessed flag and each bought hint, so it must be set before any of those lookups.
     */
    String wrd;
    /**
     * level_index is the current artist's id and names its track files. playing_index is the track
     * playing, 1 to 3, or 0 for none. sub_level_id is the artist position taken from the intent.
     */
    int level_index, playing_index, sub_level_id;
    TextView level_name, rating, word1, word2, word3, coins_count, cong_level_name, percentage, guessed_artist_name;
    public int artist_index;
    Bundle loger;
    Button toLevelsButton, next_artist, song1, song2, song3, toLevelsList3, open_hints;
    /**
     * One-based number of the next keyboard click sound, cycling from 1 to 7.
     */
    int kbd_sfx = 1;
    LinearLayout hintspage, keyboard;
    /**
     * True while a track is playing. It also silences sound effects in sfx_play.
     */
    boolean playing;
    ImageView play1, play2, play3, delete_img;
    LinearLayout btnHint1, btnHint2, btnHint3, btnHint4, btnHint5, texthintpage, congratspage, correctpage;
    InterstitialAd mInterstitialAd;
    /**
     * Stays empty when the intent carries no "level_id", and then the declare file is looked up
     * with an empty prefix.
     */
    String game_level_id = "";
    TextView ownGameBtn;
    String read_content = "";
    TextView texthint;
    public Core core;
    public Cash cash;
    /**
     * True only until the first load_level, so that opening the screen never shows an ad.
     */
    Boolean is_loaded = true;
    /**
     * A copy of lvl.artists, indexed by artist_index and sub_level_id.
     */
    Artist[] artists;
    private FirebaseAnalytics mFirebaseAnalytics;
    public MediaPlayer mp;
    public MediaPlayer SFX;
    Context context;
    /**
     * The artist now on screen, set at the start of load_level before anything reads its words,
     * urls or hint.
     */
    Artist work_artist;
    // The answer's letters as typed so far, EMPTY where a slot is still empty.
    char[] slots;
    // The key that filled each slot.
    Button[] slot_keys;
    // Typed slots in typing order, for btnDelete. Slots a hint filled are not in it.
    ArrayList<Integer> moves = new ArrayList<>();
    /**
     * The keys of the current keyboard in build order. fill_slot and remove_extra_symbols search
     * it.
     */
    ArrayList<Button> keys = new ArrayList<>();

    /**
     * Which effect sfx_play plays. MISTAKE falls to the switch's default branch.
     */
    enum WHAT_TO_PLAY {
        KEYBOARD,
        CORRECT,
        MISTAKE,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, which is why it comes
        // first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game_page);

        // The ad is loaded once here and loaded again each time it is closed, so a loaded ad is
        // usually ready when load_level asks for one.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        requestNewInterstitial();
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // A first player exists before any tap, so onBackPressed, load_level and onDestroy can
        // call it. play_file replaces it on every play.
        mp = new MediaPlayer();
        mp.setOnCompletionListener(completion_listener);

        core = new Core(this);
        // The delimiter must be on core before any level text is read.
        core.delimiter = getString(R.string.delimiter);
        cash = new Cash(this);
        context = this;

        level_name = (TextView) findViewById(R.id.level_name);
        rating = (TextView) findViewById(R.id.rating_ball);
        coins_count = (TextView) findViewById(R.id.coins_count);
        word1 = (TextView) findViewById(R.id.word1);
        word2 = (TextView) findViewById(R.id.word2);
        word3 = (TextView) findViewById(R.id.word3);
        play1 = (ImageView) findViewById(R.id.play1);
        play2 = (ImageView) findViewById(R.id.play2);
        play3 = (ImageView) findViewById(R.id.play3);
        cong_level_name = (TextView) findViewById(R.id.cong_level_name);
        hintspage = (LinearLayout) findViewById(R.id.hintspage);
        btnHint1 = (LinearLayout) findViewById(R.id.btnHint1);
        btnHint2 = (LinearLayout) findViewById(R.id.btnHint2);
        btnHint3 = (LinearLayout) findViewById(R.id.btnHint3);
        btnHint4 = (LinearLayout) findViewById(R.id.btnHint4);
        btnHint5 = (LinearLayout) findViewById(R.id.btnHint5);
        song1 = (Button) findViewById(R.id.song1);
        song2 = (Button) findViewById(R.id.song2);
        song3 = (Button) findViewById(R.id.song3);
        percentage = (TextView) findViewById(R.id.percentage_of_level);
        guessed_artist_name = (TextView) findViewById(R.id.guessedArtistName);
        ownGameBtn = (TextView) findViewById(R.id.ownGameBtn);
        toLevelsButton = (Button) findViewById(R.id.toLevelsList);
        congratspage = (LinearLayout) findViewById(R.id.congratpage);
        correctpage = (LinearLayout) findViewById(R.id.correctpage);
        delete_img = (ImageView) findViewById(R.id.btnDelete);
        open_hints = (Button) findViewById(R.id.open_hints);
        next_artist = (Button) findViewById(R.id.next_artist);
        toLevelsList3 = (Button) findViewById(R.id.toLevelsList3);
        texthintpage = (LinearLayout) findViewById(R.id.texthintpage);
        texthint = (TextView) findViewById(R.id.textHint);
        keyboard = (LinearLayout) findViewById(R.id.keyboard);

        // Without a "level_id" extra the defaults stay: game_level_id is empty and sub_level_id is
        // 0, the first artist.
        Bundle bundle = getIntent().getExtras();
        if (bundle.getString("level_id") != null) {
            game_level_id = bundle.getString("level_id");
            sub_level_id = bundle.getInt("artist_id");
        }

        core.setLevelIdent(game_level_id);
        // The language-specific declare file wins when it exists. With a level id "pop" and a
        // delimiter "en", "pop_declareen.txt" is tried before "pop_declare.txt".
        if (core.assetExists(this, game_level_id + "_declare" + getString(R.string.delimiter) + ".txt")) {
            read_content = core.readDeclareFile(game_level_id + "_declare" + getString(R.string.delimiter) + ".txt");
        } else {
            read_content = core.readDeclareFile(game_level_id + "_declare.txt");
        }

        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        lvl = gson.fromJson(read_content, Level.class);
        // The same "%" name rule as the other screens: the last variant containing the delimiter
        // wins, without its "delimiter=" prefix.
        if (lvl.name.substring(0, 1).equals("%")) {
            lvl.name = lvl.name.substring(1);
            // For example, with a delimiter "en", the variant "en=Rock" becomes "Rock". A name
            // without the leading "%" is shown as it is.
            String[] level_names = lvl.name.split(Pattern.quote("(*)"));
            for (String lvl_nm : level_names) {
                if (lvl_nm.contains(getString(R.string.delimiter))) {
                    lvl.name = lvl_nm.replace(getString(R.string.delimiter) + "=", "");
                }
            }
        }
        level_name.setText(lvl.name);

        // tracks_count "1" hides the second and third players and the unlock hint.
        if (lvl.tracks_count.equals("1")) {
            // INVISIBLE rather than GONE keeps the first player where the layout puts it.
            play2.setVisibility(View.INVISIBLE);
            play3.setVisibility(View.INVISIBLE);
        }

        texthintpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                texthintpage.setVisibility(View.GONE);
            }
        });

        song1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open_song(work_artist.url1, song1);
            }
        });

        song2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open_song(work_artist.url2, song2);
            }
        });

        song3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open_song(work_artist.url3, song3);
            }
        });

        // One listener serves both the next button and a tap anywhere on the correct page.
        View.OnClickListener to_next_artist = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward from the current artist, wrapping at the end, to the first artist
                // not yet guessed. The correct page shows only while one is left.
                do {
                    // With 5 artists and artist_index 4, next_art_index gives 0, so the search
                    // wraps to the start. The loop stops only at an artist that is not guessed.
                    artist_index = next_art_index();
                } while (core.artist_is_guessed(artists[artist_index]));
                correctpage.setVisibility(View.GONE);
                // load_level resets the slots, keyboard, hints and player for the new artist.
                load_level(artist_index);
            }
        };
        next_artist.setOnClickListener(to_next_artist);
        correctpage.setOnClickListener(to_next_artist);

        View.OnClickListener to_levels_list = new View.OnClickListener() {
            public void onClick(View v) {
                // Both buttons open the level list, one from the congratulations page and one from
                // the correct page.
                startActivity(new Intent(context, levelsList.class));
            }
        };
        toLevelsButton.setOnClickListener(to_levels_list);
        toLevelsList3.setOnClickListener(to_levels_list);

        play1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                play_track(1);
            }
        });

        play2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                play_track(2);
            }
        });

        play3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The third track stays locked until hint 3 has been bought for this answer. Core
                // keeps that state by wrd.
                if (core.third_track_is_avail(wrd)) {
                    play_track(3);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.thistrack_locked), Toast.LENGTH_SHORT).show();
                }
            }
        });

        open_hints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha);
                hintspage.startAnimation(anim);
                hintspage.setVisibility(View.VISIBLE);
            }
        });

        hintspage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hide_hints_page();
            }
        });

        // Each hint button follows the same order: buy_hint takes the coins, Core records the hint
        // under wrd so that load_level can apply it again later, and then the effect is shown.
        btnHint1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (buy_hint(Cash.hint_remove_extra_symbols)) {
                    core.set_extra_symb_removed(wrd);
                    remove_extra_symbols();
                }
            }
        });

        btnHint2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (buy_hint(Cash.hint_show_first_symbol)) {
                    core.set_first_symbol_shown(wrd);
                    show_first_symbol();
                }
            }
        });

        btnHint3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (buy_hint(Cash.hint_unlock_third_track)) {
                    core.set_third_track_avail(wrd);
                    // With the track now available, the play icon becomes active and the unlock
                    // hint goes away.
                    play3.setImageResource(R.drawable.playbutton);
                    btnHint3.setVisibility(View.GONE);
                }
            }
        });

        btnHint4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (buy_hint(Cash.hint_show_correct_answer)) {
                    core.set_hint_correct_answer_shown(wrd);
                    show_correct_answer();
                }
            }
        });

        btnHint5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (buy_hint(Cash.hint_text_show)) {
                    core.set_text_hint_shown(wrd);
                    // Text hints persist through Core, but this text shows only in the overlay
                    // now. load_level hides the button once the hint has been shown.
                    texthint.setText(work_artist.hint);
                    texthintpage.setVisibility(View.VISIBLE);
                    btnHint5.setVisibility(View.GONE);
                }
            }
        });

        delete_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete_letter();
            }
        });

        ownGameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a package name set, the store app opens at that app's page, and the store's
                // web page opens when no app takes the market link. Otherwise the level's ad link
                // opens.
                if (work_artist.ownGamePackage != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + work_artist.ownGamePackage)));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + work_artist.ownGamePackage)));
                    }
                } else {
                    open_link(lvl.ad_url);
                }
            }
        });

        // The artists in list order, so sub_level_id is an array position.
        artists = lvl.artists.toArray(new Artist[0]);
        // Set again just before the first load so that load_level skips the ad check on this
        // opening.
        is_loaded = true;
        load_level(sub_level_id);
    }

    /**
     * Closes the hints page and takes the hint's price when the balance covers it, else shows the
     * "not enough coins" toast and returns false.
     */
    boolean buy_hint(int price) {
        // The page closes first, so it closes whether or not the player can pay.
        hide_hints_page();
        // The balance must be at least the price. For example, 30 coins buy a 30-coin hint and
        // leave 0.
        if (cash.getCoinsCount() < price) {
            Toast.makeText(getApplicationContext(), getString(R.string.notenoughCoins), Toast.LENGTH_SHORT).show();
            return false;
        }
        // update_cash refreshes the counter only after the coins are taken.
        cash.remCoins(price);
        update_cash();
        return true;
    }

    /**
     * Puts the key's letter in the next empty slot and hides the key. A full set of slots is
     * checked against the answer.
     */
    final View.OnClickListener key_click = new View.OnClickListener() {
        public void onClick(View v) {
            // The first empty slot takes the letter. After a hint has filled slot 0, the first
            // typed letter goes to slot 1. Nothing happens when every slot is full.
            int slot = String.valueOf(slots).indexOf(EMPTY);
            if (slot < 0) {
                return;
            }
            slots[slot] = ((Button) v).getText().charAt(0);
            // The key is remembered so that delete_letter can show it again.
            slot_keys[slot] = (Button) v;
            moves.add(slot);
            // INVISIBLE keeps the key's space, so the row does not shift and its other keys stay
            // where they were.
            v.setVisibility(View.INVISIBLE);
            sfx_play(WHAT_TO_PLAY.KEYBOARD);
            show_words();
            check_answer();
        }
    };

    /** Resets the play icons when a track ends. */
    final MediaPlayer.OnCompletionListener completion_listener = new MediaPlayer.OnCompletionListener() {
        // The field is set when the activity is built, and play_file attaches it again to each new
        // player.
        @Override
        public void onCompletion(MediaPlayer player) {
            reset_play_icons();
            playing_index = 0;
            playing = false;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        mp.release();
    }

    @Override
    public void onBackPressed() {
        // The level list is started from the result pages. The checks below still run, so the back
        // press also goes on to close this screen unless an overlay is open.
        if (correctpage.getVisibility() == View.VISIBLE || congratspage.getVisibility() == View.VISIBLE) {
            startActivity(new Intent(this, levelsList.class));
        }
        // An open hints page or text hint closes first, and only a press with neither open stops
        // the track and leaves.
        if (hintspage.getVisibility() == View.VISIBLE) {
            hintspage.setVisibility(View.GONE);
        } else if (texthintpage.getVisibility() == View.VISIBLE) {
            texthintpage.setVisibility(View.GONE);
        } else {
            if (mp.isPlaying()) {
                mp.stop();
            }
            super.onBackPressed();
        }
    }

    /**
     * Cyclic successor of artist_index.
     */
    int next_art_index() {
        // For example, 3 artists and index 2 give 0, and index 1 gives 2.
        return (artist_index == (artists.length - 1)) ? 0 : artist_index + 1;
    }

    void load_level(int what_level) {
        playing = false;
        // Ads appear on every fifth guessed artist in total, never at zero, and never on the
        // first load after opening the screen.
        int ad_counter = core.get_all_guessed();
        // For example, with 10 artists guessed in total and this not being the first load, the ad
        // shows if Core allows ads and one is loaded. With 0 guessed or 7 guessed, it does not.
        if (ad_counter % 5 == 0 && !is_loaded && ad_counter != 0) {
            if (core.ad_showing() && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }
        is_loaded = false;

        work_artist = artists[what_level];
        artist_index = what_level;
        level_index = work_artist.id;
        // From here on wrd is the key for every Core lookup below and for the answer checks.
        wrd = core.makeArtistWord(work_artist);

        // Stops any track from the previous artist before its icons are reset.
        if (mp.isPlaying()) {
            mp.stop();
        }
        reset_play_icons();
        update_cash();
        // The share of this level's artists that are guessed, rounded. For example, 33.4 shows as
        // "33%".
        percentage.setText(Math.round(core.get_percentage_artists_guessed(game_level_id, lvl.artists.size())) + "%");

        // The keyboard is built before the hints below are applied again, because they hide keys
        // and fill slots on the new keyboard.
        build_keyboard();
        btnHint1.setVisibility(View.VISIBLE);
        btnHint2.setVisibility(View.VISIBLE);
        btnHint4.setVisibility(View.VISIBLE);
        // The unlock hint is not offered when the third track is already open or the level has
        // only one track.
        btnHint3.setVisibility(core.third_track_is_avail(wrd) || lvl.tracks_count.equals("1") ? View.GONE : View.VISIBLE);
        // The text hint button shows only when the artist has a non-empty hint that has not yet
        // been shown.
        btnHint5.setVisibility(work_artist.hint != null && work_artist.hint.length() > 0
                && !core.text_hint_shown(wrd) ? View.VISIBLE : View.GONE);
        // Hints already bought for this artist are applied again.
        if (core.extra_symb_hint_is_used(wrd)) {
            remove_extra_symbols();
        }
        if (core.first_symb_hint_is_used(wrd)) {
            show_first_symbol();
        }
        if (core.show_correct_answer_hint_is_used(wrd)) {
            // show_correct_answer fills every slot and then calls check_answer, so this runs the
            // correct-answer flow again for the artist.
            show_correct_answer();
        }
    }

    /**
     * Empty slots for the answer's letters, and a shuffled keyboard of every letter of the answer
     * plus other letters of its alphabet, at least four, filling whole rows.
     */
    void build_keyboard() {
        // Keys and slots are upper case, so a letter typed from a key matches the answer whatever
        // its case in the level file.
        String answer = wrd.toUpperCase();
        slots = new char[answer.length()];
        Arrays.fill(slots, EMPTY);
        slot_keys = new Button[answer.length()];
        moves.clear();
        // Shows the new empty slots at once. This needs work_artist to be set already.
        show_words();

        String alphabet = core.is_latin(wrd) ? Core.keyboard_en : Core.keyboard_ru;
        ArrayList<Character> letters = new ArrayList<>();
        // One key for each letter of the answer, repeats included, so a doubled letter gets two
        // keys.
        for (char c : answer.toCharArray()) {
            letters.add(c);
        }
        // Rounds the answer length plus 4 up to whole rows of 7. A 3-letter answer gives 7 keys
        // with 4 extra. A 9-letter answer gives (9 + 4 + 6) / 7 * 7 = 14 keys with 5 extra. A
        // 10-letter answer gives 14 keys with 4 extra.
        int keys_count = (answer.length() + 4 + KEYS_IN_ROW - 1) / KEYS_IN_ROW * KEYS_IN_ROW;
        Random random = new Random();
        while (letters.size() < keys_count) {
            char c = alphabet.charAt(random.nextInt(alphabet.length()));
            // Extra letters are only letters that are not in the answer, so removing extras in
            // hint 1 never hides a needed key. Extra letters may repeat among themselves.
            if (answer.indexOf(c) < 0) {
                letters.add(c);
            }
        }
        Collections.shuffle(letters);

        // The old keyboard's views and key list are dropped so that no key from the previous
        // artist stays behind.
        keyboard.removeAllViews();
        keys.clear();
        LinearLayout row = null;
        for (int i = 0; i < letters.size(); i++) {
            // A new row starts every 7 keys. Since the key count is a multiple of 7, every row is
            // full.
            if (i % KEYS_IN_ROW == 0) {
                row = new LinearLayout(this);
                keyboard.addView(row);
            }
            Button key = new Button(this);
            key.setText(String.valueOf(letters.get(i)));
            key.setOnClickListener(key_click);
            // Width 0 with weight 1 shares each row's width equally among its 7 keys.
            row.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            keys.add(key);
        }
    }

    /** Shows the slots word by word; an empty word hides its view. */
    void show_words() {
        // The slots are split in order by the lengths of the artist's three words. With words of
        // 4, 5 and 0 letters, word1 shows slots 0 to 3, word2 shows slots 4 to 8, and word3 is
        // hidden. The answer's length must therefore match the three words laid end to end.
        TextView[] views = {word1, word2, word3};
        String[] words = {work_artist.word1, work_artist.word2, work_artist.word3};
        int start = 0;
        for (int i = 0; i < views.length; i++) {
            int length = words[i].length();
            views[i].setVisibility(length == 0 ? View.GONE : View.VISIBLE);
            views[i].setText(new String(slots, start, length));
            start += length;
        }
    }

    /** Takes back the last typed letter and shows its key again. */
    void delete_letter() {
        // Only typed letters can be taken back. Letters that a hint filled are not in moves, so
        // they stay.
        if (moves.isEmpty()) {
            return;
        }
        // The last typed slot is undone first, not the rightmost one. This matters when a hint
        // left a gap, because typing then skips that slot.
        int slot = moves.remove(moves.size() - 1);
        slots[slot] = EMPTY;
        slot_keys[slot].setVisibility(View.VISIBLE);
        show_words();
    }

    /**
     * Undoes every typed letter so that a hint starts from the slots it filled itself, with their
     * keys visible again.
     */
    void take_back_typed() {
        while (!moves.isEmpty()) {
            delete_letter();
        }
    }

    /** Fills a slot with the answer's letter, using up a key that carries it. */
    void fill_slot(int slot) {
        // The letter is upper-cased to match the key labels that build_keyboard made.
        char letter = Character.toUpperCase(wrd.charAt(slot));
        for (Button key : keys) {
            // Only a visible key is used, so two equal letters in the answer use up two different
            // keys.
            if (key.getVisibility() == View.VISIBLE && key.getText().charAt(0) == letter) {
                key.setVisibility(View.INVISIBLE);
                slot_keys[slot] = key;
                break;
            }
        }
        // The slot is filled even when no visible key carries the letter.
        slots[slot] = letter;
    }

    /** Hint 1: takes back the typed letters and removes the keys the answer doesn't need. */
    void remove_extra_symbols() {
        // Typed letters are taken back first, so every key a typed letter used is visible again
        // before the check below hides keys.
        take_back_typed();
        String answer = wrd.toUpperCase();
        for (Button key : keys) {
            if (answer.indexOf(key.getText().charAt(0)) < 0) {
                // GONE, unlike the INVISIBLE of a used key, takes the extra key out of its row.
                key.setVisibility(View.GONE);
            }
        }
        btnHint1.setVisibility(View.GONE);
    }

    /** Hint 2: takes back the typed letters and puts the answer's first letter in the first slot. */
    void show_first_symbol() {
        take_back_typed();
        // Slot 0 may already hold the letter when hint 4 filled it earlier, and then it is left as
        // it is.
        if (slots[0] == EMPTY) {
            fill_slot(0);
        }
        show_words();
        btnHint2.setVisibility(View.GONE);
    }

    /** Hint 4: fills every slot with the answer and checks it; the filled letters are not moves. */
    void show_correct_answer() {
        // Typed letters are cleared first, since one could hold a wrong letter in a slot that
        // fill_slot would then skip.
        take_back_typed();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == EMPTY) {
                fill_slot(i);
            }
        }
        show_words();
        btnHint4.setVisibility(View.GONE);
        // Every slot is now full and right, so check_answer reaches run_correct.
        check_answer();
    }

    /**
     * With every slot filled, the right name (letters compared without regard to case) is a guess;
     * a wrong one stops the track so that the mistake sound is heard, and stays for the player to
     * delete letters.
     */
    void check_answer() {
        String typed = String.valueOf(slots);
        // Checks only a full answer. Any EMPTY slot means the player is still typing.
        if (typed.indexOf(EMPTY) >= 0) {
            return;
        }
        if (typed.equalsIgnoreCase(wrd)) {
            run_correct();
        } else {
            // The track is stopped first because sfx_play plays nothing while a track is playing.
            if (playing) {
                mp.stop();
                playing = false;
                reset_play_icons();
            }
            sfx_play(WHAT_TO_PLAY.MISTAKE);
        }
    }

    /**
     * Marks the artist guessed and pays for it. The last artist of the level gets the level reward
     * and the congratulations page; any other artist gets its own reward and the correct page.
     */
    public void run_correct() {
        // The track is stopped so that the correct sound can play, since sfx_play skips effects
        // while a track is playing.
        if (playing) {
            mp.stop();
            playing = false;
        }
        sfx_play(WHAT_TO_PLAY.CORRECT);
        core.set_artist_guessed(wrd);
        // level_guessed is asked after this artist is marked, so the last guess of the level takes
        // the first branch.
        if (core.level_guessed(lvl.artists.size())) {
            core.set_level_is_fully_guessed();
            // The level reward of 100 coins and 200 rating points replaces the per-artist reward
            // below, which the return skips.
            cash.addCoins(100);
            core.addRatePoints(200);
            update_cash();

            loger = new Bundle();
            loger.putString("level_id", lvl.id);
            mFirebaseAnalytics.logEvent("full_guessed_" + lvl.id, loger);

            loger = new Bundle();
            loger.putString("level_id", lvl.id);
            loger.putString("artist_name", wrd);
            mFirebaseAnalytics.logEvent("artist_guessed_" + wrd, loger);

            Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha);
            congratspage.setVisibility(View.VISIBLE);
            congratspage.startAnimation(anim);
            cong_level_name.setText(lvl.name);
            return;
        }
        // An empty song title hides its button, so artists with fewer songs show fewer links.
        show_song(song1, work_artist.song1);
        show_song(song2, work_artist.song2);
        show_song(song3, work_artist.song3);
        show_own_game();
        guessed_artist_name.setText(core.makeArtistWordSpace(work_artist));

        cash.addCoins(Cash.win_level);
        update_cash();
        // Base reward is 60 rating points: the correct-answer hint costs 20 of them, every other
        // hint used on this artist 10.
        int rp = 60;
        if (core.show_correct_answer_hint_is_used(wrd)) {
            rp = rp - 20;
        }
        if (core.third_track_is_avail(wrd)) {
            rp = rp - 10;
        }
        if (core.text_hint_shown(wrd)) {
            rp = rp - 10;
        }
        if (core.extra_symb_hint_is_used(wrd)) {
            rp = rp - 10;
        }
        if (core.first_symb_hint_is_used(wrd)) {
            rp = rp - 10;
        }
        core.addRatePoints(rp);
        rating.setText("+" + rp + " " + getString(R.string.rating_points));

        Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha);
        correctpage.setVisibility(View.VISIBLE);
        correctpage.startAnimation(anim);

        loger = new Bundle();
        loger.putString("level_id", lvl.id);
        loger.putString("artist_name", wrd);
        mFirebaseAnalytics.logEvent("artist_guessed_" + wrd, loger);
    }

    void show_song(Button song, String name) {
        song.setText(name);
        // An empty title hides the button.
        song.setVisibility(name.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the artist's own link for the song when one is set, else a music search for the
     * button's text.
     */
    void open_song(String url, Button song) {
        // With no url of its own, the song's title is encoded into a music search link, so spaces
        // and symbols in the title stay part of the query.
        if (url == null) {
            url = "https://music.yandex.ru/search?text=" + Uri.encode(song.getText().toString());
        }
        open_link(url);
    }

    /** Opens a web link; with no app for it, the system chooser says so. */
    void open_link(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            startActivity(Intent.createChooser(intent, null));
        }
    }

    /**
     * The artist's own-game line, else the level's ad description, else nothing.
     */
    void show_own_game() {
        // The ad description is the fallback, and it may be null.
        String text = lvl.ad_description;
        if (work_artist.ownGameName != null && work_artist.ownGameName.length() > 0) {
            // "%m_name%" in the game name is replaced by the app's own name.
            String gameName = work_artist.ownGameName.replace("%m_name%", getString(R.string.app_main_name));
            text = getString(R.string.own_game_text) + " <font color='#005E9D'><u>" + gameName + "</u></font>";
        }
        if (text == null) {
            ownGameBtn.setVisibility(View.GONE);
            return;
        }
        ownGameBtn.setVisibility(View.VISIBLE);
        // From Android N on, fromHtml takes a mode flag. Older versions only have the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ownGameBtn.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            ownGameBtn.setText(Html.fromHtml(text));
        }
    }

    void hide_hints_page() {
        // A page that is already hidden is left alone, so calling this twice does not start the
        // fade-out again.
        if (hintspage.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The page is hidden only when the fade-out ends, so the animation stays
                    // visible while it runs.
                    hintspage.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            hintspage.startAnimation(anim);
        }
    }

    void reset_play_icons() {
        play1.setImageResource(R.drawable.playbutton);
        play2.setImageResource(R.drawable.playbutton);
        // The third icon looks inactive until its track is unlocked, so wrd must be set before
        // this is called.
        play3.setImageResource(core.third_track_is_avail(wrd) ? R.drawable.playbutton : R.drawable.playbutton_inactive);
    }

    /**
     * A tap on the track that is playing stops it; a tap on another track switches to it. Track
     * assets are named "<level id>_<artist id>_<n>.mp3".
     */
    void play_track(int n) {
        // Worked out before the stop below changes anything. For example, tapping 2 while track 2
        // plays only stops it, and tapping 1 while track 2 plays switches to track 1.
        boolean stop = playing && playing_index == n;
        if (playing) {
            mp.stop();
        }
        reset_play_icons();
        if (stop) {
            playing = false;
            playing_index = 0;
            return;
        }
        // n runs from 1 to 3, so plays[n - 1] is its icon.
        ImageView[] plays = {play1, play2, play3};
        plays[n - 1].setImageResource(R.drawable.pausebutton);
        playing = true;
        playing_index = n;
        // For example, level "pop", artist id 12 and track 2 give "pop_12_2.mp3".
        play_file(game_level_id + "_" + level_index + "_" + n + ".mp3");
    }

    public void play_file(String fname) {
        // Each play gets a new player with the completion listener attached again, so a stopped or
        // failed player from before is never reused.
        mp.release();
        mp = new MediaPlayer();
        mp.setOnCompletionListener(completion_listener);
        try {
            AssetFileDescriptor afd = getAssets().openFd(fname);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed once the player has taken the data source.
            afd.close();
            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(false);
            mp.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sfx_play(WHAT_TO_PLAY w) {
        // No effect plays over a track or when Core has sound effects turned off.
        if (playing || !core.sfx_enabled()) {
            return;
        }
        switch (w) {
            case KEYBOARD:
                // Keyboard clicks rotate through click1 to click7.
                int[] clicks = {R.raw.click1, R.raw.click2, R.raw.click3, R.raw.click4, R.raw.click5,
                        R.raw.click6, R.raw.click7};
                SFX = MediaPlayer.create(this, clicks[kbd_sfx - 1]);
                // The number cycles from 1 to 7 and back to 1, for example 7 % 7 + 1 = 1.
                kbd_sfx = kbd_sfx % clicks.length + 1;
                break;
            case CORRECT:
                SFX = MediaPlayer.create(this, R.raw.correct);
                break;
            default:
                SFX = MediaPlayer.create(this, R.raw.onemistake);
                break;
        }
        // Each effect has its own player, released once it has played.
        SFX.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        SFX.start();
    }

    public void update_cash() {
        // Shows the balance that Cash holds, and is called after every change to the coins.
        coins_count.setText(String.valueOf(cash.getCoinsCount()));
    }

    /**
     * Loads a fresh interstitial ad. It runs at start and after each ad is closed.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
}
