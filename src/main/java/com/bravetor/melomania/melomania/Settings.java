/*
 * Settings screen with a difficulty switch and a progress reset. The toggle and the label both
 * flip the difficulty stored through core, and each keeps the other in step, with checked meaning
 * hard. Easy is shown when no difficulty has been stored. clearProgress takes a View, which is the
 * click-handler signature, so it can be bound to a button. Back always opens MainActivity and
 * finishes this screen.
 */
package com.bravetor.melomania.melomania;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class Settings extends AppCompatActivity {
    Core core;
    TextView text_dif;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);
        core = new Core(this);
        final ToggleButton toggleButton =
                (ToggleButton) findViewById(R.id.toggleButton);
        text_dif = (TextView) findViewById(R.id.diffic_declare);
        // The toggle is checked in hard mode, as its listener below stores it.
        if(core.is_easy() || !core.diff_is_set()){
            toggleButton.setChecked(false);
            text_dif.setText(getString(R.string.dif_easy_declare));
        } else {
            toggleButton.setChecked(true);
            text_dif.setText(getString(R.string.dif_hard_declare));
        }
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // set_difficulty(false) stores hard and true stores easy, matching what is_easy
                // reads back.
                if (isChecked) {
                    text_dif.setText(getString(R.string.dif_hard_declare));
                    core.set_difficulty(false);
                } else {
                    text_dif.setText(getString(R.string.dif_easy_declare));
                    core.set_difficulty(true);
                }
            }
        });
        // Tapping the label flips the stored difficulty. setChecked then changes the toggle, which
        // fires its listener and writes the same value a second time.
        text_dif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(core.is_easy()){
                    text_dif.setText(getString(R.string.dif_hard_declare));
                    core.set_difficulty(false);
                    toggleButton.setChecked(true);
                } else {
                    text_dif.setText(getString(R.string.dif_easy_declare));
                    core.set_difficulty(true);
                    toggleButton.setChecked(false);
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Opens MainActivity explicitly and finishes, instead of returning to whatever screen was
        // below.
        Intent intObj = new Intent(this, MainActivity.class);
        startActivity(intObj);
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Clears progress through core and confirms it with a long toast.
     */
    public void clearProgress(View view) {
        core.clearProgress();
        Toast toast = Toast.makeText(this,
                getString(R.string.progress_cleared), Toast.LENGTH_LONG);
        toast.show();
    }

}
