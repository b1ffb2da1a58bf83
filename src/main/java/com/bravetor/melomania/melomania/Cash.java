/*
 * Tracks the player's coin balance and holds fixed hint prices and win rewards as static fields.
 * The balance is read once from the default SharedPreferences key "coins", or 100 when absent, and
 * addCoins and remCoins change it and commit it straight back.
 */
package com.bravetor.melomania.melomania;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Cash {

    Context context;

    SharedPreferences sharedPreferences;
    /**
     * Cached copy of the stored balance. Changes made through another Cash instance or by
     * Core.clearProgress are not seen here, and the next add or remove writes this copy back.
     */
    int coins_count;

    public static int hint_remove_extra_symbols = 50;
    public static int hint_show_first_symbol = 20;
    public static int hint_show_correct_answer = 200;
    public static int hint_unlock_third_track = 15;
    public static int hint_text_show = 40;

    public static int win_level = 50;
    public static int easy_win_level = 35;

    public static int easy_hint_show_correct_answer = 200;
    public static int easy_hint_unlock_third_track = 10;
    public static int easy_hint_text_show = 20;
    public static int easy_hint_wrong_answer = 15;
    public static int coins_for_day=100;

    public Cash(Context context){

        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        coins_count = sharedPreferences.getInt("coins",100);
    }

    public int getCoinsCount(){
        return coins_count;
    }

    public void addCoins(int how_much){
        coins_count+=how_much;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("coins",coins_count);
        editor.commit();
    }
    public void remCoins(int how_much){
        coins_count-=how_much;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("coins",coins_count);
        editor.commit();
    }

}
