/*
 * Called on release with the chosen item's id and values taken from SwipeSetup.
 */
package com.veltazo.ui;

import android.view.View;
import android.widget.AdapterView;

public interface ItemSelectedListener
{
  void onItemSelected(AdapterView<?> adapterView, View view, int position, int itemId);
}
