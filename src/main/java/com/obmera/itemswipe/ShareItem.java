/*
 * Sends the record currently shown by an ItemViewActivity to a share chooser. The subject is the
 * Item, and the text is the Item with its Link on the next line.
 */
package com.obmera.itemswipe;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Shares the record that an ItemViewActivity shows: its Item and Link.
 */
public class ShareItem {

    public void shareItem(ItemViewActivity activity, Context context) {
        // mCurrentItemId is a position in the parser's current filter, which is what getRecord
        // expects.
        Map<String, String> record = activity.csvParser.getRecord(activity.mCurrentItemId);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, record.get("Item"));
        intent.putExtra(Intent.EXTRA_TEXT, record.get("Item") + "\n" + record.get("Link"));
        // The chooser's title comes from the share string resource.
        activity.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }
}
