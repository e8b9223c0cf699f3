/*
 * Builds the navigation drawer rows from name/value pairs, where the name is the label and the
 * value is an optional icon resource ID as a string. getItemViewType decides each row's kind, and
 * both getView and isEnabled follow it. The kinds are category headers (0), icon rows (1), a
 * hidden placeholder for position 2 (2), and uncached marker rows named divider, blank or
 * deadspace.
 */
package com.lo2.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo2.helpers.ViewUtils;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.messenger.R;
import com.lo2.profile.UserProfile;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class MenuAdapter extends ArrayAdapter<BasicNameValuePair> {

	/**
	 * Set by a deadspace row; the next row that reaches the label step skips setting its text once
	 * and clears the flag.
	 */
	private boolean suppressText = false;
	private LayoutInflater inflater;

	public MenuAdapter(Context context, int resource,
			ArrayList<BasicNameValuePair> objects) {
		super(context, resource, objects);
		this.inflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getViewTypeCount() {
		// Covers types 0, 1 and 2; marker rows use IGNORE_ITEM_VIEW_TYPE and need no slot.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		
		// Position 2 is hidden when there is no profile or when a partner UUID is stored; it shows
		// only for a known, unpaired user.
		if (position==2) {
			UserProfile userProfile = ((LifeOfTwo) this.getContext().getApplicationContext()).getProfile();
			// An empty stored partner UUID means unpaired.
			Boolean isUnpaired = "".equals(TwyxtPrefs.getPartnerUuid(this.getContext()));
			if (userProfile==null || !isUnpaired) {
				return 2;	// hide profile button
			}
		} 
		
		String menuItem = getItem(position).getName();
		// A row named "Explore" or with an empty name is a category header, which isEnabled makes
		// unclickable.
		if (menuItem.equals("Explore") || menuItem.equals("")) {
			return 0; // categ_row
		}
		// Marker rows are never recycled, so they neither reuse nor hand out menu row views.
		if (menuItem.equals("divider") || menuItem.equals("blank") || menuItem.equals("deadspace")) {
			return IGNORE_ITEM_VIEW_TYPE;
		}

		return 1; // menu_row
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder holder = null;

		int type = getItemViewType(position);

		// A hidden row is an empty plain View, so it takes no visible space and holds no
		// ViewHolder.
		if (type==2) {
			v = new View(getContext());		
			return v;
		}	

		if (v == null) {

			holder = new ViewHolder();

			boolean isMenuRow = type == 1; 

			// Marker rows return before setTag; they are not recycled (IGNORE_ITEM_VIEW_TYPE).
			if ("divider".equals(getItem(position).getName())) {
				v = inflater.inflate(R.layout.menu_divider, parent, false);
				return v;				
			}
			
			// must return a non-null view in this case
			if ("blank".equals(getItem(position).getName())) {
				v = inflater.inflate(R.layout.menu_divider, parent, false);
				((ImageView)v.findViewById(R.id.divider)).setVisibility(View.GONE);
				return v;
			}
			
			if ("deadspace".equals(getItem(position).getName())) {

				// Deadspace inflates the divider layout, hides the line, and sizes the row to the
				// top bars.
				suppressText = true;

				v = inflater.inflate(R.layout.menu_divider, parent, false);

				((ImageView)v.findViewById(R.id.divider)).setVisibility(View.GONE);
				
				LifeOfTwo app = ((LifeOfTwo) getContext().getApplicationContext());

				ViewGroup.LayoutParams lp = v.getLayoutParams();
				// The height is the action bar plus the status bar; for example, 168 + 72 gives a
				// 240-pixel spacer.
				lp.height = ViewUtils.getActionBarHeight(app) + ViewUtils.getStatusBarHeight(app);
				return v;
			}

			
			if (isMenuRow) {
				v = inflater.inflate(R.layout.menu_row, parent, false);
				holder.icon = (ImageView) v.findViewById(R.id.menuimage);
			} else {
				v = inflater.inflate(R.layout.menu_categ_row, parent, false);
			}
				
			holder.label = (TextView) v.findViewById(R.id.menutext);
				
			// Only header and menu rows get a tag, which is how recycled views find their holder
			// again.
			v.setTag(holder);

		} else {
			// A recycled view comes from the same view type, so its tag is the holder created for
			// that type.
			holder = (ViewHolder) v.getTag();
		}

		if (holder != null) {

			String menuItem = getItem(position).getName();
			// Header rows reach this step too, but only their label is set; the icon exists only
			// for type 1.
			if (!suppressText) {
				holder.label.setText(menuItem);
			} else {
				suppressText = false;
			}

			if (type == 1) {
				String data = getItem(position).getValue();
				if (data != null) {
					// The value must be a numeric resource ID; a non-numeric string throws
					// NumberFormatException.
					holder.icon.setImageResource(Integer.parseInt(data));
					holder.icon.setVisibility(View.VISIBLE);
				} else {
					holder.icon.setVisibility(View.GONE);
				}
			}
		}

		return v;
	}

	@Override
	public boolean isEnabled(int position) {
		int type = getItemViewType(position);
		// Only headers are disabled; marker and hidden rows still report enabled.
		if (type==0)
			return false;
		return true;

	}
}
