/*
 * Shows a full-screen help image over a given view group at most once per manual number, unless
 * the caller forces it. A flag for each number in private shared preferences records that the
 * overlay was shown, and tapping the overlay removes it.
 */
package fr.dalvonia.digitallab.pimpmyapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

public class ManualUtils {

    public static void displayManualIfNecessary(final Context ctx,
            final ViewGroup parentLayout, int manualNumber,
            boolean forceDisplay) {

        SharedPreferences prefs = ctx.getSharedPreferences(
                "fr.dalvonia.digitallab.pimpmyapps", Context.MODE_PRIVATE);
        // The key is "manual_" plus the number, for example "manual_1"; an absent key counts as
        // not yet shown.
        boolean hasBeenDisplayed = prefs.getBoolean("manual_" + manualNumber,
                false);

        if (forceDisplay) {
            hasBeenDisplayed = false;
        }

        if (!hasBeenDisplayed) {
            LayoutInflater iL = LayoutInflater.from(ctx);
            final LinearLayout manualLayout = (LinearLayout) iL.inflate(
                    R.layout.manual_layout, null);
            ImageView manualImage = (ImageView) manualLayout
                    .findViewById(R.id.noticeView);
            // Clickable, so the overlay takes the taps instead of passing them to the views
            // underneath; its click listener removes it.
            manualLayout.setClickable(true);

            // Numbers 1 to 3 pick an image that Picasso loads; any other number still adds the
            // overlay, but with no image.
            switch (manualNumber) {
            case 1:
                // Si les manuels s'enrichissent...
                Picasso.with(ctx).load(R.drawable.notice_1_transparent)
                        .into(manualImage);
                break;

            case 2:
                Picasso.with(ctx).load(R.drawable.notice_2_transparent)
                        .into(manualImage);
                break;

            case 3:
                Picasso.with(ctx).load(R.drawable.notice_3_transparent)
                        .into(manualImage);
                break;

            default:
                break;
            }

            manualLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    parentLayout.removeView(manualLayout);

                }
            });

            // The flag is written before the overlay is added, on forced displays too; commit
            // writes it synchronously.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("manual_" + manualNumber, true);
            editor.commit();
            parentLayout.addView(manualLayout);
        }
    }

}
