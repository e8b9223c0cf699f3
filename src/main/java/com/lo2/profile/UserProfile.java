/*
 * Builds an in-memory profile from the server's settings JSON. The sources are the user's own
 * settings, the last partner and partner history, the partner's settings, and the couple's shared
 * settings holding the anniversary. Several nested values arrive as JSON strings and are parsed
 * again. The constructor reads its sources in a fixed order. A JSONException in the first block
 * stops only that block, so later blocks still run on whatever was set. toJson writes the user's
 * own editable settings back out in the shape the server takes.
 */
package com.lo2.profile;

import com.lo2.photos.PhotoItem;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two sets of person fields coexist. settings-prefixed fields, name, email and the birthday fields
 * hold the user's own values. firstName, lastName, displayName, phone, address, fullUrl,
 * thumbnailUrl, the partner-prefixed fields and birthdateEventUri are filled by updateFromJson,
 * which the constructor feeds with the partner's settings.
 */
public class UserProfile implements Serializable {

    private static final String TAG = UserProfile.class.getSimpleName();
    private ArrayList<PhotoItem> favorites = new ArrayList<PhotoItem>();
    private String infoNickname;
    private String infoFavoriteFlowers;
    private String infoFavoriteColors;
    private String partnerNickname;
    private String infoBirthday;
    private String partnerFavoriteFlowers;
    private String partnerFavoriteColors;
    private boolean verified;
    private String userJson;
    private String displayName;
    private String firstName;
    private String lastName;
    private String email;
    private String partnerEmail;
    private String phone;
    private String address;
    private String billboardUrl;
    private boolean facebookLinked;
    private boolean twitterLinked;
    private String fullUrl;
    private String thumbnailUrl;
    private String rawJson;
    private String dateCreated;
    /**
     * Defaults to true and is overwritten only when the reply has a user object.
     */
    private boolean partnerConfirmed = true;
    private String birthdateEventUri;
    private String anniversaryEventUri;
    private boolean pushAsText;
    /**
     * gender defaults to "M" and partnerGender to "F" when the reply or the key is absent.
     */
    private String gender = "M";
    private String partnerGender = "F";
    private String passCode;
    private boolean passcodeOn = false;
    private boolean appSounds;
    private boolean pushAsTextOn;
    private String birthdayEventUri;
    private boolean photoUploadHiRes = false;
    private String currentMood = null;
    private Date birthdayDate;
    private Date anniversaryDate;

    /**
     * Parses and formats eight-digit year-month-day strings for all birthday, anniversary and
     * partner dates.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private String name;
    private String settingsFirstName;
    private String settingsLastName;
    private String settingsPhone;
    private String settingsAddress;
    private boolean settingsFacebookLinked;
    private boolean settingsTwitterLinked;
    private String settingsFullUrl;
    private String settingsThumbnailUrl;
    private String settingsBillboardUrl;

    private List<PartnerInfo> partnerHistory = new ArrayList<PartnerInfo>();

    private String lastPartnerUuid;
    private String lastPartnerFirstName;
    private Date lastPartnerDate;
    private String lastPartnerGender;
    private String lastPartnerAvatar;

    /**
     * Both default to "", which makes isPartnered and isActive false when the reply lacks them.
     */
    private String partnerUuid = "";
    private String coupleId = "";

    public UserProfile(JSONObject profileObject) {
        // A null object or a missing or JSON-null settings value returns early, leaving only the
        // field defaults and null dates.
        if (profileObject == null || profileObject.isNull("settings")) {
            return;
        }
        // Starts as an empty object so the partner lookup further down still works when reading
        // settings throws.
        JSONObject settings = new JSONObject();

        JSONObject user = null;
        JSONObject shared = null;
        JSONObject profile = null;

        // The required reads in this block (settings, user, user.settings, partner settings,
        // birthdayInfo) throw when absent. The first failure skips the rest of the block,
        // including the birthday default below, but the later sections still run.
        try {
            settings = profileObject.getJSONObject("settings");
            user = settings.getJSONObject("user");

            JSONObject lastPartnerObj = user.optJSONObject("last_partner");
            if (lastPartnerObj != null) {
                // Missing keys become "" here; lastPartnerDate stays null unless untwyxtDate
                // parses.
                lastPartnerUuid = lastPartnerObj.optString("uuid", "");
                lastPartnerFirstName = lastPartnerObj.optString("firstname", "");
                lastPartnerGender = lastPartnerObj.optString("gender", "");
                lastPartnerAvatar = lastPartnerObj.optString("avatar", "");
                // An unparsable untwyxtDate is printed and leaves lastPartnerDate unset.
                if (lastPartnerObj.has("untwyxtDate")) {
                    try {
                        lastPartnerDate = dateFormat.parse(lastPartnerObj.getString("untwyxtDate"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            JSONArray partnerHistoryArray = user.optJSONArray("partner_history");

            if (partnerHistoryArray != null) {
                parsePartnerHistory(partnerHistoryArray);
            }

            // Read as a string and parsed at the next step, so the user's settings may arrive as
            // an encoded JSON string.
            String setting = user.getString("settings");

            // An absent or non-object shared value just leaves shared null.
            if (settings.opt("shared") instanceof JSONObject) {
                shared = settings.getJSONObject("shared");
            }

            profile = new JSONObject(setting);

            gender = profile.optString("gender", "M");

            // Throws if the partner object lacks settings, which skips the birthday parsing that
            // follows.
            loadPartnerGender(settings);

            // birthdayInfo is required and is itself parsed from a string.
            String birthdaySetting = profile.getString("birthdayInfo");
            JSONObject birthdayObj = new JSONObject(birthdaySetting);

            if (birthdayObj != null) {
                String strDate = birthdayObj.optString("birthday");
                // An empty birthday string skips parsing and leaves birthdayDate null for the
                // default below.
                if (!"".equals(strDate)) {
                    try {
                        birthdayDate = dateFormat.parse(strDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                birthdayEventUri = birthdayObj.optString("birthdayEventUri");
                // Both "" and the literal string "null" mean no event.
                if (birthdayEventUri.equals("") || birthdayEventUri.equals("null")) {
                    birthdayEventUri = null;
                }
            }
            // After a full parse, an absent, empty or unparsable birthday becomes the current
            // time.
            if (birthdayDate == null) {
                birthdayDate = new Date();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (user != null) {
            userJson = user.toString();
            // verified is read only when the user has a bio object and is true only for 1;
            // otherwise it stays false.
            if (user.optJSONObject("bio") != null) {
                verified = user.optInt("verified", 0) == 1 ? true : false;
            }

            JSONObject infoObj = user.optJSONObject("about_us");

            if(infoObj != null) {
                JSONObject toggle = infoObj.optJSONObject("info");
                if (toggle != null) {
                    // optString gives "" for each missing key.
                    this.infoNickname = toggle.optString("nickname");
                    this.infoFavoriteFlowers = toggle.optString("favoriteFlowers");
                    this.infoFavoriteColors = toggle.optString("favoriteColors");
                }
            }

            // profile is null only when the block above threw before parsing user.settings.
            if (profile != null) {
                name = profile.optString("name");
                settingsFirstName = profile.optString("firstname");
                settingsLastName = profile.optString("lastname");
                email = user.optString("email");
                settingsPhone = profile.optString("phone");
                settingsAddress = profile.optString("address");
                // A missing passCode stays null; getPassCode also treats "" as none.
                passCode = profile.optString("passCode", null);

                photoUploadHiRes = profile.optBoolean("isPhotoUploadHiRes", false);

                currentMood = profile.optString(ProfileField.CURRENT_MOOD.getValue(), null);

                // Only "1"/"true" set passcodeOn, and only "0"/"false" clear it; any other value,
                // including a missing key (""), keeps the default false.
                if (profile.optString("isPassCodeOn").equals("1") || profile.optString("isPassCodeOn").equals("true")) {
                    passcodeOn = true;
                } else if (profile.optString("isPassCodeOn").equals("false") || profile.optString("isPassCodeOn").equals("0")) {
                    passcodeOn = false;
                }

                // A missing appSounds counts as on.
                appSounds = profile.optBoolean("appSounds", true);

                String optionStr = profile.optString("shouldPushAsText", "");
                // E.g. a JSON true reads as "true" and a 1 as "1", both giving true; "yes" or a
                // missing key gives false.
                pushAsText = "true".equals(optionStr) || "1".equals(optionStr);

                optionStr = profile.optString("isPushAsTextOn", "");
                pushAsTextOn = "true".equals(optionStr) || "1".equals(optionStr);

                JSONObject accountsObject = profile.optJSONObject("accounts");

                if (accountsObject != null) {
                    // The flags change only when an accounts object exists, and "1" is compared
                    // ignoring case.
                    if (accountsObject.optString("facebook").equalsIgnoreCase("1")) {
                        settingsFacebookLinked = true;
                    } else {
                        settingsFacebookLinked = false;
                    }
                    if (accountsObject.optString("twitter").equalsIgnoreCase("1")) {
                        settingsTwitterLinked = true;
                    } else {
                        settingsTwitterLinked = false;
                    }
                }

                JSONObject avatarObject = profile.optJSONObject("avatar");

                if (avatarObject != null) {
                    settingsFullUrl = avatarObject.optString("full");
                    settingsThumbnailUrl = avatarObject.optString("thumbnail");
                }

                // The local array shadows the field, hence this.favorites. Empty and repeated URLs
                // are dropped in first-seen order, e.g. ["a","","a","b"] yields PhotoItems for "a"
                // and "b".
                JSONArray favorites = profile.optJSONArray("favorites");

                if (favorites != null) {
                    int favoritesLength = favorites.length();
                    List<String> addedUrls = new ArrayList<String>();

                    for (int i = 0; i < favoritesLength; i++) {
                        String url = favorites.optString(i);

                        if (!url.equals("") && !addedUrls.contains(url)) {
                            addedUrls.add(url);
                            this.favorites.add(new PhotoItem(url));
                        }
                    }
                }
            }
            dateCreated = user.optString("date_created");

            JSONObject billboardObj = user.optJSONObject("billboard");

            if(billboardObj != null) {
                settingsBillboardUrl = billboardObj.optString("url");
            }

            // A missing partner_confirmed counts as 1 and so true; any other number gives false.
            partnerConfirmed = user.optInt("partner_confirmed", 1) == 1 ? true : false;
            partnerUuid = user.optString("partner_uuid");
        }

        JSONObject partner = settings.optJSONObject("partner");

        if (partner != null) {
            try {
                // The partner's settings string is parsed again and passed to updateFromJson,
                // which fills the partner-side fields.
                profile = new JSONObject(partner.getString("settings"));
                updateFromJson(profile);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Falls back to the partner object's own email when the partner's settings held none
            // or an empty one.
            if (partnerEmail == null || "".equals(partnerEmail)) {
                partnerEmail = partner.optString("email");
            }

        }

        if (shared != null) {
            coupleId = shared.optString("couple_id");
            // Anniversary data is read only from a non-empty shared_settings string. Without one,
            // anniversaryDate stays null and anniversaryEventUri stays unset.
            String sharedSettings = shared.optString("shared_settings");
            if (!sharedSettings.equals("")) {
                JSONObject sharedObject;
                try {
                    sharedObject = new JSONObject(sharedSettings);
                    JSONObject anniverseryObj = sharedObject.optJSONObject("anniversary");
                    // A missing anniversary object or an empty date string yields "", and that
                    // gives the current-time default below.
                    String strDate = anniverseryObj != null ? anniverseryObj.optString("anniversary") : "";
                    if (!"".equals(strDate)) {
                        try {
                            anniversaryDate = dateFormat.parse(strDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            anniversaryDate = new Date();
                        }

                    } else {
                        anniversaryDate = new Date();
                    }

                    if (anniverseryObj != null) {
                        anniversaryEventUri = anniverseryObj.optString("anniversaryEventUri");
                        // As with the birthday, "" and "null" map to no event.
                        if ("".equals(anniversaryEventUri) || anniversaryEventUri.equals("null")) {
                            anniversaryEventUri = null;
                        }
                    } else {
                        anniversaryEventUri = null;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the partner's gender from the partner's string-encoded settings, defaulting to "F". A
     * missing settings key throws to the caller.
     */
    private void loadPartnerGender(JSONObject settings) throws JSONException {
        JSONObject partner = settings.optJSONObject("partner");

        if (partner != null) {
            String partnerSettings = partner.getString("settings");
            JSONObject partnerSettingsObject = new JSONObject(partnerSettings);
            partnerGender = partnerSettingsObject.optString("gender", "F");
        }
    }


    public ArrayList<PhotoItem> getFavorites() {
        return favorites;
    }

    public String getAddress() {
        return settingsAddress;
    }

    public String getFullAvatarUrl() {
        return settingsFullUrl;
    }

    public String getThumbnailAvatarUrl() {
        return settingsThumbnailUrl;
    }

    /**
     * The user's own avatar photo (its thumbnail key), null when none was set.
     */
    public String getPhoto() {
        return settingsThumbnailUrl;
    }

    public Date getBirthdayDate() {
        return birthdayDate;
    }

    public void setBirthdayDate(Date birthdayDate) {
        this.birthdayDate = birthdayDate;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSettingsFirstName() {
        return settingsFirstName;
    }

    /**
     * Prefers "first last", then the first name alone, then name, then email. E.g. first "X" with
     * last "" returns "X", and an empty first name with name "" returns the email.
     */
    public String getFullName() {
        if (settingsFirstName != null && !settingsFirstName.equals("")) {
            if (settingsLastName != null && !settingsLastName.equals("")) {
                return settingsFirstName + " " + settingsLastName;
            }
            return settingsFirstName;
        } else {
            if (name != null && !name.equals("")) {
                return name;
            }
            return email;
        }
    }

    public String getSettingsLastName() {
        return settingsLastName;
    }

    public String getName() {
        return name;
    }

    /**
     * Partner-side thumbnail from updateFromJson, unlike getThumbnailAvatarUrl, which is the
     * user's own.
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getPartnerEmail() {
        return partnerEmail;
    }

    /**
     * Partner-side first name from updateFromJson; the user's own is getSettingsFirstName.
     */
    public String getFirstName() {
        return firstName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the partner's nickname read by updateFromJson, not the user's infoNickname.
     */
    public String getNickname() {
        return partnerNickname;
    }

    public String getSettingsPhone() {
        return settingsPhone;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    /**
     * Compares only the first letter ignoring case, so "male" and "M" both count. Null or "" gives
     * false here, while isMale gives true for the same input.
     */
    public boolean isPartnerMale() {
        if (partnerGender != null && !partnerGender.equals("")) {
            return partnerGender.substring(0, 1).equalsIgnoreCase("M");
        }
        return false;
    }

    public boolean isMale() {
        if (gender != null && !gender.equals("")) {
            return gender.substring(0, 1).equalsIgnoreCase("M");
        }
        return true;
    }

    public boolean isPartnerConfirmed() {
        return partnerConfirmed;
    }

    /**
     * The partner's uuid from user.partner_uuid, "" when the user has none.
     */
    public String getPartnerUuid() {
        return partnerUuid;
    }

    /**
     * True when the user has a partner and the partner has confirmed the link.
     */
    public boolean isPartnered() {
        return !"".equals(partnerUuid) && partnerConfirmed;
    }

    /**
     * True when the reply held the couple's shared settings with a couple id, i.e. the couple
     * is active on the server.
     */
    public boolean isActive() {
        return !"".equals(coupleId);
    }

    public void setPartnerConfirmed(boolean partnerConfirmed) {
        this.partnerConfirmed = partnerConfirmed;
    }

    public String getPassCode() {
        // Maps "" to null, so callers see a single no-passcode value.
        if (passCode != null && !passCode.equals("")) {
            return passCode;
        }
        return null;
    }

    public boolean isPasscodeOn() {
        return passcodeOn;
    }

    public boolean isAppSoundsOn() {
        return appSounds;
    }

    public boolean isPushAsTextOn() {
        return pushAsTextOn;
    }

    /**
     * Builds {"info": {...}, "avatar": {...}} from the user's own settings. putOpt skips null
     * values, so unset fields are left out. The birthday is formatted as yyyyMMdd and its URI
     * written under birthdayEventURI. Any JSONException makes the whole result null.
     */
    public JSONObject toJson() {
        JSONObject userJson;
        try {
            userJson = new JSONObject();
            JSONObject userObject = new JSONObject();
            userObject.putOpt("firstname", settingsFirstName);
            userObject.putOpt("lastname", settingsLastName);
            userObject.putOpt("email", email);
            userObject.putOpt("phone", settingsPhone);
            userObject.putOpt("address", settingsAddress);
            userObject.putOpt("passCode", passCode);
            userObject.putOpt("isPassCodeOn", passcodeOn);
            JSONObject birthdayObj = new JSONObject();
            if (birthdayDate != null) {
                birthdayObj.putOpt("birthday", dateFormat.format(birthdayDate));
            }
            birthdayObj.putOpt("birthdayEventURI", birthdayEventUri);
            userObject.putOpt("birthdayInfo", birthdayObj);

            userObject.putOpt("isPhotoUploadHiRes", photoUploadHiRes);

            JSONObject avatarObject = new JSONObject();
            avatarObject.putOpt("thumbnail", settingsThumbnailUrl);
            avatarObject.putOpt("full", settingsFullUrl);
            userJson.putOpt("info", userObject);
            userJson.putOpt("avatar", avatarObject);
        } catch (JSONException e) {
            e.printStackTrace();
            userJson = null;
        }
        return userJson;
    }

    public Date getAnniversaryDate() {
        return anniversaryDate;
    }

    public void setAnniversaryDate(Date anniversaryDate) {
        this.anniversaryDate = anniversaryDate;
    }

    public boolean isPhotoUploadHiRes() {
        return photoUploadHiRes;
    }

    public void setPhotoUploadHiRes(boolean photoUploadHiRes) {
        this.photoUploadHiRes = photoUploadHiRes;
    }

    public String getBirthdayEventUri() {
        return birthdayEventUri;
    }

    public void setBirthdayEventUri(String birthdayEventUri) {
        this.birthdayEventUri = birthdayEventUri;
    }

    /**
     * Partner's birthday event URI from updateFromJson, separate from getBirthdayEventUri, which
     * is the user's own.
     */
    public String getBirthdateEventUri() {
        return this.birthdateEventUri;
    }

    public String getAnniversaryEventUri() {
        return anniversaryEventUri;
    }

    public void setAnniversaryEventUri(String anniversaryEventUri) {
        this.anniversaryEventUri = anniversaryEventUri;
    }

    public boolean isPushAsText() {
        return pushAsText;
    }

    public String getCurrentMood() {
        return currentMood;
    }

    /**
     * Appends one PartnerInfo per element. A non-object element throws, which stops the
     * constructor's first block at that point.
     */
    private void parsePartnerHistory(JSONArray partnerHistoryArray) throws JSONException {
        for (int i = 0; i < partnerHistoryArray.length(); i++) {
            partnerHistory.add(new PartnerInfo(partnerHistoryArray.getJSONObject(i)));
        }
    }

    /**
     * Returns the first name of the first history entry whose uuid equals UUID, or "" when none
     * matches. UUID must not be null, since equals is called on it.
     */
    public String getPartnerFirstName(String UUID) {
        String partnerFirstName = "";
        for (int i = 0; i < partnerHistory.size(); i++) {
            if (UUID.equals(partnerHistory.get(i).getUuid())) {
                partnerFirstName = partnerHistory.get(i).getFirstName();
                break;
            }
        }
        return partnerFirstName;
    }

    /**
     * Overwrites the partner-side fields from one settings object and keeps its raw text in
     * rawJson. Plain string fields become "" when a key is missing. The nested nickname, birthday
     * URI, avatar and billboard values change only when their enclosing object is present.
     */
    public void updateFromJson(JSONObject object) {
        if (object == null) return;
        rawJson = object.toString();

        JSONObject infoObj = object.optJSONObject("about_us");

        if(infoObj != null) {
            JSONObject toggle = infoObj.optJSONObject("info");

            if(toggle != null) {
                this.partnerNickname = toggle.optString("nickname");
                this.infoBirthday = toggle.optString("birthday");
                this.partnerFavoriteFlowers = toggle.optString("favoriteFlowers");
                this.partnerFavoriteColors = toggle.optString("favoriteColors");
            }
        }

        displayName = object.optString("displayname");
        firstName = object.optString("firstname");
        lastName = object.optString("lastname");
        partnerEmail = object.optString("email");
        phone = object.optString("phone");
        address = object.optString("address");

        JSONObject birthdateObject = object.optJSONObject("birthdayInfo");

        if (birthdateObject != null) {
            birthdateEventUri = birthdateObject.optString("birthdateEventURI");
            // "" and the literal "null" both clear the URI, matching the user's own birthday URI
            // handling.
            if (birthdateEventUri.equals("") || birthdateEventUri.equals("null")) {
                birthdateEventUri = null;
            }
        }

        if (object.optJSONObject("accounts") != null) {
            if (object.optString("facebook").equalsIgnoreCase("1")) {
                facebookLinked = true;
            } else {
                facebookLinked = false;
            }
            if (object.optString("twitter").equalsIgnoreCase("1")) {
                twitterLinked = true;
            } else {
                twitterLinked = false;
            }
        }

        JSONObject avatarObject = object.optJSONObject("avatar");

        if (avatarObject != null) {
            fullUrl = avatarObject.optString("full");
            thumbnailUrl = avatarObject.optString("thumbnail");
        }

        JSONObject billboardObject = object.optJSONObject("billboard");

        if (billboardObject != null) {
            billboardUrl = billboardObject.optString("url");
        }
    }

}
