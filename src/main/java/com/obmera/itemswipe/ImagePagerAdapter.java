/*
 * Feeds a ViewPager with one image page per record visible in the parser's current filter. Pages
 * are plain ImageViews created on demand, filled through AQuery from the record's Image cell and
 * removed when the pager destroys them.
 */
package com.obmera.itemswipe;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;

/**
 * One page per record of the parser's current filter, showing the record's Image.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private final Context context;
    private final CSVParser csvParser;

    public ImagePagerAdapter(Context context, CSVParser csvParser) {
        this.context = context;
        this.csvParser = csvParser;
    }

    @Override
    public int getCount() {
        // Reads the parser's size on each call, so the count follows whatever filter the parser
        // holds when the pager asks.
        return csvParser.getSize();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // position is a filter position, not an absolute id; the two true flags turn on AQuery's
        // memory and file caches, which later image lookups by URL rely on.
        new AQuery(context).id(imageView).image(csvParser.getRecord(position).get("Image"), true, true);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object handed back by instantiateItem is the view itself, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity holds because each page's key object is its own ImageView.
        return view == object;
    }
}
