/*
 * Maps each profile setting to the JSON key string the server uses for it, read through getValue.
 */
package com.lo2.profile;

public enum ProfileField {
    /**
     * BIRTHDAY names the nested info object, and BIRTHDAY_DATE and BIRTHDAY_URI name keys inside
     * it, matching how UserProfile reads birthdayInfo.
     */
    AVATAR_FULL("full"), AVATAR_THUMB("thumbnail"), GENDER("gender"), PHONE("phone"), LASTNAME("lastname"), FIRSTNAME("firstname"), ADDRESS("address"), BIRTHDAY(
            "birthdayInfo"), ANNIVERSARY("anniversaryInfo"), BIRTHDAY_DATE("birthday"), BIRTHDAY_URI("birthdayEventUri"), ANNIVERSARY_DATE("anniversary"), ANNIVERSARY_URI(
            "anniversaryEventUri"), PASSCODE("passCode"), IS_PASSCODE_ON("isPassCodeOn"), AVATAR("avatar"), CURRENT_MOOD("currentMood");

    private String value;

    private ProfileField(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
