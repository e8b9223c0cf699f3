/*
 * Holds one row's title, edit box and checkbox views; the adapter stores it as the row's tag for
 * reuse.
 */
package com.lo2.list;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

class TaskRowViewHolder
{
    TextView titleView;
    EditText editView;
    ImageView checkBox;
}
