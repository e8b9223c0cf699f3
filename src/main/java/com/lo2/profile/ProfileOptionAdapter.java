/*
 * Adapts a list of ProfileOption entries into rows of the crop_selector layout. Each row shows the
 * option's icon and label.
 */
package com.lo2.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo2.messenger.R;

import java.util.ArrayList;

public class ProfileOptionAdapter extends ArrayAdapter<ProfileOption> {
    private ArrayList<ProfileOption> items;
    private LayoutInflater inflater;

    public ProfileOptionAdapter(Context context, ArrayList<ProfileOption> items) {
        super(context, R.layout.crop_selector, items);
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View optionView = null;

        // A recycled row is reused as is; only the icon and the text are overwritten below.
        if (convertView != null) {
            optionView = convertView;
        } else {
            // Inflated without a parent, so the layout's root is not attached to the list here.
            optionView = inflater.inflate(R.layout.crop_selector, null);
        }

        ProfileOption optionItem = items.get(position);

        if (optionItem != null) {
            ImageView iconImageView = (ImageView) optionView.findViewById(R.id.iv_icon);
            iconImageView.setImageDrawable(optionItem.icon);

            TextView resolveTextView = (TextView) optionView.findViewById(R.id.tv_name);
            resolveTextView.setText(optionItem.label);
        } else {
            // A null entry in the list produces a null view instead of a row.
            optionView = null;
        }

        return optionView;
    }
}
