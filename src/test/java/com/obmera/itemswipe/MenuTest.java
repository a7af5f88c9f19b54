/*
 * Pages ItemViewActivity through the records that BrowseTest.start(null) loads and checks the
 * options menu on each page: icons, titles, which items are visible and the intents they start.
 * at() moves the ViewPager and runs the main looper so the menu matches the new page. click()
 * presses a menu item and reads the intent it started. Most checks depend on the data of records 0
 * to 3 and 5, so changing that data changes the expected values. The wallpaper test also depends
 * on the shared image cache being cleared first.
 */
package com.obmera.itemswipe;

import static com.obmera.itemswipe.BrowseTest.cacheImage;
import static com.obmera.itemswipe.BrowseTest.start;
import static com.obmera.itemswipe.FavoritesAndDialogsTest.clickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.webkit.WebView;

import com.androidquery.callback.BitmapAjaxCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Shows record i and gives the options menu as prepared for it. */
    private static Menu at(ItemViewActivity activity, int i) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(i);
        // Running pending main-thread work lets the page change take effect before the menu is
        // read; without it the menu could still belong to the previous record.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    /**
     * Returns null if the item started nothing; later calls on that result would then throw.
     */
    private static Intent click(ItemViewActivity activity, int id) {
        clickMenu(activity, id);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int icon(Menu menu, int id) {
        // Compares the drawable resource id the icon was inflated from, not its pixels.
        return shadowOf(menu.findItem(id).getIcon()).getCreatedFromResId();
    }

    private static boolean visible(Menu menu, int id) {
        return menu.findItem(id).isVisible();
    }

    @Test
    public void linkOpensTheAddressOrTheStore() {
        ItemViewActivity activity = start(null);
        Menu menu = at(activity, 0);
        // The link item's icon changes with the record: ic_ratings8 here, ic_ratings7 at record 1.
        assertEquals(R.drawable.ic_ratings8, icon(menu, R.id.action_link));
        // Record 0 has a web address and the menu opens it unchanged; record 1 has a store address
        // instead.
        assertEquals("https://en.wikipedia.org/wiki/The_General_(1926_film)", click(activity, R.id.action_link).getDataString());

        menu = at(activity, 1);
        assertEquals(R.drawable.ic_ratings7, icon(menu, R.id.action_link));
        assertEquals("market://details?id=org.wikipedia", click(activity, R.id.action_link).getDataString());

        // Nothing takes market: addresses, a browser takes the store's web page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Browser";
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(Init.LINK_ADDITION + "org.wikipedia"));
        // Only this exact action and data now resolves, so the started intent must be
        // LINK_ADDITION plus the package name taken from the store address.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getData(), click(activity, R.id.action_link).getData());
    }

    @Test
    public void watchMenuFollowsTheRecord() {
        ItemViewActivity activity = start(null);
        Menu menu = at(activity, 0);
        // For record 0 the watch submenu is shown and the single video item is hidden.
        assertTrue(visible(menu, R.id.action_video_menu));
        assertFalse(visible(menu, R.id.action_video));
        // Record 0 shows six watch entries and hides the other eight; each entry is shown or
        // hidden per record.
        for (int id : new int[]{R.id.watch_free, R.id.watch_free2, R.id.watch_on_netflix, R.id.watch_on_sling,
                R.id.watch_trailer, R.id.search_online_to_watch_free})
            assertTrue(visible(menu, id));
        for (int id : new int[]{R.id.watch_on_itunes, R.id.watch_on_amazon, R.id.watch_on_vudu, R.id.watch_on_googleplay,
                R.id.watch_on_youtube, R.id.watch_on_verizon, R.id.watch_on_hulu, R.id.watch_on_fandango})
            assertFalse(visible(menu, id));
        // The two entries checked here carry a "(US)" suffix; the second free entry has none.
        assertEquals("Watch on Netflix (US)", menu.findItem(R.id.watch_on_netflix).getTitle().toString());
        assertEquals("Watch free (US)", menu.findItem(R.id.watch_free).getTitle().toString());
        assertEquals("Watch free", menu.findItem(R.id.watch_free2).getTitle().toString());
        // The second free entry's icon follows its link's service.
        assertEquals(R.drawable.ic_watch_on_youtube, icon(menu, R.id.watch_free2));

        // A short video link opens inside the app: VideoPlayer gets it in the "VideoURL" extra.
        Intent player = click(activity, R.id.watch_free);
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("https://youtu.be/general1926", player.getStringExtra("VideoURL"));
        // Building VideoPlayer from that intent shows that its WebView loads the same address.
        VideoPlayer videoPlayer = Robolectric.buildActivity(VideoPlayer.class, player).setup().get();
        assertEquals("https://youtu.be/general1926",
                shadowOf((WebView) videoPlayer.findViewById(R.id.video_web_view)).getLastLoadedUrl());
        // Unlike the first free link, this full watch page link leaves the app as a plain
        // ACTION_VIEW.
        Intent second = click(activity, R.id.watch_free2);
        assertEquals(Intent.ACTION_VIEW, second.getAction());
        assertEquals("https://www.youtube.com/watch?v=general1926", second.getDataString());
        assertEquals("https://youtu.be/generaltrailer", click(activity, R.id.watch_trailer).getStringExtra("VideoURL"));
        assertEquals("https://watch.sling.com/general", click(activity, R.id.watch_on_sling).getDataString());
        assertEquals("https://www.netflix.com/title/1926?c=us", click(activity, R.id.watch_on_netflix).getDataString());
        // Only the start and end of the query are checked, so terms added between them do not
        // break the test.
        String query = click(activity, R.id.search_online_to_watch_free).getDataString();
        assertTrue(query, query.startsWith("https://www.google.com/search?q=The General+1926+-youtube"));
        assertTrue(query, query.endsWith("&tbm=vid&tbs=dur:l"));

        // At record 1 the free entry's icon changes with its service, the second free entry is
        // hidden, and the free link opens outside the app.
        menu = at(activity, 1);
        assertEquals(R.drawable.ic_watch_on_tubi, icon(menu, R.id.watch_free));
        assertFalse(visible(menu, R.id.watch_free2));
        Intent other = click(activity, R.id.watch_free);
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://tubitv.com/movies/trip-to-the-moon", other.getDataString());
        assertEquals("https://www.amazon.com/dp/trip-to-the-moon", click(activity, R.id.watch_on_amazon).getDataString());

        // Record 2 has no first free link and no trailer, but its second free link is a short
        // video link, so it goes to the in-app player.
        menu = at(activity, 2);
        assertFalse(visible(menu, R.id.watch_free));
        assertFalse(visible(menu, R.id.watch_trailer));
        assertTrue(visible(menu, R.id.watch_on_vudu));
        assertEquals("https://youtu.be/nosferatu1922", click(activity, R.id.watch_free2).getStringExtra("VideoURL"));
    }

    @Test
    public void shareSearchFeedbackAndHome() {
        ItemViewActivity activity = start(null);
        // The share item wraps ACTION_SEND in a chooser; the text is the title, a newline, then
        // the record's link.
        Intent chooser = click(activity, R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("The General\nhttps://en.wikipedia.org/wiki/The_General_(1926_film)", send.getStringExtra(Intent.EXTRA_TEXT));

        // Both search items put the raw title into the query; the space is not encoded.
        assertEquals("https://www.google.com/search?q=The General", click(activity, R.id.action_google_the_item).getDataString());
        assertEquals("https://duckduckgo.com/?q=The General", click(activity, R.id.action_additional_search).getDataString());

        // Feedback uses ACTION_SENDTO with a mailto address and the app name as the subject.
        Intent mail = click(activity, R.id.action_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@obmera.com", mail.getDataString());
        assertEquals("ItemSwipe", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The up button (home) leads back to MainActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wallpaperFromTheCachedImage() throws Exception {
        // The bitmap cache is static and shared across tests; clearing it makes the first attempt
        // fail whatever earlier tests loaded.
        BitmapAjaxCallback.clearCache();
        ItemViewActivity activity = start(null);
        at(activity, 1);
        clickMenu(activity, R.id.action_set_wallpaper);
        assertEquals("The image is not loaded yet", ShadowToast.getTextOfLatestToast());

        // Once record 1's image is in the cache, setting the wallpaper succeeds and the wallpaper
        // manager holds a system bitmap.
        cacheImage(activity.csvParser.getRecord(1).get("Image"));
        clickMenu(activity, R.id.action_set_wallpaper);
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void imageCreditsForEachKindOfImage() {
        ItemViewActivity activity = start(null);
        // The credits link depends on where the record's image comes from: records 0 and 1 give a
        // file page, record 2 a photo page and record 3 an archive page. Record 5 has no link, so
        // the item is hidden.
        assertTrue(visible(at(activity, 0), R.id.action_image_credits));
        assertEquals("https://en.wikipedia.org/wiki/File:The_General_1926.jpg", click(activity, R.id.action_image_credits).getDataString());
        at(activity, 1);
        // getImageCreditsLink reads the current page, so each at() call must come first.
        assertEquals("https://en.wikipedia.org/wiki/File:Le_Voyage_dans_la_lune.jpg", activity.getImageCreditsLink());
        at(activity, 2);
        assertEquals("https://www.flickr.com/photos/sample-photographer/4829103645_8c1e2b3a4d/", activity.getImageCreditsLink());
        assertTrue(visible(at(activity, 3), R.id.action_image_credits));
        assertEquals("https://archive.org/details/the-kid-1921", activity.getImageCreditsLink());
        assertFalse(visible(at(activity, 5), R.id.action_image_credits));
    }
}
