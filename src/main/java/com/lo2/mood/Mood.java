/*
 * Enumerates every mood the app knows, each tied to six Android resources. These are a title, an
 * identifier string, a pronunciation and a meaning for the definition panel, plus a high- and a
 * low-resolution icon. The identifier string is what is saved in preferences, sent in the mood
 * message, settings update and analytics, and passed to MoodMessage.parseMood. Declaration order
 * here is not display order; ChangeMoodActivity keeps its own list, which omits COFFEETIME and
 * CHRISTMASTIME.
 */
package com.lo2.mood;

import com.lo2.messenger.R;

public enum Mood {
    /**
     * Each constant passes its resources in constructor order: title, id, pronunciation, meaning,
     * high-res icon, low-res icon. All are plain ints, so two values swapped would still compile
     * and show the wrong text or image.
     */
    HUNGRY(R.string.mood_hungry, R.string.mood_hungry_id, R.string.mood_hungry_pronunciation, R.string.mood_hungry_meaning, R.drawable.emoticon_hungry_hires, R.drawable.emoticon_hungry),
    STRESSED(R.string.mood_stressed, R.string.mood_stressed_id, R.string.mood_stressed_pronunciation, R.string.mood_stressed_meaning, R.drawable.emoticon_stressed_hires, R.drawable.emoticon_stressed),
    HORNY(R.string.mood_horny, R.string.mood_horny_id, R.string.mood_horny_pronunciation, R.string.mood_horny_meaning, R.drawable.emoticon_horny_hires, R.drawable.emoticon_horny),
    FURIOUS(R.string.mood_furious, R.string.mood_furious_id, R.string.mood_furious_pronunciation, R.string.mood_furious_meaning, R.drawable.emoticon_furious_hires, R.drawable.emoticon_furious),
    MEH(R.string.mood_meh, R.string.mood_meh_id, R.string.mood_meh_pronunciation, R.string.mood_meh_meaning, R.drawable.emoticon_meh_hires, R.drawable.emoticon_meh),
    SLEEPY(R.string.mood_sleepy, R.string.mood_sleepy_id, R.string.mood_sleepy_pronunciation, R.string.mood_sleepy_meaning, R.drawable.emoticon_sleep_hires, R.drawable.emoticon_sleep),
    SUPERHAPPY(R.string.mood_super_happy, R.string.mood_super_happy_id, R.string.mood_super_happy_pronunciation, R.string.mood_super_happy_meaning, R.drawable.emoticon_super_happy_hires, R.drawable.emoticon_super_happy),
    SAD(R.string.mood_sad, R.string.mood_sad_id, R.string.mood_sad_pronunciation, R.string.mood_sad_meaning, R.drawable.emoticon_sad_hires, R.drawable.emoticon_sad),
    HAPPY(R.string.mood_happy, R.string.mood_happy_id, R.string.mood_happy_pronunciation, R.string.mood_happy_meaning, R.drawable.emoticon_happy_hires, R.drawable.emoticon_happy),
    INLOVE(R.string.mood_in_love, R.string.mood_in_love_id, R.string.mood_in_love_pronunciation, R.string.mood_in_love_meaning, R.drawable.emoticon_in_love_hires, R.drawable.emoticon_in_love),
    THINKINGOFYOU(R.string.mood_thinking_of_you, R.string.mood_thinking_of_you_id, R.string.mood_thinking_of_you_pronunciation, R.string.mood_thinking_of_you_meaning, R.drawable.emoticon_thinking_of_you_hires, R.drawable.emoticon_thinking_of_you),
    /**
     * COFFEETIME's drawables skip the _hires naming. MoodAdapter draws its row with the same
     * drawable as lowResIconRes instead of iconRes, while the current-mood header uses iconRes.
     */
    COFFEETIME(R.string.mood_coffee_time, R.string.mood_coffee_time_id, R.string.mood_coffee_time_pronunciation, R.string.mood_coffee_time_meaning, R.drawable.emoticon_nescafe, R.drawable.emoticon_nescafe_single),
    BUSY(R.string.mood_busy, R.string.mood_busy_id, R.string.mood_busy_pronunciation, R.string.mood_busy_meaning, R.drawable.emoticon_busy_hires, R.drawable.emoticon_busy),
    WISHYOUWEREHERE(R.string.mood_wish_you_were_here, R.string.mood_wish_you_were_here_id, R.string.mood_wish_you_were_here_pronunciation, R.string.mood_wish_you_were_here_meaning, R.drawable.emoticon_wish_her_hires, R.drawable.emoticon_wish_her),
    BORED(R.string.mood_bored, R.string.mood_bored_id, R.string.mood_bored_pronunciation, R.string.mood_bored_meaning, R.drawable.emoticon_bored_hires, R.drawable.emoticon_bored),
    STUCKINTRAFFIC(R.string.mood_traffic, R.string.mood_traffic_id, R.string.mood_traffic_pronunciation, R.string.mood_traffic_meaning, R.drawable.emoticon_traffic_hires, R.drawable.emoticon_traffic),
    BEAUTYTIME(R.string.mood_beauty_time, R.string.mood_beauty_time_id, R.string.mood_beauty_time_pronunciation, R.string.mood_beauty_time_meaning, R.drawable.emoticon_spa_hires, R.drawable.emoticon_spa),
    EXERCISETIME(R.string.mood_exercise_time, R.string.mood_exercise_time_id, R.string.mood_exercise_time_pronunciation, R.string.mood_exercise_time_meaning, R.drawable.emoticon_excercise_hires, R.drawable.emoticon_excercise),
    SICK(R.string.mood_sick, R.string.mood_sick_id, R.string.mood_sick_pronunciation, R.string.mood_sick_meaning, R.drawable.emoticon_sick_hires, R.drawable.emoticon_sick),
    TRAVELING(R.string.mood_traveling, R.string.mood_traveling_id, R.string.mood_traveling_pronunciation, R.string.mood_traveling_meaning, R.drawable.emoticon_travelling_hires, R.drawable.emoticon_travelling),
    COOKING(R.string.mood_cooking, R.string.mood_cooking_id, R.string.mood_cooking_pronunciation, R.string.mood_cooking_meaning, R.drawable.emoticon_cooking_hires, R.drawable.emoticon_cooking),
    LETSGETROMANTIC(R.string.mood_romantic, R.string.mood_romantic_id, R.string.mood_romantic_pronunciation, R.string.mood_romantic_meaning, R.drawable.emoticon_romantic_hires, R.drawable.emoticon_romantic),
    CUDDLETIME(R.string.mood_cuddle_time, R.string.mood_cuddle_time_id, R.string.mood_cuddle_time_pronunciation, R.string.mood_cuddle_time_meaning, R.drawable.emoticon_cuddle_hires, R.drawable.emoticon_cuddle),
    BATHTIME(R.string.mood_bath_time, R.string.mood_bath_time_id, R.string.mood_bath_time_pronunciation, R.string.mood_bath_time_meaning, R.drawable.emoticon_bath_hires, R.drawable.emoticon_bath),
    TOTHEBEACH(R.string.mood_beach, R.string.mood_beach_id, R.string.mood_beach_pronunciation, R.string.mood_beach_meaning, R.drawable.emoticon_beach_hires, R.drawable.emoticon_beach),
    TVTIME(R.string.mood_tv_time, R.string.mood_tv_time_id, R.string.mood_tv_time_pronunciation, R.string.mood_tv_time_meaning, R.drawable.emoticon_tv_hires, R.drawable.emoticon_tv),
    WORKING(R.string.mood_working, R.string.mood_working_id, R.string.mood_working_pronunciation, R.string.mood_working_meaning, R.drawable.emoticon_blogging_hires, R.drawable.emoticon_blogging),
    /**
     * BEMYVALENTINE reverses the usual naming: its plain drawable is the high-res one and a
     * _lowres drawable the small one.
     */
    BEMYVALENTINE(R.string.mood_valentine, R.string.mood_valentine_id, R.string.mood_valentine_pronunciation, R.string.mood_valentine_meaning, R.drawable.emoticon_valentine, R.drawable.emoticon_valentine_lowres),
    /**
     * CHRISTMASTIME is never added to ChangeMoodActivity.moods, so it cannot be picked from the
     * list, though its resources are defined like the others.
     */
    CHRISTMASTIME(R.string.mood_xmas_time, R.string.mood_xmas_time_id, R.string.mood_xmas_time_pronunciation, R.string.mood_xmas_time_meaning, R.drawable.emoticon_xmas_hires, R.drawable.emoticon_xmas);

    /**
     * Title text shown in the list row and as the definition heading.
     */
    public Integer titleRes;
    /**
     * getString(idRes) is the form stored as currentMood, sent as CURRENT_MOOD, and used as the
     * mood description in the published message.
     */
    public Integer idRes;
    /**
     * Shown under the title on the definition panel.
     */
    public Integer pronunciationRes;
    /**
     * Definition text on the same panel.
     */
    public Integer meaningRes;
    /**
     * Used for the list row, the current-mood header and the definition image.
     */
    public Integer iconRes;	//hires
    /**
     * Smaller variant of the mood icon.
     */
    public Integer lowResIconRes;

    /**
     * Fields are boxed Integers although the first two parameters are int. Each value is stored as
     * given, with no check that the resource exists.
     */
    Mood(int titleRes, int idRes, Integer pronunciationRes, Integer meaningRes, Integer iconRes, Integer lowResIconRes) {
        this.titleRes = titleRes;
        this.idRes = idRes;
        this.pronunciationRes = pronunciationRes;
        this.meaningRes = meaningRes;
        this.iconRes = iconRes;
        this.lowResIconRes = lowResIconRes;
    }
}
