/*
 * Runs one level of an artist-guessing quiz: for the chosen artist it plays short audio clips from
 * the app's assets, shows five name buttons (the right one plus four others) and scores the tap.
 * onCreate reads the level's JSON declaration into a Level, wires every button, then calls
 * load_level for the starting artist. After each answer, the result overlay's buttons step
 * cyclically to the next artist that Core has not marked guessed and call load_level again. Core
 * keeps per-artist progress and hint use, and Cash keeps the coin balance that hints spend;
 * load_level reads both again for each artist so that earlier hints reappear. Clips play through
 * mp, which play_file replaces for each clip, while sound effects use a separate player; playing
 * and playing_index record which clip button shows the pause icon.
 */
package com.bravetor.melomania.melomania;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Random;
import java.util.regex.Pattern;

/**
 * The fields below are shared by all click handlers, so each handler acts on whatever artist
 * work_artist holds at the moment of the tap.
 */
public class easy_GamePage extends AppCompatActivity {
    int move_order;
    /**
     * Level parsed from the declaration; onCreate may rewrite its name from the %-prefixed form,
     * and its artists list fixes the order used by artists and tmp_lvl.
     */
    Level lvl;
    String wrd, declare_file_name, kbd;
    String splited[];
    int[] moves;
    /**
     * level_index holds work_artist.id, which names the clip files, while artist_index and what
     * hold the position in artists; the two differ unless ids follow list order. playing_index is
     * 1 to 3 for the clip button now playing, or 0 when none is.
     */
    int what, level_index, playing_index, sub_level_id;
    AssetFileDescriptor afd;
    TextView level_name, rating, word1, word2, word3, coins_count, cong_level_name, percentage, guessed_artist_name;
    public int artist_index;
    Bundle loger;
    Button toLevelsButton, artist1, artist2, artist3, artist4, artist5, next_artist, song1, song2, song3, next_artist2, toLevelsList2, toLevelsList3;
    int words_count = 1;
    /**
     * Position in the seven-sound keyboard click cycle in sfx_play, kept between 1 and 7.
     */
    int kbd_sfx = 1;
    LinearLayout hintspage;
    /**
     * playing is true from the tap on a clip button until its clip ends or is stopped; sfx_play
     * stays silent while it is set.
     */
    boolean started_to_type, playing;
    ImageView play1, play2, play3, money_img, delete_img;
    LinearLayout btnHint1, btnHint2, btnHint3, btnHint4, btnHint5, btnHint6, texthintpage, congratspage, wrongpage,  correctpage;
    LinearLayout adViewContainer;
    Button open_hints, loadNext;
    InterstitialAd mInterstitialAd;
    String game_level_id = "";
    TextView ownGameBtn;
    Button shareVK;
    String read_content = "";
    TextView texthint;
    public Core core;
    public Cash cash;
    /**
     * Second parse of the same JSON, so its artist list has the same order as lvl's; load_level
     * reads the answer names from it, and the name rewrite on lvl does not touch it.
     */
    Level tmp_lvl;
    /**
     * Overwritten in load_level with Core's count of guessed artists; an interstitial is
     * considered only when that count is a nonzero multiple of five.
     */
    public int ad_counter = 1;
    /**
     * True until the first load_level finishes, which keeps an interstitial from showing on the
     * first artist of the visit.
     */
    Boolean is_loaded = true;
    /**
     * Array copy of lvl.artists in list order, so an index here names the same artist as in
     * tmp_lvl.artists.
     */
    Artist[] artists;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Clip player; play_file releases it and creates a new one for each clip, so anything set on
     * an earlier instance does not carry over.
     */
    public MediaPlayer mp;
    /**
     * Most recent effect player; each one is released by its own completion listener.
     */
    public MediaPlayer SFX;
    Context context;
    /**
     * Artist on screen, set by load_level and read by every answer, hint, clip and link handler.
     */
    Artist work_artist;
    Spanned spanned;

    /**
     * Effect kinds for sfx_play; CASH has no branch there, so passing it plays nothing.
     */
    enum WHAT_TO_PLAY {
        KEYBOARD,
        ERROR,
        CORRECT,
        CASH,
        MISTAKE,
    }

    /**
     * Builds the screen in this order: ads and analytics, player, views, the level declaration,
     * click handlers, then the artists array and the first load_level. The array must be filled
     * before load_level, which indexes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_easy_game_page);

        // The interstitial is requested now and again after each close, so load_level can show it
        // whenever isLoaded reports true.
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



        // A freshly created player is not playing, and either branch leaves mp as a new idle
        // player.
        mp = new MediaPlayer();
        if (mp.isPlaying()) {
            mp.release();
            mp = new MediaPlayer();
        } else {
            mp.release();
            mp = new MediaPlayer();
        }

        // Core gets the delimiter before any declaration file name is built from it.
        core = new Core(this);
        core.delimiter = getString(R.string.delimiter);

        cash = new Cash(this);

        context = this;
        toLevelsList2 = (Button) findViewById(R.id.toLevelsList2);

        level_name = (TextView) findViewById(R.id.level_name);
        rating = (TextView) findViewById(R.id.rating_ball);
        coins_count = (TextView) findViewById(R.id.coins_count);
        word1 = (TextView) findViewById(R.id.word1);
        word2 = (TextView) findViewById(R.id.word2);
        word3 = (TextView) findViewById(R.id.word3);
        play1 = (ImageView) findViewById(R.id.play1);
        play2 = (ImageView) findViewById(R.id.play2);
        play3 = (ImageView) findViewById(R.id.play3);
        money_img = (ImageView) findViewById(R.id.money_img);
        cong_level_name = (TextView) findViewById(R.id.cong_level_name);

        hintspage = (LinearLayout) findViewById(R.id.hintspage);
        btnHint3 = (LinearLayout) findViewById(R.id.btnHint3);
        btnHint4 = (LinearLayout) findViewById(R.id.btnHint4);
        btnHint5 = (LinearLayout) findViewById(R.id.btnHint5);
        btnHint6 = (LinearLayout) findViewById(R.id.btnHint6);

        artist1 = (Button) findViewById(R.id.artist1);
        artist2 = (Button) findViewById(R.id.artist2);
        artist3 = (Button) findViewById(R.id.artist3);
        artist4 = (Button) findViewById(R.id.artist4);
        artist5 = (Button) findViewById(R.id.artist5);
        song1 = (Button) findViewById(R.id.song1);
        song2 = (Button) findViewById(R.id.song2);
        song3 = (Button) findViewById(R.id.song3);

        percentage = (TextView) findViewById(R.id.percentage_of_level);
        guessed_artist_name = (TextView) findViewById(R.id.guessedArtistName);

        loadNext = (Button) findViewById(R.id.loadNext);
        ownGameBtn = (TextView) findViewById(R.id.ownGameBtn);

        toLevelsButton = (Button) findViewById(R.id.toLevelsList);

        congratspage = (LinearLayout) findViewById(R.id.congratpage);
        wrongpage = (LinearLayout) findViewById(R.id.wrongpage);
        correctpage = (LinearLayout) findViewById(R.id.correctpage);

        delete_img = (ImageView) findViewById(R.id.btnDelete);
        open_hints = (Button) findViewById(R.id.open_hints);
        next_artist = (Button) findViewById(R.id.next_artist);
        next_artist2 = (Button) findViewById(R.id.next_artist2);
        toLevelsList3 = (Button) findViewById(R.id.toLevelsList3);
        texthintpage = (LinearLayout) findViewById(R.id.texthintpage);
        texthint = (TextView) findViewById(R.id.textHint);

        // Without a level_id extra, game_level_id stays empty and sub_level_id stays 0, so the
        // first artist in the list is loaded.
        Bundle bundle = getIntent().getExtras();
        if (bundle.getString("level_id") != null) {
            game_level_id = bundle.getString("level_id");
            sub_level_id = bundle.getInt("artist_id");
        }

        declare_file_name = game_level_id + "_declare.txt";
        core.easy_setLevelIdent(game_level_id);
        // Prefers the delimiter-specific declaration and falls back to the plain one; for level 7
        // and delimiter D it tries 7_declareD.txt, then 7_declare.txt.
        if (core.assetExists(this,game_level_id+"_declare"+getString(R.string.delimiter)+".txt")) {
            Log.e("EXIST","EXITS");
            read_content = core.readDeclareFile(game_level_id+"_declare"+getString(R.string.delimiter)+".txt");
        } else {
            Log.e("NEXIST","NEXITS");
            read_content = core.readDeclareFile(game_level_id + "_declare.txt");
        }

        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();

        lvl = gson.fromJson(read_content, Level.class);
        tmp_lvl = gson.fromJson(read_content, Level.class);
        // A name starting with % holds variants separated by the literal (*); the last variant
        // that contains the delimiter wins, with every delimiter= removed. With delimiter D,
        // %Rock(*)D=Roca becomes Roca; if no variant matches, the name keeps its (*) text. The
        // name must not be empty, since substring(0,1) throws on an empty string.
        if (lvl.name.substring(0,1).equals("%")) {
            lvl.name = lvl.name.substring(1);
            String[] level_names = lvl.name.split(Pattern.quote("(*)"));
            for (String lvl_nm:level_names) {
                if (lvl_nm.contains(getString(R.string.delimiter))) {
                    lvl.name = lvl_nm.replace(getString(R.string.delimiter)+"=","");
                }
            }
        }
        level_name.setText(lvl.name);

        // tracks_count is compared as a string: only "1" hides the second and third clip buttons
        // and the unlock-third-clip hint, and any other value shows all three buttons.
        switch (lvl.tracks_count) {
            case "1":
                play2.setVisibility(View.INVISIBLE);
                play1.setVisibility(View.VISIBLE);
                play3.setVisibility(View.INVISIBLE);
                btnHint3.setVisibility(View.GONE);
                LinearLayout.LayoutParams play1_params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        30
                );
                play1_params.setMargins(play1.getWidth(), 0, 0, 0);
                play1.setLayoutParams(play1_params);
                break;
            default:
                play3.setVisibility(View.VISIBLE);
                play1.setImageResource(R.drawable.playbutton);
                play2.setVisibility(View.VISIBLE);
                play2.setImageResource(R.drawable.playbutton);
                play1.setVisibility(View.VISIBLE);
                play3.setVisibility(View.VISIBLE);
                break;
        }

        texthintpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                texthintpage.setVisibility(View.GONE);
            }
        });

        texthint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                texthintpage.setVisibility(View.GONE);
            }
        });

        // Opens the artist's own link when url1 is set; otherwise it opens a music search for the
        // button text, which run_correct fills with the song title.
        song1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (work_artist.url1 != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(work_artist.url1)));
                    } catch (ActivityNotFoundException ex) {
                        // With no app for the link, the system chooser says so,
                        // where starting the same intent again would fail again.
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(work_artist.url1)), null));
                    }
                } else {
                    String url = "https://music.yandex.ru/search?text=";
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url + Uri.encode(song1.getText().toString()))));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url + Uri.encode(song1.getText().toString()))), null));
                    }
                }
            }
        });

        // Same as song1, for url2 and the second song title.
        song2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (work_artist.url2 != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(work_artist.url2)));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(work_artist.url2)), null));
                    }
                } else {
                    String url = "https://music.yandex.ru/search?text=";
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url + Uri.encode(song2.getText().toString()))));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url + Uri.encode(song2.getText().toString()))), null));
                    }
                }
            }
        });

        // Same as song1, for url3 and the third song title.
        song3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (work_artist.url3 != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(work_artist.url3)));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(work_artist.url3)), null));
                    }
                } else {
                    String url = "https://music.yandex.ru/search?text=";
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url + Uri.encode(song3.getText().toString()))));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url + Uri.encode(song3.getText().toString()))), null));
                    }
                }
            }
        });

        // Steps forward from the current position, wrapping at the end, until Core reports an
        // artist not yet guessed; the loop ends only when such an artist exists.
        next_artist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                do {
                    artist_index = next_art_index();
                } while (core.easy_artist_is_guessed(artists[artist_index]) == true);
                correctpage.setVisibility(View.GONE);
                load_level(artist_index);
            }
        });

        // Same advance, started from the wrong-answer overlay.
        next_artist2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                do {
                    artist_index = next_art_index();
                } while (core.easy_artist_is_guessed(artists[artist_index]) == true);
                wrongpage.setVisibility(View.GONE);
                load_level(artist_index);
            }
        });

        toLevelsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intObj = new Intent(context, easy_levelsList.class);
                startActivity(intObj);

            }
        });

        toLevelsList2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intObj = new Intent(context, easy_levelsList.class);
                startActivity(intObj);

            }
        });

        toLevelsList3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intObj = new Intent(context, easy_levelsList.class);
                startActivity(intObj);

            }
        });

        // Tapping anywhere on the correct-answer overlay does the same as next_artist.
        correctpage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                do {
                    artist_index = next_art_index();
                } while (core.easy_artist_is_guessed(artists[artist_index]) == true);
                correctpage.setVisibility(View.GONE);
                load_level(artist_index);
            }
        });

        // Resets the icon of the clip that just ended and clears the playing state. Only this
        // first player carries this listener; play_file gives each later player an equal one.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                switch (playing_index) {
                    case 1:
                        play1.setImageResource(R.drawable.playbutton);
                        playing_index = 0;
                        playing = false;
                        break;
                    case 2:
                        play2.setImageResource(R.drawable.playbutton);
                        playing_index = 0;
                        playing = false;
                        break;
                    case 3:
                        play3.setImageResource(R.drawable.playbutton);
                        playing_index = 0;
                        playing = false;
                        break;
                    default:
                        play1.setImageResource(R.drawable.playbutton);
                        playing_index = 0;
                        playing = false;
                        break;
                }
            }
        });

        // Tapping the coin count reads the balance from Cash again.
        coins_count.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                update_cash();
            }
        });

        // Clip files are named by level id, artist id and clip number, for example 7_12_1.mp3 for
        // level 7 and artist id 12. Tapping the clip that is playing stops it. Tapping while
        // another clip plays stops that one and starts this one, resetting the other icons; play3
        // is drawn inactive while the third clip is still locked.
        play1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String mp3_filename = game_level_id + "_" + String.valueOf(level_index) + "_1.mp3";
                if (playing == true) {
                    if (playing_index == 1) {
                        play1.setImageResource(R.drawable.playbutton);
                        playing = false;
                        playing_index = 0;
                        mp.stop();
                    } else {
                        mp.stop();
                        play1.setImageResource(R.drawable.pausebutton);
                        play2.setImageResource(R.drawable.playbutton);
                        if (core.easy_third_track_is_avail(core.makeArtistWord(work_artist)) == true) {
                            play3.setImageResource(R.drawable.playbutton);
                        } else {
                            play3.setImageResource(R.drawable.playbutton_inactive);
                        }
                        playing = true;
                        playing_index = 1;
                        play_file(mp3_filename);
                    }
                } else {
                    play1.setImageResource(R.drawable.pausebutton);
                    play2.setImageResource(R.drawable.playbutton);
                    if (core.easy_third_track_is_avail(core.makeArtistWord(work_artist)) == true) {
                        play3.setImageResource(R.drawable.playbutton);
                    } else {
                        play3.setImageResource(R.drawable.playbutton_inactive);
                    }
                    playing = true;
                    playing_index = 1;
                    play_file(mp3_filename);
                }
            }
        });

        // Same advance to the next unguessed artist, without closing any overlay.
        loadNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                do {
                    artist_index = next_art_index();
                } while (core.easy_artist_is_guessed(artists[artist_index]) == true);
                load_level(artist_index);
            }
        });


        // The third clip plays only after the unlock hint has been bought for this artist; until
        // then a toast says it is locked.
        play3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (core.easy_third_track_is_avail(core.makeArtistWord(work_artist)) == true) {
                    String mp3_filename = game_level_id + "_" + String.valueOf(level_index) + "_3.mp3";
                    if (playing == true) {
                        if (playing_index == 3) {
                            play3.setImageResource(R.drawable.playbutton);
                            playing = false;
                            playing_index = 0;
                            mp.stop();
                        } else {
                            mp.stop();
                            play3.setImageResource(R.drawable.pausebutton);
                            play1.setImageResource(R.drawable.playbutton);
                            play2.setImageResource(R.drawable.playbutton);
                            playing = true;
                            playing_index = 3;
                            play_file(mp3_filename);
                        }
                    } else {
                        play3.setImageResource(R.drawable.pausebutton);
                        play2.setImageResource(R.drawable.playbutton);
                        play1.setImageResource(R.drawable.playbutton);
                        playing = true;
                        playing_index = 3;
                        play_file(mp3_filename);
                    }
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.thistrack_locked), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        // Same toggling as play1, for clip 2.
        play2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String mp3_filename = game_level_id + "_" + String.valueOf(level_index) + "_2.mp3";
                if (playing == true) {
                    if (playing_index == 2) {
                        play2.setImageResource(R.drawable.playbutton);
                        playing = false;
                        playing_index = 0;
                        mp.stop();
                    } else {
                        mp.stop();
                        play2.setImageResource(R.drawable.pausebutton);
                        play1.setImageResource(R.drawable.playbutton);
                        if (core.easy_third_track_is_avail(core.makeArtistWord(work_artist)) == true) {
                            play3.setImageResource(R.drawable.playbutton);
                        } else {
                            play3.setImageResource(R.drawable.playbutton_inactive);
                        }
                        playing = true;
                        playing_index = 2;
                        play_file(mp3_filename);
                    }
                } else {
                    play2.setImageResource(R.drawable.pausebutton);
                    play1.setImageResource(R.drawable.playbutton);
                    if (core.easy_third_track_is_avail(core.makeArtistWord(work_artist)) == true) {
                        play3.setImageResource(R.drawable.playbutton);
                    } else {
                        play3.setImageResource(R.drawable.playbutton_inactive);
                    }
                    playing = true;
                    playing_index = 2;
                    play_file(mp3_filename);
                }
            }
        });

        // Fades the hint overlay in; hide_hints_page fades it out.
        open_hints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha);
                hintspage.startAnimation(anim);
                hintspage.setVisibility(View.VISIBLE);
            }
        });


        // Each paid hint checks the balance against its price in Cash, applies the hint, hides the
        // overlay, then removes the coins and refreshes the count. The hint methods call
        // update_cash before the deduction, so the closing call is the one that shows the new
        // balance. When coins are short, this handler hides the overlay at once instead of through
        // hide_hints_page's fade.
        btnHint3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (cash.getCoinsCount() < Cash.easy_hint_unlock_third_track) {
                    hintspage.setVisibility(View.GONE);
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.notenoughCoins), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    unlock_third_track();
                    hide_hints_page();
                    cash.remCoins(Cash.easy_hint_unlock_third_track);
                    update_cash();
                }
            }
        });

        // Highlights the right answer button, paid at the Cash price for that hint.
        btnHint4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (cash.getCoinsCount() < Cash.easy_hint_show_correct_answer) {
                    hide_hints_page();
                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.notenoughCoins), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    hint_show_correct_answer();
                    hide_hints_page();
                    cash.remCoins(Cash.easy_hint_show_correct_answer);
                    update_cash();
                }
            }
        });

        // Shows the artist's text hint, paid at the Cash price for that hint.
        btnHint5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (cash.getCoinsCount() < Cash.easy_hint_text_show) {
                    hide_hints_page();
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.notenoughCoins), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    show_text_hint();
                    hide_hints_page();
                    cash.remCoins(Cash.easy_hint_text_show);
                    update_cash();
                }
            }
        });

        // Removes one wrong answer button, paid at the Cash price for that hint.
        btnHint6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (cash.getCoinsCount() < Cash.easy_hint_wrong_answer) {
                    hide_hints_page();
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.notenoughCoins), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    hint_show_wrong_answer();
                    hide_hints_page();
                    cash.remCoins(Cash.easy_hint_wrong_answer);
                    update_cash();
                }
            }
        });

        // Sets the plain description now; run_correct later replaces it with text parsed as HTML.
        if (lvl.ad_description != null) {
            ownGameBtn.setText(lvl.ad_description);
        }

        // With a package name, the store app is tried first through a market: link and then the
        // store's web page; without one, the level's ad_url is opened.
        ownGameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (work_artist.ownGamePackage != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + work_artist.ownGamePackage)));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + work_artist.ownGamePackage)));
                    }
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(lvl.ad_url)));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(lvl.ad_url)), null));
                    }
                }
            }
        });

        // Tapping the overlay outside its hint buttons closes it.
        hintspage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hide_hints_page();
            }
        });

        // An answer is right when the button text equals Core's spaced artist name for
        // work_artist, the same form that load_level put on the buttons.
        artist1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (artist1.getText().toString().equals(core.makeArtistWordSpace(work_artist))) {
                    run_correct();
                } else {
                    run_wrong();
                }
            }
        });

        artist2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (artist2.getText().toString().equals(core.makeArtistWordSpace(work_artist))) {
                    run_correct();
                } else {
                    run_wrong();
                }
            }
        });

        artist3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (artist3.getText().toString().equals(core.makeArtistWordSpace(work_artist))) {
                    run_correct();
                } else {
                    run_wrong();
                }
            }
        });


        artist4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (artist4.getText().toString().equals(core.makeArtistWordSpace(work_artist))) {
                    run_correct();
                } else {
                    run_wrong();
                }
            }
        });

        artist5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (artist5.getText().toString().equals(core.makeArtistWordSpace(work_artist))) {
                    run_correct();
                } else {
                    run_wrong();
                }
            }
        });

        // Closing the wrong-answer overlay also moves to the next unguessed artist.
        wrongpage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                wrongpage.setVisibility(View.GONE);
                do {
                    artist_index = next_art_index();
                } while (core.easy_artist_is_guessed(artists[artist_index]) == true);
                load_level(artist_index);
            }
        });

        artists = new Artist[lvl.artists.size()];
        int i=0;
        for (Artist artist:lvl.artists) {
            artists[i] = artist;
            i++;
        }

        // Set again just before the first load, so that load skips the interstitial.
        is_loaded = true;
        load_level(sub_level_id);
    }

    /**
     * Releases the clip player; effect players release themselves once they finish.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mp.release();
    }

    /**
     * The first two checks do not return. After starting easy_levelsList, the checks below still run,
     * so this activity also closes unless a hint overlay is open.
     */
    @Override
    public void onBackPressed() {
        if (correctpage.getVisibility() == View.VISIBLE) {
            Intent intObj = new Intent(this, easy_levelsList.class);
            startActivity(intObj);
        }
        if (congratspage.getVisibility() == View.VISIBLE) {
            Intent intObj = new Intent(this, easy_levelsList.class);
            startActivity(intObj);
        }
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
     * Returns the next position and wraps to 0; with 5 artists, 4 gives 0 and 2 gives 3.
     */
    int next_art_index() {
        return (artist_index == (artists.length-1)) ? 0 : artist_index + 1;
    }

    /**
     * Shows the artist at position what_level. It picks the five answer names, resets the buttons
     * and hint entries from the stored hint state, and refreshes the coins and the level's
     * progress. Called from onCreate and from every advance handler.
     */
    void load_level(int what_level) {

        playing = false;
        // With 10 artists guessed, 10 % 5 is 0, so the ad shows if Core allows ads and one has
        // loaded; with 7 guessed it does not.
        ad_counter = core.easy_get_all_guessed();
        if (ad_counter%5 == 0 && is_loaded == false && ad_counter != 0) {
            if (core.ad_showing()) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        }

        // level_index takes the artist's id, which names its clip files; artist_index and what
        // keep the list position used when advancing.
        work_artist = artists[what_level];
        what = what_level;
        artist_index = what_level;
        level_index = work_artist.id;

        wrd = core.makeArtistWord(work_artist);

        // An empty title hides its song button.
        if (work_artist.song1.length() > 0) {
            song1.setVisibility(View.VISIBLE);
        } else {
            song1.setVisibility(View.GONE);
        }

        if (work_artist.song2.length() > 0) {
            song2.setVisibility(View.VISIBLE);
        } else {
            song2.setVisibility(View.GONE);
        }

        if (work_artist.song3.length() > 0) {
            song3.setVisibility(View.VISIBLE);
        } else {
            song3.setVisibility(View.GONE);
        }

        // variants[0] holds the right name and slots 1 to 4 the wrong ones until the shuffle.
        boolean checker;
        String[] variants = new String[5];

        // Pick four distinct wrong artists that differ from the current one
        do {
            // Each draw is a position in tmp_lvl.artists from 0 to size-1. A round is rejected
            // when any two positions match or any equals artist_index, and rounds repeat until one
            // passes, so the level needs at least five artists for the loop to end.
            int n1 = (int) Math.floor(Math.random() * tmp_lvl.artists.size());
            int n2 = (int) Math.floor(Math.random() * tmp_lvl.artists.size());
            int n3 = (int) Math.floor(Math.random() * tmp_lvl.artists.size());
            int n4 = (int) Math.floor(Math.random() * tmp_lvl.artists.size());
            Log.e("NS", String.valueOf(n1));
            Log.e("NS", String.valueOf(n2));
            Log.e("NS", String.valueOf(n3));
            Log.e("NS", String.valueOf(n4));
            Log.e("NS", String.valueOf(artist_index));
            checker = true;
            if ((n1 == n2) || (n1 == n3) || (n1 == n4)) {checker = false;}
            if (n1 == artist_index) {checker=false;}
            if ((n2 == artist_index) || (n2 == n3) || (n2 == n4)) {checker = false;}
            if ((n3 == artist_index) || (n3 == n4)) {checker = false;}
            if (n4 == artist_index) {checker = false;}
            variants[1] = core.makeArtistWordSpace(tmp_lvl.artists.get(n1));
            variants[2] = core.makeArtistWordSpace(tmp_lvl.artists.get(n2));
            variants[3] = core.makeArtistWordSpace(tmp_lvl.artists.get(n3));
            variants[4] = core.makeArtistWordSpace(tmp_lvl.artists.get(n4));
            // The right name comes from tmp_lvl at what_level, the same position work_artist has
            // in artists.
            variants[0] = core.makeArtistWordSpace(tmp_lvl.artists.get(what_level));
            Log.e("NS",String.valueOf(checker));
        } while (checker==false);

        // Wrong names set on the artist itself replace the random ones, slot by slot.
        if (work_artist.variant1 != null) { variants[1] = work_artist.variant1; }
        if (work_artist.variant2 != null) { variants[2] = work_artist.variant2; }
        if (work_artist.variant3 != null) { variants[3] = work_artist.variant3; }
        if (work_artist.variant4 != null) { variants[4] = work_artist.variant4; }

        // The shuffle puts the right name on a random button, which is why answers are checked by
        // text and not by button.
        RandomizeInPlace(variants);
        artist1.setText(variants[0]);
        artist2.setText(variants[1]);
        artist3.setText(variants[2]);
        artist4.setText(variants[3]);
        artist5.setText(variants[4]);
        artist1.setVisibility(View.VISIBLE);
        artist2.setVisibility(View.VISIBLE);
        artist3.setVisibility(View.VISIBLE);
        artist4.setVisibility(View.VISIBLE);
        artist5.setVisibility(View.VISIBLE);
        // The default colour and full visibility undo the orange highlight and the hidden button
        // that the previous artist's hints may have left.
        artist1.setBackgroundColor(Color.parseColor("#FF009FE3"));
        artist2.setBackgroundColor(Color.parseColor("#FF009FE3"));
        artist3.setBackgroundColor(Color.parseColor("#FF009FE3"));
        artist4.setBackgroundColor(Color.parseColor("#FF009FE3"));
        artist5.setBackgroundColor(Color.parseColor("#FF009FE3"));

        update_cash();

        // Stops a clip still running from the previous artist; playing was already cleared at the
        // top.
        if (mp.isPlaying()) {
            mp.stop();
        }

        // Hint buttons are shown first so that re-applying a used hint below can hide them again.
        btnHint6.setVisibility(View.VISIBLE);

        //Подсказка
        if (work_artist.hint != null) {
            // The text hint is offered only when the artist has a non-empty hint that has not been
            // shown yet.
            if (work_artist.hint.length() > 0) {
                if (core.easy_text_hint_shown(core.makeArtistWord(work_artist)) == false) {
                    btnHint5.setVisibility(View.VISIBLE);
                } else {
                    btnHint5.setVisibility(View.GONE);
                }
            } else {
                btnHint5.setVisibility(View.GONE);
            }
        } else {
            btnHint5.setVisibility(View.GONE);
        }

        // A used wrong-answer hint is applied again, hiding one wrong button picked afresh at
        // random.
        if (core.easy_wrong_answer_hint_is_used(core.makeArtistWord(work_artist))) {
            hint_show_wrong_answer();
        }

        btnHint4.setVisibility(View.VISIBLE);

        // An unlocked third clip hides its hint and draws play3 as active. Otherwise the hint is
        // offered with an inactive icon, unless the level has a single clip.
        if (core.easy_third_track_is_avail(core.makeArtistWord(work_artist))) {
            btnHint3.setVisibility(View.GONE);
            play3.setImageResource(R.drawable.playbutton);
        } else {
            if (lvl.tracks_count.equals("1") == false) {
                btnHint3.setVisibility(View.VISIBLE);
                play3.setImageResource(R.drawable.playbutton_inactive);
            } else {
                btnHint3.setVisibility(View.GONE);
            }
        }

        // The saved correct-answer highlight, play icons, percentage and is_loaded are refreshed
        // on every load.
        if (core.easy_show_correct_answer_hint_is_used(core.makeArtistWord(work_artist))) {
            hint_show_correct_answer();
        }

        play1.setImageResource(R.drawable.playbutton);
        play2.setImageResource(R.drawable.playbutton);

        // Math.round turns a share of 37.5 from Core into a label of 38%.
        float perc1 = core.easy_get_percentage_artists_guessed(game_level_id, lvl.artists.size());
        int prc1 = Math.round(perc1);
        percentage.setText(String.valueOf(prc1) + "%");
        // From here on, loads may show an interstitial.
        is_loaded = false;
    }

    /**
     * Shows Cash's current balance and also writes it to the log.
     */
    public void update_cash() {
        Log.e("money", String.valueOf(cash.getCoinsCount()));
        coins_count.setText(String.valueOf(cash.getCoinsCount()));
    }

    /**
     * Swaps each position in turn with a position drawn from the whole array. With five names,
     * position 0 may swap with 3 and position 1 with itself (no change), and so on; the array is
     * changed in place.
     */
    public static void RandomizeInPlace(String[] arr)
    {
        Random rgen = new Random();
        for (int i = 0; i<arr.length; i++) {
            int randPos = rgen.nextInt(arr.length);
            String tmp = arr[i];
            arr[i] = arr[randPos];
            arr[randPos] = tmp;
        }
    }

    /**
     * Marks the artist as guessed first, so that the full-level check counts it. Finishing the
     * level pays 100 coins and 200 rating points and shows the congratulations overlay; any other
     * right answer pays 5 coins and up to 60 points and shows the correct-answer overlay.
     */
    public void run_correct() {
        core.easy_set_artist_guessed(core.makeArtistWord(work_artist));
        // Core decides from the artist count whether every artist in the level is now guessed.
        if (core.easy_level_guessed(lvl.artists.size()) == true) {

            core.easy_set_level_is_fully_guessed();
            cash.addCoins(100);
            core.addRatePoints(200);
            update_cash();

            // Two events are logged, one for the finished level and one for the last artist, whose
            // event name carries the artist word.
            loger = new Bundle();
            loger.putString("level_id", lvl.id);
            mFirebaseAnalytics.logEvent("easy_full_guessed_" + lvl.id, loger);

            loger = new Bundle();
            loger.putString("level_id",lvl.id);
            loger.putString("artist_name_",core.makeArtistWord(work_artist));
            mFirebaseAnalytics.logEvent("easy_artist_guessed_" + core.makeArtistWord(work_artist),loger);

            show_congratulations();
        } else {
            // The song buttons get the titles their handlers search for when the artist has no
            // link.
            if (work_artist.song1.length() > 0) {
                song1.setText(work_artist.song1);
                song1.setVisibility(View.VISIBLE);
            } else {
                song1.setVisibility(View.GONE);
            }

            if (work_artist.song2.length() > 0) {
                song2.setText(work_artist.song2);
                song2.setVisibility(View.VISIBLE);
            } else {
                song2.setVisibility(View.GONE);
            }

            if (work_artist.song3.length() > 0) {
                song3.setText(work_artist.song3);
                song3.setVisibility(View.VISIBLE);
            } else {
                song3.setVisibility(View.GONE);
            }

            // The link text prefers the artist's own game name, then the level's ad description,
            // and the button is hidden when neither is set.
            if (work_artist.ownGameName != null) {
                if (work_artist.ownGameName.length() > 0) {
                    ownGameBtn.setVisibility(View.VISIBLE);

                    String gameName = work_artist.ownGameName;
                    // %m_name% in the game name becomes the app's name from resources.
                    gameName = gameName.replace("%m_name%", getString(R.string.app_main_name));

                    String mystring = getString(R.string.own_game_text) + " <font color='#005E9D'><u>" + gameName + "</u></font>";

                    // From Android N on, Html.fromHtml takes a mode flag; older versions only have
                    // the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        spanned = Html.fromHtml(mystring ,Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        spanned = Html.fromHtml(mystring);
                    }

                    ownGameBtn.setText(spanned);
                } else if (lvl.ad_description != null) {
                    ownGameBtn.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        spanned = Html.fromHtml(lvl.ad_description ,Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        spanned = Html.fromHtml(lvl.ad_description);
                    }
                    ownGameBtn.setText(spanned);
                } else {
                    ownGameBtn.setVisibility(View.GONE);
                }
            } else if (lvl.ad_description != null) {
                ownGameBtn.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    spanned = Html.fromHtml(lvl.ad_description ,Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spanned = Html.fromHtml(lvl.ad_description);
                }
                ownGameBtn.setText(spanned);
            } else {
                ownGameBtn.setVisibility(View.GONE);
            }

            // The overlay names the artist in the same spaced form the buttons use.
            guessed_artist_name.setText(core.makeArtistWordSpace(work_artist));

            // These 5 coins are paid only on this path; finishing the level pays 100 instead.
            cash.addCoins(5);
            // Rating starts at 60, and each hint used on this artist lowers it: 20 for the
            // right-answer highlight, and 10 each for the third clip, the text hint and the
            // wrong-answer removal. With the highlight and the text hint it is 60 - 20 - 10 = 30;
            // with all four it is 20.
            int rp = 60;
            if (core.easy_show_correct_answer_hint_is_used(core.makeArtistWord(work_artist))) {
                rp = rp-20;
            }
            if (core.easy_third_track_is_avail(core.makeArtistWord(work_artist))) {
                rp = rp-10;
            }
            if (core.easy_text_hint_shown(core.makeArtistWord(work_artist))) {
                rp = rp-10;
            }
            if (core.easy_wrong_answer_hint_is_used(core.makeArtistWord(work_artist))) {
                rp = rp-10;
            }
            core.addRatePoints(rp);
            // The overlay shows the points, for example +30 followed by the rating points label.
            rating.setText("+" + String.valueOf(rp) + " " + getString(R.string.rating_points));

            show_correct();

            loger = new Bundle();
            loger.putString("level_id",lvl.id);
            loger.putString("artist_name",core.makeArtistWord(work_artist));
            mFirebaseAnalytics.logEvent("easy_artist_guessed_" + core.makeArtistWord(work_artist), loger);
        }

    }

    /**
     * Stops any clip before the error sound, because sfx_play returns at once while playing is
     * true.
     */
    public void run_wrong() {

        if (playing) {
            mp.stop();
            playing = false;
        }

        wrongpage.setVisibility(View.VISIBLE);
        sfx_play(WHAT_TO_PLAY.ERROR);

    }

    @Override
    public void onResume(){
        super.onResume();
    }


    /**
     * Fades the overlay out and sets it GONE only when the fade ends, so it stays on screen during
     * the fade; nothing happens when it is already hidden.
     */
    void hide_hints_page() {
        if (hintspage.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hintspage.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            hintspage.startAnimation(anim);

        }
    }

    /**
     * The overlay is made visible before the fade-in starts, so the animation can be seen.
     */
    public void show_congratulations() {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha);
        congratspage.setVisibility(View.VISIBLE);
        congratspage.startAnimation(anim);
        cong_level_name.setText(lvl.name);
    }

    /**
     * Same fade-in, used for a single right answer.
     */
    public void show_correct() {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha);
        correctpage.setVisibility(View.VISIBLE);
        correctpage.startAnimation(anim);
    }

    /**
     * Records the hint as shown, so load_level stops offering it for this artist and run_correct
     * deducts 10 points.
     */
    private void show_text_hint() {
        update_cash();
        core.easy_set_text_hint_shown(core.makeArtistWord(work_artist));
        texthint.setText(work_artist.hint);
        texthintpage.setVisibility(View.VISIBLE);
        btnHint5.setVisibility(View.GONE);
    }

    /**
     * Stores the unlock in Core; the play handlers and load_level read it to draw play3 as active
     * and allow clip 3.
     */
    private void unlock_third_track() {
        update_cash();
        core.easy_set_third_track_avail(core.makeArtistWord(work_artist));
        play3.setImageResource(R.drawable.playbutton);
        btnHint3.setVisibility(View.GONE);
    }

    /**
     * Paints orange whichever button shows the right name, hides the hint's button and records the
     * use; load_level repeats the highlight on later visits, and run_correct deducts 20 points for
     * it.
     */
    private void hint_show_correct_answer() {
        update_cash();

        if (artist1.getText().equals(core.makeArtistWordSpace(work_artist))) {
            artist1.setBackgroundColor(Color.parseColor("#FFE1730A"));
        }

        if (artist2.getText().equals(core.makeArtistWordSpace(work_artist))) {
            artist2.setBackgroundColor(Color.parseColor("#FFE1730A"));
        }

        if (artist3.getText().equals(core.makeArtistWordSpace(work_artist))) {
            artist3.setBackgroundColor(Color.parseColor("#FFE1730A"));
        }

        if (artist4.getText().equals(core.makeArtistWordSpace(work_artist))) {
            artist4.setBackgroundColor(Color.parseColor("#FFE1730A"));
        }

        if (artist5.getText().equals(core.makeArtistWordSpace(work_artist))) {
            artist5.setBackgroundColor(Color.parseColor("#FFE1730A"));
        }

        btnHint4.setVisibility(View.GONE);
        core.easy_set_hint_correct_answer_shown(core.makeArtistWord(work_artist));
    }

    /**
     * Draws buttons at random until one with a wrong name comes up, hides that one and stops;
     * drawing the right name sets checker and the loop draws again.
     */
    private void hint_show_wrong_answer() {
        update_cash();
        int n;
        boolean checker=true;

        do {
            // Yields 1 to 5, one case for each answer button.
            n = (int) Math.floor(Math.random() * 5) + 1;

            switch (n) {
                case 1:
                    if (artist1.getText().equals(core.makeArtistWordSpace(work_artist))) {
                        checker = true;
                    } else {
                        artist1.setVisibility(View.GONE);
                        checker = false;
                    }
                    break;
                case 2:
                    if (artist2.getText().equals(core.makeArtistWordSpace(work_artist))) {
                        checker = true;
                    } else {
                        artist2.setVisibility(View.GONE);
                        checker = false;
                    }
                    break;
                case 3:
                    if (artist3.getText().equals(core.makeArtistWordSpace(work_artist))) {
                        checker = true;
                    } else {
                        artist3.setVisibility(View.GONE);
                        checker = false;
                    }
                    break;
                case 4:
                    if (artist4.getText().equals(core.makeArtistWordSpace(work_artist))) {
                        checker = true;
                    } else {
                        artist4.setVisibility(View.GONE);
                        checker = false;
                    }
                    break;
                case 5:
                    if (artist5.getText().equals(core.makeArtistWordSpace(work_artist))) {
                        checker = true;
                    } else {
                        artist5.setVisibility(View.GONE);
                        checker = false;
                    }
                    break;
            }

        } while (checker==true);

        // Recorded so load_level applies the hint again and run_correct deducts 10 points.
        btnHint6.setVisibility(View.GONE);
        core.easy_set_wrong_answer_hint_is_used(core.makeArtistWord(work_artist));
    }


    /**
     * Releases the current player and builds a new one whose completion listener resets the icon
     * for playing_index, then plays the named asset. On an IOException the stack trace is printed
     * and nothing plays, while the caller has already set playing and the pause icon.
     */
    public void play_file(String fname) {
        if (mp != null) {
            mp.release();
            mp = new MediaPlayer();

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    switch (playing_index) {
                        case 1:
                            play1.setImageResource(R.drawable.playbutton);
                            playing_index = 0;
                            playing = false;
                            break;
                        case 2:
                            play2.setImageResource(R.drawable.playbutton);
                            playing_index = 0;
                            playing = false;
                            break;
                        case 3:
                            play3.setImageResource(R.drawable.playbutton);
                            playing_index = 0;
                            playing = false;
                            break;
                        default:
                            play1.setImageResource(R.drawable.playbutton);
                            playing_index = 0;
                            playing = false;
                            break;
                    }
                }
            });
        }
        try {
            // openFd works only for assets stored uncompressed in the package.
            AssetFileDescriptor afd = getAssets().openFd(fname);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            // The descriptor can be closed once setDataSource has returned.
            afd.close();
            mp.prepare();
            mp.setVolume(1f, 1f);
            mp.setLooping(false);
            mp.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a short effect unless a clip is playing or Core reports effects off. KEYBOARD steps
     * through click1 to click7 and back to click1, and a kbd_sfx outside 1 to 7 plays click1 and
     * restarts the cycle there. Each call creates a new player.
     */
    public void sfx_play(WHAT_TO_PLAY w) {
        if (playing) {return;}
        if (core.sfx_enabled()) {
            switch (w) {
                case KEYBOARD:
                    switch (kbd_sfx) {
                        case 1:
                            SFX = MediaPlayer.create(this, R.raw.click1);
                            kbd_sfx = 2;
                            break;
                        case 2:
                            SFX = MediaPlayer.create(this, R.raw.click2);
                            kbd_sfx = 3;
                            break;
                        case 3:
                            SFX = MediaPlayer.create(this, R.raw.click3);
                            kbd_sfx = 4;
                            break;
                        case 4:
                            SFX = MediaPlayer.create(this, R.raw.click4);
                            kbd_sfx = 5;
                            break;
                        case 5:
                            SFX = MediaPlayer.create(this, R.raw.click5);
                            kbd_sfx = 6;
                            break;
                        case 6:
                            SFX = MediaPlayer.create(this, R.raw.click6);
                            kbd_sfx = 7;
                            break;
                        case 7:
                            SFX = MediaPlayer.create(this, R.raw.click7);
                            kbd_sfx = 1;
                            break;
                        default:
                            kbd_sfx = 1;
                            SFX = MediaPlayer.create(this, R.raw.click1);
                            break;
                    }
                    break;
                case ERROR:
                    SFX = MediaPlayer.create(this, R.raw.wrong);
                    break;
                case CORRECT:
                    SFX = MediaPlayer.create(this, R.raw.correct);
                    break;
                case MISTAKE:
                    SFX = MediaPlayer.create(this, R.raw.onemistake);
                    break;
                default:
                    return;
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
    }

    /**
     * Loads a fresh interstitial with a default request; it is called at startup and after each
     * close.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
}
