package com.obmera.itemswipe;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

/**
 * Sets the Image of the record that an ItemViewActivity shows, as the image library holds it in its
 * cache, as the wallpaper.
 */
public class Wallpaper {

    public void setWallpaper(ItemViewActivity activity, Context context) {
        String imageUrl = activity.csvParser.getRecord(activity.mCurrentItemId).get("Image");
        Bitmap bitmap = activity.aq.getCachedImage(imageUrl);
        if (bitmap == null) {
            Toast.makeText(context, R.string.wallpaper_not_loaded, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            WallpaperManager.getInstance(context).setBitmap(bitmap);
            Toast.makeText(context, R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e("Wallpaper", "Error setting the wallpaper", e);
        }
    }
}
