/*
 * Checks the ads and the Pro upsell through counters in the default shared preferences and the
 * activity's private interstitial ad. Interstitial ads are counted in "number_of_viewed_ads", the
 * 'Unlock PRO' screen appears at most once a day, and a purchase reaching
 * ItemViewActivity.billingManager adds the pack and removes the ad. The static
 * Init.isOpenedBuyProScreen must be reset before each test, or the screen stays suppressed.
 */
package com.obmera.itemswipe;

import static com.obmera.itemswipe.BrowseTest.start;
import static com.obmera.itemswipe.FavoritesAndDialogsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MonetizationTest {

    /**
     * The application's default preferences are the same store the activities read, so the tests
     * can seed and check counters here.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void newRunOfTheApp() {
        // The flag is static and carries over from a test that already opened the screen, which
        // would stop it opening again.
        Init.isOpenedBuyProScreen = false;
    }

    /**
     * The field is private, so it is read by reflection; it is null when the activity creates no
     * ad.
     */
    private static InterstitialAd ad(ItemViewActivity activity) throws Exception {
        Field field = ItemViewActivity.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        return (InterstitialAd) field.get(activity);
    }

    private static String started(ItemViewActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void adEveryTenthRecordAndBuyProEveryTenthAd() throws Exception {
        preferences.edit().putInt("number_of_viewed_ads", 9).apply();
        ItemViewActivity activity = start(null);
        // loadAd marks the ad loaded only once an ad unit id has been set, so true means the
        // activity set one up.
        assertTrue(ad(activity).isLoaded());

        // The seeded 9 rises to 10 after nine records; show() clears the loaded state, so false
        // means the ad was shown, and no screen opened.
        view(activity, 9);
        assertEquals(10, preferences.getInt("number_of_viewed_ads", 0));
        assertFalse(ad(activity).isLoaded());
        assertNull(started(activity));

        // One more record raises the counter to 11 and opens BuyProScreen.
        view(activity, 1);
        assertEquals(BuyProScreen.class.getName(), started(activity));
        assertEquals(11, preferences.getInt("number_of_viewed_ads", 0));

        // loaded again 8 records before the 20th, shown at it
        view(activity, 1);
        assertTrue(ad(activity).isLoaded());
        view(activity, 8);
        assertEquals(12, preferences.getInt("number_of_viewed_ads", 0));
    }

    @Test
    public void unlockProScreenOncePerDayAndAnUnpaidPurchase() {
        // Started without start(), the first launch of the day opens BuyProScreen and stores today
        // as a ddMMyyyy number; parsing it as an int drops a leading zero of the day on both
        // sides.
        ActivityController<ItemViewActivity> controller = Robolectric.buildActivity(ItemViewActivity.class).setup();
        Intent screen = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BuyProScreen.class.getName(), screen.getComponent().getClassName());
        assertEquals(Integer.parseInt(new SimpleDateFormat("ddMMyyyy").format(new Date())),
                preferences.getInt("last_day_shown_buy_now_screen_int", 0));
        // The static flag is reset as if for a new run, but the stored day still matches today, so
        // the second start opens nothing.
        Init.isOpenedBuyProScreen = false;
        assertNull(started(start(null)));

        BuyProScreen closed = Robolectric.buildActivity(BuyProScreen.class, screen).setup().get();
        // Closing finishes the screen without counting a buy click.
        closed.findViewById(R.id.button_close).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(0, preferences.getInt("clicked_buy_now", 0));

        BuyProScreen buy = Robolectric.buildActivity(BuyProScreen.class, screen).setup().get();
        buy.findViewById(R.id.button_buy_now).performClick();
        assertTrue(buy.isFinishing());
        // The buy click starts a billing flow that reports USER_CANCELED with no purchases, so
        // after resume the purchase flags stay false. The data still has 6 records.
        controller.pause().resume();
        assertEquals(2, preferences.getInt("clicked_buy_now", 0));
        assertFalse(preferences.getBoolean("PURCHASED." + Init.SKU_PRO, false));
        assertFalse(preferences.getBoolean("purchased_now", false));
        assertEquals(6, controller.get().csvParser.getSize());
    }

    @Test
    public void proPurchaseAddsThePackAndEndsTheAds() throws Exception {
        ActivityController<ItemViewActivity> controller = Robolectric.buildActivity(ItemViewActivity.class).setup();
        // Sending the listener an OK result for the Pro purchase is what stores the purchase flag.
        ItemViewActivity.billingManager.onPurchasesUpdated(BillingClient.OK,
                Collections.singletonList(new Purchase(Init.SKU_PRO)));
        assertTrue(preferences.getBoolean("PURCHASED." + Init.SKU_PRO, false));

        Init.isOpenedBuyProScreen = false;
        // Clearing the shown-day key, the static flag and any started intents left over means a
        // BuyProScreen opened after resuming would still be caught.
        preferences.edit().remove("last_day_shown_buy_now_screen_int").apply();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        controller.pause().resume();
        // onResume recreates the activity; the controller follows the new one
        shadowOf(Looper.getMainLooper()).idle();
        // purchased_now has been cleared again by the time the new activity is running.
        assertFalse(preferences.getBoolean("purchased_now", false));
        ItemViewActivity activity = controller.get();
        // 8 records: the 6 shown earlier plus 2 from the pack.
        assertEquals(8, activity.csvParser.getSize());
        assertNull(ad(activity));
        assertNull(started(activity));
        // With Pro bought, eleven records leave the ad counter at 0 and open no screen.
        view(activity, 11);
        assertEquals(0, preferences.getInt("number_of_viewed_ads", 0));
        assertNull(started(activity));
    }
}
