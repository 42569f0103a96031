/*
 * Binds each AppObject to a list row that shows its name, a found marker and, when JSON details
 * are present, the developer, the price and an icon loaded through Picasso. Checked rows are
 * tracked by list position. toggleSelection, selectView and removeSelection change that state and
 * call notifyDataSetChanged, so getView repaints the highlight; callers read the checked positions
 * through getSelectedIds.
 */
package fr.dalvonia.digitallab.pimpmyapps;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of the app lists. Keeps the positions checked in the multi-selection mode; only checked
 * positions stay in mSelectedItemsIds.
 */
public class MyAppsAdapter extends ArrayAdapter<AppObject> {

    private Context mContext;
    /**
     * Keyed by list position, not by app.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    public MyAppsAdapter(Context context, List<AppObject> objects) {
        super(context, 0, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A fresh row is inflated and its views are looked up; a recycled convertView already
        // carries its ViewHolder in its tag.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            convertView = vi.inflate(R.layout.item_view_app, null);

            vh = new ViewHolder();
            vh.appIcon = (ImageView) convertView.findViewById(R.id.imageViewAppIcon);
            vh.foundIcon = (ImageView) convertView.findViewById(R.id.imageViewCheck);
            vh.appName = (TextView) convertView.findViewById(R.id.textViewAppName);
            vh.appPrice = (TextView) convertView.findViewById(R.id.textViewPrice);
            vh.appEditorName = (TextView) convertView.findViewById(R.id.textViewEditor);

            convertView.setTag(vh);
        }

        vh = (ViewHolder) convertView.getTag();
        AppObject app = getItem(position);

        vh.appName.setText(app.mName);
        vh.foundIcon.setVisibility(app.isFound ? View.VISIBLE : View.GONE);
        // A recycled row is cleared first, so an app without details shows none of another's.
        vh.appEditorName.setText("");
        vh.appPrice.setText("");
        // Cancelling stops an icon requested for the row's previous app from arriving after this
        // app is bound.
        Picasso.with(mContext).cancelRequest(vh.appIcon);
        vh.appIcon.setImageDrawable(null);

        if (app.mJsonDetails != null) {
            try {
                JSONObject json_data = new JSONObject(app.mJsonDetails);

                vh.appEditorName.setText(json_data.optString("developpeur"));
                vh.appPrice.setText(json_data.optString("price"));
                // With no "icon" key, null is passed instead of an empty string.
                Picasso.with(mContext).load(json_data.optString("icon", null)).into(vh.appIcon);

            } catch (JSONException e) {
                // Malformed details are only logged, and the row keeps the blank fields set above.
                e.printStackTrace();
            }
        }

        // A checked position gets the holo blue background. Every other row is set back to
        // transparent, which also clears an old highlight on a recycled row.
        convertView.setBackgroundColor(mSelectedItemsIds.get(position)
                ? mContext.getResources().getColor(android.R.color.holo_blue_light)
                : Color.TRANSPARENT);

        return convertView;
    }

    public void toggleSelection(int position) {
        // get returns false for a position that is absent, so an unchecked row becomes checked and
        // a checked row is deleted from the map.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void selectView(int position, boolean value) {
        if (value) {
            mSelectedItemsIds.put(position, true);
        } else {
            mSelectedItemsIds.delete(position);
        }
        notifyDataSetChanged();
    }

    public void removeSelection() {
        // The map is replaced rather than cleared, so an array obtained earlier from
        // getSelectedIds still holds the old positions.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    class ViewHolder {
        ImageView appIcon;
        ImageView foundIcon;
        TextView appName;
        TextView appPrice;
        TextView appEditorName;
    }

}
