/*
 * Shows one level's artists as a column of buttons. For an artist that core.easy_artist_is_guessed
 * accepts, a fading details panel opens with up to three song titles and a footer line. onCreate
 * only takes the level id from the launching intent. onResume rebuilds everything each time the
 * screen returns: it reads the level's declare file through Core, parses it with Gson into a Level
 * and fills the list. Buttons for other artists launch easy_GamePage at that artist. The shared
 * fields (song buttons, panel, lvl) are set in onResume and read later by the click listeners.
 */
package com.bravetor.melomania.melomania;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.regex.Pattern;

public class easy_SubLevelsShow extends AppCompatActivity {

    TextView level_name, guessedArtist, ownGameBtn;
    Button song1, song2, song3;
    Spanned spanned;
    String game_level_id, read_content, declare_file_name;
    LinearLayout  sub_correctpage;
    Context context;
    /**
     * Array copy of lvl.artists, rebuilt on each resume; the click listeners never index into it
     * and get their Artist from the button's tag.
     */
    Artist [] artists;
    Button btn;
    /**
     * Created once in onCreate; its delimiter field is set right after construction, before any
     * call that onResume makes.
     */
    Core core;
    Button hide_page;
    /**
     * Level parsed in the latest onResume; the listeners read ad_description from this field when
     * they run, not when they were created.
     */
    Level lvl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds content; the fullscreen
        // flag then hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sub_levels_show);
        core = new Core(this);
        core.delimiter = getString(R.string.delimiter);
        level_name = (TextView) findViewById(R.id.sublevelsshow_level_name);
        Bundle bundle = getIntent().getExtras();
        // onResume builds the declare file names and the Core level setting from this id.
        if (bundle.getString("level_id") != null){game_level_id = bundle.getString("level_id");}
        context = this;
    }
    @Override
    protected void onResume() {
        super.onResume();
        declare_file_name = game_level_id+"_declare.txt";
        // Core is given the current level before any of the guessed checks below.
        core.easy_setLevelIdent(game_level_id);

        // A declare file with the delimiter string between "_declare" and ".txt" is used when it
        // exists in the assets; otherwise the plain name is read, e.g. "3_declare.txt" for level
        // id "3".
        if (core.assetExists(this,game_level_id+"_declare"+getString(R.string.delimiter)+".txt"))
        {

            read_content = core.readDeclareFile(game_level_id+"_declare"+getString(R.string.delimiter)+".txt");
        }
        else
        {
            read_content = core.readDeclareFile(game_level_id+"_declare.txt");
        }



        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        // Gson fills Level by field name; the code below reads name, artists and ad_description
        // from it.
        lvl = gson.fromJson(read_content,Level.class);
        song1 = (Button) findViewById(R.id.sub_song1);
        song2 = (Button) findViewById(R.id.sub_song2);
        song3 = (Button) findViewById(R.id.sub_song3);
        ownGameBtn = (TextView) findViewById(R.id.sub_ownGameBtn);
        guessedArtist = (TextView) findViewById(R.id.sub_guessedArtistName);
        hide_page = (Button) findViewById(R.id.sublevels_hide_page);
        // A name starting with "%" holds variants separated by "(*)". Each variant containing the
        // delimiter replaces the name with the delimiter-plus-"=" removed, so the last match wins.
        // With a delimiter of "_x", "%Rock(*)_x=Pop" splits into "Rock" and "_x=Pop", and the name
        // becomes "Pop". With no match the name keeps its text minus the "%".
        if (lvl.name.substring(0,1).equals("%"))
        {
            lvl.name = lvl.name.substring(1);
            String[] level_names = lvl.name.split(Pattern.quote("(*)"));
            for (String lvl_nm : level_names )
            {
                if (lvl_nm.contains(getString(R.string.delimiter)))
                {
                    lvl.name = lvl_nm.replace(getString(R.string.delimiter)+"=","");
                }
            }
        }
        level_name.setText(lvl.name);
        artists = new Artist[lvl.artists.size()];
        sub_correctpage = (LinearLayout) findViewById(R.id.sub_correctpage);
        LinearLayout sublevels_list = (LinearLayout) findViewById(R.id.sublevels_list);
        int i = 0;
        for (Artist artist : lvl.artists)
        {
            artists[i] = artist;
            i++;
        }
        // All three views share one action: a tap on the outer touch area, on the list or on the
        // hide button fades the details panel out.
        LinearLayout lnr_touch = (LinearLayout) findViewById(R.id.lnr_touch1);
        lnr_touch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide_page();
            }
        });
        sublevels_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide_page();
            }
        });
        hide_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide_page();
            }
        });
        // The list is cleared because onResume runs again on every return from an activity started
        // here, and the buttons would otherwise be added twice.
        sublevels_list.removeAllViews();
        for (Artist artist : artists)
        {
            // A null entry, which Gson produces for a JSON null in the artists array, gets no
            // button.
            if (artist != null) {
                btn = new Button(this);
                // A guessed artist's button shows the name as formatted by Core and opens the
                // details panel. Any other artist shows the not-guessed text and starts the game.
                if (core.easy_artist_is_guessed(artist)) {
                    btn.setText(core.makeArtistWordSpace(artist));
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The Artist comes from the tag set below before the button is added,
                            // so one listener body serves every button.
                            Artist clickedArtist = (Artist) v.getTag();
                            // Each song button is shown only for a non-empty title; an artist with
                            // titles only in song1 and song2 shows two buttons and hides the
                            // third.
                            if (clickedArtist.song1.length() > 0) {
                                song1.setText(clickedArtist.song1);
                                song1.setVisibility(View.VISIBLE);

                            } else {
                                song1.setVisibility(View.GONE);
                            }
                            if (clickedArtist.song2.length() > 0) {
                                song2.setText(clickedArtist.song2);
                                song2.setVisibility(View.VISIBLE);
                            } else {
                                song2.setVisibility(View.GONE);
                            }
                            if (clickedArtist.song3.length() > 0) {
                                song3.setText(clickedArtist.song3);
                                song3.setVisibility(View.VISIBLE);
                            } else {
                                song3.setVisibility(View.GONE);
                            }
                            guessedArtist.setText( clickedArtist.word1 + " " + clickedArtist.word2 + " " + clickedArtist.word3);
                            // the details page is shown only when there is a song or an ad to show
                            if (
                                    ((clickedArtist.song1.length() == 0) &
                                            (clickedArtist.song2.length() == 0) &
                                            (clickedArtist.song3.length() == 0) &
                                            lvl.ad_description == null)
                                    )
                            {


                            }
                            else
                            {
                                // The panel fades in with the alpha animation; hide_page plays the
                                // reverse.
                                Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha);
                                sub_correctpage.startAnimation(anim);
                                sub_correctpage.setVisibility(View.VISIBLE);
                                // The song listeners are set again on every artist click. They
                                // read the button's text at tap time, so each one searches for the
                                // title currently shown.
                                song1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The title is URL-encoded and appended as the search
                                        // query of a music search page opened with ACTION_VIEW;
                                        // "Let It Be" becomes "Let%20It%20Be".
                                        String url = "https://music.yandex.ru/search?text=";
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(url + Uri.encode(song1.getText().toString())));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException anf) {
                                            // With no app for the link, the system chooser says so,
                                            // where starting the same intent again would fail again.
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(url + Uri.encode(song1.getText().toString())));
                                            startActivity(Intent.createChooser(intent, null));
                                        }
                                    }
                                });
                                song2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String url = "https://music.yandex.ru/search?text=";
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(url + Uri.encode(song2.getText().toString())));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException anf) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(url + Uri.encode(song2.getText().toString())));
                                            startActivity(Intent.createChooser(intent, null));
                                        }
                                    }
                                });
                                song3.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String url = "https://music.yandex.ru/search?text=";
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(url + Uri.encode(song3.getText().toString())));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException anf) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(url + Uri.encode(song3.getText().toString())));
                                            startActivity(Intent.createChooser(intent, null));
                                        }
                                    }
                                });

                                // The footer takes the first case that applies. A non-empty
                                // ownGameName is shown after own_game_text as an underlined blue
                                // link, with "%m_name%" replaced by the app's main name. Otherwise
                                // the level's ad_description is rendered as HTML. Otherwise the
                                // footer is hidden. A null and an empty ownGameName fall back the
                                // same way.
                                if (clickedArtist.ownGameName != null)
                                {
                                    if (clickedArtist.ownGameName.length() > 0)
                                    {
                                        ownGameBtn.setVisibility(View.VISIBLE);
                                        String gameName = clickedArtist.ownGameName;
                                        gameName = gameName.replace("%m_name%",getString(R.string.app_main_name));
                                        String mystring = getString(R.string.own_game_text) + " <font color='#005E9D'><u>" + gameName + "</u></font>";
                                        // The two-argument fromHtml exists from API 24 (N); older
                                        // devices use the one-argument form, which the legacy mode
                                        // matches.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            spanned = Html.fromHtml(mystring, Html.FROM_HTML_MODE_LEGACY);
                                        } else {
                                            // noinspection deprecation
                                            spanned = Html.fromHtml(mystring);
                                        }
                                        ownGameBtn.setText(spanned);

                                    }
                                    else
                                    {
                                        if (lvl.ad_description != null) {
                                            ownGameBtn.setVisibility(View.VISIBLE);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                spanned = Html.fromHtml(lvl.ad_description, Html.FROM_HTML_MODE_LEGACY);
                                            } else {
                                                // noinspection deprecation
                                                spanned = Html.fromHtml(lvl.ad_description);
                                            }
                                            ownGameBtn.setText(spanned);
                                        }
                                        else
                                        {
                                            ownGameBtn.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                else
                                {
                                    if (lvl.ad_description != null) {
                                        ownGameBtn.setVisibility(View.VISIBLE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            spanned = Html.fromHtml(lvl.ad_description, Html.FROM_HTML_MODE_LEGACY);
                                        } else {
                                            // noinspection deprecation
                                            spanned = Html.fromHtml(lvl.ad_description);
                                        }
                                        ownGameBtn.setText(spanned);
                                    }
                                    else
                                    {
                                        ownGameBtn.setVisibility(View.GONE);
                                    }
                                }
                            }

                        }
                    });
                } else {

                    btn.setText(getResources().getText(R.string.isnot_guessed));
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Artist clickedArtist = (Artist) v.getTag();
                            Intent intObj = new Intent(easy_SubLevelsShow.this, easy_GamePage.class);
                            intObj.putExtra("level_id", game_level_id);
                            // The value sent is the artist id minus one. The levels list sends 0
                            // to start a level at its first artist, so id 1 maps to 0 and id 3 to
                            // 2.
                            intObj.putExtra("artist_id", clickedArtist.id - 1);
                            startActivity(intObj);
                        }
                    });
                }
                // The 0 height given to the constructor is replaced at once by the
                // level_button_height dimension; the margins are raw pixels, not dp.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                params.height = getResources().getDimensionPixelOffset(R.dimen.level_button_height);
                params.setMargins(10, 20, 10, 20);
                btn.setTextColor(Color.WHITE);
                // Both click listeners read this Artist back from the tag.
                btn.setTag(artist);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                btn.setBackgroundResource(R.drawable.level_selector);
                btn.setLayoutParams(params);
                sublevels_list.addView(btn);
            }
        }

    }
    /**
     * Back always starts the levels list anew and finishes this screen, instead of returning to
     * the activity below it.
     */
    @Override
    public void onBackPressed() {
        Intent intObj = new Intent(this, easy_levelsList.class);

        startActivity(intObj);
        finish();
    }
    /**
     * Fades the details panel out and sets it GONE only when the animation ends, so it stays laid
     * out while fading. When the panel is not visible nothing happens, so extra taps start no
     * animation.
     */
    public void hide_page()
    {
        if (sub_correctpage.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(context,
                    R.anim.alpha_out);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sub_correctpage.setVisibility(View.GONE);
                }
            });
            sub_correctpage.startAnimation(anim);
        }

    }
}
