/*
 * Plain holder for one chooser entry: its label, its icon and the intent launched when it is
 * picked.
 */
package com.lo2.profile;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class ProfileOption {
    public CharSequence label;
    public Intent intent;
    public Drawable icon;

    public ProfileOption() {
    }
}
