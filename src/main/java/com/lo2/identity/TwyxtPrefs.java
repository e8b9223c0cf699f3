/*
 * Static getters and setters that keep the app's login, identity, messaging-channel, tutorial and
 * UI state in Android SharedPreferences. Nearly all of them use one private preferences file. Two
 * settings flags come from the default shared preferences, and keyboard height has its own
 * "special_settings" file. Every setter writes with commit(), which blocks until the write
 * finishes; its success result is ignored. The two tutorial flags are stored per user by appending
 * the value saved under "userLO2Email", so that email must be stored before those flags are set or
 * read.
 */
package com.lo2.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class TwyxtPrefs {

    /**
     * Looks up a key made of "showTutorial" plus the stored user email, so each user on the device
     * gets a separate flag; with email "x" the key is "showTutorialx". Returns false when no flag
     * has been stored for that user.
     */
    public static boolean isTutorialShown(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(
                "Twyxt", Context.MODE_PRIVATE);

        return sharedpreferences.getBoolean("showTutorial"
                        + sharedpreferences
                        .getString("userLO2Email", ""),
                false);
    }

    /**
     * Reads the email at call time to build the same key that isTutorialShown uses. If the stored
     * email changes later, the flag stays under the old email and reads as false for the new one.
     * A null showTutorial throws NullPointerException when it is unboxed for putBoolean.
     */
    public static void setTutorialShown(Context context, Boolean showTutorial) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(
                "Twyxt", Context.MODE_PRIVATE);

        String userEmail = sharedpreferences.getString("userLO2Email", "");
        sharedpreferences.edit().putBoolean("showTutorial" + userEmail, showTutorial).commit();
    }

    /**
     * Uses the same per-user scheme as isTutorialShown but with the "showListTutorial" prefix, so
     * the two tutorial flags never share a key.
     */
    public static boolean isListTutorialShown(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean("showListTutorial" + sharedpreferences.getString("userLO2Email", ""), false);
    }

    /**
     * Must build the same prefix and email suffix as isListTutorialShown, or the flag will not be
     * found again.
     */
    public static void setListTutorialShown(Context context, Boolean showTutorial) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        String userEmail = sharedpreferences.getString("userLO2Email", "");
        sharedpreferences.edit().putBoolean("showListTutorial" + userEmail, showTutorial).commit();
    }

    /**
     * This is also the suffix of both tutorial flag keys; returns an empty string when no email is
     * stored.
     */
    public static String getUserEmail(Context context) {
        return context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE)
                .getString("userLO2Email", "");
    }

    /**
     * Returns an empty string when no token is stored; this class has no matching setter.
     */
    public static String getAccessToken(Context context) {
        return context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE)
                .getString("access_token", "");
    }

    /**
     * Unlike the other string getters, the fallback here is "uuid-not-found" rather than an empty
     * string, so callers that test for emptiness will not detect a missing UUID.
     */
    public static String getUserUuid(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getString("userUUID", "uuid-not-found");
    }

    /**
     * Overwrites any earlier UUID. Passing null removes the key, so getUserUuid goes back to its
     * fallback.
     */
    public static void setUserUuid(Context c, String uuid) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putString("userUUID", uuid).commit();
    }

    public static String getCurrentView(Context context) {
        return context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE)
                .getString("current_view", "");
    }

    /**
     * Overwrites the previous view name; getCurrentView returns an empty string if none was ever
     * saved.
     */
    public static void setCurrentView(Context context, String currentView) {
        context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE)
                .edit().putString("current_view", currentView).commit();
    }

    public static void setUserFirstName(Context c, String firstName) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putString("user_first_name", firstName).commit();
    }

    public static String getUserFirstName(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getString("user_first_name", "");
    }

    /**
     * Same key as getUserFirstName, but falls back to "partner" when the key is absent. A stored
     * empty name is still returned as empty, because the fallback applies only to a missing key.
     */
    public static String getUserFirstNameOrDefault(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getString("user_first_name", "partner");
    }

    public static void setUserDisplayName(Context c, String displayName) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putString("userDisplayName", displayName).commit();
    }

    public static String getUserDisplayName(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getString("userDisplayName", "");
    }

    public static String getPartnerUuid(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getString("partnerUUID", "");
    }

    public static void setPartnerUuid(Context c, String partnerUUID) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putString("partnerUUID", partnerUUID).commit();
    }

    /**
     * Falls back to "your partner" when no name is stored; this class only reads this key.
     */
    public static String getPartnerDisplayName(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getString("partnerDisplayName", "your partner");
    }

    public static boolean isShareIntent(Context context) {
        return context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE)
                .getBoolean("isShareIntent", false);
    }

    /**
     * Read back by isShareIntent; the flag stays set until this is called again with false. A null
     * argument throws on unboxing.
     */
    public static void setShareIntent(Context context, Boolean isShareIntent) {
        context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE)
                .edit().putBoolean("isShareIntent", isShareIntent).commit();
    }

    /**
     * getEncKey and getSecretKey return the stored string or an empty one; this class never writes
     * either key.
     */
    public static String getEncKey(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getString("encKey", "");
    }

    /**
     * setChannels and setPushChannel only write; nothing in this class reads those keys back.
     */
    public static void setChannels(Context context, String channels) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putString("channels", channels).commit();
    }

    public static void setPushChannel(Context context, String channel) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putString("pushChannel", channel).commit();
    }

    /**
     * Paired with getSpuUserChannel, which returns an empty string until this has been called.
     */
    public static void setSpuUserChannel(Context context, String channel) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putString("spu_user_channel", channel).commit();
    }

    public static String getSpuUserChannel(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getString("spu_user_channel", "");
    }

    public static String getSecretKey(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getString("secretKey", "");
    }

    /**
     * getGcmRegistrationId returns this value unchanged, or an empty string if nothing was stored.
     */
    public static void setGcmRegistrationId(Context c, String registrationId) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putString("gcmRegistrationId", registrationId).commit();
    }

    public static String getGcmRegistrationId(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getString("gcmRegistrationId", "");
    }

    public static void setAppVersion(Context c, int version) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putInt("appVersion", version).commit();
    }

    /**
     * With Integer.MIN_VALUE as the fallback, a missing version compares lower than any other
     * stored int.
     */
    public static int getAppVersion(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getInt("appVersion", Integer.MIN_VALUE);
    }

    /**
     * This key is only written in this class.
     */
    public static void setCoupleId(Context c, String coupleId) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putString("coupleId", coupleId).commit();
    }

    /**
     * The key ends in "calendr" and must keep exactly that spelling, or values already stored
     * under it will no longer be found.
     */
    public static String getFragmentNumberFromCalendar(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getString("fragment_number_from_calendr", "");
    }

    public static void setFragmentNumberFromCalendar(Context c, String num) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putString("fragment_number_from_calendr", num).commit();
    }

    /**
     * Writes "fragment_number", a key separate from the one used by the calendar getter and
     * setter; it is not read back here.
     */
    public static void setFragmentNumber(Context c, String num) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putString("fragment_number", num).commit();
    }

    /**
     * getPublishKey, getSubscribeKey and getAuthKey each return the stored string or an empty one;
     * this class never writes them.
     */
    public static String getPublishKey(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getString("publishKey", "");
    }

    public static String getSubscribeKey(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getString("subscribeKey", "");
    }

    public static String getAuthKey(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getString("authKey", "");
    }

    /**
     * Returns a fresh empty HashSet when nothing is stored. A set returned by SharedPreferences
     * must not be changed in place: copy it, change the copy and pass that to setPurchases, which
     * replaces the whole stored set.
     */
    public static Set<String> getPurchases(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getStringSet("purchasesArray", new HashSet<String>());
    }

    public static void setPurchases(Context c, Set<String> purchases) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putStringSet("purchasesArray", purchases).commit();
    }

    /**
     * Reads the default shared preferences, a different store from the private file used
     * elsewhere. Defaults to true, so sounds stay on until the key is stored as false.
     */
    public static boolean isInAppSoundsEnabled(Context c){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedpreferences.getBoolean("settingsInAppSounds", true);
    }

    /**
     * Also reads the default shared preferences, with false as the fallback.
     */
    public static boolean shouldPushAsText(Context context){
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedpreferences.getBoolean("shouldPushAsText", false);
    }
    /**
     * Returns false when the flag was never stored, so a missing value counts as not new.
     */
    public static boolean isNewUser(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean("isNewUser", false);
    }

    /**
     * Reads "loggedin", which this class never writes; returns false when absent.
     */
    public static boolean isLoggedIn(Context c) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean("loggedin", false);
    }

    public static void setNewUser(Context c, Boolean isNewUser) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putBoolean("isNewUser", isNewUser).commit();
    }

    /**
     * The Facebook and Google login flags are independent keys, so setting one does not clear the
     * other.
     */
    public static void setUserLoginViaFacebook(Context c, Boolean loginViaFacebook) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putBoolean("userLoginViaFacebook", loginViaFacebook).commit();
    }

    public static boolean isUserLoginViaFacebook(Context c){
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean("userLoginViaFacebook", false);
    }

    public static void setUserLoginViaGoogle(Context c, Boolean loginViaGoogle) {
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        sharedpreferences.edit().putBoolean("userLoginViaGoogle", loginViaGoogle).commit();
    }

    public static boolean isUserLoginViaGoogle(Context c){
        SharedPreferences sharedpreferences = c.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean("userLoginViaGoogle", false);
    }

    /**
     * Keyboard height goes to its own "special_settings" file rather than the shared private file,
     * so clearing one store leaves the other intact.
     */
    public static void setKeyboardHeight(Context c, int height){
        SharedPreferences sharedPreferences = c.getSharedPreferences("special_settings", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("keyboard_height", height).commit();
    }

    /**
     * Returns 0 when nothing has been stored, which cannot be told apart from a stored height of
     * 0.
     */
    public static int getKeyboardHeight(Context c){
        SharedPreferences sharedPreferences = c.getSharedPreferences("special_settings", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("keyboard_height", 0);
    }

}
