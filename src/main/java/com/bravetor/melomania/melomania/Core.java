/*
 * Keeps game progress and settings as flags and counters in the app's default SharedPreferences,
 * the same store Cash uses for coins. Per-artist keys follow "{level}.{artist}.{kind}{_ru}", and
 * easy-mode variants add an "{easy}" prefix or an easy tag. Most methods build keys from
 * level_ident, so setLevelIdent must run before a level's data is read or written. Each setter
 * opens an editor and commits at once, and marking an artist guessed also raises the per-level and
 * overall counters. It also reads asset text and checks whether an asset exists.
 */
package com.bravetor.melomania.melomania;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Core {

    /**
     * Uppercase letter sets in keyboard row order: 32 Cyrillic letters in ЙЦУКЕН order, without Ё,
     * and 26 Latin letters in QWERTY order.
     */
    public static String keyboard_ru = "ЙЦУКЕНГШЩЗХЪФЫВАПРОЛДЖЭЯЧСМИТЬБЮ";
    public static String keyboard_en = "QWERTYUIOPASDFGHJKLZXCVBNM";

    private SharedPreferences settings;
    /**
     * Level part of every level-scoped key; until setLevelIdent runs, keys are built under
     * "{none}".
     */
    private String level_ident = "none";


    Context appContext;

    public Core(Context context){
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        appContext=context;

    }

    /**
     * Suffix that closes every progress key, so progress stored under a different suffix stays
     * separate.
     */
    String delimiter = "_ru";

    /**
     * Probes by opening the asset; any IOException, including a missing file, yields false, while
     * a successful open yields true.
     */
    public boolean assetExists(Context c, String path)
    {
        boolean exists = true;
        try
        {
            // Only the open matters; the stream is closed straight away without being read.
            InputStream fi = c.getAssets().open(path);
            fi.close();
        }
        catch(FileNotFoundException fnf)  {
            exists = false;
        }
        catch(IOException ioe)    {
            exists = false;
        }
        return exists;
    }

    public boolean how_much_guessed(String level_id) {
        return true;
    }

    public String works(){
        return "Core is working!";
    }


    /**
     * Example: level "3" and artist "ABC" store true under "{3}.{ABC}.{texthint}{_ru}", the exact
     * key text_hint_shown reads.
     */
    public void set_text_hint_shown(String art){
        String checker = "{"+level_ident+"}.{"+art+"}.{texthint}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(checker, true);
        editor.commit();
    }

    /**
     * Easy-mode keys put "{easy}" before the level part, e.g.
     * "{easy}{3}.{ABC}.{wronganswer}{_ru}", so they never collide with normal-mode flags for the
     * same artist.
     */
    public void easy_set_wrong_answer_hint_is_used(String art){
        String checker = "{easy}{"+level_ident+"}.{"+art+"}.{wronganswer}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(checker, true);
        editor.commit();
    }


    public void easy_set_text_hint_shown(String art){
        String checker = "{easy}{"+level_ident+"}.{"+art+"}.{texthint}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(checker, true);
        editor.commit();
    }


    /**
     * Every hint flag reads as false until its setter has run for the current level and artist.
     */
    public boolean text_hint_shown(String art){
        String checker = "{"+level_ident+"}.{"+art+"}.{texthint}{"+delimiter+"}";
        return settings.getBoolean(checker, false);
    }

    public boolean easy_text_hint_shown(String art){
        String checker = "{easy}{"+level_ident+"}.{"+art+"}.{texthint}{"+delimiter+"}";
        return settings.getBoolean(checker, false);
    }


    public boolean easy_wrong_answer_hint_is_used(String art){
        String checker = "{easy}{"+level_ident+"}.{"+art+"}.{wronganswer}{"+delimiter+"}";
        return settings.getBoolean(checker, false);
    }
    /**
     * Sound effects count as enabled until change_sfx(false) is stored.
     */
    public boolean sfx_enabled(){
        return settings.getBoolean("sfx_enab",true);
    }
    public void change_sfx(boolean enabled){
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("sfx_enab", enabled);
        editor.commit();
    }

    public String getLevelIdent(){
        return level_ident;
    }
    /**
     * Changes the level for every key built afterwards; call it before reading or writing that
     * level's artists or counters.
     */
    public void setLevelIdent(String levelident){
        level_ident = levelident;
    }
    /**
     * Sets the same field as setLevelIdent; easy mode is told apart only by key prefixes and tags,
     * not by a separate level value.
     */
    public void easy_setLevelIdent(String levelident){
        level_ident = levelident;
    }


    /**
     * True when the string holds any character outside the Cyrillic class, including spaces and
     * digits. An empty string matches, so it returns false. Ё and ё lie outside the а-я ranges, so
     * both are listed.
     */
    public boolean is_latin(String what){
        Pattern p = Pattern.compile("[а-яА-ЯёЁ]*");
        Matcher m = p.matcher(what);
        return !m.matches();
    }

    /**
     * Returns the whole asset as one string, or "" if opening or reading throws; the bytes are
     * decoded with the platform default charset.
     */
    public String readDeclareFile(String filename) {

        String text = "";
        try {
            InputStream is = appContext.getAssets().open(filename);
            // The buffer is sized from available() and filled by a single read(), so the result
            // relies on both covering the full asset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Third-track unlock flag for the current level and artist, false until set_third_track_avail
     * stores it; easy mode uses its own prefixed key.
     */
    public boolean third_track_is_avail(String art) {
        String checker = "{" + level_ident + "}.{" + art + "}.{third}{" + delimiter + "}";
        return settings.getBoolean(checker, false);
    }

    public boolean easy_third_track_is_avail(String art) {
        String checker = "{easy}{" + level_ident + "}.{" + art + "}.{third}{" + delimiter + "}";
        return settings.getBoolean(checker, false);
    }

    public void easy_set_third_track_avail(String art){
        String checker = "{easy}{"+level_ident+"}.{"+art+"}.{third}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(checker, true);
        editor.commit();
    }

    public void set_third_track_avail(String art){
        String checker = "{"+level_ident+"}.{"+art+"}.{third}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(checker, true);
        editor.commit();
    }
    /**
     * Sets the {fst} flag that first_symb_hint_is_used reads.
     */
    public void set_first_symbol_shown(String art){
        String checker = "{"+level_ident+"}.{"+art+"}.{fst}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(checker, true);
        editor.commit();
    }

    /**
     * True until first_run_was stores false under the same key.
     */
    public boolean first_run(){
        return settings.getBoolean("melomania_first_run",true);
    }

    public boolean ad_showing(){
        // Ads show by default until ads_hide or set_ad_disable(true) stores false.
        return settings.getBoolean("melomania_show_ad",true);
    }
    public void ads_hide() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("melomania_show_ad", false);
        editor.commit();
    }

    /**
     * Rating points start at 0 when nothing is stored.
     */
    public int getRatePoints(){
       int count = settings.getInt("rate_points",0);
        return count;
    }

    /**
     * Adds to the stored total; e.g. starting from 0, two calls of addRatePoints(2) leave 4.
     */
    public void addRatePoints(int how_much){
        int rp = getRatePoints();
        rp+=how_much;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("rate_points",rp);
        editor.commit();
    }

    public void write_android_id(String androidId){
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("android_uniq_id",androidId);
        editor.commit();
    }
    public String get_android_id(){
        String id = settings.getString("android_uniq_id","");
        return id;
    }

    /**
     * After this call first_run returns false until clearProgress wipes the key.
     */
    public void first_run_was(){
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("melomania_first_run",false);
        editor.commit();
    }






    /**
     * Each hint check here reads a per-level, per-artist flag whose kind tag (fst, extra, correct)
     * matches the setter that writes it.
     */
    public boolean first_symb_hint_is_used(String art){
        String checker = "{"+level_ident+"}.{"+art+"}.{fst}{"+delimiter+"}";
        return settings.getBoolean(checker, false);
    }
    public boolean extra_symb_hint_is_used(String art){
        String checker = "{"+level_ident+"}.{"+art+"}.{extra}{"+delimiter+"}";
        return settings.getBoolean(checker, false);
    }

    public boolean show_correct_answer_hint_is_used(String art){
        String checker = "{"+level_ident+"}.{"+art+"}.{correct}{"+delimiter+"}";
        return settings.getBoolean(checker, false);
    }
    public boolean easy_show_correct_answer_hint_is_used(String art){
        String checker = "{easy}{"+level_ident+"}.{"+art+"}.{correct}{"+delimiter+"}";
        return settings.getBoolean(checker, false);
    }

    public void set_hint_correct_answer_shown(String art){
        String checker = "{"+level_ident+"}.{"+art+"}.{correct}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(checker, true);
        editor.commit();
    }

    public void easy_set_hint_correct_answer_shown(String art){
        String checker = "{easy}{"+level_ident+"}.{"+art+"}.{correct}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(checker, true);
        editor.commit();
    }




    public void set_extra_symb_removed(String art){
        String checker = "{"+level_ident+"}.{"+art+"}.{extra}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(checker, true);
        editor.commit();
    }


    /**
     * Joins the three words with no separator, giving the artist part of the guessed keys; a null
     * word is concatenated as the text "null".
     */
    public String makeArtistWord(Artist wrk){
        return (wrk.word1+wrk.word2+wrk.word3);
    }

    /**
     * Example: "THE", "BEST" and "" give "THE BEST " with a trailing space, since an empty part
     * still gets its separator.
     */
    public String makeArtistWordSpace(Artist wrk){
        return (wrk.word1+" "+wrk.word2+" "+wrk.word3);
    }

    /**
     * Uses the current level_ident; the overload below checks any level by its identifier.
     */
    public boolean level_is_fully_guessed(){
        String checker = "{"+level_ident+"}.{fg}{"+delimiter+"}";
        return settings.getBoolean(checker,false);
    }

    public boolean level_is_fully_guessed(String level_identer){
        String checker = "{"+level_identer+"}.{fg}{"+delimiter+"}";
        return settings.getBoolean(checker,false);
    }

    public void set_level_is_fully_guessed(){
        String checker = "{"+level_ident+"}.{fg}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(checker, true);
        editor.commit();
    }

    /**
     * Easy completion is stored under an {easy_fg} tag with no {easy} prefix, so
     * level_is_fully_guessed, which reads {fg}, does not see it.
     */
    public void easy_set_level_is_fully_guessed(){
        String checker = "{"+level_ident+"}.{easy_fg}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(checker, true);
        editor.commit();
    }

    /**
     * The level count is keyed only by suffix, not per level; get_all_levels_count returns 0 until
     * this has run.
     */
    public void set_all_levels_count(int count){
        String checker = "{all_levels_count}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(checker, count);
        editor.commit();
    }

    public void easy_set_all_levels_count(int count){
        String checker = "{easy_all_levels_count}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(checker, count);
        editor.commit();
    }

    public int get_all_levels_count(){
        String checker = "{all_levels_count}{"+delimiter+"}";
        return settings.getInt(checker,0);
    }


    /**
     * Uses an {easy_guessed} tag instead of the {easy} prefix that the easy hint flags use.
     */
    public boolean easy_artist_is_guessed(String art_name) {
        String checker = "{" + level_ident + "}.{" + art_name + "}.{easy_guessed}{" + delimiter + "}";
        return settings.getBoolean(checker, false);
    }


    /**
     * art_name must be the joined form from makeArtistWord to match the key that
     * artist_is_guessed(Artist) reads.
     */
    public boolean artist_is_guessed(String art_name){
        String checker = "{"+level_ident+"}.{"+art_name+"}.{guessed}{"+delimiter+"}";
        return settings.getBoolean(checker, false);
    }


    /**
     * Each call raises the counters again even if the flag was already true, so callers check
     * artist_is_guessed first to avoid counting an artist twice.
     */
    public void set_artist_guessed(String art_name){
        String checker = "{"+level_ident+"}.{"+art_name+"}.{guessed}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(checker, true);
        editor.commit();
        // The flag and the counters go out in separate commits, so the flag is written before the
        // counts change.
        increment_guessed_artists();
    }

    public void easy_set_artist_guessed(String art_name){
        String checker = "{"+level_ident+"}.{"+art_name+"}.{easy_guessed}{"+delimiter+"}";
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(checker, true);
        editor.commit();
        easy_increment_guessed_artists();
    }


    /**
     * Builds the same key as the String overload from word1+word2+word3; a null artist reports
     * false without reading preferences.
     */
    public boolean artist_is_guessed(Artist art){
        boolean result = false;
        if (art!=null){
        String checker = "{"+level_ident+"}.{"+art.word1+art.word2+art.word3+"}.{guessed}{"+delimiter+"}";
        result = settings.getBoolean(checker, false);
        }
        return result;

    }

    public boolean easy_artist_is_guessed(Artist art){
        boolean result = false;
        if (art!=null){
            String checker = "{"+level_ident+"}.{"+art.word1+art.word2+art.word3+"}.{easy_guessed}{"+delimiter+"}";
            result = settings.getBoolean(checker, false);
        }
        return result;

    }

    /**
     * Exact match only: with 10 artists, a count of 10 gives true, while 9 or 11 give false.
     */
    public boolean level_guessed(int artists_count) {
        int guessed = artists_guessed();
        if (guessed == artists_count) {
            return true;
        } else {
            return false;
        }
    }


    public boolean easy_level_guessed(int artists_count) {
        int guessed = easy_artists_guessed();
        if (guessed == artists_count) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Guessed count for the current level, 0 when unset; the overloads below take an explicit
     * level identifier instead.
     */
    public int artists_guessed(){
        String checker = "{"+level_ident+"}.{count_guessed}{"+delimiter+"}";
        return settings.getInt(checker,0);
    }
    public int easy_artists_guessed(){
        String checker = "{"+level_ident+"}.{easy_count_guessed}{"+delimiter+"}";
        return settings.getInt(checker,0);
    }

    public int artists_guessed(String level_identer){
        String checker = "{"+level_identer+"}.{count_guessed}{"+delimiter+"}";
        return settings.getInt(checker,0);
    }

    public int easy_artists_guessed(String level_identer){
        String checker = "{"+level_identer+"}.{easy_count_guessed}{"+delimiter+"}";
        return settings.getInt(checker,0);
    }

    /**
     * Ignores level_ident and reads the count for the given identifier.
     */
    public float get_percentage_artists_guessed(String level_identer,int level_count){
        String checker = "{"+level_identer+"}.{count_guessed}{"+delimiter+"}";
        int guessed = settings.getInt(checker,0);
        // Float division: 3 of 12 gives 25.0; a level_count of 0 gives NaN when none are guessed
        // and Infinity otherwise, with no exception.
        float perc = guessed / ( level_count * 1f) * 100;
        return perc;
    }

    public float easy_get_percentage_artists_guessed(String level_identer,int level_count){
        String checker = "{"+level_identer+"}.{easy_count_guessed}{"+delimiter+"}";
        int guessed = settings.getInt(checker,0);
        float perc = guessed / ( level_count * 1f) * 100;
        return perc;
    }


    /**
     * Raises the current level's count and the overall {guessed_count} total, both defaulting to
     * 0, and writes both in one commit.
     */
    public void increment_guessed_artists(){
        String checker = "{"+level_ident+"}.{count_guessed}{"+delimiter+"}";
        int guessed = settings.getInt(checker,0);
        guessed++;

        String checker2 = "{guessed_count}{"+delimiter+"}";
        int guessedTotal = settings.getInt(checker2,0);
        guessedTotal++;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(checker, guessed);
        editor.putInt(checker2, guessedTotal);
        editor.commit();

    }


    /**
     * Stores the inverse: set_ad_disable(true) writes false to the key that ad_showing reads.
     */
    public void set_ad_disable(boolean what)
        {

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("melomania_show_ad", !what);
        editor.commit();

    }

    /**
     * Purchase flags for two products, false until their setters store true.
     */
    public boolean second_sku(){
        return settings.getBoolean("second_sku", false);
    }

    public boolean first_sku(){
        return (settings.getBoolean("first_sku", false));
    }

    public void set_first_sku(boolean what){
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("first_sku", what);
        editor.commit();
    }

    public void set_second_sku(boolean what){
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("second_sku", what);
        editor.commit();
    }

    /**
     * Needed because is_easy defaults to true; this tells an explicit easy choice apart from no
     * choice yet.
     */
    public boolean diff_is_set(){
        return settings.contains("{easy_dif}");
    }


    public boolean is_easy() {
        String checker = "{easy_dif}";
        return settings.getBoolean(checker, true);
    }

    /**
     * Has the same effect as storing is_easy directly under "{easy_dif}".
     */
    public void set_difficulty(boolean is_easy){
        SharedPreferences.Editor editor = settings.edit();
        if (is_easy){
            editor.putBoolean("{easy_dif}", true);
        } else {
            editor.putBoolean("{easy_dif}", false);
        }
        editor.commit();

    }

    /**
     * Mirrors increment_guessed_artists on the same two keys; counts are not clamped, so
     * decrementing an unset counter stores -1 in both.
     */
    public void decrement_guessed_artists(){
        String checker = "{"+level_ident+"}.{count_guessed}{"+delimiter+"}";
        int guessed = settings.getInt(checker,0);
        guessed--;

        String checker2 = "{guessed_count}{"+delimiter+"}";
        int guessedTotal = settings.getInt(checker2,0);
        guessedTotal--;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(checker, guessed);
        editor.putInt(checker2, guessedTotal);
        editor.commit();

    }

    /**
     * Easy-mode counterpart using {easy_count_guessed} per level and {easy_guessed_count} overall,
     * committed together.
     */
    public void easy_increment_guessed_artists(){
        String checker = "{"+level_ident+"}.{easy_count_guessed}{"+delimiter+"}";
        int guessed = settings.getInt(checker, 0);
        guessed++;

        String checker2 = "{easy_guessed_count}{" + delimiter + "}";
        int guessedTotal = settings.getInt(checker2, 0);
        guessedTotal++;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(checker, guessed);
        editor.putInt(checker2, guessedTotal);
        editor.commit();

    }

    public void easy_decrement_guessed_artists(){
        String checker = "{"+level_ident+"}.{easy_count_guessed}{"+delimiter+"}";
        int guessed = settings.getInt(checker,0);
        guessed--;

        String checker2 = "{easy_guessed_count}{"+delimiter+"}";
        int guessedTotal = settings.getInt(checker2,0);
        guessedTotal--;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(checker, guessed);
        editor.putInt(checker2, guessedTotal);
        editor.commit();

    }

    /**
     * Overall total across levels, kept by the increment and decrement methods.
     */
    public int get_all_guessed(){
        String checker = "{guessed_count}{"+delimiter+"}";
        return settings.getInt(checker,0);
    }

    public int easy_get_all_guessed(){
        String checker = "{easy_guessed_count}{" + delimiter + "}";
        return settings.getInt(checker, 0);
    }

    /**
     * Clears every key in the default preferences, not only progress: coins, sound, ad, purchase,
     * difficulty and first-run values all return to their read defaults.
     */
    public void clearProgress(){
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Runs update1, the only update step here.
     */
    public void updater(){
        update1();
    }
    /**
     * Acts only while the {update1} flag is not true, and then removes the entry whose key is the
     * single character "{" if it exists.
     */
    public void update1(){
        String checker = "{update1}";
        if (!settings.getBoolean(checker, false)) {
            String tmp = "{";
            if (settings.contains(tmp)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.remove(tmp);
                editor.commit();

            }
        }

    }

}
