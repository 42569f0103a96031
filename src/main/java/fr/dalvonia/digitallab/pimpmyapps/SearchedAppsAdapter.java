/*
 * Adapts search results to dropdown rows, showing each app's name along with the developer and
 * icon taken from the JSON stored in mJsonDetails. Rows are recycled through a ViewHolder kept as
 * the view's tag.
 */
package fr.dalvonia.digitallab.pimpmyapps;

import android.content.Context;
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

public class SearchedAppsAdapter extends ArrayAdapter<AppObject> {

    private Context mContext;

    public SearchedAppsAdapter(Context context, int resource,
            List<AppObject> objects) {
        // The resource argument is ignored and 0 is passed, because getView inflates its own row
        // layout.
        super(context, 0, objects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A row is inflated only when no recycled view is supplied; the ViewHolder stored as its
        // tag saves repeated findViewById calls when the row is reused.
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

        vh.appName.setText(getItem(position).mName);

        try {
            // The JSON is parsed on each bind; a parse error is printed and skips the developer
            // and icon updates for this row.
            JSONObject json_data = new JSONObject(
                    getItem(position).mJsonDetails);

            // optString gives an empty string when "developpeur" is missing.
            vh.appEditorName.setText(json_data
                    .optString("developpeur"));

            // Picasso loads asynchronously and replaces any earlier request on the same ImageView
            // when a row is recycled. A missing icon gives null, which loads nothing.
            Picasso.with(mContext).load(json_data.optString("icon", null))
                    .into(vh.appIcon);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated.
     */
    class ViewHolder {
        ImageView appIcon;
        ImageView foundIcon;
        TextView appName;
        TextView appPrice;
        TextView appEditorName;
    }

}
