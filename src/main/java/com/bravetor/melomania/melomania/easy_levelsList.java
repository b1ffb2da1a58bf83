/*
 * Lists the bundled levels with each one's guessed percentage, shows an overall percentage, then
 * appends buttons for other games fetched as JSON from a web server. onResume rebuilds everything
 * each time the screen returns: it reads the raw declare resource, parses it into Leveler entries,
 * builds one row per level, passes the summed count to Core and starts a ParseTask. ParseTask
 * downloads on a background thread, then on the main thread adds a store button for each published
 * game other than this app and a placeholder button for each unpublished one. A level click goes
 * to easy_GamePage when Core counts nothing guessed in it, otherwise to easy_SubLevelsShow.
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

public class easy_levelsList extends AppCompatActivity {
    /**
     * Replaced by each ParseTask that parses its download without a syntax error.
     */
    public Games games;
    /**
     * Reused for every level row in onResume; only the last row built stays referenced.
     */
    public LinearLayout btn;
    public TextView perc;
    Context context;
    Core core;
    /**
     * Task started by the latest resume, kept so the next resume can cancel it.
     */
    ParseTask parseTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_levels_list);

        context = this;




    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unlike the level screen, which reads from assets, the level list comes from a raw
        // resource bundled with the app.
        String levelsJson = readDeclare();
        perc = (TextView) findViewById(R.id.perc);
        // Core is rebuilt on every resume and given the delimiter before any lookup below.
        core = new Core(this);
        core.delimiter = getString(R.string.delimiter);
        Gson gson = new Gson();
        Leveler [] levels = gson.fromJson(levelsJson,Leveler [].class);
        LinearLayout levels_list = (LinearLayout) findViewById(R.id.levels_list);
        levels_list.removeAllViews();
        int all_levels_count = 0;
        int guessed_count = 0;
        for (Leveler level : levels)
        {

            btn = new LinearLayout(this);
            TextView lvl_name = new TextView(this);
            // Same "%" variant handling as the level screen: the last "(*)"-separated part holding
            // the delimiter becomes the name, with the delimiter and "=" removed.
            if (level.level_name.substring(0,1).equals("%"))
            {
                level.level_name = level.level_name.substring(1);
                String[] level_names = level.level_name.split(Pattern.quote("(*)"));
                for (String lvl_nm : level_names )
                {
                    if (lvl_nm.contains(getString(R.string.delimiter)))
                    {
                        level.level_name = lvl_nm.replace(getString(R.string.delimiter)+"=","");
                    }
                }
            }
            lvl_name.setText(level.level_name);
            String level_id = level.level_id;
            TextView lvl_perc = new TextView(this);
            // The percentage is rounded to a whole number before becoming text, so 99.6 gives
            // "100" and the row shows the check mark.
            String perc_value = String.valueOf(Math.round(core.easy_get_percentage_artists_guessed(level_id,level.level_count)));
            // Every level's level_count is summed for the overall percentage below.
            all_levels_count += level.level_count;
            guessed_count += core.easy_artists_guessed(level_id);

            lvl_name.setTextColor(Color.WHITE);
            lvl_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            btn.setBackgroundResource(R.drawable.level_selector);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            params.height = getResources().getDimensionPixelOffset(R.dimen.level_button_height);
            params.setMargins(10, 20, 10, 20);
            // With a weight sum of 10, the name takes 8 parts of the row width and the check mark
            // or percentage the other 2; both are given width 0 so only the weights decide.
            btn.setWeightSum(10);
            LinearLayout.LayoutParams lvl_name_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,8);
            lvl_name_params.setMargins(10,0,0,0);
            lvl_name_params.gravity = Gravity.CENTER_VERTICAL;
            lvl_name.setLayoutParams(lvl_name_params);
            lvl_name.setGravity(Gravity.CENTER_VERTICAL);
            btn.setTag(level);
            btn.addView(lvl_name);
            // Only the exact text "100" gets the check image; any other value gets a "%" suffix,
            // e.g. "45" shows as "45%".
            if (perc_value.equalsIgnoreCase("100"))
            {
                ImageView check = new ImageView(this);
                check.setImageResource(R.drawable.apply);
                LinearLayout.LayoutParams check_params = new LinearLayout.LayoutParams(0,50,2);
                check_params.gravity = Gravity.CENTER_VERTICAL;
                check.setLayoutParams(check_params);
                btn.addView(check);

            }
            else {
                perc_value += "%";
                LinearLayout.LayoutParams lvl_perc_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,2);
                lvl_perc.setLayoutParams(lvl_perc_params);
                lvl_perc.setText(perc_value);
                lvl_perc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                lvl_perc.setTextColor(Color.WHITE);
                lvl_perc.setGravity(Gravity.CENTER_VERTICAL);
                lvl_perc.setTypeface(null, Typeface.BOLD);
                btn.addView(lvl_perc);
            }


            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Leveler clicked = (Leveler) v.getTag();
                    // A level with no guessed artists starts the game at index 0; once any artist
                    // is guessed, the artist overview opens instead.
                    if (core.easy_artists_guessed(clicked.level_id) == 0)
                    {
                        Intent intObj = new Intent(easy_levelsList.this, easy_GamePage.class);
                        intObj.putExtra("level_id", clicked.level_id);
                        intObj.putExtra("artist_id", 0);
                        startActivity(intObj);
                    }
                    else
                    {
                        Intent intObj = new Intent(easy_levelsList.this, easy_SubLevelsShow.class);
                        intObj.putExtra("level_id", clicked.level_id);
                        startActivity(intObj);
                    }

                }
            });


            btn.setLayoutParams(params);

            levels_list.addView(btn);
        }


        // Core receives the total artist count summed over all levels.
        core.easy_set_all_levels_count(all_levels_count);

        perc = (TextView) findViewById(R.id.perc);

        Log.e("All Gueessed", String.valueOf(core.easy_get_all_guessed()));

        // The float divisor makes this a float division: 12 guessed out of 40 gives 0.3, then 30
        // after scaling and rounding. With a zero total it does not throw, and 0 guessed rounds to
        // 0.
        int percentage = Math.round(core.easy_get_all_guessed() / (all_levels_count * 1f) * 100);
        String perc_text = String.valueOf(percentage);

        perc_text += "%";

        perc.setText(perc_text);



        // Started on each resume; its buttons are added after the level buttons already in the
        // list.
        // A task left running by an earlier resume is cancelled, so that its buttons are not added
        // after this clear as well.
        if (parseTask != null) {
            parseTask.cancel(true);
        }
        parseTask = new ParseTask();
        parseTask.execute();
    }

    /**
     * Copies the raw resource byte by byte into memory and decodes it with the default charset,
     * which is UTF-8 on Android. On a read error, the bytes read so far are returned.
     */
    private String readDeclare()
    {
        InputStream inputStream = getResources().openRawResource(R.raw.declare);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int ctr;
        try {
            ctr = inputStream.read();
            while (ctr != -1) {
                byteArrayOutputStream.write(ctr);
                ctr = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toString();
    }
    /**
     * Fetches the games list off the main thread and adds its buttons on the main thread in
     * onPostExecute. An AsyncTask can be executed only once, so each resume creates a new one.
     */
    private class ParseTask extends AsyncTask<Void, Void, String> {

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        /**
         * Stays empty when the request fails, so onPostExecute gets an empty string rather than
         * null.
         */
        String resultJson = "";

        @Override
        protected String doInBackground(Void... params) {
            // получаем данные с внешнего ресурса
            try {
                URL url = new URL("http://www.games.example/melomania/melomania"+ getString(R.string.delimiter)+".json");

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder buffer = new StringBuilder();

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line = "";
                // readLine drops the line breaks and the lines are joined directly; JSON treats
                // line breaks only as whitespace, so the parse is unaffected.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                resultJson = buffer.toString();

            } catch (Exception e) {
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
            Gson gson = new Gson();
            // Gson returns null for an empty string, so a failed download leaves games null and
            // adds no buttons. Malformed JSON ends the method in the catch.
            if (strJson != null) {
                try {
                    games = gson.fromJson(strJson, Games.class);
                } catch (JsonSyntaxException jse) {
                    return;
                }
                if (games != null) {
                    LinearLayout levels_list = (LinearLayout) findViewById(R.id.levels_list);
                    Button bt;
                    for (GameObject g : games.games) {
                        // Published games whose id equals this app's package name are skipped, so
                        // the app never lists itself.
                        if (g.published) {

                            if (!g.id.equals(getPackageName())) {
                                bt = new Button(context);
                                // "%m_name%" in the game name is replaced with the app's main name
                                // before display.
                                g.name = g.name.replace("%m_name%",getString(R.string.app_main_name));
                                bt.setText(g.name);
                                bt.setTag(g);
                                bt.setBackgroundResource(R.drawable.level_selector);
                                bt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        GameObject clicked = (GameObject) v.getTag();
                                        // The market: scheme opens the store app. When no app
                                        // handles it, the store's web page for the same id is
                                        // opened instead.
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=" + clicked.id));
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException anf) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=" + clicked.id));
                                            startActivity(intent);
                                        }
                                    }
                                });

                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                                params.height = getResources().getDimensionPixelOffset(R.dimen.level_button_height);
                                params.setMargins(10, 20, 10, 20);
                                bt.setLayoutParams(params);
                                // The list is not cleared here, so these buttons go after the
                                // level rows built in onResume.
                                levels_list.addView(bt);
                            }
                        } else {
                            // An unpublished game still gets a button, but a tap only shows the
                            // will-be-available toast.
                            bt = new Button(context);
                            g.name = g.name.replace("%m_name%",getString(R.string.app_main_name));
                            bt.setText(g.name);
                            bt.setTag(g);
                            bt.setBackgroundResource(R.drawable.level_selector);
                            bt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.willbeavail), Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            });

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                            params.height = getResources().getDimensionPixelOffset(R.dimen.level_button_height);
                            params.setMargins(10, 20, 10, 20);
                            bt.setLayoutParams(params);
                            levels_list.addView(bt);
                        }
                    }
                }
            }
        }
    }


    /**
     * Back starts MainActivity anew and closes this list.
     */
    @Override
    public void onBackPressed() {
        Intent intObj = new Intent(this, MainActivity.class);

        startActivity(intObj);
        finish();
    }

}
