package com.lo2.helpers;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * PostResponseHandler handles JSON API responses for HTTP-POST requests.
 */
final class PostResponseHandler extends BasicResponseHandler {

    /**
     * The handleResponse method returns the contents of the HTTP response for an HTTP-POST.
     *
     * @param response an HttpResponse object
     * @return A String containing the contents of the response
     */
    @Override
    public String handleResponse(final HttpResponse response) throws IOException {
        Log.d(AppConfig.TAG, "HTTP-POST STREAM:");
        InputStream in = response.getEntity().getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder responseBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            Log.d(AppConfig.TAG, line);
            responseBuilder.append(line).append("\n");
        }
        Log.d(AppConfig.TAG, responseBuilder.toString());
        Log.d(AppConfig.TAG, response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
        // Return full string representation of POST response
        return responseBuilder.toString();
    }

}
