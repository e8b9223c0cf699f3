/*
 * Builds and drives the left navigation drawer for a BaseActivity. The constructor looks up the
 * drawer views, fills the list with rows from buildMenuItems, and installs click and toggle
 * listeners that are given this controller. navigateTo and dispatchToHome either launch an
 * activity or hand a tab to the running HomeActivity, and toggleDrawer can go straight to signOut.
 * signOutText is static and set only by buildMenuItems, so the sign-out dialog's positive label is
 * null until that method has run.
 */
package com.lo2.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.widget.ListView;

import com.lo2.fragments.MessengerFragment;
import com.lo2.help.HelpActivity;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.database.ChatDatabase;
import com.lo2.login.LoginActivity;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.InvitePartnerActivity;
import com.lo2.messenger.KeepsakeActivity;
import com.lo2.messenger.R;
import com.lo2.photos.PhotoGalleryActivity;
import com.lo2.profile.ProfileSettingsActivity;
import com.lo2.pubnub.PubnubService;
import com.lo2.settings.UserSettingActivity;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class DrawerController {

    private static final String logTag = DrawerController.class.getSimpleName();
    private static int selectedItem = 0;
    /**
     * Static, so every controller sees the label from the most recent buildMenuItems call.
     */
    private static String signOutText;
    private boolean needsInit = true;
    Activity activity;
    DrawerLayout drawerLayout;
    ListView drawerList;
    private android.support.v4.app.ActionBarDrawerToggle drawerToggle;
    private MenuAdapter menuAdapter;

    public DrawerController(BaseActivity activity) {
        this.activity = activity;

        if (drawerLayout == null && needsInit) {
            drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            drawerList = (ListView) activity.findViewById(R.id.left_drawer);

            // If the layout lacks either view, the adapter and toggle stay null, and refreshMenu
            // and toggleDrawer then do nothing.
            if (drawerLayout != null && drawerList != null) {
                // 8388611 is the START gravity
                drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 8388611);
                drawerLayout.setFocusableInTouchMode(false);
                menuAdapter =
                        new MenuAdapter(activity,
                                        R.layout.menu_row,
                                        buildMenuItems(activity.getResources().getStringArray(
                                                R.array.menu)));
                drawerList.setAdapter(menuAdapter);
                drawerList.setOnItemClickListener(new MenuItemClickListener(this));
                drawerToggle =
                        new NavDrawerToggle(this, activity, drawerLayout, R.drawable.ic_drawer,
                                R.string.drawer_open, R.string.drawer_close, activity);

                drawerToggle.setDrawerIndicatorEnabled(true);
                drawerLayout.setDrawerListener(this.drawerToggle);
            }
        }
    }

    /**
     * Picks the activity class from the row position: 1, 2, 3, 7, 8 and any unlisted value resolve
     * to HomeActivity, while 4 opens PhotoGalleryActivity and 11 opens UserSettingActivity.
     */
    void navigateTo(int position) {
        selectedItem = position;
        Class activityClass = HomeActivity.class;
        switch (position) {
        case 1:
            break;
        case 2:
            break;
        case 3:
            break;

        case 4:
            activityClass = PhotoGalleryActivity.class;
            break;
        case 5:
            activityClass = ProfileSettingsActivity.class;
            break;
        case 6:
            activityClass = HelpActivity.class;
            break;
        case 7:
            break;
        case 8:
            activityClass = HomeActivity.class;
            break;
        case 9:
            activityClass = KeepsakeActivity.class;
            break;
        case 10:
            activityClass = InvitePartnerActivity.class;
            break;
        case 11:
            activityClass = UserSettingActivity.class;
            break;
        default:
            activityClass = HomeActivity.class;
            break;
        }
        Log.v(logTag, activityClass.toString());
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target forward instead
        // of stacking a new one, and the fromSlidingMenu extra marks the launch as coming from the
        // drawer.
        activity.startActivity(new Intent(activity, activityClass)
                                       .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                       .putExtra("fromSlidingMenu", true));
    }

    /**
     * When HomeActivity is not the current activity, only tag is used: it is saved through
     * TwyxtPrefs and HomeActivity is brought forward. When HomeActivity is current, only tab is
     * used, together with the view name stored in TwyxtPrefs, and the fragment is opened on the
     * existing instance.
     */
    final void dispatchToHome(int tab, String tag) {
        if (!(((LifeOfTwo) activity.getApplication()).getCurrentActivity() instanceof HomeActivity)) {
            TwyxtPrefs.setFragmentNumberFromCalendar(activity, tag);
            activity.startActivity(new Intent(activity, HomeActivity.class)
                                           .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } else {
            String currentView = TwyxtPrefs.getCurrentView(activity);
            ((LifeOfTwo) activity.getApplicationContext()).getHomeActivity()
                                                          .openFragment(tab, currentView);
        }
    }

    public void refreshMenu() {
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * setCanceledOnTouchOutside is applied to the dialog returned by show(), so a tap outside it
     * also dismisses the dialog.
     */
    public void showSignOutDialog() {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.sign_out_confirm)
                .setPositiveButton(signOutText, new LogoutClickListener(this))
                .setNegativeButton(activity.getString(R.string.cancel),
                        new DismissClickListener(this)).show()
                .setCanceledOnTouchOutside(true);
    }

    /**
     * A closed drawer always opens, whatever logout says. With the drawer open, true signs out
     * without closing it first, and false just closes it.
     */
    public void toggleDrawer(boolean logout) {
        if ((drawerLayout != null) && (drawerList != null)) {
            if (drawerLayout.isDrawerOpen(drawerList)) {
                if (logout) {
                    signOut(false);
                } else {
                    drawerLayout.closeDrawer(drawerList);
                }
            } else {
                drawerLayout.openDrawer(drawerList);
            }
        }
    }

    final void signOut(boolean reset) {
        Log.d(logTag, "finishing activity...");

        activity.finish();
        activity.sendBroadcast(new Intent(BaseActivity.terminateAction));

        LoginActivity.setSplashVisible(true);

        LifeOfTwo appContext = (LifeOfTwo) activity.getApplicationContext();

        ((LifeOfTwo) activity.getApplicationContext()).setHomeActivity(null);

        ChatDatabase.newInstance(appContext)
                    .trimMessages(30);

        // These statics live as long as the process, so they are cleared here so their values do
        // not carry over into the next sign-in.
        PubnubService.reconnectTimestamp = 0L;
        BaseActivity.partnerOnline = false;
        MessengerFragment.coupleId = null;
    }

    /**
     * Produces 16 rows: a spacer, menuArray[0] to [6], a "divider" row, menuArray[7] to [12], and
     * a closing spacer. Rows for menuArray[1] to [6] carry a drawable resource id as a decimal
     * string, and the rest carry null. menuArray needs at least 13 entries, or indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ArrayList<BasicNameValuePair> buildMenuItems(String[] menuArray) {
        ArrayList<BasicNameValuePair> menuItems = new ArrayList<BasicNameValuePair>();
        // The loop body runs once. The spacer name depends on the SDK level: "deadspace" from API
        // 19 up and "blank" below it.
        for (int i = 0; i < 1; i++) {
            if (Build.VERSION.SDK_INT >= 19) {
                menuItems.add(new BasicNameValuePair("deadspace", null));
            } else {
                menuItems.add(new BasicNameValuePair("blank", null));
            }
        }
        menuItems.add(new BasicNameValuePair(menuArray[0], null));
        menuItems.add(new BasicNameValuePair(menuArray[1],
                                             String.valueOf(R.drawable.emoticon_top_secret)));
        menuItems.add(new BasicNameValuePair(menuArray[2],
                                             String.valueOf(R.drawable.tab_messenger_on)));
        menuItems.add(new BasicNameValuePair(menuArray[3], String.valueOf(R.drawable.tab_calendar_on)));
        menuItems.add(new BasicNameValuePair(menuArray[4], String.valueOf(R.drawable.tab_lists_on)));
        menuItems.add(new BasicNameValuePair(menuArray[5], String.valueOf(R.drawable.tab_photo_on)));
        menuItems.add(new BasicNameValuePair(menuArray[6],
                String.valueOf(R.drawable.tab_keepsake_on)));
        menuItems.add(new BasicNameValuePair("divider", null));
        menuItems.add(new BasicNameValuePair(menuArray[7], null));
        menuItems.add(new BasicNameValuePair(menuArray[8], null));
        menuItems.add(new BasicNameValuePair(menuArray[9], null));
        menuItems.add(new BasicNameValuePair(menuArray[10], null));
        menuItems.add(new BasicNameValuePair(menuArray[11], null));
        menuItems.add(new BasicNameValuePair(menuArray[12], null));
        for (int i = 0; i < 1; i++) {
            if (Build.VERSION.SDK_INT >= 19) {
                menuItems.add(new BasicNameValuePair("deadspace", null));
            } else {
                menuItems.add(new BasicNameValuePair("blank", null));
            }
        }
        // With 14 entries, signOutText is menuArray[13], which gets no row. With exactly 13
        // entries it is menuArray[12], which is also shown as the last menu item.
        signOutText = menuArray[menuArray.length - 1];
        return menuItems;
    }

}
