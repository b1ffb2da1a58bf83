/*
 * Builds the level list from a bundled JSON resource and shows, for each level, its name and
 * either a rounded percentage or a check mark, plus an overall percentage in a header view. Each
 * resume clears the list container and rebuilds it. It then starts a background download of a JSON
 * games catalog, whose entries are appended as buttons below the level rows. Level rows open
 * GamePage or SubLevelsShow depending on the guessed count. The level rows, the overall percentage
 * and the catalog buttons all share the levels_list container, and Core supplies the per-level
 * figures.
 */
package com.bravetor.melomania.melomania;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

public class levelsList extends AppCompatActivity {
    /**
     * Reassigned for every level row, so after onResume it holds only the last row built.
     */
    public LinearLayout btn;
    Context context;
    Core core;
    /**
     * Set by ParseTask.onPostExecute from the downloaded catalog; it keeps its previous value when
     * parsing throws.
     */
    public Games games;
    public TextView perc;
    /**
     * Kept so that the next resume can cancel a download that is still running.
     */
    ParseTask parseTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call and
        // the flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_levels_list);

        // Used by ParseTask to create its buttons.
        context = this;
    }
    @Override
    protected void onResume(){
        super.onResume();

        // The raw resource is read and parsed again on every resume, so the counts reflect
        // progress made in the game screens.
        String levelsJson = readDeclare();
        perc= (TextView)findViewById(R.id.perc);
        core = new Core(this);
        core.delimiter = getString(R.string.delimiter);

        Gson gson       = new Gson();
        int guessed_count  = 0;
        int all_levels_count = 0;
        Leveler[] levels = gson.fromJson(levelsJson, Leveler[].class);
        LinearLayout levels_list = (LinearLayout) findViewById(R.id.levels_list);
        // Clears both the level rows and any catalog buttons from an earlier resume, so returning
        // to the screen does not duplicate them.
        levels_list.removeAllViews();
        for(Leveler level : levels){
            btn = new LinearLayout(this);

            TextView lvl_name = new TextView(this);


            // A name starting with "%" holds several variants separated by "(*)". Each variant
            // containing the delimiter string has "delimiter=" removed and becomes the name, so
            // the last such variant wins. For example, with delimiter D, "%A(*)D=Rock" becomes
            // "Rock". If no variant matches, the name keeps the text after "%", separators
            // included.
            if(level.level_name.substring(0,1).equals("%")){
                level.level_name = level.level_name.substring(1);
                String []level_names = level.level_name.split(Pattern.quote("(*)"));
                for(String lvl_nm : level_names){
                    if(lvl_nm.contains(getString(R.string.delimiter)))
                    level.level_name = lvl_nm.replace(getString(R.string.delimiter)+"=","");
                }
            }
            lvl_name.setText(level.level_name);

            String level_id        = level.level_id;

                TextView lvl_perc = new TextView(this);

                // Math.round turns the level percentage into a whole number, so a level at 99.5 or
                // more shows as "100" and gets the check mark below.
                String perc_value = String.valueOf(Math.round(core.get_percentage_artists_guessed(level_id,level.level_count)));
                // Both totals accumulate across all levels for the header percentage computed
                // after the loop.
                all_levels_count += level.level_count;

                guessed_count  += core.artists_guessed(level_id);
                lvl_name.setTextColor(Color.WHITE);
                lvl_name.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);

            btn.setBackgroundResource(R.drawable.level_selector);
            // The zero height is replaced on the next line by the dimension resource, giving every
            // row the same fixed height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            params.height =  getResources().getDimensionPixelOffset(R.dimen.level_button_height);
            params.setMargins(10,20,10,20);
            // With a weight sum of 10, the name (weight 8) and the percentage or check mark
            // (weight 2) split the row 80/20.
            btn.setWeightSum(10);

            LinearLayout.LayoutParams lvl_name_params = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,8);
            lvl_name_params.setMargins(10, 0, 0, 0);
            lvl_name_params.gravity       = Gravity.CENTER_VERTICAL;

            lvl_name.setLayoutParams(lvl_name_params);
            lvl_name.setGravity(Gravity.CENTER_VERTICAL);
            // The level is stored as the tag so the click listener reads the clicked row's level
            // from the view.
            btn.setTag(level);

            btn.addView(lvl_name);

            if(perc_value.equalsIgnoreCase("100")) {
                ImageView check = new ImageView(this);
                check.setImageResource(R.drawable.apply);
                // The check mark is 50 pixels high and takes the same 2 of 10 weight as the
                // percentage text.
                LinearLayout.LayoutParams check_params = new LinearLayout.LayoutParams(0,50,2);
                check_params.gravity = Gravity.CENTER_VERTICAL;
                check.setLayoutParams(check_params);
                btn.addView(check);
            }
            else {
                perc_value = perc_value + "%";

                LinearLayout.LayoutParams lvl_perc_params = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,2);
                lvl_perc.setLayoutParams(lvl_perc_params);
                lvl_perc.setText(perc_value);
                lvl_perc.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                lvl_perc.setTextColor(Color.WHITE);
                lvl_perc.setGravity(Gravity.CENTER_VERTICAL);
                lvl_perc.setTypeface(null, Typeface.BOLD);
                btn.addView(lvl_perc);
            }
            btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Leveler clicked = (Leveler) v.getTag();

                // A level with no guessed artists goes straight to GamePage starting at artist_id
                // 0. Otherwise SubLevelsShow opens so an artist can be chosen.
                if(core.artists_guessed(clicked.level_id) == 0) {
                    Intent intObj = new Intent(levelsList.this, GamePage.class);
                    intObj.putExtra("level_id", clicked.level_id);
                    intObj.putExtra("artist_id", 0);
                    startActivity(intObj);
                }
                else {
                    Intent intObj = new Intent(levelsList.this, SubLevelsShow.class);
                    intObj.putExtra("level_id", clicked.level_id);
                    startActivity(intObj);
                }
            }
            });


            btn.setLayoutParams(params);
            levels_list.addView(btn);



        }
        // Passes the summed level sizes to Core before the header percentage is shown.
        core.set_all_levels_count(all_levels_count);
        perc= (TextView)findViewById(R.id.perc);
        // Progress TextView
        Log.e("All Gueessed",String.valueOf(core.get_all_guessed()));

        // Multiplying by 1f forces float division; integer division would give 0 for any partial
        // progress. For example, 45 guessed of 120 gives 0.375 × 100 = 37.5, which rounds to 38.
        // With no levels, 0/0f is NaN and Math.round(NaN) is 0, so the header shows "0%".
        int percent = Math.round((guessed_count/(all_levels_count*1f))*100);
        String perc_text = String.valueOf(percent)+"%";
        perc.setText(perc_text);


        // A new task is started on each resume, because an AsyncTask instance can execute only
        // once. Its buttons are added below the level rows.
        // A task left running by an earlier resume is cancelled, so that its buttons are not added
        // after this clear as well.
        if (parseTask != null) {
            // A cancelled task gets onCancelled instead of onPostExecute, so it adds no buttons.
            parseTask.cancel(true);
        }
        parseTask = new ParseTask();
        parseTask.execute();
    }

    /**
     * Reads the raw resource one byte at a time into memory and returns it as a string. If an
     * IOException occurs, the bytes read before it are still returned.
     */
    private String readDeclare(){
        InputStream inputStream = getResources().openRawResource(R.raw.declare);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int i;
        try {
            i = inputStream.read();
            while (i != -1)
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // ByteArrayOutputStream.toString decodes with the platform default charset.
        return  byteArrayOutputStream.toString();
    }
    @Override
    public void onBackPressed(){
        // Starts MainActivity and finishes this one, so it does not stay in the back stack.
        Intent intObj = new Intent(this, MainActivity.class);
        startActivity(intObj);
        finish();

    }
    /**
     * Fetches the games catalog over HTTP off the main thread, then builds one button per catalog
     * entry on the main thread in onPostExecute.
     */
    private class ParseTask extends AsyncTask<Void, Void, String> {

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        /**
         * Starting as an empty string means a failed download returns "" rather than null.
         */
        String resultJson = "";

        @Override
        protected String doInBackground(Void... params) {

            // получаем данные с внешнего ресурса
            try{
                // The delimiter string is part of the file name, so each delimiter value fetches
                // its own catalog file.
                URL url = new URL("https://www.catalog.example/melomania/melomania"+getString(R.string.delimiter)+".json");

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // readLine drops the line breaks, so the catalog lines are joined into one string;
                // this does not change the meaning of JSON.
                while ((line = reader.readLine()) != null)  {
                    buffer.append(line);
                }

                resultJson = buffer.toString();

            } catch (Exception e){
                e.printStackTrace();
            } finally {
                // Disconnecting closes the response stream under the reader too, on success and on
                // error.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return resultJson;
        }
        @Override
        protected void onPostExecute(String strJson) {
            super.onPostExecute(strJson);

            Log.d("LOG_TAG", strJson);
            final Gson gson       = new Gson();
            // Gson returns null for an empty string, so a failed download leaves games null and
            // adds no buttons.
            if(strJson != null){
                try {
                    games = gson.fromJson(strJson, Games.class);

                }
                catch(JsonSyntaxException jse){
                    // Malformed JSON adds no buttons and leaves the games field unchanged.
                    return;
                }
                if(games != null) {
                    LinearLayout levels_list = (LinearLayout) findViewById(R.id.levels_list);
                    // These buttons are appended after the level rows already in the same
                    // container.
                    for (final GameObject g : games.games) {

                        if (g.published) {
                    // A published entry whose id matches this app's package gets no button. Other
                    // published entries link to their store page.
                    if (!(g.id.equals(getPackageName()))) {
                        Button bt = new Button(context);
                        // The "%m_name%" placeholder in the catalog name is replaced with the
                        // app_main_name string; the change is made on the entry itself.
                        g.name = g.name.replace("%m_name%",getString(R.string.app_main_name));
                        bt.setText(g.name);
                        bt.setTag(g);
                        bt.setBackgroundResource(R.drawable.level_selector);
                        bt.setOnClickListener(new View.OnClickListener() {
                                                  @Override
                                                  public void onClick(View view) {
                                                      GameObject game = (GameObject) view.getTag();
                                                          try {
                                                             startActivity(new Intent(Intent.ACTION_VIEW,
                                                                   Uri.parse("market://details?id=" + game.id)));
                                                          } catch (ActivityNotFoundException anfe) {
                                                              startActivity(new Intent(Intent.ACTION_VIEW,
                                                                      Uri.parse("https://play.google.com/store/apps/details?id="+game.id)));
                                                          }
                                                  }
                                              }
                        );

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                        // Same height and margins as the level rows, so catalog buttons line up
                        // with them.
                        params.height =  getResources().getDimensionPixelOffset(R.dimen.level_button_height);
                        params.setMargins(10,20,10,20);

                        bt.setLayoutParams(params);
                        levels_list.addView(bt);
                            }
                        }
                        else {
                            // An unpublished entry still gets a button, but tapping it only shows
                            // the willbeavail toast.
                            Button bt = new Button(context);
                            g.name = g.name.replace("%m_name%",getString(R.string.app_main_name));
                            bt.setText(g.name);
                            bt.setTag(g);
                            bt.setBackgroundResource(R.drawable.level_selector);
                            bt.setOnClickListener(new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {

                                                          Toast toast = Toast.makeText(getApplicationContext(),
                                                                  getResources().getString(R.string.willbeavail), Toast.LENGTH_SHORT);
                                                          toast.show();
                                                      }
                                                  }
                            );

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                            params.height =  getResources().getDimensionPixelOffset(R.dimen.level_button_height);
                            params.setMargins(10,20,10,20);

                            bt.setLayoutParams(params);
                            levels_list.addView(bt);
                        }

                    }
                }
            }

        }
    }

}
