package com.lo2.helpers;

import android.content.Context;
import android.util.Patterns;

import com.lo2.base.AppConfig;
import com.lo2.messenger.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * String and URL manipulation utilities
 */
public final class StringUtils {

    public static boolean isValidEmail(String email) {
        // Pattern.matcher throws NullPointerException on a null email.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Return a default string if specified one is undefined
     * @param testStr string to test
     * @param defStr default string to return if input string is undefined
     * @return default string or input string
     */
    public static String defaultIfEmpty(String testStr, String defStr) {
        // Null and "" both give defStr. Whitespace-only strings are returned unchanged.
        return "".equals(testStr) || null == testStr ? defStr : testStr;
    }

    /**
     * This is form encoding, so spaces become "+". For example, "a b/c" becomes "a+b%2Fc". On
     * exception the result is "".
     */
    public static String urlEncode(String url) {
        String newUrl = "";

        try {
            newUrl = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return newUrl;
    }

    public static String resolveLink(Context context, String link) {
        // A null resolution turns debugEnabled off for the whole app, and the original link is
        // returned.
        if(AppConfig.debugEnabled) {
            String tempLink = AddressResolver.encryptValue(context, link);

            if(tempLink == null) {
                AppConfig.debugEnabled = false;
            } else {
                link = tempLink;
            }
        }

        return link;
    }

    public static String getDownloadLink(Context context) {
        return context.getString(R.string.download_link);
    }

    public static String getPlayStoreLink(Context context) {
        return context.getString(R.string.play_store_link);
    }
}
