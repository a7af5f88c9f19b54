package com.obmera.itemswipe;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The main screen: a button for each view of the records, and one to rate the app.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void onButtonClick(View view) {
        Intent intent = new Intent(this, ItemViewActivity.class);
        int id = view.getId();
        if (id == R.id.button_favorites) {
            intent.putExtra("Favorites", true);
        } else if (id == R.id.button_categories) {
            intent = new Intent(this, CategoriesActivity.class);
        } else if (id == R.id.button_search) {
            intent.putExtra("SearchDialog", true);
        } else if (id == R.id.button_items_pack) {
            // The pack holds PRO records only, so without PRO it would be empty
            if (Monetization.isPro(this))
                intent.putExtra("items_pack", true);
            else
                intent = new Intent(this, BuyProScreen.class);
        } else if (id == R.id.button_rate) {
            // The rating dialog of ItemViewActivity is not shown once the app was rated from here
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is_clicked_rate_menu_button", true).apply();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Init.LINK_ADDITION + getPackageName()));
        }
        startActivity(intent);
    }
}
