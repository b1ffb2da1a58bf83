package com.bravetor.melomania.melomania;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The launcher screen: Play opens the level list of the chosen difficulty, Settings and Shop open
 * their screens.
 */
public class MainActivity extends AppCompatActivity {
    Core core;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        core = new Core(this);
        core.updater();
    }

    public void play(View view) {
        startActivity(new Intent(this, core.is_easy() ? easy_levelsList.class : levelsList.class));
    }

    public void settings(View view) {
        startActivity(new Intent(this, Settings.class));
    }

    public void shop(View view) {
        startActivity(new Intent(this, InApp.class));
    }
}
