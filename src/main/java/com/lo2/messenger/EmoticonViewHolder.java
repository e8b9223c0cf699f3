package com.lo2.messenger;

import android.widget.ImageView;

/**
 * The single view of an emoticon grid cell.
 */
class EmoticonViewHolder {
    ImageView imageView;
}
