package com.lo2.base;

import cz.msebera.android.httpclient.Header;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lo2.profile.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the save of a PIN chosen at the lock. As after the settings screen's save, the reply
 * becomes the app's profile.
 */
class PasscodeSaveHandler extends AsyncHttpResponseHandler {

  final LifeOfTwo app;

  PasscodeSaveHandler(LifeOfTwo app) {
    super();
    this.app = app;
  }

  @Override
  public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    try {
      JSONObject json = new JSONObject().put("settings", new JSONObject(new String(responseBody)));
      app.setProfile(new UserProfile(json));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    Log.w(BaseActivity.logTag, "The new PIN could not be saved.", error);
  }
}
