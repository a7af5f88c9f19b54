/*
 * Shows the CSV records one per ViewPager page, narrowed to all records, favorites, a search term
 * or one category by the launching intent's extras. onCreate parses the raw data files, loads
 * favorites from app storage, applies the filter, restores the saved position and calls setItem
 * once; after that, page changes reach setItem through DetailOnPageChangeListener. setItem fills
 * the header, prefetches the next record's images, saves the position and advances the counters
 * behind the rating dialog, interstitial ads and purchase screen. mCurrentItemId is the filtered
 * index the menu code reads, and setItem and toggleFavorite invalidate the menu so
 * onPrepareOptionsMenu rebuilds it for that record.
 */
package com.obmera.itemswipe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.obmera.itemswipe.billing.BillingManager;
import com.obmera.itemswipe.billing.MyBillingUpdateListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity state lives in instance fields, apart from billingManager. A recreate, as in onResume
 * after a purchase, resets every counter below to its initial value.
 */
public class ItemViewActivity extends AppCompatActivity {

    /**
     * Static, yet replaced by a new instance in every onCreate. The go-to dialog's button and
     * onResume both start the purchase flow through it.
     */
    public static BillingManager billingManager;

    /**
     * Absolute path under the app's files directory, built in onCreate. Favorites are read from it
     * there and written back in onPause.
     */
    String FAVORITES_DATA_FILE;

    /**
     * Created and first loaded only when no purchase is recorded and the build is not pro, the
     * same test that guards its use in setItem.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Zero-based index into the parser's current filtered list, not an absolute record id.
     * getRecord, the menu handlers and the saved position all use it, so callers set it before
     * calling setItem.
     */
    int mCurrentItemId = 0;
    /**
     * Starts at 1 and is reset to position + 1 in setItem, giving the one-based number shown in
     * the action bar subtitle.
     */
    int mCurrentItemDisplayId = mCurrentItemId + 1;
    /**
     * Counts setItem calls in this activity instance, less the last-record adjustment, so it never
     * drops below zero. It is written to preferences but always starts again from 0 here, and it
     * is compared with mShowGiveUs5StarsDialogAtId.
     */
    int mNumberOfViewedItems = 0;
    /**
     * Separate counter that paces interstitial loading and showing against mShowAdInterstitial.
     */
    int mNumberOfViewedItemsForInterstitials = 0;
    /**
     * Counter value at which the rating dialog opens, read from preferences with a default of 15.
     * Rate and Never store -1, which the non-negative counter can never equal, so the dialog
     * stops. Later adds 100.
     */
    int mShowGiveUs5StarsDialogAtId;
    int mShowItemsPackDialogNoCount = 0;
    /**
     * Counter value at which the next interstitial is shown. A fresh ad is requested 8 views
     * earlier, and after each show the target moves 10 views on: with 10, the load happens at
     * count 2, the show at 10, then the next load at 12 and the show at 20.
     */
    int mShowAdInterstitial = 10;
    // The SearchDialog extra opens the search dialog once, for the first record shown.
    boolean mSearchDialogShown = false;

    Utils utils;

    TextView textView;
    RelativeLayout relativeLayout;
    ImageView imageView;

    /**
     * Bound to this activity. The image calls below pass true twice, which enables AQuery's memory
     * and file caching, so prefetching into hidden views makes the next page load from cache.
     */
    AQuery aq = new AQuery(this);

    /**
     * Shared with ImagePagerAdapter, so the filter applied here decides both the pages and the
     * indices used by getRecord.
     */
    CSVParser csvParser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before any findViewById call further down.
        setContentView(R.layout.activity_item_view);

        Monetization.getInstance(this);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();

        if(preferences.getAll().toString() == null) return;

        // A new manager each onCreate; the static field then points at this activity's instance.
        billingManager = new BillingManager(this, new MyBillingUpdateListener());

        // permitAll turns off StrictMode checks for this thread, so disk or network work on the UI
        // thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        utils = new Utils();

        // Same path for onCreate's load and onPause's save; both must agree.
        FAVORITES_DATA_FILE = getFilesDir() + "/favorites_data_file.txt";

        csvParser = new CSVParser();
        // The base data is skipped only when the intent carries items_pack set to true. The extra
        // data is added when a purchase is recorded or the build is pro, before any filter is
        // applied.
        if(!getIntent().getBooleanExtra("items_pack", false))
            csvParser.parse(getResources().openRawResource(R.raw.data));
        if( preferences.getBoolean("PURCHASED." + Init.SKU_PRO, false) || Init.IS_PRO)
            csvParser.parse(getResources().openRawResource(R.raw.extra));

        // Favorites are loaded before the switch below, which may filter by them.
        csvParser.loadFavorites(FAVORITES_DATA_FILE);

        // false yields one of all, favorites, search or category. The category value has no case
        // of its own and is handled by default.
        String view = getCurrentView(false);

        switch(view) {
            case "all":
                csvParser.unfilter();
                break;
            case "favorites":
                csvParser.filterFavorites();
                // An empty favorites list would leave no record for setItem, so the view falls
                // back to the main screen and closes. The return skips the rest of onCreate.
                if (csvParser.isEmpty()) {
                    Toast.makeText(getBaseContext(), getString(R.string.no_items_to_display), Toast.LENGTH_SHORT).show();
                    csvParser.unfilter();
                    startActivity(new Intent(ItemViewActivity.this, MainActivity.class));
                    finish();
                    return;
                }
                break;
            case "search":
                csvParser.filterBySearch(getIntent().getStringExtra("Search"));
                break;
            // Keeps only records whose Category column matches the Category extra.
            default:
                csvParser.filterByHeader("Category", getIntent().getStringExtra("Category"));
        }

        // Interstitial Ad
        if ( !preferences.getBoolean("PURCHASED." + Init.SKU_PRO, false) && !Init.IS_PRO) {
            // The ad object is created and loaded here so an ad can be ready by the first show in
            // setItem. Debug builds use a fixed unit ID, others the one from Init.
            mInterstitialAd = new InterstitialAd(this);
            // set the Ad unit ID
            if (Init.DEBUG_MODE)
                mInterstitialAd.setAdUnitId("ca-app-pub-3940256099942544/1033173712");
            else {
                mInterstitialAd.setAdUnitId(Init.AD_INTERSTITIAL_ID);
            }

            // Load ad request
            AdRequest adRequest = new AdRequest.Builder().build();
            // Load the interstitial ad
            mInterstitialAd.loadAd(adRequest);
        }

        // Key is current_item_ plus getCurrentView(true). For a category view that reads the
        // Category column of the record at index 0, since mCurrentItemId is still 0, so a category
        // called Drama gives current_item_Drama; other views give keys such as current_item_all.
        mCurrentItemId = preferences.getInt("current_item_" + getCurrentView(true), 0);

        // A saved index past the end of the filtered list falls back to the first record: saved 40
        // with 30 records gives 0.
        if (mCurrentItemId >= csvParser.getSize() || view == "search") {
            mCurrentItemId = 0;
        }

        // setItem is called directly because the pager listener is attached only after the start
        // page is set.
        setItem(csvParser, mCurrentItemId);

        // Add Home button to action bar
        ActionBar ab = getSupportActionBar();
        // Failures setting up the home button are only logged.
        try {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        } catch (Exception e) {
            Log.e("Init Actionbar", "Error setting home button");
        }

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        ViewPager viewPager = findViewById(R.id.view_pager);
        // The adapter reads pages from the same filtered parser.
        viewPager.setAdapter( new ImagePagerAdapter(this, csvParser));
        // The starting page is set before the listener is added, so onPageSelected does not run
        // setItem a second time for it; setItem was called directly above.
        viewPager.setCurrentItem(mCurrentItemId);
        viewPager.addOnPageChangeListener(new DetailOnPageChangeListener());

        // Clear the horizontal placement rule of the category title depending on the layout direction
        textView = findViewById(R.id.category);
        RelativeLayout.LayoutParams textViewLayoutParams = (RelativeLayout.LayoutParams)textView.getLayoutParams();
        if (utils.isRTL(Locale.getDefault())) {
            textViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
        } else {
            textViewLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
        }

        // Get an instance of the Monetization class
        Monetization.getInstance(this);
        // initAds is called after the singleton is obtained, passing this activity twice.
        Monetization.initAds(this, this);

        //get the current date
        Calendar calendar = Calendar.getInstance();
        // Today's date is used only to decide whether the purchase screen already opened today.
        Date today = calendar.getTime();

        // Print current date
        System.out.println("Current time => " + today);

        // Convert Date to ddMMyyyy as a number
        SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy");
        // ddMMyyyy puts the day first, so the number does not sort by date; only equality with the
        // stored value is tested.
        int currentTimeCheck = Integer.parseInt(df.format(today));

        // The stored value defaults to 0, which never equals a formatted date, so the screen can
        // open on first run.
        Log.v("BuyPro", "last_day_shown_buy_now_screen_int " + preferences.getInt("last_day_shown_buy_now_screen_int", 0));

        // Check if to show the 'Unlock PRO Mode' screen
        if(!Init.isOpenedBuyProScreen &&
                (Init.DEBUG_MODE
               || (preferences.getInt("last_day_shown_buy_now_screen_int", 0 ) != currentTimeCheck
                        &&  !preferences.getBoolean("PURCHASED." + Init.SKU_PRO, false))
                )) {

            // Opens at most once per process because of the static flag. In debug mode it opens
            // whenever the flag is unset; otherwise only when the stored day differs from today
            // and no purchase is recorded.
            startActivity(new Intent(this, BuyProScreen.class));

            // Reset to 1 here; setItem adds 1 each time it opens the screen again.
            editor.putInt("number_of_buy_now_screens_shown", 1);
            // Storing today stops a second open on the same day, even in a new process.
            editor.putInt("last_day_shown_buy_now_screen_int", currentTimeCheck);
            editor.apply();

            // Set after opening so other ItemViewActivity instances in this process skip the
            // screen.
            Init.isOpenedBuyProScreen = true;
        }

        // Floating favorite button
        if (Init.IS_FAVORITES_FLOATING_BUTTON) {
            // Both buttons toggle; onPrepareOptionsMenu shows just one of them, matching the
            // current record's favorite state.
            FloatingActionButton favButton = findViewById(R.id.fab_favorite);
            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFavorite();
                }
            });

            FloatingActionButton favSelectedButton = findViewById(R.id.fab_favorite_selected);
            favSelectedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFavorite();
                }
            });
        }

        // Light theme colors
        if (!Init.IS_DARK_THEME) {
            // Without the dark theme, the header sections and texts get light backgrounds and dark
            // colors, the category text and icon the primary color.
            relativeLayout = findViewById(R.id.item_title_section);
            relativeLayout.setBackgroundResource(R.color.colorPrimaryLight);
            relativeLayout = findViewById(R.id.category_section);
            relativeLayout.setBackgroundResource(R.color.colorPrimaryLight);
            textView = findViewById(R.id.item);
            textView.setTextColor(getResources().getColor(R.color.colorBlack));
            textView = findViewById(R.id.item_comment);
            textView.setTextColor(getResources().getColor(R.color.colorBlack));
            textView = findViewById(R.id.category);
            textView.setTextColor(getResources().getColor(R.color.colorPrimary));
            imageView = findViewById(R.id.category_icon);
            imageView.setColorFilter(getResources().getColor(R.color.colorPrimary));
        }

        // Read last so that any value stored by the rating dialog's buttons in an earlier session
        // applies here.
        mShowGiveUs5StarsDialogAtId = preferences.getInt("show_give_us_5_stars_dialog_at_id", 15);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Favorite changes from toggleFavorite persist when the activity leaves the foreground;
        // onCreate reads them back.
        csvParser.saveFavorites(FAVORITES_DATA_FILE);
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        // Frees the AQuery bitmap cache that the prefetch calls in setItem fill.
        BitmapAjaxCallback.clearCache();
    }

    /**
     * Renders the record at the filtered index position. It needs 0 <= position < getSize(), since
     * every getRecord call uses it or nextPos. It also saves mCurrentItemId, not position, under
     * the view key, so callers set the field first. It counts the view and may open the rating
     * dialog (when the count equals the stored threshold and the rate menu was never clicked), the
     * purchase screen or an interstitial.
     */
    public void setItem(CSVParser csvParser, int position) {
        // The next index wraps to 0 after the last record: with 5 records, position 4 gives 0, and
        // with 1 record, position 0 gives 0.
        int nextPos = ((position + 1) == csvParser.getSize()) ? 0 : position + 1;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();

        // Record values are looked up by column name; a missing column yields null.
        String category = csvParser.getRecord(position).get("Category");
        textView = findViewById(R.id.category);
        textView.setText(category);

        imageView = findViewById(R.id.category_icon);
        // The icon resource name is the category lowercased with slashes removed: Sci/Fi becomes
        // scifi.
        String iconName = csvParser.getRecord(position).get("Category");
        iconName = iconName.toLowerCase();
        iconName = iconName.replace("/", "");
        // getIdentifier returns 0 when no drawable has that name, so the icon view keeps whatever
        // image it already had.
        int iconId = getResources().getIdentifier(iconName, "drawable", getApplication().getPackageName());
        if(iconId>0){
            imageView.setImageResource(iconId);
        }

        // A fresh listener replaces the old one on every call; it opens CategoriesActivity.
        RelativeLayout categorySection = findViewById(R.id.category_section);
        categorySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent categoriesActivity = new Intent(ItemViewActivity.this, CategoriesActivity.class);
                startActivity(categoriesActivity);
            }
        });

        // textView is left on the title view here; the setText further down relies on that when
        // the record has no icon.
        textView = findViewById(R.id.item);
        String itemText = csvParser.getRecord(position).get("Item");
        String itemCommentText = csvParser.getRecord(position).get("Comment");
        String itemYearText = csvParser.getRecord(position).get("Year");
        String iconUrl = csvParser.getRecord(position).get("Icon");

        imageView = findViewById(R.id.item_icon);
        // The next record's icon is loaded into a separate temporary view so it is cached before
        // the user swipes; the current icon goes into the visible view.
        if(iconUrl != null) {
            String nextIconUrl = csvParser.getRecord(nextPos).get("Icon");
            aq.id(R.id.temp_item_icon).image(nextIconUrl, true, true);
            aq.id(R.id.item_icon).image(iconUrl, true, true);
        }

        // Align the title next to the item icon
        if(iconUrl != null) {
            // With an icon, the title and comment shrink to their content width and the title row
            // gets a 48 dp height, converted to pixels, with start gravity.
            textView = findViewById(R.id.item);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setGravity(Gravity.CENTER_VERTICAL);

            TextView textViewItem = findViewById(R.id.item);
            textViewItem.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            TextView textViewItemComment = findViewById(R.id.item_comment);
            textViewItemComment.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;

            float itemHeight = utils.dpToPx(48);
            relativeLayout = findViewById(R.id.item_title_section);
            relativeLayout.getLayoutParams().height = Math.round(itemHeight);
            relativeLayout.setGravity(Gravity.START);
        }

        // A record with a Year value gets it appended in parentheses after the name.
        if (itemYearText != null) {
            itemText = itemText + " (" + itemYearText +")";
        }
        // Runs for every record, whether or not the icon branch above ran.
        textView.setText(itemText);

        // A comment, when configured and present, is shown under the title; the title row then
        // takes its content height instead of the fixed icon height.
        if(Init.IS_SHOW_COMMENT) {
            if (itemCommentText != null) {
                textView = findViewById(R.id.item_comment);
                textView.setText(itemCommentText);
                textView.setVisibility(View.VISIBLE);
                textView = findViewById(R.id.item);
                textView.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                textView.setTypeface(null, Typeface.BOLD);
                relativeLayout = findViewById(R.id.item_title_section);
                relativeLayout.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
        }

        // The title follows the same order of extras as getCurrentView: Favorites, then Search,
        // then Category, with all items as default.
        String title = getString(R.string.all_items);

        // Favorites mode names the list favorites or selected, depending on Init.IS_USE_SELECTED.
        if (getIntent().getBooleanExtra("Favorites", false)) {
            if ( ! Init.IS_USE_SELECTED)
                title = getString(R.string.favorites);
            else
                title = getString(R.string.selected);
        } else if (getIntent().hasExtra("Search")) {
            title = getIntent().getStringExtra("Search") +" "+ getString(R.string.item_type_plural);
        } else if (getIntent().hasExtra("Category"))
            title = category;
        else if (getIntent().getBooleanExtra("SearchDialog", false) && !mSearchDialogShown) {
            // The flag is set before showing, so later page changes do not open the search dialog
            // again. This branch runs only when none of the other three extras is present.
            mSearchDialogShown = true;
            showSearchDialog();
        }

        setTitle(title);

        // Display number is the filtered index plus 1: index 0 shows as #1.
        mCurrentItemDisplayId = position + 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar ab = getSupportActionBar();
            try {
                if (getIntent().hasExtra("Search")) {
                    // Search results also show the total count, so 3 of 12 appears as #3 of 12.
                    ab.setSubtitle(getString(R.string.item_type) + " #" + mCurrentItemDisplayId +" "+ getString(R.string.of) +" "+ csvParser.getSize());
                } else
                    ab.setSubtitle(getString(R.string.item_type) + " #" + mCurrentItemDisplayId);
            } catch (Exception e) {
                Log.e("Init Actionbar", "Error setting actionbar subtitle");
            }
        }

        // Load cached image of next item in the CSV file
        String imageUrl = csvParser.getRecord(nextPos).get("Image");
        // The next record's image is prefetched into a hidden view so the pager finds it in cache.
        aq.id(R.id.tempImage).image(imageUrl, true, true);

        // Triggers onPrepareOptionsMenu, which reads mCurrentItemId, so the menu matches this
        // record.
        invalidateOptionsMenu();

        // Remember last viewing item for this category
        editor.putInt("current_item_" + getCurrentView(true), mCurrentItemId);

        // Count number of viewing items
        mNumberOfViewedItems++;
        mNumberOfViewedItemsForInterstitials++;
        // All these edits, including the saved position, are written by this apply.
        editor.putInt("number_of_viewed_items", mNumberOfViewedItems);
        editor.apply();

        // Don't count the last item
        if(mShowItemsPackDialogNoCount <3 && mCurrentItemId == (csvParser.getSize() - 1)
                && mCurrentItemId != 603) {
            // Visiting the last record of the filtered list takes back both counters just added,
            // subject to the other two tests of the condition.
            mNumberOfViewedItems--;
            mNumberOfViewedItemsForInterstitials--;
        }

        // 5 Stars Dialog
        if((mNumberOfViewedItems == mShowGiveUs5StarsDialogAtId) && !preferences.getBoolean("is_clicked_rate_menu_button", false))
            this.giveUs5StarsDialog();

        // Ads
        if( !preferences.getBoolean("PURCHASED." + Init.SKU_PRO, false) && !Init.IS_PRO) {
            // Show a new "Buy now" screen every 10 viewed ads
            if(preferences.getInt("number_of_viewed_ads",1) % 10 == 0) {
                // Starts the purchase screen when the stored ad count is a multiple of 10, then
                // adds 1 to the count so the next page does not repeat it: after the tenth shown
                // ad the count is 10, the screen opens and the count becomes 11.
                editor.putInt("number_of_buy_now_screens_shown", preferences.getInt("number_of_buy_now_screens_shown", 1) + 1);
                editor.putInt("number_of_viewed_ads",preferences.getInt("number_of_viewed_ads",1) + 1);

                editor.apply();

                startActivity(new Intent(this, BuyProScreen.class));
            }

            // With the counter at the target minus 8, a new ad is requested; at the target, it is
            // shown if ready.
            Log.i("ads-test","new item - mShowAdInterstitial: "+mShowAdInterstitial);
            Log.i("ads-test","new item - mNumberOfViewedItemsForInterstitials: "+mNumberOfViewedItemsForInterstitials);

            // Loading ad
            if(mNumberOfViewedItemsForInterstitials == mShowAdInterstitial - 8 && !Init.IS_PRO) {
                Log.i("ads-test","load ad");
                // Load ad request
                AdRequest adRequest = new AdRequest.Builder().build();
                // Load the interstitial ad
                mInterstitialAd.loadAd(adRequest);

            // Showing interstitial ad
            } else if(mNumberOfViewedItemsForInterstitials == mShowAdInterstitial && !Init.IS_PRO) {
                Log.i("ads-test","show ad");
                // The target moves 10 views on before checking readiness, so an ad that did not
                // finish loading is skipped until the next target.
                mShowAdInterstitial = mNumberOfViewedItemsForInterstitials + 10;

                if (mInterstitialAd.isLoaded()) {
                    Log.i("ads-test","show ad ok");
                    // The count read here defaults to 0, whereas the purchase-screen test above
                    // defaults to 1.
                    editor.putInt("number_of_viewed_ads", preferences.getInt("number_of_viewed_ads", 0) + 1);
                    editor.apply();

                    mInterstitialAd.show();
                } else {
                    Log.i("ads-test","The interstitial wasn't loaded yet.");
                }
            }
        }
    }

    // Pass true to get the category name, used to remember the current item per category
    public String getCurrentView(boolean thisExactItem) {
        // Checks extras in the order Favorites, Search, Category. With true and a category view,
        // it returns the Category column of the record at mCurrentItemId, so csvParser must
        // already be filtered and the index valid.
        String view = "all";

        if (getIntent().getBooleanExtra("Favorites", false)) {
            view = "favorites";
        } else if (getIntent().hasExtra("Search")) {
            view = "search";
        } else if (getIntent().hasExtra("Category")) {
            if (thisExactItem) {
                view = csvParser.getRecord(mCurrentItemId).get("Category");
            } else
            view = "category";
        }
        return view;
    }

    /**
     * Switches the favorite state of the shown record, keyed by its absolute id so it holds across
     * filters. It does not re-filter, so in the favorites view a removed record stays on screen
     * until the view is reopened.
     */
    public void toggleFavorite()
    {
        // The filtered index is converted because favorites are stored by absolute record id.
        int currentDataID = csvParser.translateToAbsoluteID(mCurrentItemId);
        if (csvParser.isFavorite(currentDataID)) {
            csvParser.removeFavorite(currentDataID);
            if ( ! Init.IS_USE_SELECTED)
                Toast.makeText(getBaseContext(), getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getBaseContext(), getString(R.string.item_unselected), Toast.LENGTH_SHORT).show();
        } else {
            csvParser.addFavorite(currentDataID);
            if ( ! Init.IS_USE_SELECTED)
                Toast.makeText(getBaseContext(), getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getBaseContext(), getString(R.string.item_selected), Toast.LENGTH_SHORT).show();
        }
        // Rebuilds the menu so onPrepareOptionsMenu shows the icon or floating button that matches
        // the new state.
        this.invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds every action; onPrepareOptionsMenu decides which are visible for each
        // record.
        getMenuInflater().inflate(R.menu.activity_main_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs after each invalidateOptionsMenu and sets visibility, titles and icons from the columns
     * of the record at mCurrentItemId. Each item is reset on each call because menu items carry
     * their state from record to record.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String video;

        super.onPrepareOptionsMenu(menu);
        // Draws dividers between menu groups.
        MenuCompat.setGroupDividerEnabled(menu, true);

        video                       = csvParser.getRecord(mCurrentItemId).get("Video");
        MenuItem menuActionLink     = menu.findItem(R.id.action_link);
        MenuItem menuActionVideo    = menu.findItem(R.id.action_video);
        MenuItem menuActionVideoDis = menu.findItem(R.id.action_video_disabled);
        MenuItem menuActionVideoM   = menu.findItem(R.id.action_video_menu);
        // The link entry starts visible; the single-video branch below may hide it.
        menuActionLink.setVisible(true);

        // In video-menu mode the single video actions are hidden and a submenu is used instead, in
        // which each provider entry is visible only when its column holds a non-empty value.
        if(Init.IS_SHOW_VIDEO_MENU) {
            String video2       = csvParser.getRecord(mCurrentItemId).get("Video2");

            MenuItem menuWatchFree  = menu.findItem(R.id.watch_free);
            MenuItem menuWatchFree2 = menu.findItem(R.id.watch_free2);
            MenuItem menuNetflix    = menu.findItem(R.id.watch_on_netflix);
            MenuItem menuiTunes     = menu.findItem(R.id.watch_on_itunes);
            MenuItem menuSling      = menu.findItem(R.id.watch_on_sling);
            MenuItem menuAmazon     = menu.findItem(R.id.watch_on_amazon);
            MenuItem menuVudu       = menu.findItem(R.id.watch_on_vudu);
            MenuItem menuGooglePlay = menu.findItem(R.id.watch_on_googleplay);
            MenuItem menuYoutube    = menu.findItem(R.id.watch_on_youtube);
            MenuItem menuVerizon    = menu.findItem(R.id.watch_on_verizon);
            MenuItem menuHulu       = menu.findItem(R.id.watch_on_hulu);
            MenuItem menuFandango   = menu.findItem(R.id.watch_on_fandango);
            MenuItem menuWatchTrailer   = menu.findItem(R.id.watch_trailer);

            menuActionVideo.setVisible(false);
            menuActionVideoDis.setVisible(false);
            menuActionVideoM.setVisible(true);

            menuWatchFree.setVisible(!TextUtils.isEmpty(video));
            menuWatchFree2.setVisible(!TextUtils.isEmpty(video2));
            menuNetflix.setVisible(!TextUtils.isEmpty(csvParser.getRecord(mCurrentItemId).get("netflix")));
            menuiTunes.setVisible(!TextUtils.isEmpty(csvParser.getRecord(mCurrentItemId).get("itunes")));
            menuSling.setVisible(!TextUtils.isEmpty(csvParser.getRecord(mCurrentItemId).get("sling")));
            menuAmazon.setVisible(!TextUtils.isEmpty(csvParser.getRecord(mCurrentItemId).get("amazon")));
            menuVudu.setVisible(!TextUtils.isEmpty(csvParser.getRecord(mCurrentItemId).get("vudu")));
            menuGooglePlay.setVisible(!TextUtils.isEmpty(csvParser.getRecord(mCurrentItemId).get("googleplay")));
            menuYoutube.setVisible(!TextUtils.isEmpty(csvParser.getRecord(mCurrentItemId).get("youtube")));
            menuVerizon.setVisible(!TextUtils.isEmpty(csvParser.getRecord(mCurrentItemId).get("verizon")));
            menuHulu.setVisible(!TextUtils.isEmpty(csvParser.getRecord(mCurrentItemId).get("hulu")));
            menuFandango.setVisible(!TextUtils.isEmpty(csvParser.getRecord(mCurrentItemId).get("fandango")));
            menuWatchTrailer.setVisible(!TextUtils.isEmpty(csvParser.getRecord(mCurrentItemId).get("Trailer")));

            String netflixLink = csvParser.getRecord(mCurrentItemId).get("netflix");
            // A link in that column ending in ?c=us gets the country suffix in its title;
            // otherwise the plain title is set again.
            if(!TextUtils.isEmpty(netflixLink) && netflixLink.endsWith("?c=us")) {
                menuNetflix.setTitle(getString(R.string.watch_on_netflix) + " (" + getString(R.string.country_us) + ")");
            } else {
                menuNetflix.setTitle(R.string.watch_on_netflix);
            }

            // Both free-watch entries default to the title with the country suffix; some URL
            // prefixes below switch back to the plain title.
            String watchFree = getString(R.string.watch_free);
            String watchFreeUs = watchFree + " (" + getString(R.string.country_us) + ")";
            menuWatchFree.setTitle(watchFreeUs);
            menuWatchFree2.setTitle(watchFreeUs);

            // set the right icon
            if(!TextUtils.isEmpty(video)) {
                // Prefixes are tested in order and the first match wins. A URL matching none keeps
                // the icon from the menu or an earlier record. Four of the branches also set the
                // plain title.
                if (video.startsWith("https://www.fxnetworks")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_fxnow);
                } else if (video.startsWith("https://play.hbogo")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_hbogo);
                } else if (video.startsWith("http://www.maxgo")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_maxgo);
                } else if (video.startsWith("https://www.popcornflix")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_popcornflix);
                } else if (video.startsWith("https://www.showtimeanytime")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_showtime);
                } else if (video.startsWith("http://www.snagfilms")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_snagfilms);
                    menuWatchFree.setTitle(watchFree);
                } else if (video.startsWith("https://www.sonycrackle")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_sonycrackle);
                } else if (video.startsWith("https://www.starz")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_starz);
                } else if (video.startsWith("https://www.sundancetv")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_sundancetv);
                } else if (video.startsWith("https://tubitv")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_tubi);
                } else if (video.startsWith("https://www.youtube")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_youtube);
                    menuWatchFree.setTitle(watchFree);
                } else if (video.startsWith("https://www.vudu")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_vudu);
                } else if (video.startsWith("https://www.adultswim")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_adultswim);
                } else if (video.startsWith("https://www.nbc")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_nbc);
                } else if (video.startsWith("https://www.epix")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_epix);
                } else if (video.startsWith("https://view.yahoo")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_yahooview);
                } else if (video.startsWith("http://www.usanetwork")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_usanetwork);
                } else if (video.startsWith("https://www.fox")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_fox);
                } else if (video.startsWith("http://http://southpark.cc")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_southpark);
                    menuWatchFree.setTitle(watchFree);
                } else if (video.startsWith("https://www.nick")) {
                    menuWatchFree.setIcon(R.drawable.ic_watch_on_nickelodeon);
                    menuWatchFree.setTitle(watchFree);
                }
            }

            if(!TextUtils.isEmpty(video2)) {
                // Same prefix table for the Video2 column, applied to the second free-watch entry.
                if (video2.startsWith("https://www.fxnetworks")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_fxnow);
                } else if (video2.startsWith("https://play.hbogo")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_hbogo);
                } else if (video2.startsWith("http://www.maxgo")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_maxgo);
                } else if (video2.startsWith("https://www.popcornflix")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_popcornflix);
                } else if (video2.startsWith("https://www.showtimeanytime")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_showtime);
                } else if (video2.startsWith("http://www.snagfilms")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_snagfilms);
                    menuWatchFree2.setTitle(watchFree);
                } else if (video2.startsWith("https://www.sonycrackle")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_sonycrackle);
                } else if (video2.startsWith("https://www.starz")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_starz);
                } else if (video2.startsWith("https://www.sundancetv")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_sundancetv);
                } else if (video2.startsWith("https://tubitv")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_tubi);
                } else if (video2.startsWith("https://www.youtube")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_youtube);
                    menuWatchFree2.setTitle(watchFree);
                } else if (video2.startsWith("https://www.vudu")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_vudu);
                } else if (video2.startsWith("https://www.adultswim")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_adultswim);
                } else if (video2.startsWith("https://www.nbc")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_nbc);
                } else if (video2.startsWith("https://www.epix")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_epix);
                } else if (video2.startsWith("https://view.yahoo")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_yahooview);
                } else if (video2.startsWith("http://www.usanetwork")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_usanetwork);
                } else if (video2.startsWith("https://www.fox")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_fox);
                } else if (video2.startsWith("http://http://southpark.cc")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_southpark);
                    menuWatchFree2.setTitle(watchFree);
                } else if (video2.startsWith("https://www.nick")) {
                    menuWatchFree2.setIcon(R.drawable.ic_watch_on_nickelodeon);
                    menuWatchFree2.setTitle(watchFree);
                }
            }
        } else {
            // Outside the video-menu mode, the single video action is shown only for a value
            // starting with http. When video is not a separate item, the link entry is hidden in
            // its place; without a video, the disabled entry appears only in separate-item mode.
            if(!TextUtils.isEmpty(video) && video.startsWith("http")) {
                menuActionVideo.setVisible(true);
                menuActionVideoDis.setVisible(false);

                if (!Init.IS_SHOW_VIDEO_AS_SEPARATE_ITEM) {
                    menuActionLink.setVisible(false);
                }
            } else {
                menuActionVideo.setVisible(false);

                if (Init.IS_SHOW_VIDEO_AS_SEPARATE_ITEM) {
                    menuActionVideoDis.setVisible(true);
                }
            }
        }

        // Absolute id, as favorites are keyed by it.
        int currentDataID = csvParser.translateToAbsoluteID(mCurrentItemId);

        // In selected mode both menu items and both floating buttons use select icons instead of
        // the default ones.
        if (Init.IS_USE_SELECTED) {
            MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
            favoriteItem.setIcon(R.drawable.ic_select);
            MenuItem favoriteSelectedItem = menu.findItem(R.id.action_favorite_selected);
            favoriteSelectedItem.setIcon(R.drawable.ic_selected);
            FloatingActionButton fab = findViewById(R.id.fab_favorite);
            fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_select));
            FloatingActionButton fab2 = findViewById(R.id.fab_favorite_selected);
            fab2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_selected));
        }

        // Favorite state is shown either by the floating buttons or by the menu pair, never both;
        // within the pair in use, exactly one is visible.
        if (Init.IS_FAVORITES_FLOATING_BUTTON){
            // Main menu buttons
            menu.findItem(R.id.action_favorite).setVisible(false);
            menu.findItem(R.id.action_favorite_selected).setVisible(false);
            // Floating favorite button
            if (csvParser.isFavorite(currentDataID)) {
                findViewById(R.id.fab_favorite).setVisibility(View.GONE);
                findViewById(R.id.fab_favorite_selected).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.fab_favorite).setVisibility(View.VISIBLE);
                findViewById(R.id.fab_favorite_selected).setVisibility(View.GONE);
            }
        } else {
            // Floating selected favorite button
            findViewById(R.id.fab_favorite).setVisibility(View.GONE);
            findViewById(R.id.fab_favorite_selected).setVisibility(View.GONE);
            // Main menu buttons
            if (csvParser.isFavorite(currentDataID)) {
                menu.findItem(R.id.action_favorite).setVisible(false);
                menu.findItem(R.id.action_favorite_selected).setVisible(true);
            } else {
                menu.findItem(R.id.action_favorite).setVisible(true);
                menu.findItem(R.id.action_favorite_selected).setVisible(false);
            }
        }

        // Image Credits Menu
        if (getImageCreditsLink().startsWith("http"))
            menu.findItem(R.id.action_image_credits).setVisible(true);
        else
            menu.findItem(R.id.action_image_credits).setVisible(false);

        // Replacing link icon
        String rating = csvParser.getRecord(mCurrentItemId).get("Rating");
        // Rating values 1 to 10 pick the matching icon for the link entry; any other non-null
        // value uses the first icon, and a missing rating leaves the icon as it was.
        if (rating != null) {

            switch (rating) {

                case "1":
                    menu.findItem(R.id.action_link).setIcon(R.drawable.ic_ratings1);
                    break;

                case "2":
                    menu.findItem(R.id.action_link).setIcon(R.drawable.ic_ratings2);
                    break;

                case "3":
                    menu.findItem(R.id.action_link).setIcon(R.drawable.ic_ratings3);
                    break;

                case "4":
                    menu.findItem(R.id.action_link).setIcon(R.drawable.ic_ratings4);
                    break;

                case "5":
                    menu.findItem(R.id.action_link).setIcon(R.drawable.ic_ratings5);
                    break;

                case "6":
                    menu.findItem(R.id.action_link).setIcon(R.drawable.ic_ratings6);
                    break;

                case "7":
                    menu.findItem(R.id.action_link).setIcon(R.drawable.ic_ratings7);
                    break;

                case "8":
                    menu.findItem(R.id.action_link).setIcon(R.drawable.ic_ratings8);
                    break;

                case "9":
                    menu.findItem(R.id.action_link).setIcon(R.drawable.ic_ratings9);
                    break;

                case "10":
                    menu.findItem(R.id.action_link).setIcon(R.drawable.ic_ratings10);
                    break;

                default:
                    menu.findItem(R.id.action_link).setIcon(R.drawable.ic_ratings1);
                    break;
            }
        }

        // Additional search engine menu
        if (Init.ADDITIONAL_SEARCH_ENGINE_URL == "")
            menu.findItem(R.id.action_additional_search).setVisible(false);
        else
            menu.findItem(R.id.action_additional_search).setVisible(true);

        // The link entry's title is set to the same string for every record.
        menu.findItem(R.id.action_link).setTitle(getString(R.string.app_on_google_play));

        // true keeps the menu displayed.
        return true;
    }

    /**
     * Handles the menu actions against the record at mCurrentItemId. Home, favorite, link and
     * video actions return true straight away; every other branch falls through to the superclass
     * call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String video;

        // The video URL is read up front; only the second free-watch entry replaces it with
        // Video2.
        video                       = csvParser.getRecord(mCurrentItemId).get("Video");

        if (item.getItemId() == android.R.id.home) {
            // Starts the main screen without finishing this activity.
            ItemViewActivity.this.startActivity(new Intent(ItemViewActivity.this, MainActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.action_favorite || item.getItemId() == R.id.action_favorite_selected) {
            toggleFavorite();
            return true;
        }

        if (item.getItemId() == R.id.action_link) {
            String link = csvParser.getRecord(mCurrentItemId).get("Link");
            if (!link.startsWith("http")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Init.LINK_ADDITION + link)));
                }
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
            return true;
        }

        if (item.getItemId() == R.id.action_video || item.getItemId() == R.id.watch_free
                || item.getItemId() == R.id.watch_free2)
        {
            // The second free-watch entry takes its URL from Video2.
            if (item.getItemId() == R.id.watch_free2)
                video = csvParser.getRecord(mCurrentItemId).get("Video2");
            // Only youtu.be short links with embedding enabled play in VideoPlayer; anything else
            // opens in an outside app through ACTION_VIEW.
            if (video.startsWith("https://youtu.be/") && Init.IS_YOUTUBE_VIDEOS_EMBEDDED) {
                Intent videoPlayer = new Intent(this, VideoPlayer.class);
                videoPlayer.putExtra("VideoURL", video);
                startActivity(videoPlayer);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video)));
            }
            return true;
        }

        // Watch on Netflix
        if (item.getItemId() == R.id.watch_on_netflix) {
            // Each provider entry opens the URL stored in its own column; onPrepareOptionsMenu
            // shows an entry only when that column is non-empty.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(csvParser.getRecord(mCurrentItemId).get("netflix"))));
        }
        // Watch on iTunes
        else if (item.getItemId() == R.id.watch_on_itunes) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(csvParser.getRecord(mCurrentItemId).get("itunes"))));
        }
        // Watch on sling
        else if (item.getItemId() == R.id.watch_on_sling) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(csvParser.getRecord(mCurrentItemId).get("sling"))));
        }
        // Watch on amazon
        else if (item.getItemId() == R.id.watch_on_amazon) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(csvParser.getRecord(mCurrentItemId).get("amazon"))));
        }
        // Watch on vudu
        else if (item.getItemId() == R.id.watch_on_vudu) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(csvParser.getRecord(mCurrentItemId).get("vudu"))));
        }
        // Watch on googleplay
        else if (item.getItemId() == R.id.watch_on_googleplay) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(csvParser.getRecord(mCurrentItemId).get("googleplay"))));
        }
        // Watch on youtube
        else if (item.getItemId() == R.id.watch_on_youtube) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(csvParser.getRecord(mCurrentItemId).get("youtube"))));
        }
        // Watch on verizon
        else if (item.getItemId() == R.id.watch_on_verizon) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(csvParser.getRecord(mCurrentItemId).get("verizon"))));
        }
        // Watch on hulu
        else if (item.getItemId() == R.id.watch_on_hulu) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(csvParser.getRecord(mCurrentItemId).get("hulu"))));
        }
        // Watch on fandango
        else if (item.getItemId() == R.id.watch_on_fandango) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(csvParser.getRecord(mCurrentItemId).get("fandango"))));
        }
        // Search online to watch free
        else if (item.getItemId() == R.id.search_online_to_watch_free) {
            // The query is the item name followed by an episode marker in TV-show mode, or by the
            // Year column otherwise.
            String query = "https://www.google.com/search?q="+csvParser.getRecord(mCurrentItemId).get("Item");

            if (Init.IS_VIDEO_MENU_TVSHOWS)
                query += "+s01e01";
            else
                query += "+"+csvParser.getRecord(mCurrentItemId).get("Year");

            // A fixed list of terms is excluded from the results.
            query += "+-youtube -dailymotion -vudu -pippa -rakuten -hulu -vimeo -trakt -icheckmovies -cinemur -cineday -\"english-with-fun\" -onlinelife -socialzon -amctheatres -zaq2 -twitch -igdb -themoviedb -filmgator -aparat -movizland";
            // tbm=vid limits the search to videos, and tbs=dur:l to long ones.
            query += "&tbm=vid&tbs=dur:l";

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(query)));
        }
        // Watch trailer
        else if (item.getItemId() == R.id.watch_trailer) {
            // The Trailer column is read only here. A youtu.be link opens outside the app when
            // embedding is off; any other link, or embedding on, plays in VideoPlayer.
            video = csvParser.getRecord(mCurrentItemId).get("Trailer");
            if (video.startsWith("https://youtu.be/") && !Init.IS_YOUTUBE_VIDEOS_EMBEDDED) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video)));
            } else {
                Intent videoPlayer = new Intent(this, VideoPlayer.class);
                videoPlayer.putExtra("VideoURL", video);
                startActivity(videoPlayer);
            }
        }
        // Share item
        else if (item.getItemId() == R.id.action_share) {
            // Sharing is handled by ShareItem, which gets this activity and the base context.
            new ShareItem().shareItem(this, getBaseContext());
        }
        // Search
        else if (item.getItemId() == R.id.search_items) {
            showSearchDialog();
        }
        // Additional Search
        else if (item.getItemId() == R.id.action_additional_search) {
            // %S in the configured URL template is replaced by the item name.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Init.ADDITIONAL_SEARCH_ENGINE_URL.replace("%S", csvParser.getRecord(mCurrentItemId).get("Item")))));
        }
        // Google the item
        else if (item.getItemId() == R.id.action_google_the_item) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q="+csvParser.getRecord(mCurrentItemId).get("Item"))));
        }
        // Go to item
        else if (item.getItemId() == R.id.action_go_to_item) {
            // The go-to dialog changes the page itself.
            showGoToItemsDialog();
        }
        // Set as wallpaper
        else if (item.getItemId() == R.id.action_set_wallpaper) {
            new Wallpaper().setWallpaper(this, this);
        }
        // Feedback
        else if (item.getItemId() == R.id.action_feedback) {
            utils.sendFeedback(this,this);
        }
        // Open image credits page
        else if (item.getItemId() == R.id.action_image_credits) {
            // onPrepareOptionsMenu shows this entry only when the link starts with http.
            String imageCredits = getImageCreditsLink();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(imageCredits)));
        }

        // Every action from the provider entries onward also reaches this call.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the credits page URL for the current record's Image column, which must not be null.
     * Image links from the two known hosts are turned into a file page from the file name; for any
     * other host the Image Credits column is used. When that column is missing, the concatenation
     * gives the text null, which fails the http test in onPrepareOptionsMenu.
     */
    public String getImageCreditsLink() {
        String imageUrl = csvParser.getRecord(mCurrentItemId).get("Image");
        // start is the index just past the last slash, that is, where the file name begins.
        int start = imageUrl.lastIndexOf("/")+1;
        String imgName;

        if (imageUrl.contains("upload.wikimedia.org")) {

            // A thumbnail path ends in a sized copy after the real file name, so the segment
            // before the last slash is used: .../thumb/a/ab/Foo.jpg/320px-Foo.jpg gives Foo.jpg.
            if (imageUrl.contains("/thumb/")) {
                String tempStr = imageUrl.substring(0, start-1);
                imgName = tempStr.substring(tempStr.lastIndexOf("/")+1, tempStr.length());
            } else
                imgName = imageUrl.substring(start, imageUrl.length());

            // For other URLs on that host, the last path segment is used as the file name.
            return "https://en.wikipedia.org/wiki/File:"+imgName;
        }

        else if (imageUrl.contains("staticflickr.com")) {

            // The second host's file name must contain an underscore; everything before the last
            // one is kept, so 123_abc_b.jpg gives 123_abc.
            imgName = imageUrl.substring(start, imageUrl.length());

            return "https://www.flickr.com/photos/sample-photographer/"+imgName.substring(0, imgName.lastIndexOf("_"))+"/";
        }

        else
            return ""+csvParser.getRecord(mCurrentItemId).get("Image Credits");
    }

    private void giveUs5StarsDialog(){

        // A plain Dialog with its own layout, so the three buttons are found by id on the dialog,
        // not on the activity.
        final Dialog alertDialog = new Dialog(this);

        // set dialog title
        alertDialog.setTitle(R.string.give_us_5_stars_dialog_title);

        // set dialog buttons
        alertDialog.setContentView(R.layout.dialog_giveus5stars);
        // button1 is Rate, button2 Never, button3 Later.
        Button buttonRate     = alertDialog.findViewById(R.id.button1);
        Button buttonNever    = alertDialog.findViewById(R.id.button2);
        Button buttonLater    = alertDialog.findViewById(R.id.button3);

        buttonRate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Rate stores -1, which stops the dialog for good, then opens the app's review
                // page.
                mShowGiveUs5StarsDialogAtId = -1;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ItemViewActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("show_give_us_5_stars_dialog_at_id", mShowGiveUs5StarsDialogAtId);
                editor.apply();

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="+getApplication().getPackageName()+"#details-reviews"));
                startActivity(intent);
                alertDialog.dismiss();
            }
        });
        buttonNever.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Never stores -1 too, without opening anything.
                mShowGiveUs5StarsDialogAtId = -1;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ItemViewActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("show_give_us_5_stars_dialog_at_id", mShowGiveUs5StarsDialogAtId);
                editor.apply();
                alertDialog.dismiss();
            }
        });
        buttonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later pushes the threshold 100 views on: 15 becomes 115. Since the view counter
                // restarts at 0 in each activity instance, that many views are needed in one
                // session.
                mShowGiveUs5StarsDialogAtId = mShowGiveUs5StarsDialogAtId + 100;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ItemViewActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("show_give_us_5_stars_dialog_at_id", mShowGiveUs5StarsDialogAtId);
                editor.apply();
                alertDialog.dismiss();
            }
        });

        // show alert dialog
        alertDialog.show();
    }

    /**
     * Lets the user jump to a one-based position in the current filtered list. The title follows
     * the same order of extras as getCurrentView.
     */
    private void showGoToItemsDialog() {

        // set main dialog title
        String items_name = getString(R.string.item_type) + " #";
        if (getIntent().getBooleanExtra("Favorites", false))
            items_name = getString(R.string.favorite_items) + " #";
        else if (getIntent().hasExtra("Search"))
            items_name = getIntent().getStringExtra("Search") + " " + getString(R.string.item_type) + " #";
        else if (getIntent().hasExtra("Category"))
            items_name = getIntent().getStringExtra("Category") + " " + getString(R.string.item_type) + " #";

        // set dialog title
        final Dialog alertDialog = new Dialog(this);
        // The title is set before the content view; both apply to the same dialog.
        alertDialog.setTitle(items_name);

        // set dialog buttons
        alertDialog.setContentView(R.layout.dialog_gotoitem);
        Button buttonGotoItem = alertDialog.findViewById(R.id.button1);
        Button buttonClose = alertDialog.findViewById(R.id.button2);
        Button buttonProVer = alertDialog.findViewById(R.id.button3);
        // The picker covers the whole filtered list, so its one-based value minus 1 is a valid
        // index.
        final NumberPicker numberPicker = alertDialog.findViewById(R.id.goToItemNumberPicker);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(csvParser.getSize());
        // Wrapping lets the wheel go from the last number back to 1.
        numberPicker.setWrapSelectorWheel(true);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // INVISIBLE hides the third button but keeps its space in the layout; it shows only when a
        // purchase is recorded.
        if ( ! preferences.getBoolean("PURCHASED." + Init.SKU_PRO, false))
            buttonProVer.setVisibility(View.INVISIBLE);

        buttonGotoItem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Choosing 7 sets index 6. The field is set before the pager moves, and the page
                // change then runs setItem for that index.
                mCurrentItemId = numberPicker.getValue()-1;
                ViewPager viewPager  = findViewById(R.id.view_pager);
                viewPager.setCurrentItem(numberPicker.getValue()-1);
                alertDialog.dismiss();
            }
        });
        buttonClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                alertDialog.dismiss();
            }
        });
        buttonProVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the in-app purchase flow for the pro product through the shared manager.
                billingManager.initiatePurchaseFlow(Init.SKU_PRO, null, "inapp", ItemViewActivity.this);
            }
        });

        // show alert dialog
        alertDialog.show();
    }

    // Search for Item Dialog Box
    public void showSearchDialog() {
        // Asks for a search term and opens a new search view only if it has results; the current
        // view and its filter stay as they were otherwise.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enter_search_term));

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String search = input.getText().toString();
                // An empty term just closes the dialog.
                if(!search.matches("")) {
                    // The shared parser is re-filtered only to test for results. An empty result
                    // restores the filter the view was opened with.
                    List<Integer> viewFilter = csvParser.getFilter();
                    // Unfiltering first makes the search run over all records, not just the
                    // current view.
                    csvParser.unfilter();
                    csvParser.filterBySearch(search);
                    if(csvParser.isEmpty()) {
                        Toast.makeText(getBaseContext(), "Search turned out empty.", Toast.LENGTH_SHORT).show();
                        // The saved filter is put back so the pages and indices of this view stay
                        // valid.
                        csvParser.setFilter(viewFilter);
                    } else {
                        Intent activity = new Intent(ItemViewActivity.this, ItemViewActivity.class);
                        activity.putExtra("Search", search);
                        // This activity finishes and a new one starts with the Search extra, whose
                        // onCreate applies the search filter again.
                        finish();
                        ItemViewActivity.this.startActivity(activity);
                    }
                } else
                    dialog.cancel();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                // When the view was opened only to show this dialog, cancelling also closes the
                // activity.
                if (getIntent().getBooleanExtra("SearchDialog", false))
                    finish();
            }
        });

        builder.show();
    }

    /**
     * Forwards each page change to setItem so the header, menu and counters follow the pager.
     */
    private class DetailOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // The pager position is reduced modulo the record count: with 30 records, position 31
            // becomes index 1.
            mCurrentItemId = position % csvParser.getSize();
            setItem(csvParser, mCurrentItemId);

        }
    }

    /**
     * Checks two preference flags on each return to the foreground and resumes a requested
     * purchase or reloads after a completed one.
     */
    @Override
    protected void onResume() {
        super.onResume();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();

        Log.v("BillingManager", "clicked_buy_now: " + preferences.getInt("clicked_buy_now", 0 ));
        Log.v("BillingManager", "purchased_now: " + preferences.getBoolean("purchased_now", false));

        // A value of 1 marks a requested purchase; it is set to 2 before the flow starts, so
        // returning to this activity does not start it again.
        if (preferences.getInt("clicked_buy_now", 0) == 1) {

            editor.putInt("clicked_buy_now", 2);
            editor.apply();

            billingManager.initiatePurchaseFlow(Init.SKU_PRO, null, "inapp", ItemViewActivity.this);
        }

        // The flag is cleared first so the recreate runs only once.
        if (preferences.getBoolean("purchased_now", false)) {

            editor.putBoolean("purchased_now", false);
            editor.apply();

            // Recreating reruns onCreate, which with a recorded purchase loads the extra data and
            // sets up no interstitial.
            recreate();
        }
    }

}
