/*
 * Shows the artists of one level. A guessed artist gets a button that opens a panel with its songs
 * and a game link or the level's ad text, and an unguessed one gets a button that opens GamePage
 * for it. onCreate only reads the level id from the intent. onResume reads the level's declare
 * file, preferring the copy whose name carries the delimiter string, parses it with Gson into a
 * Level and rebuilds the button list each time. The panel fades in on open and is hidden by
 * hide_page, which three touch areas call.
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

public class SubLevelsShow extends AppCompatActivity {
    /**
     * Level id from the launching intent's level_id extra; used for the declare file name and
     * passed on to GamePage.
     */
    String game_level_id;
    Level lvl;
    Artist[] artists;
    String read_content;
    String declare_file_name;
    Core core;
    /**
     * Reused for each artist button, so click listeners read their artist from the view's tag
     * rather than from this field.
     */
    Button btn;
    Context context;
    TextView ownGameBtn;
    TextView guessedArtist;
    Button song1;
    Button song2;
    Button song3;
    Button hide_page;
    LinearLayout sub_correctpage;
    TextView level_name;
    /**
     * Holds the latest HTML text put on ownGameBtn.
     */
    Spanned spanned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sub_levels_show);
        core = new Core(this);
        // The delimiter is handed to core before onResume makes any core calls.
        core.delimiter = getString(R.string.delimiter);
        level_name = (TextView) findViewById(R.id.sublevelsshow_level_name);
        Bundle bundle = getIntent().getExtras();
        if (bundle.getString("level_id") != null)
            game_level_id = bundle.getString("level_id");
        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        declare_file_name = game_level_id + "_declare.txt";
        // core is given the level id before it is asked whether artists are guessed.
        core.setLevelIdent(game_level_id);
        // The delimiter-specific file is read when it exists, otherwise the plain one: with id "3"
        // and delimiter "_x", "3_declare_x.txt" is tried before "3_declare.txt".
        if(core.assetExists(this, game_level_id + "_declare" + getString(R.string.delimiter) + ".txt")){
            read_content = core.readDeclareFile(game_level_id + "_declare" + getString(R.string.delimiter) +
                    ".txt");
        } else {
            read_content = core.readDeclareFile(game_level_id + "_declare.txt");
        }
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        // Gson maps the JSON keys onto Level's public fields by name.
        lvl = gson.fromJson(read_content, Level.class);
        song1 = (Button) findViewById(R.id.sub_song1);
        song2 = (Button) findViewById(R.id.sub_song2);
        song3 = (Button) findViewById(R.id.sub_song3);
        ownGameBtn = (TextView) findViewById(R.id.sub_ownGameBtn);
        guessedArtist = (TextView) findViewById(R.id.sub_guessedArtistName);
        hide_page = (Button) findViewById(R.id.sublevels_hide_page);
        // A name starting with "%" holds variants split by the literal "(*)"; each piece
        // containing the delimiter becomes the name with delimiter plus "=" removed, and the last
        // such piece wins. With delimiter "de", "%Rock(*)de=Fels" becomes "Fels". If no piece
        // matches, the name stays the whole string without "%".
        if (lvl.name.substring(0,1).equals("%")){
            lvl.name = lvl.name.substring(1);
            String[] level_names = lvl.name.split(Pattern.quote("(*)"));
            for(String lvl_nm : level_names){
                if(lvl_nm.contains(getString(R.string.delimiter)))
                    lvl.name = lvl_nm.replace(getString(R.string.delimiter) + "=", "");
            }
        }
        level_name.setText(lvl.name);
        // The array is sized to the list and filled in list order, so every slot gets that list's
        // element.
        artists = new Artist[lvl.artists.size()];
        sub_correctpage = (LinearLayout) findViewById(R.id.sub_correctpage);
        int count = 0;
        LinearLayout lnr_touch = (LinearLayout) findViewById(R.id.lnr_touch1);
        LinearLayout sublevels_list = (LinearLayout) findViewById(R.id.sublevels_list);
        for (Artist artist : lvl.artists) {
           artists[count] = artist;
            count++;
        }
        // Tapping either area or the hide button closes the song panel.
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
        // onResume runs again when returning from GamePage, so the old buttons are removed and
        // rebuilt with fresh guessed state rather than being added a second time.
        sublevels_list.removeAllViews();
        for (Artist artist:artists) {
            // Null list entries, which Gson produces for JSON nulls, get no button.
            if (artist != null){
                btn = new Button(this);
                if (core.artist_is_guessed(artist))
                {
                    // Guessed artists show their name as formatted by core.
                    btn.setText(core.makeArtistWordSpace(artist));
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The artist comes from the tag set on the button before it is added
                            // to the list.
                            Artist clickedArtist = (Artist) v.getTag();
                            // Each song button is shown only for a non-empty title, so song1,
                            // song2 and song3 must be non-null strings.
                            if(clickedArtist.song1.length() > 0){
                                song1.setText(clickedArtist.song1);
                                song1.setVisibility(View.VISIBLE);
                            } else {
                                song1.setVisibility(View.GONE);
                            }
                            if(clickedArtist.song2.length() > 0){
                                song2.setText(clickedArtist.song2);
                                song2.setVisibility(View.VISIBLE);
                            } else {
                                song2.setVisibility(View.GONE);
                            }
                            if(clickedArtist.song3.length() > 0){
                                song3.setText(clickedArtist.song3);
                                song3.setVisibility(View.VISIBLE);
                            } else {
                                song3.setVisibility(View.GONE);
                            }
                            guessedArtist.setText(clickedArtist.word1 + " " + clickedArtist.word2
                                    + " " + clickedArtist.word3);
                            // The panel opens unless all three songs are empty and the level has
                            // no ad_description. The non-short-circuit & evaluates every length.
                            // With no songs but ad text present, the panel opens with only the ad
                            // text.
                            if(!(clickedArtist.song1.length() == 0 & clickedArtist.song2.length() == 0
                                    & clickedArtist.song3.length() == 0 & (lvl.ad_description == null))) {
                                Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha);
                                sub_correctpage.startAnimation(anim);
                                sub_correctpage.setVisibility(View.VISIBLE);
                                // Song listeners are set again on each open and read the button
                                // text at click time, so they search for the title currently
                                // shown.
                                song1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The song title is URI-encoded and appended as the search
                                        // query.
                                        String url = "https://music.yandex.ru/search?text=";
                                        try {
                                            Intent intent =
                                                    new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(url + Uri.encode(song1.getText().toString())));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException anfe) {
                                            // With no app for the link, the system chooser says so,
                                            // where starting the same intent again would fail again.
                                            Intent intent =
                                                    new Intent(Intent.ACTION_VIEW,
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
                                            Intent intent =
                                                    new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(url + Uri.encode(song2.getText().toString())));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException anfe) {
                                            Intent intent =
                                                    new Intent(Intent.ACTION_VIEW,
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
                                            Intent intent =
                                                    new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(url + Uri.encode(song3.getText().toString())));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException anfe) {
                                            Intent intent =
                                                    new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse(url + Uri.encode(song3.getText().toString())));
                                            startActivity(Intent.createChooser(intent, null));
                                        }
                                    }
                                });
                                // The link text comes from a non-empty ownGameName first, then
                                // from the level's ad_description, and is hidden if neither
                                // exists. An ownGameName that is null or empty falls through to
                                // the same ad text.
                                if (clickedArtist.ownGameName != null) {
                                    if (clickedArtist.ownGameName.length() > 0) {
                                        ownGameBtn.setVisibility(View.VISIBLE);
                                        String gameName = clickedArtist.ownGameName;
                                        // The %m_name% placeholder is replaced with the app's
                                        // name.
                                        gameName = gameName.replace("%m_name%", getString(R.string.app_main_name));
                                        String mystring = getString(R.string.own_game_text) + " " + "<font color='#005E9D'><u>" + gameName + "</u></font>";
                                        // API 24 and later take an HTML mode flag, while older
                                        // versions only have the one-argument call.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            spanned = Html.fromHtml(mystring, Html.FROM_HTML_MODE_LEGACY);
                                        } else {
                                            spanned = Html.fromHtml(mystring);
                                        }
                                        ownGameBtn.setText(spanned);
                                    } else if (lvl.ad_description != null) {
                                        ownGameBtn.setVisibility(View.VISIBLE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            spanned = Html.fromHtml(lvl.ad_description, Html.FROM_HTML_MODE_LEGACY);
                                        } else {
                                            spanned = Html.fromHtml(lvl.ad_description);
                                        }
                                        ownGameBtn.setText(spanned);
                                    } else {
                                        ownGameBtn.setVisibility(View.GONE);
                                    }
                                } else if (lvl.ad_description != null) {
                                    ownGameBtn.setVisibility(View.VISIBLE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        spanned = Html.fromHtml(lvl.ad_description, Html.FROM_HTML_MODE_LEGACY);
                                    } else {
                                        spanned = Html.fromHtml(lvl.ad_description);
                                    }
                                    ownGameBtn.setText(spanned);
                                } else {
                                    ownGameBtn.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                } else {
                    // Unguessed artists show a fixed placeholder text instead of their name.
                    btn.setText(getResources().getText(R.string.isnot_guessed));
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Artist clickedArtist = (Artist) v.getTag();
                            Intent intObj = new Intent(SubLevelsShow.this, GamePage.class);
                            intObj.putExtra("level_id", game_level_id);
                            // Passes the artist's id minus one, so an artist with id 1 is sent as
                            // artist_id 0.
                            intObj.putExtra("artist_id", clickedArtist.id - 1);
                            startActivity(intObj);
                        }
                    });
                }
                LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0);
                // The button height comes from a dimension resource. setMargins takes pixels, so
                // the 10 and 20 margins are not scaled by density.
                params.height = getResources().getDimensionPixelOffset(R.dimen.level_button_height);
                params.setMargins(10, 20, 10, 20);
                btn.setTextColor(Color.WHITE);
                btn.setTag(artist);
                // Text size is 20 in scaled pixels, so it follows the user's font setting.
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                btn.setBackgroundResource(R.drawable.level_selector);
                btn.setLayoutParams(params);
                sublevels_list.addView(btn);
            }

        }
    }
    @Override
    public void onBackPressed() {
        // Back opens levelsList explicitly and finishes this screen.
        Intent intObj = new Intent(this, levelsList.class);
        startActivity(intObj);
        finish();
    }
    public void hide_page(){
        // Acts only while the panel is visible. The fade-out plays first, and the panel is set to
        // GONE only when the animation ends, so it stays visible during the fade.
        if (sub_correctpage.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.alpha_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sub_correctpage.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            sub_correctpage.startAnimation(anim);
        }
    }
}
