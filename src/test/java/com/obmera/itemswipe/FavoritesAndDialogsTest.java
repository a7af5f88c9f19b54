/*
 * Robolectric tests for ItemViewActivity's favorites buttons and its search, go-to and rating
 * dialogs. They use BrowseTest.start to launch the screen and idle the main looper after each
 * click, so toasts and dialogs posted by the handlers exist before the checks.
 */
package com.obmera.itemswipe;

import static com.obmera.itemswipe.BrowseTest.start;
import static com.obmera.itemswipe.BrowseTest.subtitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesAndDialogsTest {

    /**
     * Calls the handler with the menu item found by id in the shadow options menu, then runs any
     * work the handler posted.
     */
    static void clickMenu(ItemViewActivity activity, int id) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int visibility(ItemViewActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Position 2 of the unfiltered data is Nosferatu, the record that is marked, unmarked and
     * marked again.
     */
    @Test
    public void favoriteButtonTogglesAndFavoritesAreKept() {
        ActivityController<ItemViewActivity> controller = Robolectric.buildActivity(ItemViewActivity.class).setup();
        ItemViewActivity activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);

        activity.findViewById(R.id.fab_favorite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        // Exactly one of the two buttons is visible at a time, and they swap on each toggle.
        assertEquals(View.GONE, visibility(activity, R.id.fab_favorite));
        assertEquals(View.VISIBLE, visibility(activity, R.id.fab_favorite_selected));

        activity.findViewById(R.id.fab_favorite_selected).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(activity, R.id.fab_favorite));
        assertEquals(View.GONE, visibility(activity, R.id.fab_favorite_selected));

        activity.findViewById(R.id.fab_favorite).performClick();
        // The activity is taken through pause, stop and destroy before the Favorites view starts,
        // and that new view still finds Nosferatu.
        controller.pause().stop().destroy();

        ItemViewActivity favorites = start(new Intent().putExtra("Favorites", true));
        assertEquals("Favorites", favorites.getTitle().toString());
        assertEquals(1, favorites.csvParser.getSize());
        assertEquals("Nosferatu", favorites.csvParser.getRecord(0).get("Item"));
    }

    @Test
    public void emptyFavoritesLeadToTheMainScreen() {
        ItemViewActivity activity = Robolectric.buildActivity(ItemViewActivity.class,
                new Intent().putExtra("Favorites", true)).setup().get();
        // With no favorites stored, the screen shows a toast, starts MainActivity and finishes
        // itself.
        assertEquals("No movies to display", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static AlertDialog search(ItemViewActivity activity, String term, int button) {
        // The dialog's view is the EditText holding the term; clicking the given button submits or
        // cancels it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(term);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void searchDialog() {
        ItemViewActivity activity = start(new Intent().putExtra("Category", "Horror"));
        clickMenu(activity, R.id.search_items);
        // In the 2-record Horror view, a term with no match shows a toast and leaves the records
        // and the activity as they were.
        search(activity, "zzz", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Search turned out empty.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.csvParser.getSize());
        assertFalse(activity.isFinishing());

        clickMenu(activity, R.id.search_items);
        // An empty term closes the dialog without starting anything.
        assertFalse(search(activity, "", DialogInterface.BUTTON_POSITIVE).isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        clickMenu(activity, R.id.search_items);
        search(activity, "NOSFERATU", DialogInterface.BUTTON_POSITIVE);
        // A matching term starts a new screen with the term as the Search extra and finishes this
        // one; the case is passed on unchanged.
        assertEquals("NOSFERATU", shadowOf(activity).getNextStartedActivity().getStringExtra("Search"));
        assertTrue(activity.isFinishing());

        // Opened from the main screen, Cancel closes the activity too
        ItemViewActivity fromMain = start(new Intent().putExtra("SearchDialog", true));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Two page moves leave the first dialog as the latest, so paging opened no other dialog.
        view(fromMain, 2);
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
        // When the dialog was opened by the SearchDialog extra, Cancel closes the dialog and
        // finishes the activity.
        assertFalse(search(fromMain, "", DialogInterface.BUTTON_NEGATIVE).isShowing());
        assertTrue(fromMain.isFinishing());
    }

    @Test
    public void goToItemDialog() {
        ItemViewActivity activity = start(new Intent().putExtra("Category", "Horror"));
        clickMenu(activity, R.id.action_go_to_item);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog title is the category followed by "Movie #".
        assertEquals("Horror Movie #", shadowOf(dialog).getTitle().toString());
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.goToItemNumberPicker);
        // The picker counts from 1 up to the number of records in the filter, here 2.
        assertEquals(1, picker.getMinValue());
        assertEquals(2, picker.getMaxValue());
        picker.setValue(2);
        dialog.findViewById(R.id.button1).performClick();
        assertFalse(dialog.isShowing());
        // Choosing 2 moves to filter position 1, shown as "Movie #2", and mCurrentItemId becomes
        // that position.
        assertEquals("Movie #2", subtitle(activity));
        assertEquals("The Phantom of the Opera", activity.csvParser.getRecord(activity.mCurrentItemId).get("Item"));

        clickMenu(activity, R.id.action_go_to_item);
        dialog = ShadowDialog.getLatestDialog();
        // button2 is the negative button, which only dismisses the dialog.
        dialog.findViewById(R.id.button2).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Moves between records 1 and 2 as often as moves says; the start viewed one record already. */
    static Dialog view(ItemViewActivity activity, int moves) {
        // The pager alternates between positions 0 and 1, so each step is a real page change.
        ViewPager pager = activity.findViewById(R.id.view_pager);
        for (int i = 0; i < moves; i++)
            pager.setCurrentItem(1 - pager.getCurrentItem());
        // Returns the latest dialog shown so far, or null if none has been shown.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void ratingDialogOnThe15thRecord() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        ItemViewActivity activity = start(null);
        // The start counts as one view, so 13 moves make 14 views with no dialog, and one more
        // move makes the 15th, which shows it.
        assertNull(view(activity, 13));
        Dialog dialog = view(activity, 1);
        assertTrue(dialog.isShowing());
        // button3 is the neutral button; pressing it stores 115 as the view count at which the
        // dialog comes back.
        dialog.findViewById(R.id.button3).performClick();
        assertEquals(115, preferences.getInt("show_give_us_5_stars_dialog_at_id", 0));

        activity = start(null);
        // The positive button opens the app's store page at its reviews and stores -1, after which
        // later runs show no dialog.
        view(activity, 14).findViewById(R.id.button1).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.obmera.itemswipe#details-reviews",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(-1, preferences.getInt("show_give_us_5_stars_dialog_at_id", 0));
        // Old dialogs are cleared, so a null here proves that no new one was shown.
        ShadowDialog.reset();
        assertNull(view(start(null), 14));

        // With the stored value removed but the rate menu flag set, the dialog stays hidden.
        preferences.edit().remove("show_give_us_5_stars_dialog_at_id").putBoolean("is_clicked_rate_menu_button", true).apply();
        assertNull(view(start(null), 14));

        preferences.edit().putBoolean("is_clicked_rate_menu_button", false).apply();
        Dialog never = view(start(null), 14);
        // The negative button dismisses the dialog and also stores -1.
        never.findViewById(R.id.button2).performClick();
        assertFalse(never.isShowing());
        assertEquals(-1, preferences.getInt("show_give_us_5_stars_dialog_at_id", 0));
    }
}
