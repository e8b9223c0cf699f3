/*
 * Holds one partner entry read from a JSON object, exposing its first name and uuid; UserProfile
 * builds one per element of the user's partner history.
 */
package com.lo2.profile;

import org.json.JSONObject;

public class PartnerInfo {

    private static final String TAG = PartnerInfo.class.getSimpleName();

    private String gender;
    private String lastName;
    private String firstName;
    private String uuid;
    private String date;
    private String avatar;

    public PartnerInfo() {
    }

    /**
     * Each missing key becomes "" rather than null, so objects built here return non-null names
     * and uuids; the no-argument constructor leaves every field null.
     */
    public PartnerInfo(JSONObject dataObject) {
        gender = dataObject.has("gender") ? dataObject.optString("gender") : "";
        lastName = dataObject.has("lastname") ? dataObject.optString("lastname") : "";
        firstName = dataObject.has("firstname") ? dataObject.optString("firstname") : "";
        uuid = dataObject.has("uuid") ? dataObject.optString("uuid") : "";
        date = dataObject.has("untwyxtDate") ? dataObject.optString("untwyxtDate") : "";
        avatar = dataObject.has("avatar") ? dataObject.optString("avatar") : "";
    }

    public String getFirstName() {
        return firstName;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Clears every field to "", as for a partner without data.
     */
    public void reset() {
        gender = lastName = firstName = uuid = date = avatar = "";
    }
}
