/*
 * Presses each button on MainActivity under Robolectric and checks which activity and extras each
 * press starts. The items pack button is pressed twice: first without the Pro purchase flag in the
 * default shared preferences, then with it. The rate button is checked for the store intent it
 * starts and for the preference flag it sets.
 */
package com.obmera.itemswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * getNextStartedActivity removes and returns the oldest intent not read yet, so each press
     * must start exactly one activity. Otherwise later assertions read an earlier press's intent,
     * or get null.
     */
    private Intent click(MainActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachButtonOpensItsView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent all = click(activity, R.id.button_all);
        assertEquals(ItemViewActivity.class.getName(), all.getComponent().getClassName());
        // The plain view passes no extras, so either a null bundle or an empty one counts as a
        // pass.
        assertTrue(all.getExtras() == null || all.getExtras().isEmpty());

        assertTrue(click(activity, R.id.button_favorites).getBooleanExtra("Favorites", false));
        assertEquals(CategoriesActivity.class.getName(), click(activity, R.id.button_categories).getComponent().getClassName());
        Intent search = click(activity, R.id.button_search);
        assertEquals(ItemViewActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("SearchDialog", false));

        // Without PRO the items pack would be empty: the 'Unlock PRO' screen opens instead
        assertEquals(BuyProScreen.class.getName(), click(activity, R.id.button_items_pack).getComponent().getClassName());
        // apply() updates the in-memory preferences at once, so the next press already sees the
        // purchase.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("PURCHASED." + Init.SKU_PRO, true).apply();
        Intent pack = click(activity, R.id.button_items_pack);
        assertEquals(ItemViewActivity.class.getName(), pack.getComponent().getClassName());
        assertTrue(pack.getBooleanExtra("items_pack", false));

        // The flag is false before the press and true after it, which shows the rate button itself
        // sets it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_clicked_rate_menu_button", false));
        Intent rate = click(activity, R.id.button_rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Init.LINK_ADDITION + "com.obmera.itemswipe", rate.getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_clicked_rate_menu_button", false));
    }
}
