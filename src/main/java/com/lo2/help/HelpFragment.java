/*
 * One tutorial page whose content is a whole layout, inflated from a resource id that
 * TutorialPagerAdapter passes in as position.
 */
package com.lo2.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HelpFragment extends Fragment {
    private int position;

    /**
     * The field is set directly rather than through arguments, so onSaveInstanceState must carry
     * it across recreation.
     */
    public static HelpFragment newInstance(int pagerPosition) {
        HelpFragment fragment = new HelpFragment();
        fragment.position = pagerPosition;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the layout id after recreation, when newInstance was not the caller.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("HelpFragment:Content")) {
            position = savedInstanceState.getInt("HelpFragment:Content");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(position, null);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("HelpFragment:Content", position);
    }
}
