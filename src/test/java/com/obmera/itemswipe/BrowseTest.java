/*
 * Robolectric tests that drive ItemViewActivity and CategoriesActivity over the bundled movie
 * data. They check the titles, subtitles and fields shown, the pager's page count, filtering by
 * category, search and PRO, and bitmap cache clearing. The static helpers are shared with the
 * favorites and dialog tests, which import start and subtitle.
 */
package com.obmera.itemswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /** Starts ItemViewActivity with the extras, and forgets what its start opened. */
    static ItemViewActivity start(Intent extras) {
        // Each call builds a fresh explicit intent, so extras from an earlier start never leak
        // into the next one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class);
        if (extras != null)
            intent.putExtras(extras);
        // setup() runs create, start and resume, so the activity has loaded its data and shown its
        // first record before the test looks at it.
        ItemViewActivity activity = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
        // Clearing the application's queue of started activities means a later
        // getNextStartedActivity only sees what the test's own actions start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return activity;
    }

    static String text(ItemViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String subtitle(ItemViewActivity activity) {
        // The subtitle carries the position text, such as "Movie #1" or "Movie #1 of 4".
        return activity.getSupportActionBar().getSubtitle().toString();
    }

    static void setPro() {
        // Writes the same key the billing listener sets, so Monetization.isPro returns true for
        // activities started afterwards.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PURCHASED." + Init.SKU_PRO, true).apply();
    }

    /** Writes a small image into the image library's file cache, as a finished download does. */
    static void cacheImage(String url) throws Exception {
        // AQUtility maps the URL to its cache file name, so writing a 4x4 PNG there lets AQuery
        // find the image without any network access.
        try (FileOutputStream out = new FileOutputStream(AQUtility.getCacheFile(AQUtility.getCacheDir(RuntimeEnvironment.getApplication()), url))) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void allItemsShowsRecordsInTurnAndComesBackToTheLast() {
        ItemViewActivity activity = start(null);
        // With no extras the screen shows every record, titled "All movies".
        assertEquals("All movies", activity.getTitle().toString());
        // The unfiltered view shows only the position; the search test expects a count suffix.
        assertEquals("Movie #1", subtitle(activity));
        assertEquals("Comedy", text(activity, R.id.category));
        assertEquals(R.drawable.comedy, shadowOf(((ImageView) activity.findViewById(R.id.category_icon)).getDrawable()).getCreatedFromResId());
        // The item line shows the title with its year in brackets, while the stored Item cell
        // holds only the title.
        assertEquals("The General (1926)", text(activity, R.id.item));
        assertEquals("The \"Great Stone Face\" at his best, on a train", text(activity, R.id.item_comment));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.item_comment).getVisibility());

        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Six records are in the free data; the PRO extra data is not loaded here.
        assertEquals(6, pager.getAdapter().getCount());
        // The first page was loaded through AQuery, which tags the view with the URL it requested.
        assertEquals(activity.csvParser.getRecord(0).get("Image"), pager.getChildAt(0).getTag(AQuery.TAG_URL));

        // Turning the pager updates the text fields to the record now shown, as well as the
        // category and subtitle.
        pager.setCurrentItem(1);
        assertEquals("A Trip to the Moon (1902)", text(activity, R.id.item));
        assertEquals("Sci/Fi", text(activity, R.id.category));
        assertEquals("Movie #2", subtitle(activity));
        pager.setCurrentItem(3);
        assertEquals("The Kid", text(activity, R.id.item));

        // A fresh start resumes at the fourth record, the last one viewed above, instead of the
        // first.
        assertEquals("Movie #4", subtitle(start(null)));
    }

    @Test
    public void categoriesListEachOnceAndOpenOneCategory() {
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        ListView list = categories.findViewById(R.id.categories_list);
        // The free data has six records but only three distinct categories, listed in the order
        // they first appear.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Comedy", list.getAdapter().getItem(0));
        assertEquals("Sci/Fi", list.getAdapter().getItem(1));
        assertEquals("Horror", list.getAdapter().getItem(2));
        // Clicking row 1 should start ItemViewActivity with "Sci/Fi" as its Category extra.
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(categories).getNextStartedActivity();
        assertEquals("Sci/Fi", opened.getStringExtra("Category"));

        ItemViewActivity activity = start(opened);
        assertEquals("Sci/Fi", activity.getTitle().toString());
        // Two records are in Sci/Fi, and position 1 of the filter is Metropolis.
        assertEquals(2, activity.csvParser.getSize());
        assertEquals("Metropolis", activity.csvParser.getRecord(1).get("Item"));
        assertEquals(R.drawable.scifi, shadowOf(((ImageView) activity.findViewById(R.id.category_icon)).getDrawable()).getCreatedFromResId());

        // Tapping the category section goes back to the category list.
        activity.findViewById(R.id.category_section).performClick();
        assertEquals(CategoriesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchShowsTheMatchesOnly() {
        // The term "the" matches case-insensitively in Item, Category or Comment.
        Intent extras = new Intent().putExtra("Search", "the");
        ItemViewActivity activity = start(extras);
        // The title is built from the search term followed by "Movies".
        assertEquals("the Movies", activity.getTitle().toString());
        assertEquals(4, activity.csvParser.getSize());
        // The search view's subtitle adds the count: 4 matches give "of 4".
        assertEquals("Movie #1 of 4", subtitle(activity));
    }

    @Test
    public void itemsPackAndTheAllViewFollowPro() {
        // Without PRO the all view has the free data's 6 records; after setPro the extra data adds
        // 2 more, giving 8.
        assertEquals(6, start(null).csvParser.getSize());
        setPro();
        ItemViewActivity all = start(null);
        assertEquals(8, all.csvParser.getSize());
        assertEquals("The General", all.csvParser.getRecord(0).get("Item"));
        // The extra records are appended, so the first pack record sits at absolute position 6.
        assertEquals("Safety Last!", all.csvParser.getRecord(6).get("Item"));
        ItemViewActivity pack = start(new Intent().putExtra("items_pack", true));
        // The pack view holds only the 2 extra records and opens on the first of them.
        assertEquals(2, pack.csvParser.getSize());
        assertEquals("Safety Last! (1923)", text(pack, R.id.item));
    }

    @Test
    public void lowMemoryClearsTheBitmapCache() throws Exception {
        String url = "https://upload.wikimedia.org/wikipedia/commons/thumb/3/3c/The_General_1926.jpg/320px-The_General_1926.jpg";
        // The image is put into the file cache before the activity starts, so the first page finds
        // it there.
        cacheImage(url);
        ItemViewActivity activity = start(null);
        // the pager's first page takes it from the file cache into the memory cache
        assertTrue(BitmapAjaxCallback.isMemoryCached(url));
        // onLowMemory must drop AQuery's memory cache; the file copy is not checked.
        activity.onLowMemory();
        assertFalse(BitmapAjaxCallback.isMemoryCached(url));
    }
}
