/*
 * Fills each row of the mood list with the mood's icon and title, plus a check mark on the one
 * selected mood. Rows are recycled: a new row caches its child views in a MoodViewHolder tag, and
 * a reused row reads them back. Because of this, every bound field is reset on each call.
 */
package com.lo2.mood;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lo2.messenger.R;

import java.util.ArrayList;

public class MoodAdapter extends ArrayAdapter<Mood> {

    private LayoutInflater inflater;
    /**
     * Compared by identity in getView; null means no row shows the check mark. Visible rows only
     * update after notifyDataSetChanged.
     */
    Mood selectedMood = null;

    public MoodAdapter(Context context, int textViewResourceId,
                         ArrayList<Mood> objects, Mood selectedMood) {
        super(context, textViewResourceId, objects);
        inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.selectedMood = selectedMood;
    }

    public void setSelectedMood(Mood selectedMood) {
        this.selectedMood = selectedMood;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int layoutId = R.layout.mood_row;

        MoodViewHolder viewHolder;
        View rowView;

        if (convertView == null) {
            // Inflated with attachToRoot false, so the row takes the list's layout params while
            // the ListView adds it itself.
            rowView = inflater.inflate(layoutId, parent, false);

            viewHolder = new MoodViewHolder();

            viewHolder.textArea = (RelativeLayout) rowView
                    .findViewById(R.id.textArea);
            viewHolder.moodImage = (ImageView) rowView
                    .findViewById(R.id.moodimage);
            viewHolder.moodText = (TextView) rowView
                    .findViewById(R.id.moodtext);
            viewHolder.checkIcon = (ImageView) rowView
                    .findViewById(R.id.check);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (MoodViewHolder) rowView.getTag();
        }
        Mood mood = getItem(position);
        // Set both ways on every bind, since a recycled row may still show an earlier check.
        viewHolder.checkIcon.setVisibility(mood == selectedMood ? View.VISIBLE
                : View.GONE);
        viewHolder.moodText.setText(mood.titleRes);
        viewHolder.moodImage.setImageResource(mood == Mood.COFFEETIME ? R.drawable.emoticon_nescafe_single : mood.iconRes);
        return rowView;
    }
}
