/*
 * Handles a tap in the mood list. It checks the tapped mood, redraws the rows, records the mood on
 * the activity and posts it at once, with no confirmation step.
 */
package com.lo2.mood;

import android.view.View;
import android.widget.AdapterView;

class MoodItemClickListener implements AdapterView.OnItemClickListener {
    final ChangeMoodActivity activity;

    MoodItemClickListener(ChangeMoodActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // find the selected mood.
        Mood selectedMood = ChangeMoodActivity.moods.get(position);
        MoodAdapter adapter = (MoodAdapter) parent.getAdapter();
        adapter.setSelectedMood(selectedMood);
        adapter.notifyDataSetChanged();
        activity.selectedMood = selectedMood;
        activity.postMood(selectedMood);
    }
}
