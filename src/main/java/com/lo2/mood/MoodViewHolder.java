/*
 * Caches one mood row's child views so recycled rows skip findViewById.
 */
package com.lo2.mood;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class MoodViewHolder {
    RelativeLayout textArea;

    TextView moodText;

    ImageView moodImage;

    ImageView checkIcon;
}
