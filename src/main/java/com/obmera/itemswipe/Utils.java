/*
 * Small helpers for layout direction, unit conversion and feedback mail, each working from its
 * arguments or system resources.
 */
package com.obmera.itemswipe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public class Utils {

    public boolean isRTL(Locale locale) {
        // True only when the locale's script is laid out right to left, as Android reports it.
        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }

    public float dpToPx(int dp) {
        // Uses the system display density rather than a context's, so 8 dp at density 2.0 gives
        // 16.0 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    // Opens an e-mail to the feedback address with the app's name as subject
    public void sendFeedback(Context context, Activity activity) {
        // ACTION_SENDTO with a mailto: URI limits the handlers to e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        activity.startActivity(intent);
    }
}
