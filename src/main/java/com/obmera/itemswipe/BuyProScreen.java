/*
 * Shows the screen offering PRO. The buy button only records the "clicked_buy_now" flag and
 * closes, and the close button just finishes. Neither button starts a billing flow here, so the
 * screen beneath must read the flag for anything to happen.
 */
package com.obmera.itemswipe;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The 'Unlock PRO' screen. Its buy button leaves "clicked_buy_now" at 1, and ItemViewActivity's
 * onResume then starts the purchase.
 */
public class BuyProScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_pro_screen);

        findViewById(R.id.button_buy_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() writes the file in the background, but the in-memory preferences hold 1
                // at once, so the screen that resumes next already sees the flag.
                PreferenceManager.getDefaultSharedPreferences(BuyProScreen.this).edit().putInt("clicked_buy_now", 1).apply();
                finish();
            }
        });
        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
