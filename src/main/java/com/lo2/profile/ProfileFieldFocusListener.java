/*
 * Restyles an EditText as it gains or loses focus. On focus it clears the hint, sets 14dip text
 * with normal style and tells the activity editing has started. On blur, a field that is empty or
 * holds only whitespace gets a serif italic tap-to-edit hint at 12dip in the default typeface.
 */
package com.lo2.profile;

import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;

import com.lo2.messenger.R;

class ProfileFieldFocusListener implements OnFocusChangeListener {
	final ProfileSettingsActivity activity;
	
	ProfileFieldFocusListener(ProfileSettingsActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        //clear edittext & style when focused
        EditText e =  (EditText)v;
        if (!hasFocus) {
            EditText e2 = ((EditText)v);
            String text = e2.getText().toString();
            // A field that still holds text keeps its size and typeface after blur.
            if(text.trim().equals("")){
                e2.setHint(Html.fromHtml("<font face=\"serif\"><i>" + activity.getString(R.string.profile_tap_to_edit) +"</i>"));
                e2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                e2.setTypeface(Typeface.DEFAULT);
            }
        } else {
            e.setHint("");
            e.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // Keeps the current font family but forces the NORMAL style.
            e.setTypeface(e.getTypeface(), Typeface.NORMAL);
	        activity.setEditing(true);
        }
    }
}
