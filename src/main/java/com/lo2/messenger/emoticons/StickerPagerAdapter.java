/*
 * Supplies the pages of an emoticon and sticker picker: a fragment pager with eight icon-labelled
 * tabs, plus the static sticker catalogues, grid builder, sender and purchase path that those
 * pages call into. Construction registers each sticker array with the application's message cache
 * under its pack id, passes the resulting set of cache keys to a StickerPurchaseManager, resets
 * the shared adapter list and starts a remote sticker fetch. Most state (activity, text field,
 * purchase manager, adapter list) is static, so the constructor must run before createStickerGrid,
 * sendSticker or refreshAdapters, and a newer instance replaces what an older one stored. Sending
 * a sticker stores a local message, schedules a timeout check, refreshes the chat list, broadcasts
 * a publish request and sends a push. Buying a pack records it remotely and in shared preferences,
 * then redraws the grid.
 */
package com.lo2.messenger.emoticons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.lo2.billing.BillingHelper;
import com.lo2.billing.BillingPurchaseListener;
import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.database.ChatDatabase;
import com.lo2.message.MessageStatus;
import com.lo2.message.MessageType;
import com.lo2.e.message.StickerMessage;
import com.lo2.messenger.R;
import com.lo2.network.TwyxtApi;
import com.lo2.pubnub.PubnubChannel;
import com.lo2.pubnub.PubnubService;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Pager adapter whose page count and tab icons both come from emoticonIcons. It also implements
 * IconPagerAdapter, so a tab indicator can show an icon for each page instead of a title.
 */
public class StickerPagerAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {
    /**
     * Tag built from the class's simple name, so it stays in step if the class is renamed.
     */
    protected static final String logTag = StickerPagerAdapter.class.getSimpleName();

    /**
     * Purchase callback bound to this instance. Instance field initializers run before the
     * constructor body, so this is already non-null when the constructor passes it to the
     * StickerPurchaseManager.
     */
    BillingPurchaseListener stickerObserver = new StickerPurchaseListener(this);
    /**
     * Every StickerAdapter created by createStickerGrid, kept so refreshAdapters can reload
     * purchase state in all open grids. The constructor replaces it with a new empty list, and
     * until then any grid creation or refresh fails with a NullPointerException.
     */
    private static ArrayList<StickerAdapter> adapters;
    static StickerAdapter currentAdapter;
    /**
     * Text field handed to the constructor. It is static and package-visible, so other classes in
     * the package can reach it without holding this adapter.
     */
    static EditText messageInput;
    /**
     * Activity handed to the constructor. The static helpers use it for inflation, preferences,
     * resources, broadcasts and toasts, so they depend on a constructor call having set it.
     */
    static Activity activity;
    /**
     * Purchase manager created in the constructor. onActivityResult forwards billing results to it
     * only when it is non-null.
     */
    static StickerPurchaseManager stickerManager;

    static String lastPackId;

    /**
     * Tab icons in page order. Its length (eight) is the page count, and getIconResId indexes it
     * directly, so adding a page means adding an icon here.
     */
    private static final int[] emoticonIcons =
            {
                    R.drawable.emoticon_happy,
                    R.drawable.emoticon_in_love,
                    R.drawable.emoticon_thinking_of_you,
                    R.drawable.tab_sticker,
                    R.drawable.sticker_01love_01_hug_icon,
                    R.drawable.sticker02party_01_party_icon,
                    R.drawable.sticker03feelings_01_devious_icon,
                    R.drawable.sticker04smart_01_smart_icon
            };

    /**
     * Each StickerInfo takes a name string resource, an id string resource, a drawable resource
     * and the pack id it belongs to. All twelve entries here share one pack id, and the
     * constructor registers this array under two cache keys.
     */
    static StickerInfo[] callMeStickers = new StickerInfo[] {
            new StickerInfo(R.string.sticker_goodmorning, R.string.sticker_goodmorning_id,
                    Integer.valueOf(R.drawable.lg_goodmorning), "com.lifeoftwo.twyxt.stickers.callme"),
            new StickerInfo(R.string.sticker_sweetdreams, R.string.sticker_sweetdreams_id,
                    Integer.valueOf(R.drawable.lg_sweetdreams), "com.lifeoftwo.twyxt.stickers.callme"),
            new StickerInfo(R.string.sticker_imissyou, R.string.sticker_imissyou_id,
                    Integer.valueOf(R.drawable.lg_imissyou), "com.lifeoftwo.twyxt.stickers.callme"),
            new StickerInfo(R.string.sticker_iloveyou, R.string.sticker_iloveyou_id,
                    Integer.valueOf(R.drawable.lg_iloveyou), "com.lifeoftwo.twyxt.stickers.callme"),
            new StickerInfo(R.string.sticker_honeyimhome, R.string.sticker_honeyimhome_id,
                    Integer.valueOf(R.drawable.lg_honeyimhome), "com.lifeoftwo.twyxt.stickers.callme"),
            new StickerInfo(R.string.sticker_onmyway, R.string.sticker_onmyway_id,
                    Integer.valueOf(R.drawable.lg_onmyway), "com.lifeoftwo.twyxt.stickers.callme"),
            new StickerInfo(R.string.sticker_whereareyou, R.string.sticker_whereareyou_id,
                    Integer.valueOf(R.drawable.lg_whereareyou), "com.lifeoftwo.twyxt.stickers.callme"),
            new StickerInfo(R.string.sticker_callme, R.string.sticker_callme_id,
                    Integer.valueOf(R.drawable.lg_callme), "com.lifeoftwo.twyxt.stickers.callme"),
            new StickerInfo(R.string.sticker_whatareyouwearing,
                    R.string.sticker_whatareyouwearing_id,
                    Integer.valueOf(R.drawable.lg_whatyouwearing), "com.lifeoftwo.twyxt.stickers.callme"),
            new StickerInfo(R.string.sticker_hey_beautiful, R.string.sticker_hey_beautiful_id,
                    Integer.valueOf(R.drawable.lg_heybeautiful), "com.lifeoftwo.twyxt.stickers.callme"),
            new StickerInfo(R.string.sticker_thank_you, R.string.sticker_thank_you_id,
                    Integer.valueOf(R.drawable.lg_thankyou), "com.lifeoftwo.twyxt.stickers.callme"),
            new StickerInfo(R.string.sticker_you_are_the_best, R.string.sticker_you_are_the_best_id,
                    Integer.valueOf(R.drawable.lg_youarethebest), "com.lifeoftwo.twyxt.stickers.callme")
    };

    /**
     * Mood stickers. Their names and drawables match moodCrossStickers entry by entry and only the
     * second string resource differs. The constructor registers both arrays under the same mood
     * pack key.
     */
    private static StickerInfo[] moodStickers = new StickerInfo[] {
            new StickerInfo(R.string.mood_in_love, R.string.mood_in_love_id,
                    Integer.valueOf(R.drawable.emoticon_in_love_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_happy, R.string.mood_happy_id,
                    Integer.valueOf(R.drawable.emoticon_happy_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_super_happy, R.string.mood_super_happy_id,
                    Integer.valueOf(R.drawable.emoticon_super_happy_hires),
                    "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_sad, R.string.mood_sad_id,
                    Integer.valueOf(R.drawable.emoticon_sad_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_meh, R.string.mood_meh_id,
                    Integer.valueOf(R.drawable.emoticon_meh_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_stressed, R.string.mood_stressed_id,
                    Integer.valueOf(R.drawable.emoticon_stressed_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_sleepy, R.string.mood_sleepy_id,
                    Integer.valueOf(R.drawable.emoticon_sleep_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_furious, R.string.mood_furious_id,
                    Integer.valueOf(R.drawable.emoticon_furious_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_bored, R.string.mood_bored_id,
                    Integer.valueOf(R.drawable.emoticon_bored_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_sick, R.string.mood_sick_id,
                    Integer.valueOf(R.drawable.emoticon_sick_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_busy, R.string.mood_busy_id,
                    Integer.valueOf(R.drawable.emoticon_busy_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_working, R.string.mood_working_id,
                    Integer.valueOf(R.drawable.emoticon_blogging_hires), "com.lifeoftwo.twyxt.stickers.mood"),
    };

    /**
     * Couple stickers. They pair one-to-one with coupleCrossStickers, which shares each name and
     * drawable but uses a different second string resource. Both arrays are registered under the
     * couple pack key.
     */
    private static StickerInfo[] coupleStickers = new StickerInfo[] {
            new StickerInfo(R.string.mood_thinking_of_you, R.string.mood_thinking_of_you_id,
                    Integer.valueOf(R.drawable.emoticon_thinking_of_you_hires),
                    "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_wish_you_were_here, R.string.mood_wish_you_were_here_id,
                    Integer.valueOf(R.drawable.emoticon_wish_her_hires),
                    "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_horny, R.string.mood_horny_id,
                    Integer.valueOf(R.drawable.emoticon_horny_hires), "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_romantic, R.string.mood_romantic_id,
                    Integer.valueOf(R.drawable.emoticon_romantic_hires),
                    "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_cuddle_time, R.string.mood_cuddle_time_id,
                    Integer.valueOf(R.drawable.emoticon_cuddle_hires), "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_beauty_time, R.string.mood_beauty_time_id,
                    Integer.valueOf(R.drawable.emoticon_spa_hires), "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_bath_time, R.string.mood_bath_time_id,
                    Integer.valueOf(R.drawable.emoticon_bath_hires), "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_exercise_time, R.string.mood_exercise_time_id,
                    Integer.valueOf(R.drawable.emoticon_excercise_hires),
                    "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_cooking, R.string.mood_cooking_id,
                    Integer.valueOf(R.drawable.emoticon_cooking_hires), "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_tv_time, R.string.mood_tv_time_id,
                    Integer.valueOf(R.drawable.emoticon_tv_hires), "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_traffic, R.string.mood_traffic_id,
                    Integer.valueOf(R.drawable.emoticon_traffic_hires), "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_valentine, R.string.mood_valentine_id,
                    Integer.valueOf(R.drawable.emoticon_valentine), "com.lifeoftwo.twyxt.stickers.couple"),
    };

    /**
     * Same twelve moods, in the same order as moodStickers, but each entry carries the "_cross"
     * string resource as its second argument.
     */
    static StickerInfo[] moodCrossStickers = new StickerInfo[] {
            new StickerInfo(R.string.mood_in_love, R.string.mood_inlove_cross,
                    Integer.valueOf(R.drawable.emoticon_in_love_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_happy, R.string.mood_happy_cross,
                    Integer.valueOf(R.drawable.emoticon_happy_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_super_happy, R.string.mood_superhappy_cross,
                    Integer.valueOf(R.drawable.emoticon_super_happy_hires),
                    "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_sad, R.string.mood_sad_cross,
                    Integer.valueOf(R.drawable.emoticon_sad_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_meh, R.string.mood_meh_cross,
                    Integer.valueOf(R.drawable.emoticon_meh_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_stressed, R.string.mood_stressed_cross,
                    Integer.valueOf(R.drawable.emoticon_stressed_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_sleepy, R.string.mood_sleepy_cross,
                    Integer.valueOf(R.drawable.emoticon_sleep_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_furious, R.string.mood_furious_cross,
                    Integer.valueOf(R.drawable.emoticon_furious_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_bored, R.string.mood_bored_cross,
                    Integer.valueOf(R.drawable.emoticon_bored_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_sick, R.string.mood_sick_cross,
                    Integer.valueOf(R.drawable.emoticon_sick_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_busy, R.string.mood_busy_cross,
                    Integer.valueOf(R.drawable.emoticon_busy_hires), "com.lifeoftwo.twyxt.stickers.mood"),
            new StickerInfo(R.string.mood_working, R.string.mood_working_cross,
                    Integer.valueOf(R.drawable.emoticon_blogging_hires), "com.lifeoftwo.twyxt.stickers.mood"),
    };

    /**
     * Same twelve couple stickers, in the same order as coupleStickers, but each entry carries the
     * "_cross" string resource as its second argument.
     */
    static StickerInfo[] coupleCrossStickers = new StickerInfo[] {
            new StickerInfo(R.string.mood_thinking_of_you, R.string.mood_thinkingofyou_cross,
                    Integer.valueOf(R.drawable.emoticon_thinking_of_you_hires),
                    "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_wish_you_were_here, R.string.mood_wishyouwerehere_cross,
                    Integer.valueOf(R.drawable.emoticon_wish_her_hires),
                    "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_horny, R.string.mood_horny_cross,
                    Integer.valueOf(R.drawable.emoticon_horny_hires), "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_romantic, R.string.mood_letsgetromantic_cross,
                    Integer.valueOf(R.drawable.emoticon_romantic_hires),
                    "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_cuddle_time, R.string.mood_cuddletime_cross,
                    Integer.valueOf(R.drawable.emoticon_cuddle_hires), "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_beauty_time, R.string.mood_beautytime_cross,
                    Integer.valueOf(R.drawable.emoticon_spa_hires), "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_bath_time, R.string.mood_bathtime_cross,
                    Integer.valueOf(R.drawable.emoticon_bath_hires), "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_exercise_time, R.string.mood_exercisetime_cross,
                    Integer.valueOf(R.drawable.emoticon_excercise_hires),
                    "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_cooking, R.string.mood_cooking_cross,
                    Integer.valueOf(R.drawable.emoticon_cooking_hires), "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_tv_time, R.string.mood_tvtime_cross,
                    Integer.valueOf(R.drawable.emoticon_tv_hires), "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_traffic, R.string.mood_stuckintraffic_cross,
                    Integer.valueOf(R.drawable.emoticon_traffic_hires),
                    "com.lifeoftwo.twyxt.stickers.couple"),
            new StickerInfo(R.string.mood_valentine, R.string.mood_bemyvalentine_cross,
                    Integer.valueOf(R.drawable.emoticon_valentine), "com.lifeoftwo.twyxt.stickers.couple"),
    };

    /**
     * Mood stickers identical to moodStickers except for the pack id string. The constructor does
     * not register this array with the message cache.
     */
    private static StickerInfo[] purchasableMoods = new StickerInfo[] {
            new StickerInfo(R.string.mood_in_love, R.string.mood_in_love_id,
                    Integer.valueOf(R.drawable.emoticon_in_love_hires),
                    "android.test.purchased"),
            new StickerInfo(R.string.mood_happy, R.string.mood_happy_id,
                    Integer.valueOf(R.drawable.emoticon_happy_hires),
                    "android.test.purchased"),
            new StickerInfo(R.string.mood_super_happy, R.string.mood_super_happy_id,
                    Integer.valueOf(R.drawable.emoticon_super_happy_hires),
                    "android.test.purchased"),
            new StickerInfo(R.string.mood_sad, R.string.mood_sad_id,
                    Integer.valueOf(R.drawable.emoticon_sad_hires),
                    "android.test.purchased"),
            new StickerInfo(R.string.mood_meh, R.string.mood_meh_id,
                    Integer.valueOf(R.drawable.emoticon_meh_hires),
                    "android.test.purchased"),
            new StickerInfo(R.string.mood_stressed, R.string.mood_stressed_id,
                    Integer.valueOf(R.drawable.emoticon_stressed_hires),
                    "android.test.purchased"),
            new StickerInfo(R.string.mood_sleepy, R.string.mood_sleepy_id,
                    Integer.valueOf(R.drawable.emoticon_sleep_hires),
                    "android.test.purchased"),
            new StickerInfo(R.string.mood_furious, R.string.mood_furious_id,
                    Integer.valueOf(R.drawable.emoticon_furious_hires),
                    "android.test.purchased"),
            new StickerInfo(R.string.mood_bored, R.string.mood_bored_id,
                    Integer.valueOf(R.drawable.emoticon_bored_hires),
                    "android.test.purchased"),
            new StickerInfo(R.string.mood_sick, R.string.mood_sick_id,
                    Integer.valueOf(R.drawable.emoticon_sick_hires),
                    "android.test.purchased"),
            new StickerInfo(R.string.mood_busy, R.string.mood_busy_id,
                    Integer.valueOf(R.drawable.emoticon_busy_hires),
                    "android.test.purchased"),
            new StickerInfo(R.string.mood_working, R.string.mood_working_id,
                    Integer.valueOf(R.drawable.emoticon_blogging_hires),
                    "android.test.purchased"),

    };

    /**
     * Twelve stickers for the love pack. The same pack id is matched in getPackName.
     */
    static StickerInfo[] loveStickers = new StickerInfo[] {

            new StickerInfo(R.string.sticker_01love_hug, R.string.sticker_01love_hug_id,
                    Integer.valueOf(R.drawable.sticker_01love_01_hug), "com.lifeoftwo.twyxt.stickers.love"),
            new StickerInfo(R.string.sticker_01love_netflixandchill,
                    R.string.sticker_01love_netflixandchill_id,
                    Integer.valueOf(R.drawable.sticker_01love_02_netflix_and_chill),
                    "com.lifeoftwo.twyxt.stickers.love"),
            new StickerInfo(R.string.sticker_01love_giftforyou, R.string.sticker_01love_giftforyou_id,
                    Integer.valueOf(R.drawable.sticker_01love_03_gift_for_you),
                    "com.lifeoftwo.twyxt.stickers.love"),
            new StickerInfo(R.string.sticker_01love_sorry, R.string.sticker_01love_sorry_id,
                    Integer.valueOf(R.drawable.sticker_01love_04_sorry), "com.lifeoftwo.twyxt.stickers.love"),
            new StickerInfo(R.string.sticker_01love_angel, R.string.sticker_01love_angel_id,
                    Integer.valueOf(R.drawable.sticker_01love_05_angel), "com.lifeoftwo.twyxt.stickers.love"),
            new StickerInfo(R.string.sticker_01love_flirty, R.string.sticker_01love_flirty_id,
                    Integer.valueOf(R.drawable.sticker_01love_06_flirty), "com.lifeoftwo.twyxt.stickers.love"),
            new StickerInfo(R.string.sticker_01love_kiss, R.string.sticker_01love_kiss_id,
                    Integer.valueOf(R.drawable.sticker_01love_07_kiss), "com.lifeoftwo.twyxt.stickers.love"),
            new StickerInfo(R.string.sticker_01love_hugsandkisses,
                    R.string.sticker_01love_hugsandkisses_id,
                    Integer.valueOf(R.drawable.sticker_01love_08_hugs_and_kisses),
                    "com.lifeoftwo.twyxt.stickers.love"),
            new StickerInfo(R.string.sticker_01love_rose, R.string.sticker_01love_rose_id,
                    Integer.valueOf(R.drawable.sticker_01love_09_rose), "com.lifeoftwo.twyxt.stickers.love"),
            new StickerInfo(R.string.sticker_01love_gift, R.string.sticker_01love_gift_id,
                    Integer.valueOf(R.drawable.sticker_01love_10_gift), "com.lifeoftwo.twyxt.stickers.love"),
            new StickerInfo(R.string.sticker_01love_heart, R.string.sticker_01love_heart_id,
                    Integer.valueOf(R.drawable.sticker_01love_11_heart), "com.lifeoftwo.twyxt.stickers.love"),
            new StickerInfo(R.string.sticker_01love_heartbroken,
                    R.string.sticker_01love_heartbroken_id,
                    Integer.valueOf(R.drawable.sticker_01love_12_heartbroken),
                    "com.lifeoftwo.twyxt.stickers.love"),
    };

    /**
     * Twelve stickers for the party pack. The same pack id is matched in getPackName.
     */
    static StickerInfo[] partyStickers = new StickerInfo[] {

            new StickerInfo(R.string.sticker_02party_party, R.string.sticker_02party_party_id,
                    Integer.valueOf(R.drawable.sticker02party_01_party),
                    "com.lifeoftwo.twyxt.stickers.partyandfun"),
            new StickerInfo(R.string.sticker_02party_drunk, R.string.sticker_02party_drunk_id,
                    Integer.valueOf(R.drawable.sticker02party_02_drunk),
                    "com.lifeoftwo.twyxt.stickers.partyandfun"),
            new StickerInfo(R.string.sticker_02party_hangover, R.string.sticker_02party_hangover_id,
                    Integer.valueOf(R.drawable.sticker02party_03_hangover),
                    "com.lifeoftwo.twyxt.stickers.partyandfun"),
            new StickerInfo(R.string.sticker_02party_dance, R.string.sticker_02party_dance_id,
                    Integer.valueOf(R.drawable.sticker02party_04_dance),
                    "com.lifeoftwo.twyxt.stickers.partyandfun"),
            new StickerInfo(R.string.sticker_02party_beach, R.string.sticker_02party_beach_id,
                    Integer.valueOf(R.drawable.sticker02party_05_beach),
                    "com.lifeoftwo.twyxt.stickers.partyandfun"),
            new StickerInfo(R.string.sticker_02party_travel, R.string.sticker_02party_travel_id,
                    Integer.valueOf(R.drawable.sticker02party_06_travel),
                    "com.lifeoftwo.twyxt.stickers.partyandfun"),
            new StickerInfo(R.string.sticker_02party_hungry, R.string.sticker_02party_hungry_id,
                    Integer.valueOf(R.drawable.sticker02party_07_hungry),
                    "com.lifeoftwo.twyxt.stickers.partyandfun"),
            new StickerInfo(R.string.sticker_02party_scared, R.string.sticker_02party_scared_id,
                    Integer.valueOf(R.drawable.sticker02party_08_scared),
                    "com.lifeoftwo.twyxt.stickers.partyandfun"),
            new StickerInfo(R.string.sticker_02party_rofl, R.string.sticker_02party_rofl_id,
                    Integer.valueOf(R.drawable.sticker02party_09_rofl),
                    "com.lifeoftwo.twyxt.stickers.partyandfun"),
            new StickerInfo(R.string.sticker_02party_disgust, R.string.sticker_02party_disgust_id,
                    Integer.valueOf(R.drawable.sticker02party_10_disgust),
                    "com.lifeoftwo.twyxt.stickers.partyandfun"),
            new StickerInfo(R.string.sticker_02party_suspicious,
                    R.string.sticker_02party_suspicious_id,
                    Integer.valueOf(R.drawable.sticker02party_11_suspicious),
                    "com.lifeoftwo.twyxt.stickers.partyandfun"),
            new StickerInfo(R.string.sticker_02party_cool, R.string.sticker_02party_cool_id,
                    Integer.valueOf(R.drawable.sticker02party_12_cool),
                    "com.lifeoftwo.twyxt.stickers.partyandfun"),
    };

    /**
     * Twelve stickers for the feelings pack. The same pack id is matched in getPackName.
     */
    static StickerInfo[] feelingsStickers = new StickerInfo[] {

            new StickerInfo(R.string.sticker_03feelings_devious,
                    R.string.sticker_03feelings_devious_id,
                    Integer.valueOf(R.drawable.sticker03feelings_01_devious),
                    "com.lifeoftwo.twyxt.stickers.feelings"),
            new StickerInfo(R.string.sticker_03feelings_satisfied,
                    R.string.sticker_03feelings_satisfied_id,
                    Integer.valueOf(R.drawable.sticker03feelings_02_satisfied),
                    "com.lifeoftwo.twyxt.stickers.feelings"),
            new StickerInfo(R.string.sticker_03feelings_proud, R.string.sticker_03feelings_proud_id,
                    Integer.valueOf(R.drawable.sticker03feelings_03_proud),
                    "com.lifeoftwo.twyxt.stickers.feelings"),
            new StickerInfo(R.string.sticker_03feelings_coolmale,
                    R.string.sticker_03feelings_coolmale_id,
                    Integer.valueOf(R.drawable.sticker03feelings_04_coolmale),
                    "com.lifeoftwo.twyxt.stickers.feelings"),
            new StickerInfo(R.string.sticker_03feelings_embarrassed,
                    R.string.sticker_03feelings_embarrassed_id,
                    Integer.valueOf(R.drawable.sticker03feelings_05_embarrassed),
                    "com.lifeoftwo.twyxt.stickers.feelings"),
            new StickerInfo(R.string.sticker_03feelings_duh, R.string.sticker_03feelings_duh_id,
                    Integer.valueOf(R.drawable.sticker03feelings_06_duh),
                    "com.lifeoftwo.twyxt.stickers.feelings"),
            new StickerInfo(R.string.sticker_03feelings_defiant,
                    R.string.sticker_03feelings_defiant_id,
                    Integer.valueOf(R.drawable.sticker03feelings_07_defiant),
                    "com.lifeoftwo.twyxt.stickers.feelings"),
            new StickerInfo(R.string.sticker_03feelings_surprised,
                    R.string.sticker_03feelings_surprised_id,
                    Integer.valueOf(R.drawable.sticker03feelings_08_surprised),
                    "com.lifeoftwo.twyxt.stickers.feelings"),
            new StickerInfo(R.string.sticker_03feelings_cry, R.string.sticker_03feelings_cry_id,
                    Integer.valueOf(R.drawable.sticker03feelings_09_cry),
                    "com.lifeoftwo.twyxt.stickers.feelings"),
            new StickerInfo(R.string.sticker_03feelings_unhappy,
                    R.string.sticker_03feelings_unhappy_id,
                    Integer.valueOf(R.drawable.sticker03feelings_10_unhappy),
                    "com.lifeoftwo.twyxt.stickers.feelings"),
            new StickerInfo(R.string.sticker_03feelings_disappointed,
                    R.string.sticker_03feelings_disappointed_id,
                    Integer.valueOf(R.drawable.sticker03feelings_11_disappointed),
                    "com.lifeoftwo.twyxt.stickers.feelings"),
            new StickerInfo(R.string.sticker_03feelings_worried,
                    R.string.sticker_03feelings_worried_id,
                    Integer.valueOf(R.drawable.sticker03feelings_12_worried),
                    "com.lifeoftwo.twyxt.stickers.feelings"),
    };

    /**
     * Twelve stickers for the smart pack. The same pack id is matched in getPackName.
     */
    static StickerInfo[] smartStickers = new StickerInfo[] {

            new StickerInfo(R.string.sticker_04smart_smart, R.string.sticker_04smart_smart_id,
                    Integer.valueOf(R.drawable.sticker04smart_01_smart),
                    "com.lifeoftwo.twyxt.stickers.smart"),
            new StickerInfo(R.string.sticker_04smart_swampedwithwork,
                    R.string.sticker_04smart_swampedwithwork_id,
                    Integer.valueOf(R.drawable.sticker04smart_02_swamped_with_work),
                    "com.lifeoftwo.twyxt.stickers.smart"),
            new StickerInfo(R.string.sticker_04smart_wink, R.string.sticker_04smart_wink_id,
                    Integer.valueOf(R.drawable.sticker04smart_03_wink), "com.lifeoftwo.twyxt.stickers.smart"),
            new StickerInfo(R.string.sticker_04smart_psst, R.string.sticker_04smart_psst_id,
                    Integer.valueOf(R.drawable.sticker04smart_04_pssst_keep_it_private),
                    "com.lifeoftwo.twyxt.stickers.smart"),
            new StickerInfo(R.string.sticker_04smart_surrender,
                    R.string.sticker_04smart_surrender_id,
                    Integer.valueOf(R.drawable.sticker04smart_05_surrender),
                    "com.lifeoftwo.twyxt.stickers.smart"),
            new StickerInfo(R.string.sticker_04smart_sarcastic,
                    R.string.sticker_04smart_sarcastic_id,
                    Integer.valueOf(R.drawable.sticker04smart_06_sarcastic),
                    "com.lifeoftwo.twyxt.stickers.smart"),
            new StickerInfo(R.string.sticker_04smart_confused,
                    R.string.sticker_04smart_confused_id,
                    Integer.valueOf(R.drawable.sticker04smart_07_confused),
                    "com.lifeoftwo.twyxt.stickers.smart"),
            new StickerInfo(R.string.sticker_04smart_dont, R.string.sticker_04smart_dont_id,
                    Integer.valueOf(R.drawable.sticker04smart_08_dont), "com.lifeoftwo.twyxt.stickers.smart"),
            new StickerInfo(R.string.sticker_04smart_onphone, R.string.sticker_04smart_onphone_id,
                    Integer.valueOf(R.drawable.sticker04smart_09_onphone),
                    "com.lifeoftwo.twyxt.stickers.smart"),
            new StickerInfo(R.string.sticker_04smart_naughty, R.string.sticker_04smart_naughty_id,
                    Integer.valueOf(R.drawable.sticker04smart_10_naughty),
                    "com.lifeoftwo.twyxt.stickers.smart"),
            new StickerInfo(R.string.sticker_04smart_topsecret,
                    R.string.sticker_04smart_topsecret_id,
                    Integer.valueOf(R.drawable.sticker04smart_11_top_secret),
                    "com.lifeoftwo.twyxt.stickers.smart"),
            new StickerInfo(R.string.sticker_04smart_santa, R.string.sticker_04smart_santa_id,
                    Integer.valueOf(R.drawable.sticker04smart_12_santa), "com.lifeoftwo.twyxt.stickers.smart"),
    };

    /**
     * Stores the text field and activity in the static fields, then fills the message cache and
     * builds the purchase manager from its keys. The activity's application context must be a
     * LifeOfTwo, or the cast fails with a ClassCastException.
     */
    public StickerPagerAdapter(FragmentManager fm, EditText et, Activity a) {
        super(fm);
        messageInput = et;
        activity = a;
        LifeOfTwo lifeOfTwo = (LifeOfTwo) activity.getApplicationContext();
        // The mood and couple keys each receive two arrays, one after the other. What a second
        // putMessages call under the same key does depends on LifeOfTwo.
        lifeOfTwo.putMessages("com.lifeoftwo.twyxt.stickers.mood", moodStickers);
        lifeOfTwo.putMessages("com.lifeoftwo.twyxt.stickers.mood", moodCrossStickers);
        lifeOfTwo.putMessages("com.lifeoftwo.twyxt.stickers.couple", coupleStickers);
        lifeOfTwo.putMessages("com.lifeoftwo.twyxt.stickers.couple", coupleCrossStickers);
        lifeOfTwo.putMessages("com.lifeoftwo.twyxt.stickers.callme", callMeStickers);
        // The call-me stickers are registered under a second key as well, so messages that carry
        // either pack id can be resolved from the cache.
        lifeOfTwo.putMessages("com.lifeoftwo.twyxt.stickerpack1", callMeStickers);
        lifeOfTwo.putMessages("com.lifeoftwo.twyxt.stickers.love", loveStickers);
        lifeOfTwo.putMessages("com.lifeoftwo.twyxt.stickers.partyandfun", partyStickers);
        lifeOfTwo.putMessages("com.lifeoftwo.twyxt.stickers.feelings", feelingsStickers);
        lifeOfTwo.putMessages("com.lifeoftwo.twyxt.stickers.smart", smartStickers);
        // Takes every key currently in the cache, including any put there before this constructor
        // ran, not only the ones registered above.
        Set<String> packIds = lifeOfTwo.getMessageCache().keySet();
        // Copies the key set into an array sized to match, because StickerPurchaseManager takes a
        // String array. With ten keys, for example, the array holds all ten.
        String[] packsString = new String[packIds.size()];
        packIds.toArray(packsString);
        // Built after the cache is filled, so the manager sees every pack id. It also receives the
        // user's uuid and the purchase listener.
        stickerManager =
                new StickerPurchaseManager(activity, TwyxtPrefs.getUserUuid(activity), packsString,
                        stickerObserver);
        // Reset after the purchase manager exists and before any grid is built. A second adapter
        // instance therefore drops the grids that the first one registered.
        adapters = new ArrayList<StickerAdapter>();

        // Requests the sticker list from the server for the app's version name. The response goes
        // to a StickerJsonHandler that holds this adapter, so it arrives after the constructor
        // returns.
        TwyxtApi.fetchStickers(LifeOfTwo.versionName, new StickerJsonHandler(this));

    }

    /**
     * Creates a fresh EmoticonFragment for each position. FragmentStatePagerAdapter may destroy
     * and recreate pages, so the page index travels in the arguments rather than in a field.
     */
    @Override
    public Fragment getItem(int i) {
        Fragment fragment = new EmoticonFragment();
        Bundle args = new Bundle();
        // The key "object" must match what EmoticonFragment reads. The value runs from 0 to
        // getCount() - 1.
        args.putInt("object", i);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Page count equals the number of tab icons, so the two can never get out of step.
     */
    @Override
    public int getCount() {
        return emoticonIcons.length;
    }

    /**
     * Returns no title because tabs are shown by icon through getIconResId.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    /**
     * Index must be below getCount(); an index of 8 or more throws an
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public int getIconResId(int index) {
        return emoticonIcons[index];
    }

    // Inflates a sticker grid for the given pack and registers its adapter
    static View createStickerGrid(String stickerPackId, StickerInfo[] stickerItems) {
        // Depends on the static activity set by the constructor. If it is null, this throws a
        // NullPointerException before anything is inflated.
        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the caller decides where the view is attached.
        View currentView = inflater.inflate(R.layout.sticker_grid, null);

        // Reads the same "Twyxt" preferences file in private mode that purchaseStickerPack writes
        // to.
        SharedPreferences prefs = activity.getSharedPreferences("Twyxt", Activity.MODE_PRIVATE);
        // Trial and purchase state are read here but have no effect on the grid
        if (stickerPackId.equals("com.lifeoftwo.twyxt.stickers.callme")
                && prefs.getBoolean("onStickerTrial", false)) {
        }
        Set<String> purchasedPacks =
                prefs.getStringSet("purchasesArray", new HashSet<String>());
        for (String purchaseId : purchasedPacks) {
            if (purchaseId.equals(stickerPackId)) {
                break;
            }

        }

        // The layout must contain a GridView with id stickerList, or the cast fails or setAdapter
        // throws.
        GridView gv = (GridView) currentView.findViewById(R.id.stickerList);
        // The adapter gets the pack id so it can check purchase state itself through
        // loadPurchasedPackages.
        StickerAdapter adapter = new StickerAdapter(activity, stickerItems, stickerPackId);
        gv.setAdapter(adapter);

        // Registered in the static list so refreshAdapters can update this grid after a purchase.
        // Each call adds one more adapter, even for a pack that already has a grid.
        adapters.add(adapter);
        // The click listener gets the same items, pack id and adapter as the grid, so taps map to
        // the entries being shown.
        StickerItemClickListener itemClickLister =
                new StickerItemClickListener(stickerItems, stickerPackId, adapter);
        gv.setOnItemClickListener(itemClickLister);

        return currentView;
    }

    /**
     * Walks every registered adapter in insertion order. Each one reloads its purchased packs
     * before notifyDataSetChanged, so the grid redraws with the new state. Does nothing when no
     * grids exist yet.
     */
    public void refreshAdapters() {
        for (int x = 0; x < adapters.size(); x++) {
            adapters.get(x).loadPurchasedPackages();
            adapters.get(x).notifyDataSetChanged();
        }
    }

    /**
     * Maps a pack id to a display name and falls back to "Sticker Pack" for anything unknown. Each
     * comparison calls equals on the constant, so a null argument is safe and also returns the
     * fallback.
     */
    public static String getPackName(String packName) {
        String stickerPackName = "Sticker Pack";
        // For example, the second key that holds the call-me stickers is not listed here, so it
        // gets the generic "Sticker Pack".
        if ("com.lifeoftwo.twyxt.stickers.callme".equals(packName)) {
            stickerPackName = "Call Me Sticker Pack";
        } else if ("com.lifeoftwo.twyxt.stickers.mood".equals(packName)) {
            stickerPackName = "Mood Sticker Pack";
        } else if ("com.lifeoftwo.twyxt.stickers.couple".equals(packName)) {
            stickerPackName = "Couple Sticker Pack";
        } else if ("com.lifeoftwo.twyxt.stickers.love".equals(packName)) {
            stickerPackName = "Love Sticker Pack";
        } else if ("com.lifeoftwo.twyxt.stickers.partyandfun".equals(packName)) {
            stickerPackName = "Party & Fun Sticker Pack";
        } else if ("com.lifeoftwo.twyxt.stickers.feelings".equals(packName)) {
            stickerPackName = "Feelings Sticker Pack";
        } else if ("com.lifeoftwo.twyxt.stickers.smart".equals(packName)) {
            stickerPackName = "Smart Sticker Pack";
        }
        return stickerPackName;
    }

    /**
     * Passes billing activity results on to the purchase manager. Before the constructor has run
     * the manager is null and the result is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (stickerManager != null) {
            stickerManager.onActivityResult2(requestCode, resultCode, data);
        }
    }

    /**
     * Sends one sticker: it builds the outgoing JSON, stores and shows a local copy, broadcasts a
     * publish request and sends a push notification. A null sticker does nothing. Must run on a
     * thread with a Looper, because it creates a Handler without naming one.
     */
    static void sendSticker(StickerInfo sticker) {
        if (null != sticker) {
            // JSON is built from the sticker, the user's uuid and the resources. The same string
            // is later parsed for the local copy and broadcast as the payload, so both sides see
            // the same content.
            String jsonBody =
                    MessageCodec.buildStickerMessage(sticker,
                            TwyxtPrefs.getUserUuid(activity),
                            activity.getResources());
            // Starts as SENDING. It switches to UNPARTNERED only when a profile exists and reports
            // no partner, so a null profile still sends as SENDING.
            MessageStatus localMsgStatus = MessageStatus.SENDING;
            LifeOfTwo lifeOfTwo = (LifeOfTwo) activity.getApplicationContext();
            if (lifeOfTwo.getProfile() != null && !lifeOfTwo.getProfile().isPartnered()) {
                localMsgStatus = MessageStatus.UNPARTNERED;
            }
            // Parses the JSON just built instead of constructing the message by hand. The local
            // message id therefore comes from the same body that is published, and the cache is
            // passed so the sticker can be looked up by pack.
            StickerMessage localMsg =
                    MessageCodec.parseStickerMessage(jsonBody, localMsgStatus, lifeOfTwo
                            .getMessageCache(), activity.getResources());
            // The local copy is written before any network step, so it appears in the chat even if
            // publishing later fails.
            ChatDatabase database = ChatDatabase.newInstance(activity);
            database.addMessage(localMsg);
            // The timeout check is scheduled only for messages that are expected to be delivered.
            // Unpartnered messages keep their status and are never timed out.
            if (localMsgStatus != MessageStatus.UNPARTNERED) {
                Handler handler = new Handler();
                // The delay is 60000 / 2 = 30000 ms, so StickerTimeoutRunnable runs 30 seconds
                // after sending. It receives the database, the message and the application.
                handler.postDelayed(
                        new StickerTimeoutRunnable(database, localMsg, lifeOfTwo),
                        60000 / 2);
            }

            // Refreshes the chat list right away so the new local message shows. This needs the
            // home activity, its messenger fragment and that fragment's message adapter to be
            // present.
            lifeOfTwo.getHomeActivity().getMessengerFragment().getMessageAdapter().refresh();

            // The publish intent carries the body, the payload type, the local message id and two
            // target channels (messaging and archive insert), so whatever handles the broadcast
            // can tie the result back to the stored message.
            Intent publishIntent =
                    new Intent(PubnubService.ACTION_PUBLISH).putExtra("jsonBody", jsonBody)
                            .putExtra("payloadType", FeedItemType.STICKER.name())
                            .putExtra("msgId", localMsg.getMessageId())
                            .putExtra(
                                    "publishChannel",
                                    new String[] {PubnubChannel.MESSAGING_CHANNEL.channelName,
                                            PubnubChannel.ARCHIVE_INSERT_CHANNEL.channelName});
            // The publish request goes out as a broadcast rather than a direct call. This also
            // happens for unpartnered messages.
            activity.sendBroadcast(publishIntent);

            // jsonBody is reused for the push payload. From here on it no longer holds the sticker
            // message, which has already been broadcast.
            jsonBody =
                    MessageCodec.buildPushNotificationSimple(MessageType.STICKER,
                            activity.getString(R.string.push_sticker),
                            TwyxtPrefs.getUserFirstNameOrDefault(activity), activity);
            // The push is sent with the user's email and access token on the push channel. An
            // empty handler is used, so the outcome does not change local state.
            TwyxtApi.sendPush(TwyxtPrefs.getUserEmail(activity),
                    TwyxtPrefs.getAccessToken(activity), jsonBody,
                    PubnubChannel.PUSH_CHANNEL.channelName,
                    new EmptyJsonHandler());

        }
    }

    /**
     * Records a bought pack. It initializes billing and logs the purchase, sends the purchase to
     * the server, stores the pack id locally, then redraws the given grid. The local write does
     * not wait for the server response, which is handled by StickerPurchaseResponseHandler.
     */
    void purchaseStickerPack(String packId, StickerAdapter adapter, String userPrice) {
        BillingHelper.init(activity);
        BillingHelper.logPurchase(activity, packId);

        // userPrice is passed through unchanged with the pack id, along with the user's email and
        // access token.
        TwyxtApi.recordPurchase(TwyxtPrefs.getUserEmail(activity),
                TwyxtPrefs.getAccessToken(activity), userPrice, packId,
                new StickerPurchaseResponseHandler(this));

        SharedPreferences prefs = activity.getSharedPreferences("Twyxt", Activity.MODE_PRIVATE);
        // Copies the stored set before adding to it. Android does not allow the set returned by
        // getStringSet to be modified, and editing it in place may not be saved.
        Set<String> purchasedPacks = new HashSet<String>(
                prefs.getStringSet("purchasesArray", new HashSet<String>()));
        // Adding an id that is already in the set changes nothing, so buying the same pack again
        // leaves one entry.
        purchasedPacks.add(packId);
        // commit writes synchronously, so the new purchase is on disk before the adapter reloads
        // it below.
        prefs.edit().putStringSet("purchasesArray", purchasedPacks).commit();

        // Only the adapter passed in is refreshed. Other open grids show the purchase after
        // refreshAdapters is called.
        adapter.loadPurchasedPackages();
        adapter.notifyDataSetChanged();

    }

    /**
     * Shows a short toast on the static activity, so it depends on a constructor call having set
     * that activity.
     */
    public final void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

}
